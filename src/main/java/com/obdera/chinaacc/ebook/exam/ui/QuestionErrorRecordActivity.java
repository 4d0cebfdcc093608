/*
 * Shows the times a question was answered wrongly, first from local records and then from the
 * server. loadData fills the list from MistakeRecordDao for the questionId in the intent, then, if
 * the user is logged in and online, asks ErrorRecordTask for fresh records, which return through
 * onResult. A successful result is deduplicated, shown and saved back locally. Each path that ends
 * the load releases AppInitializer when it is active.
 */
package com.obdera.chinaacc.ebook.exam.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.ui.AppBaseActivity;
import com.obdera.chinaacc.ebook.exam.adapter.ErrorRecordAdapter;
import com.obdera.chinaacc.ebook.exam.model.progress.TimeSpan;
import com.obdera.chinaacc.ebook.exam.net.ErrorRecordTask;
import com.obdera.chinaacc.ebook.exam.service.MistakeRecordDao;
import com.obdera.common.net.NetworkChecker;
import com.obdera.frame.widget.ToastUtil;
import com.skin.manager.AppInitializer;

import java.util.ArrayList;

/**
 * 作用：出错记录Activity
 */
public class QuestionErrorRecordActivity extends AppBaseActivity implements ErrorRecordTask.ErrorRecordCallback {
    private TextView titleView;
    private ImageView leftButton;
    private String questionId;
    private ArrayList<TimeSpan> recordList;
    private ErrorRecordAdapter adapter;
    private ListView errorListView;
    private MistakeRecordDao service;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    protected void initLayout() {
        super.initLayout();
        setContentView(R.layout.activity_error_record);
    }

    @Override
    protected void initData() {
        super.initData();
        // questionId drives both the local lookup and the server request; it is null if the intent
        // lacks the extra.
        questionId = getIntent().getStringExtra("questionId");
        service = new MistakeRecordDao();
    }

    @Override
    protected void initViews() {
        super.initViews();
        titleView = (TextView) findViewById(R.id.public_title_name);
        leftButton = (ImageView) findViewById(R.id.public_title_left_button);
        initTitle();
        errorListView = (ListView) findViewById(R.id.lv_error_list);
    }

    private void initTitle() {
        titleView.setText("出错记录");
        titleView.setVisibility(View.VISIBLE);
        leftButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        leftButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
    }

    @Override
    protected void loadData() {
        super.loadData();
        // Local records are shown first so the list fills without waiting for the network; a
        // successful server result then replaces them.
        refreshList();
        loadErrorRecords();
    }

    private void loadErrorRecords() {
        // When not logged in, nothing is requested and the local list stays as it is.
        if (!PageExtra.isLoggedIn()) {
            if (AppInitializer.getInstance().isActive()) {
                AppInitializer.getInstance().release(this);
            }
            return;
        }
        if (NetworkChecker.isConnected(context)) {
            ErrorRecordTask recordTask = new ErrorRecordTask(context, questionId, this);
            recordTask.requestErrorRecords();
        } else {
            ToastUtil.show(context, "网络连接失败，请联网重试!");
            if (AppInitializer.getInstance().isActive()) {
                AppInitializer.getInstance().release(this);
            }
        }

    }

    /**
     * A null or empty local result leaves the list untouched, so no adapter exists until some
     * records do. The adapter is built once and afterwards given new lists through setRecords.
     */
    private void refreshList() {
        recordList = service.loadRecords(questionId);
        if (recordList == null || recordList.isEmpty()) {
            return;
        }

        if (adapter == null) {
            adapter = new ErrorRecordAdapter(context, recordList);
            errorListView.setAdapter(adapter);
        } else {
            adapter.setRecords(recordList);
        }
    }

    @Override
    public void onResult(String flag, ArrayList<TimeSpan> result, String desp) {
        // Only flag "1" counts as success; any other flag shows desp as a toast. A success with no
        // records leaves the local list on screen.
        if (flag != null && "1".equals(flag)) {
            if (result != null && !result.isEmpty()) {
                // removeDuplicates edits result in place and returns the same list, so the records
                // saved below are the deduplicated ones.
                recordList = removeDuplicates(result);

                if (adapter == null) {
                    adapter = new ErrorRecordAdapter(context, recordList);
                    errorListView.setAdapter(adapter);
                } else {
                    adapter.setRecords(recordList);
                }
                service.saveRecordsAsync(result);
                if (AppInitializer.getInstance().isActive()) {
                    AppInitializer.getInstance().release(this);
                }
            }
        } else {
            ToastUtil.show(context, desp);
        }

        if (AppInitializer.getInstance().isActive()) {
            AppInitializer.getInstance().release(this);
        }
    }

    /**
     * Keeps the first record for each getDurationText value and removes later ones, stepping j
     * back after each removal so the element that shifted into place is also checked. For
     * durations A, B, A, A the list becomes A, B. The nested scan is quadratic in the list size.
     */
    private ArrayList removeDuplicates(ArrayList<TimeSpan> result) {
        for (int i = 0; i < result.size() - 1; i++) {
            for (int j = i + 1; j < result.size(); j++) {
                if (result.get(i).getDurationText().equals(result.get(j).getDurationText())) {
                    result.remove(j);
                    j--;
                }
            }
        }
        return result;
    }

    @Override
    public void finish() {
        super.finish();
    }
}
