/*
 * Lists a user's questions, either all of them or, when the isRecycleBin argument is true, the
 * recycle-bin set, and keeps them in step with two broadcasts. Loader 11 is a QuesListLoader whose
 * arguments are rebuilt from the static ExamLaunchParams loadType and loadId, so each reload
 * follows whatever chapter, section or book was last chosen. After each load the adapter is filled
 * and updateStartExamView chooses between a start-exam child fragment and an empty-state fragment.
 * A filter broadcast narrows the list by label, and a refresh broadcast reloads it after a one
 * second delay.
 */
package com.obdera.chinaacc.ebook.exam.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.exam.adapter.ExamChapterAdapter.ExamLaunchParams;
import com.obdera.chinaacc.ebook.exam.adapter.ExamQuestionAdapter;
import com.obdera.chinaacc.ebook.exam.model.MemberQuesBean;
import com.obdera.chinaacc.ebook.exam.net.QuesListLoader;
import com.obdera.chinaacc.ebook.exam.ui.base.ExamBaseFragment;
import com.obdera.chinaacc.ebook.exam.ui.dialog.NoQuestionFragment;
import com.obdera.chinaacc.ebook.view.xlist.XListView;

import java.util.ArrayList;
import java.util.List;

/**
 * ES所有习题，错题和收藏
 *
 */
public class ExamAllQuestionsFragment extends ExamBaseFragment implements
		LoaderManager.LoaderCallbacks<List<MemberQuesBean>>, XListView.OnRefreshLoadListener {
	private View startExamContainer;
	private ExamStartFragment startExamFragment;
	private XListView questionList;
	private ExamQuestionAdapter adapter;
	private boolean isRecycleBin;
	private String filter;
	private FilterReceiver filterReceiver;
	private RefreshReceiver refreshReceiver;
	/**
	 * Main-thread handler for the delayed reload in onRefresh; onDestroy clears it.
	 */
	private Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Both receivers registered here are unregistered in onDestroy(). Keep them paired, because
		// unregistering a receiver that is not registered throws IllegalArgumentException.
		super.onCreate(savedInstanceState);
		filterReceiver = new FilterReceiver();
		IntentFilter filter = new IntentFilter(
				"com.obdera.chinaacc.ACTION_FILTER_QUES");
		// Receivers are registered on the activity, so they stay active from onCreate to onDestroy
		// rather than following the view's lifecycle.
		activity.registerReceiver(filterReceiver, filter);
		refreshReceiver = new RefreshReceiver();
		IntentFilter refreshFilter = new IntentFilter("com.obdera.chinaacc.exam.ACTION_REFRESH");
		activity.registerReceiver(refreshReceiver, refreshFilter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		activity.unregisterReceiver(filterReceiver);
		activity.unregisterReceiver(refreshReceiver);
		// A reload still waiting from onRefresh would reach a detached fragment.
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.frag_allques_frag, container, false);
		startExamContainer = v.findViewById(R.id.start_exam_container);
		questionList = (XListView) v.findViewById(R.id.all_ques_list);
		questionList.setPullLoadEnable(false);
		questionList.setOnRefreshLoadListener(this);
		// getArguments() must be non-null here; a missing isRecycleBin key reads as false and
		// shows the start-exam area.
		isRecycleBin = getArguments().getBoolean("isRecycleBin");
		startExamContainer.setVisibility((isRecycleBin ? View.GONE
				: View.VISIBLE));
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A new, empty adapter is created each time the activity is created and stays empty until
		// loader 11 delivers.
		adapter = new ExamQuestionAdapter(activity,
				new ArrayList<MemberQuesBean>());
		questionList.setAdapter(adapter);
		adapter.setRecycleMode(isRecycleBin);
		// The filter starts at ALL_QUES on each creation; FilterReceiver compares against it to
		// skip labels already applied.
		filter = "ALL_QUES";
		questionList.setFilterText(filter);
		// Posted so the refresh indicator starts on a later turn of the main loop, after the
		// set-up in this callback has finished.
		questionList.post(new Runnable() {
			public void run() {
				questionList.startRefresh();
			}
		});
		Bundle args = buildLoadArgs();
		// initLoader reuses a loader 11 that already exists, so these arguments only matter when
		// it is first created; onRefresh uses restartLoader to apply new ones.
		getLoaderManager().initLoader(11, args, this);
	}

	@Override
	public void onRefresh() {
		questionList.startRefresh();
		// The indicator shows at once but the reload waits 1000 ms; each call posts its own
		// reload, so two quick refreshes restart the loader twice.
		handler.postDelayed(new Runnable() {
			public void run() {
				Bundle args = buildLoadArgs();
				getLoaderManager().restartLoader(11, args,
						ExamAllQuestionsFragment.this);
			}
		}, 1000);
	}

	private Bundle buildLoadArgs() {
		// Writes into the fragment's own arguments bundle and returns it, so the ids put here stay
		// in getArguments() for later calls. Only the id key that matches loadType is replaced: a
		// CHAPTER_ID load sets chapterID and leaves any earlier ebookID or sectionID in place.
		Bundle args = getArguments();
		args.remove("loadType");
		args.putSerializable("loadType",
				ExamLaunchParams.loadType);
		args.putBoolean("isRecycleBin",
				getArguments().getBoolean("isRecycleBin"));
		switch (ExamLaunchParams.loadType) {
		case CHAPTER_ID:
			args.remove("chapterID");
			args.putString("chapterID",
					ExamLaunchParams.loadId);
			break;
		case SECTION_ID:
			args.remove("sectionID");
			args.putString("sectionID",
					ExamLaunchParams.loadId);
			break;
		case BOOK_ID:
			args.remove("ebookID");
			args.putString("ebookID", ExamLaunchParams.loadId);
			break;
		default:
			break;
		}
		return args;
	}

	@Override
	public void onLoadMore() {
	}

	@Override
	public Loader<List<MemberQuesBean>> onCreateLoader(int id,
			Bundle args) {
		// Keys not present read as null, so the loader gets null for ids the load type did not
		// set; the query type itself comes from ExamLaunchParams, not from args.
		String bookID = args.getString("ebookID");
		String paperID = args.getString("paperID");
		String quesID = args.getString("questionID");
		String chapterID = args.getString("chapterID");
		String sectionID = args.getString("sectionID");
		boolean isRecycleBin = args
				.getBoolean("isRecycleBin");
		QuesListLoader loader = new QuesListLoader(activity,
				PageExtra.getUserId(), bookID, chapterID, sectionID, paperID,
				quesID);
		loader.setQueryType(ExamLaunchParams.loadType);
		loader.setFav(isRecycleBin);
		loader.setMis(true);
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<List<MemberQuesBean>> loader,
			final List<MemberQuesBean> questions) {
		// The indicator stops at once, while the adapter update is posted to run on a later
		// main-thread turn; updateStartExamView then reads the new count.
		questionList.stopRefresh();
		questionList.post(new Runnable() {
			public void run() {
				adapter.updateQuestions(questions);
				adapter.notifyDataSetChanged();
				updateStartExamView();
			}
		});
	}

	@Override
	public void onLoaderReset(Loader<List<MemberQuesBean>> loader) {
	}

	private void updateStartExamView() {
		if (!isRecycleBin) {// 当前为所有习题界面
			// With questions, the start fragment is added once by tag and later updated in place
			// through its setters, so its count follows each load; with none, the container is
			// hidden and the empty state shown.
			if (adapter.getCount() > 0) {
				startExamContainer.setVisibility(View.VISIBLE);
				startExamFragment = (ExamStartFragment) getChildFragmentManager()
						.findFragmentByTag("mStartExamFrag");
				if (startExamFragment == null) {
					FragmentTransaction ft = getChildFragmentManager().beginTransaction();
					startExamFragment = new ExamStartFragment();
					Bundle bundle = new Bundle();
					bundle.putSerializable("loadType",
							ExamLaunchParams.loadType);
					bundle.putString("loadID",
							ExamLaunchParams.loadId);
					bundle.putString("filter", filter);
					bundle.putInt("quesCnt", adapter.getCount());
					startExamFragment.setArguments(bundle);
					ft.add(R.id.start_exam_container,
							startExamFragment, "mStartExamFrag");
					ft.commitAllowingStateLoss();
				} else {
					startExamFragment
							.setLoadType(ExamLaunchParams.loadType);
					startExamFragment.setLoadId(ExamLaunchParams.loadId);
					startExamFragment.setFilter(filter);
					startExamFragment.showQuesCount(adapter.getCount());
				}
				hideNoQuestion();
			} else {
				startExamContainer.setVisibility(View.GONE);
				showNoQuestion();
			}
		} else {// 当前为错题，收藏界面
			// The recycle-bin view has no start area, so only the empty state follows the count.
			if (adapter.getCount() > 0) {
				hideNoQuestion();
			} else {
				showNoQuestion();
			}
		}
	}

	private NoQuestionFragment noQuesFragment;

	private void showNoQuestion() {
		noQuesFragment = (NoQuestionFragment) getChildFragmentManager().findFragmentByTag(
				"mNoQuesFrag");
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		if (noQuesFragment == null) {
			noQuesFragment = new NoQuestionFragment();
			Bundle args = new Bundle();
			// Custom tips are given only in recycle-bin mode; the all-questions view passes empty
			// arguments.
			if (isRecycleBin) {
				args.putString("tip1", activity.getResources().getString(R.string.exam_collector_no_ques_tip));
				args.putString("tip2", activity.getResources().getString(R.string.exam_collector_no_ques_tip1));
			}
			noQuesFragment.setArguments(args);
			ft.add(R.id.all_ques_container, noQuesFragment,
					"mNoQuesFrag");
		} else {
			ft.show(noQuesFragment);
		}
		ft.commitAllowingStateLoss();
	}

	private void hideNoQuestion() {
		noQuesFragment = (NoQuestionFragment) getChildFragmentManager().findFragmentByTag(
				"mNoQuesFrag");
		if (noQuesFragment != null) {
			FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			ft.hide(noQuesFragment);
			ft.commitAllowingStateLoss();
		}
	}

	/**
	 * 刷新习题列表
	 */
	private final class RefreshReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			onRefresh();
		}
	}

	private final class FilterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String label = intent.getStringExtra("filter");
			// Only a label that differs from the current one is applied. The start view is rebuilt
			// when the list's filtering completes, while filter is updated right away so a
			// repeated broadcast with the same label is ignored.
			if (!filter.equals(label)) {
				questionList.filter(label, new Filter.FilterListener() {
					@Override
					public void onFilterComplete(int count) {
						updateStartExamView();
					}
				});
				filter = label;
			}
		}
	}

	public int getQuestionCount() {
		// Reports 0 until onActivityCreated has created the adapter.
		return adapter == null ? 0 : adapter.getCount();
	}
}
