package com.obdera.chinaacc.ebook.app.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.util.AppUtils;
import com.obdera.chinaacc.ebook.app.util.EventTracker;
import com.obdera.chinaacc.ebook.jpush.JPushHistoryContentProvider;
import com.obdera.chinaacc.ebook.jpush.util.JPushStatusHelper;
import com.obdera.chinaacc.ebook.scan.ui.ScanMainActivity;
import com.obdera.chinaacc.ebook.scan.ui.SearchPointActivity;
import com.obdera.chinaacc.ebook.shelf.download.BookDownloadManager;
import com.obdera.chinaacc.ebook.shelf.ui.BookshelfActivity;
import com.obdera.chinaacc.ebook.shelf.ui.MainActivity;
import com.obdera.chinaacc.ebook.shopping.ui.ShoppingBookListFragment;
import com.obdera.frame.jpush.ui.MessageObserver;
import com.obdera.frame.util.NetworkUtil;

@SuppressLint("ValidFragment")
public class ShelfMainFragment extends Fragment implements View.OnClickListener,
		ShoppingBookListFragment.OnPageSelectedListener {

	private ImageView drawerButton;

	private ImageView msgIcon;
	private ImageView menuButton;

	private MainActivity mainActivity;
	private Button shelfTab;
	private Button shopTab;

	private FragmentTransaction transaction;
	private BookshelfActivity bookshelfFragment;
	private ShoppingBookListFragment shopFragment;
	private View titleBar;
	private View contentView;
	private LinearLayout rootLayout;
	private PopupWindow menuPopup;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mainActivity = (MainActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		if (contentView == null) {
			contentView = inflater.inflate(
					R.layout.activity_bookshelf_main, null);
			titleBar = contentView.findViewById(R.id.book_shelf_shop_title);
			drawerButton = (ImageView) titleBar
					.findViewById(R.id.title_drawer);
			msgIcon = (ImageView) titleBar
					.findViewById(R.id.title_has_msg);
			menuButton = (ImageView) titleBar
					.findViewById(R.id.title_menu);
			shelfTab = (Button) titleBar
					.findViewById(R.id.title_book_shelf);
			shopTab = (Button) titleBar
					.findViewById(R.id.title_book_shop);
			rootLayout = (LinearLayout) contentView.findViewById(R.id.root);

			menuButton.setVisibility(View.GONE);
		}
		return contentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		drawerButton.setOnClickListener(this);
		shelfTab.setOnClickListener(this);
		shopTab.setOnClickListener(this);
		menuButton.setOnClickListener(this);
		bookshelfFragment = new BookshelfActivity();
		getChildFragmentManager()
				.beginTransaction().add(R.id.content, bookshelfFragment).commit();
		selectTab(0);
		msgObserver = new MessageObserver(uiHandler);
		getActivity().getContentResolver().registerContentObserver(
				JPushHistoryContentProvider.historyUri, true, msgObserver);
	}

	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 推送记录变化，刷新未读提示
			case 12357001:
				updateMsgBadge();
				break;

			default:
				break;
			}
		}
	};

	private MessageObserver msgObserver;

	private void updateMsgBadge() {
		if (JPushStatusHelper.getUnreadCount(mainActivity) > 0) {
			msgIcon.setVisibility(View.VISIBLE);
		} else {
			msgIcon.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		transaction = getChildFragmentManager().beginTransaction();
		switch (v.getId()) {
		case R.id.title_drawer:
			mainActivity.getSlidingMenu().setSlidingEnabled(true);
			mainActivity.toggleMenu();
			break;

		case R.id.title_book_shelf:
			if (currentTab != 0) {
				EventTracker.trackSjTab(mainActivity);
				mainActivity.getSlidingMenu().setSlidingEnabled(true);
				transaction.setCustomAnimations(R.anim.in_from_left,
						R.anim.out_to_right);
				if (bookshelfFragment == null) {
					bookshelfFragment = new BookshelfActivity();
					transaction.add(R.id.content,
							bookshelfFragment);
				} else {
					if (shopFragment != null)
						transaction.hide(shopFragment);
					transaction.show(bookshelfFragment);
				}
				transaction.commitAllowingStateLoss();
				selectTab(0);
			}
			break;

		case R.id.title_book_shop:
			EventTracker.trackScTab(mainActivity);
			if (currentTab != 1) {
				transaction.setCustomAnimations(R.anim.in_from_right,
						R.anim.out_to_left);
				transaction.hide(bookshelfFragment);
				if (shopFragment == null) {
					shopFragment = new ShoppingBookListFragment();
					transaction.add(R.id.content, shopFragment);
				} else {
					transaction.show(shopFragment);
				}
				transaction.commitAllowingStateLoss();
				selectTab(1);
				shopFragment
						.setPageSelectedListener(new ShoppingBookListFragment.OnPageSelectedListener() {
							@Override
							public void onPageSelected(int position) {
								updateSlidingMenu();
							}
						});
				updateSlidingMenu();
			}
			break;
		case R.id.title_menu:
			EventTracker.trackSjSm(mainActivity);
			if (NetworkUtil.isNetworkAvailable(mainActivity)) {
				Intent scan = new Intent(mainActivity, ScanMainActivity.class);
				startActivity(scan);
			} else {
				AppUtils.showToast(mainActivity, R.drawable.tips_error,
						R.string.please_online);
			}
			break;

		case R.id.shelf_rootview:
			menuPopup.dismiss();
			break;

		case R.id.shelf_menu_scan:
			if (NetworkUtil.isNetworkAvailable(mainActivity)) {
				Intent scan = new Intent(mainActivity, ScanMainActivity.class);
				startActivity(scan);
				menuPopup.dismiss();
			} else {
				AppUtils.showToast(mainActivity, R.drawable.tips_error,
						R.string.please_online);
			}

			break;

		case R.id.shelf_menu_fbs:
			Intent findpoint = new Intent(mainActivity, SearchPointActivity.class);
			startActivity(findpoint);
			menuPopup.dismiss();
			break;
		default:
			break;
		}

	}

	public void updateSlidingMenu() {
		try {
			if (shopFragment != null && currentTab != 0) {
				if (!mainActivity.getSlidingMenu().isMenuShowing())
					if (shopFragment.isFirstPage()) {
						mainActivity.getSlidingMenu().setSlidingEnabled(
								true);
					} else {
						mainActivity.setSlidingMenuEnabled(false);
					}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		updateMsgBadge();
		if (currentTab == 1)
			updateSlidingMenu();
		if (bookshelfFragment != null)
			bookshelfFragment.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
	}

	private int currentTab = 0;

	private void selectTab(int i) {
		switch (i) {
		case 0:
			currentTab = 0;
			shelfTab.setSelected(true);
			shopTab.setSelected(false);
			break;

		case 1:
			currentTab = 1;
			shelfTab.setSelected(false);
			shopTab.setSelected(true);
			break;

		default:
			break;
		}

	}

	@Override
	public void onPageSelected(int page) {
	}

	/** 退出应用前暂停所有下载 */
	public void onAppExit() {
		BookDownloadManager.getInstance(mainActivity).pauseAll();
	}

	public void refreshShelf() {
		if (bookshelfFragment != null)
			bookshelfFragment.onResume();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	public void switchTab(final int i) {
		switch (i) {
		case 0:
			onClick(shelfTab);
			uiHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (shopFragment != null)
						shopFragment.markPendingRefresh();
				}
			}, 100);
			break;

		case 1:
			onClick(shopTab);
			uiHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (shopFragment != null)
						shopFragment.markPendingRefresh();
				}
			}, 100);
			break;

		default:
			break;
		}

	}

	@Override
	public void onDestroy() {
		if (msgObserver != null)
			mainActivity.getContentResolver().unregisterContentObserver(
					msgObserver);
		super.onDestroy();
	}

}
