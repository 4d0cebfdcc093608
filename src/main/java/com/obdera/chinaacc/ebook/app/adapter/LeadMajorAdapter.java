/*
 * Grid adapter that shows two cells for each ReadingState, with column 0 holding its current book
 * and column 1 its previous book. A grid position p maps to entry p / 2 and column p % 2. Each
 * cell shows the book name and loads its image from getFilePath(). A tap passes that book's id to
 * LeadMajorActivity.selectMajor, so the Context given must be that activity, since the click
 * handler casts it.
 */
package com.obdera.chinaacc.ebook.app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.entity.BookInfo;
import com.obdera.chinaacc.ebook.app.entity.ReadingState;
import com.obdera.chinaacc.ebook.app.ui.LeadMajorActivity;

import java.util.List;

public class LeadMajorAdapter extends BaseAdapter {
    private List<ReadingState> majors;
    private Context context;

    private LayoutInflater inflater;

    private ImageLoader imageLoader = ImageLoader.getInstance();
    private com.nostra13.universalimageloader.core.DisplayImageOptions displayOptions;

    public LeadMajorAdapter(List<ReadingState> majors, Context context) {

        this.context = context;
        this.majors = majors;
        this.inflater = LayoutInflater.from(context);

        // Stub and failure images share one drawable; loaded images are cached in memory and on
        // disk.
        displayOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder().showStubImage(R.drawable.major_loding)
                .showImageOnFail(R.drawable.major_loding)
                .bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory().cacheOnDisc().build();
    }

    // 每项占两格，最后一项没有第二本书时少一格
    @Override
    public int getCount() {
        // E.g. 3 entries whose last has a previous book give 6 cells, or 5 if it has none, so the
        // last entry's empty second cell is not shown; an empty list makes get(-1) throw, which is
        // caught and yields 0.
        int size = 0;
        try {
            if (majors.get(majors.size() - 1).getPreviousBook() != null) {
                size = majors.size() * 2;
            } else {
                size = majors.size() * 2 - 1;
            }
        } catch (Exception e) {

        }
        return size;
    }

    @Override
    public Object getItem(int position) {
        return majors.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        BookInfo info = null;
        MajorViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.activity_lead_major_select_coach_page_grid_item, null);
            holder = new MajorViewHolder();
            holder.arrowView = (ImageView) convertView.findViewById(R.id.iv_select_coach_grid_item_arrows);
            holder.hintView = (TextView) convertView.findViewById(R.id.tv_select_coach_grid_item_hint_info);
            holder.rootView = (LinearLayout) convertView.findViewById(R.id.rl_select_coach_grid_item_root_view);
            convertView.setTag(holder);
        } else {
            holder = (MajorViewHolder) convertView.getTag();
        }

        // E.g. position 5 maps to entry 2, column 1, the previous book of the third entry.
        final int index = position / 2;
        final int column = position % 2;

        final ReadingState major = majors.get(index);
        if (column == 0) {
            info = major.getCurrentBook();

        } else if (column == 1) {
            info = major.getPreviousBook();

        }
        // Text and image are set only when the selected column has a book.
        if (info != null) {

            holder.hintView.setText(info.getBookName());

            imageLoader.displayImage(info.getFilePath(), holder.arrowView, displayOptions);

        }
        // The listener reads the book from the entry again at click time and does nothing when
        // that column has no book.
        holder.rootView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                BookInfo bookinfo;
                if (column == 0) {
                    bookinfo = major.getCurrentBook();

                    if (bookinfo != null) {
                        ((LeadMajorActivity) context).selectMajor(bookinfo.getBookId());
                    }
                } else if (column == 1) {
                    bookinfo = major.getPreviousBook();
                    if (bookinfo != null) {
                        ((LeadMajorActivity) context).selectMajor(bookinfo.getBookId());

                    }
                }

            }
        });

        return convertView;
    }

    class MajorViewHolder {
        public LinearLayout rootView;
        public TextView hintView;
        public ImageView arrowView;
    }
}
