/*
 * Inflates the no-result layout and fills its list with a RecommendPointAdapter built from the
 * given ScanResult. The constructor inflates the views before it fills the adapter, so the list
 * view exists by the time an adapter is attached to it.
 */
package com.obdera.chinaacc.ebook.scan.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.scan.adapter.RecommendPointAdapter;
import com.obdera.chinaacc.ebook.scan.model.ScanResult;

public class NoResultView {

    private View contentView;
    private Context context;
    private ListView listView;
    private RecommendPointAdapter adapter;
    private ScanResult data;

    public View getContentView() {
        return contentView;
    }

    public NoResultView(Context context, ScanResult data) {
        this.context = context;
        this.data = data;
        initViews();
        setupListeners();
        updateAdapter();
    }

    private void initViews() {
        contentView = LayoutInflater.from(context).inflate(R.layout.view_search_point_no_result, null);
        listView = (ListView) contentView.findViewById(R.id.search_point_noResult_listView);
    }

    private void setupListeners() {

    }

    /**
     * A null result leaves the list with no adapter at all. If this runs again, the existing
     * adapter is reused: it gets the new result and is told to refresh, instead of being replaced.
     */
    private void updateAdapter() {
        if (data != null) {
            if (adapter == null) {
                adapter = new RecommendPointAdapter(context, data);
                listView.setAdapter(adapter);
            } else {
                adapter.setData(data);
                adapter.notifyDataSetChanged();
            }
        }
    }
}
