/*
 * List adapter for purchased books that shows each cover, title, expiry time from the local shelf
 * database, and whether the book is on the shelf. getView reads the deadline through BookShelfDao
 * for each bound row and stores the current shelf state as a Boolean tag on the toggle image. A
 * row tap reads that tag, asks PurchasedBooksFragment to add or remove the book by id, and flips
 * the toggle image and tag at once. The Book's isShow value is not changed here, so a rebind shows
 * getIsShow() again.
 */
package com.obdera.chinaacc.ebook.app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.ui.ModelApplication;
import com.obdera.chinaacc.ebook.app.ui.PurchasedBooksFragment;
import com.obdera.chinaacc.ebook.shelf.model.Book;
import com.obdera.chinaacc.ebook.shelf.db.BookShelfDao;
import com.obdera.frame.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * 购书记录适配器
 *
 */
public class ShelfBookAdapter extends BaseAdapter {

    private Context context;
    /**
     * The empty list is replaced by the constructor argument.
     */
    private List<Book> books = new ArrayList<Book>();
    private com.nostra13.universalimageloader.core.DisplayImageOptions displayOptions;
    private com.nostra13.universalimageloader.core.assist.ImageLoadingListener loadingListener;
    private String userId;
    private BookShelfDao shelfManager;
    private PurchasedBooksFragment shelfListener;

    /**
     * A null context is replaced by the application context, which getView then uses for
     * View.inflate.
     */
    public ShelfBookAdapter(Context context, String userId, List<Book> books, PurchasedBooksFragment shelfListener) {
        if (context == null) {
            this.context = ModelApplication.getAppContext();
        } else {
            this.context = context;
        }
        this.books = books;
        this.userId = userId;
        shelfManager = new BookShelfDao(context);
        this.shelfListener = shelfListener;
        displayOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder().showStubImage(R.drawable.img_book)
                .showImageOnFail(R.drawable.img_book).bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory().cacheOnDisc()
                .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY).resetViewBeforeLoading().build();
        loadingListener = new ShelfFadeListener();
    }

    /**
     * Both defer to BaseAdapter, which reports a single view type.
     */
    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        return super.getViewTypeCount();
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
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final ShelfViewHolder clickHolder;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.shopping_book_purchase_list_item, null);
            clickHolder = new ShelfViewHolder();
            clickHolder.rootView = (RelativeLayout) convertView.findViewById(R.id.rl_shopping_recomm_book_list_item_root_view);
            clickHolder.coverView = (ImageView) convertView.findViewById(R.id.iv_purchase_book_icon);
            clickHolder.titleView = (TextView) convertView.findViewById(R.id.tv_purchase_book_title_txt);
            clickHolder.itemIconView = (ImageView) convertView.findViewById(R.id.iv_purchase_book_item_icon);
            clickHolder.timeView = (TextView) convertView.findViewById(R.id.tv_purchase_book_item_time);
            clickHolder.expiredView = (TextView) convertView.findViewById(R.id.tv_purchase_book_item_expired);
            clickHolder.rackView = (TextView) convertView.findViewById(R.id.tv_purchase_book_bookrack_show_txt);
            clickHolder.purchaseView = (TextView) convertView.findViewById(R.id.tv_purchase_book_txt);
            clickHolder.shelfToggle = (ImageView) convertView.findViewById(R.id.is_show_on_shelf);
            convertView.setTag(clickHolder);
        } else {
            clickHolder = (ShelfViewHolder) convertView.getTag();
        }
        ImageLoader.getInstance().displayImage(
                this.books.get(position).getUrl(),
                clickHolder.coverView, displayOptions, loadingListener);
        clickHolder.titleView.setText(this.books.get(position).getName());
        // Runs a database query on each bind; the literal text "null" is treated like an empty
        // value, and any other deadline is shown with the expiry suffix.
        String deadLine = shelfManager.getCloseBookTime(this.books.get(position).getBookId(), userId);
        if (!StringUtil.isEmpty(deadLine) && !"null".equals(deadLine)) {
            clickHolder.timeView.setText(deadLine + " 到期");
        } else {
            clickHolder.timeView.setText("");
        }
        /**
         * 1表示已加入书架
         */
        if (1 == this.books.get(position).getIsShow()) {
            clickHolder.purchaseView.setText("已添加");
            clickHolder.shelfToggle.setImageResource(R.drawable.toggle_btn_checked);//已在书架
            // The click listener reads this Boolean tag, so the image and the tag must always be
            // set together.
            clickHolder.shelfToggle.setTag(true);
        } else {
            clickHolder.purchaseView.setText("未添加");
            clickHolder.shelfToggle.setImageResource(R.drawable.toggle_btn_unchecked);//未在书架
            clickHolder.shelfToggle.setTag(false);
        }
        // position is captured, so if setBooks swaps the list before the tap, the book id is read
        // from the new list at that index.
        clickHolder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unboxes the tag set in getView; e.g. a row bound with isShow 1 has tag true, so
                // a tap calls removeBook and switches to the unchecked image.
                Boolean tag = (Boolean) clickHolder.shelfToggle.getTag();
                if (!tag) {//未在书架
                    shelfListener.addBook(ShelfBookAdapter.this.books.get(position).getBookId());
                    clickHolder.shelfToggle.setImageResource(R.drawable.toggle_btn_checked);
                    clickHolder.shelfToggle.setTag(true);
                } else {//已在书架
                    shelfListener.removeBook(ShelfBookAdapter.this.books.get(position).getBookId());
                    clickHolder.shelfToggle.setImageResource(R.drawable.toggle_btn_unchecked);
                    clickHolder.shelfToggle.setTag(false);
                }
            }
        });
        return convertView;
    }

    /**
     * Stores the given list reference and triggers a rebind of the visible rows.
     */
    public void setBooks(List<Book> books) {
        this.books = books;
        super.notifyDataSetChanged();
    }

    /**
     * Static URI list shared by all instances: each cover fades in for 1000 ms only on its first
     * completed load, and later loads show without animation.
     */
    private static class ShelfFadeListener extends SimpleImageLoadingListener {
        static final List<String> displayedImages = Collections
                .synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer.animate(imageView, 1000);
                    displayedImages.add(imageUri);
                }
            }
        }
    }

    private static class ShelfViewHolder {
        private RelativeLayout rootView;
        private ImageView coverView;
        private TextView titleView;
        private ImageView itemIconView;
        private TextView timeView;
        private TextView expiredView;
        private TextView rackView;
        private TextView purchaseView;
        private ImageView shelfToggle;
    }
}
