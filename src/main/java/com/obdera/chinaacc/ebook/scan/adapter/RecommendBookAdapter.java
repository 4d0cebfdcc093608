/*
 * Renders recommended e-books as rows showing a cover, the title, the current price, a
 * struck-through original price, how many people chose the book, and a rating summary. Covers load
 * asynchronously through Universal Image Loader, using display options and a fade listener built
 * once in the constructor and shared by every row. The listener's static URL list makes each cover
 * fade in only on its first load in the process. setBooks replaces the list and refreshes.
 */
package com.obdera.chinaacc.ebook.scan.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.scan.model.ScanShelfItem;
import com.obdera.frame.util.StringUtil;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * 扫页推荐电子书
 */
public class RecommendBookAdapter extends BaseAdapter {

    private Context context;
    private List<ScanShelfItem> books;
    private Resources resources;
    private com.nostra13.universalimageloader.core.DisplayImageOptions displayOptions;
    private com.nostra13.universalimageloader.core.assist.ImageLoadingListener loadingListener;

    public RecommendBookAdapter(List<ScanShelfItem> books, Context context) {
        this.books = books;
        this.context = context;
        resources = context.getResources();
        // The default book image serves as both stub and failure image. RGB_565 uses two bytes per
        // pixel instead of ARGB_8888's four, and bitmaps are cached in memory and on disk.
        displayOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder().showStubImage(R.drawable.img_book).showImageOnFail(R.drawable.img_book).bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory().cacheOnDisc().build();
        loadingListener = new BookCoverFadeListener();
    }

    public void setBooks(List<ScanShelfItem> books) {
        this.books = books;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return books.size();
    }

    @Override
    public Object getItem(int position) {
        return books.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        BookHolder holder = null;

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_scan_recomm_book, null);
            holder = new BookHolder();
            holder.chooseCount = (TextView) convertView.findViewById(R.id.choose_count);
            holder.bookName = (TextView) convertView.findViewById(R.id.scan_rec_tv_bookName);
            holder.price = (TextView) convertView.findViewById(R.id.scan_rec_tv_price);
            holder.originalPrice = (TextView) convertView.findViewById(R.id.scan_rec_original_price);
            holder.commentCount = (TextView) convertView.findViewById(R.id.scan_rec_comment_count);
            holder.icon = (ImageView) convertView.findViewById(R.id.scan_rec_iv_bookIcn);
            convertView.setTag(holder);
        } else {
            holder = (BookHolder) convertView.getTag();
        }

        ScanShelfItem book = books.get(position);
        // The stub shows until the asynchronous load ends, and the listener then decides whether
        // to fade the cover in.
        ImageLoader.getInstance().displayImage(book.getCoverUrl(), holder.icon, displayOptions, loadingListener);
        // The server may send the literal text "null" for missing values
        if (StringUtil.isEmpty(book.getName()) || "null".equals(book.getName())) {
            // getName is shown as the number of people who chose the book, so an empty or "null"
            // value shows 0.
            holder.chooseCount.setText("0人选择通过该书籍备考");
        } else {
            holder.chooseCount.setText(book.getName() + "人选择通过该书籍备考");
        }
        holder.bookName.setText(book.getBookName());
        // Both string resources are format patterns that String.format fills with the price.
        holder.price.setText(String.format(resources.getString(R.string.now_price), book.getPrice()));
        holder.originalPrice.setText(String.format(resources.getString(R.string.origi_price), book.getInitPrice()));
        // setFlags replaces every paint flag, so anti-aliasing is set again along with the
        // strikethrough. It is reapplied on each bind.
        holder.originalPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        // Both the positive-rate value and the comment count must be present and not "null". For
        // example, "98%" and "12" give 好评度：98%(12); otherwise 0人评价 is shown.
        if (!StringUtil.isEmpty(book.getGoodRepPer()) && !"null".equals(book.getGoodRepPer())
                && !StringUtil.isEmpty(book.getCommentCount()) && !"null".equals(book.getCommentCount())) {
            holder.commentCount.setText("好评度："+ book.getGoodRepPer() + "(" +  book.getCommentCount() + ")");
        } else {
            holder.commentCount.setText("0人评价");
        }

        return convertView;
    }

    // Fades a cover in only the first time its URL is shown.
    private static class BookCoverFadeListener extends com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener {

        /**
         * Static, so every instance of the adapter shares it. It keeps each distinct cover URL
         * added since the class loaded.
         */
        static final List<String> shownUrls = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // A null bitmap means nothing loaded, so no fade starts and the URL is not recorded.
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !shownUrls.contains(imageUri);
                if (firstDisplay) {
                    // The fade lasts 1000 ms. Later loads of the same URL, such as after scrolling
                    // back, appear without animation.
                    com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer.animate(imageView, 1000);
                    shownUrls.add(imageUri);
                }
            }
        }
    }

    /**
     * Caches the child views of one row and is stored as that row's tag.
     */
    class BookHolder {
        private TextView chooseCount;
        private ImageView icon;
        private TextView bookName;
        private TextView price;
        private TextView originalPrice;
        private TextView commentCount;
    }
}
