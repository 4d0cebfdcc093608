/*
 * List adapter for recommended books with a checkbox on each row, tracking which books are
 * selected. checkedStates holds explicit choices by book id, and a book with no entry counts as
 * checked, so the constructor puts every book into selectedBooks. Tapping a row flips its entry in
 * checkedStates, its checkbox and its membership in selectedBooks together. setBooks rebuilds
 * selectedBooks by the same rule, and the Context passed in must be a HotRecommendBookAct because
 * the constructor casts it.
 */
package com.obdera.chinaacc.ebook.app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obdera.lib.util.TextUtil;
import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.ui.HotRecommendBookAct;
import com.obdera.chinaacc.ebook.shelf.model.Book;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * 热销推荐adapter
 *
 */
public class HotRecommendAdapter extends BaseAdapter {

    private HotRecommendBookAct activity;
    private List<Book> books;
    private LayoutInflater inflater;
    private com.nostra13.universalimageloader.core.DisplayImageOptions displayOptions;
    private com.nostra13.universalimageloader.core.assist.ImageLoadingListener loadingListener;
    /**
     * Membership is tested with List.contains, so it relies on Book's equals; the contains checks
     * keep a book from being added twice.
     */
    private List<Book> selectedBooks;
    /**
     * Only ids of rows the user has tapped appear here; a missing id means checked.
     */
    private HashMap<String, Boolean> checkedStates;

    /**
     * Books already in selectedBooks, as judged by equals, are skipped.
     */
    private void addSelectedBooks(List<Book> books2) {
        for (Book book : books2) {
            if (!selectedBooks.contains(book)) {
                selectedBooks.add(book);
            }
        }
    }

    public HotRecommendAdapter(Context context, List<Book> books) {
        super();
        this.inflater = LayoutInflater.from(context);
        this.checkedStates = new HashMap<String, Boolean>();
        this.selectedBooks = new ArrayList<Book>();
        // Throws ClassCastException if the adapter is built from any other Context.
        activity = (HotRecommendBookAct) context;
        this.books = books;
        // showImageForEmptyUri covers books with no cover URL, and resetViewBeforeLoading clears a
        // recycled ImageView before the new cover loads.
        displayOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder().showStubImage(R.drawable.img_book)
                .showImageOnFail(R.drawable.img_book).showImageForEmptyUri(R.drawable.img_book)
                .bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory().cacheOnDisc()
                .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY).resetViewBeforeLoading().build();
        loadingListener = new BookFadeListener();
        // Every book starts selected because checkedStates is still empty here.
        addSelectedBooks(books);
    }

    /**
     * Returns the internal list itself, so later row taps and setBooks change what the caller
     * holds.
     */
    public List<Book> getSelectedBooks() {
        return selectedBooks;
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
        BookViewHolder holder;
        if (convertView == null) {
            holder = new BookViewHolder();
            convertView = inflater.inflate(R.layout.shopping_book_recomm_list_item, null);
            holder.rootView = (RelativeLayout) convertView.findViewById(R.id.rl_shopping_recomm_book_list_item_root_view);
            holder.coverView = (ImageView) convertView.findViewById(R.id.iv_recomm_book_icon);
            holder.titleView = (TextView) convertView.findViewById(R.id.tv_recomm_book_title_txt);
            holder.authorView = (TextView) convertView.findViewById(R.id.tv_recomm_book_author);
            holder.ratingBar = (RatingBar) convertView.findViewById(R.id.ratingbar_recomm_book_star);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.cb_recomm_book);
            convertView.setTag(holder);
        } else {
            holder = (BookViewHolder) convertView.getTag();
        }
        final Book book = books.get(position);
        ImageLoader.getInstance().displayImage(book.getUrl(),
                holder.coverView, displayOptions, loadingListener);
        holder.titleView.setText(book.getName());
        String authorPrefix = activity.getResources().getString(R.string.counseling_page_item_author);
        // The localized author prefix is prepended only when the book has an author.
        if (TextUtil.isNotEmpty(book.getAuthor())) {
            holder.authorView.setText(authorPrefix + book.getAuthor());
        }
        // The rating bar takes its star value from getPriceValue().
        holder.ratingBar.setRating(book.getPriceValue());

        // 未记录过状态的书默认选中
        if (checkedStates.containsKey(book.getBookId())) {
            if (checkedStates.get(book.getBookId())) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }
        } else {
            holder.checkBox.setChecked(true);
        }

        // Held in a final local so the click listener can update the checkbox of this row's view.
        final BookViewHolder itemHolder = holder;
        // A new listener is set on each bind, replacing the one for whatever book the recycled
        // view showed before; it closes over the Book object, not the position.
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A missing entry defaults to true to match the default checked display; e.g. the
                // first tap on a fresh book unchecks it and stores false, and a second tap stores
                // true.
                boolean flag = true;
                if (checkedStates.containsKey(book.getBookId())) {
                    flag = checkedStates.get(book.getBookId());
                }
                if (flag) {
                    itemHolder.checkBox.setChecked(false);
                    checkedStates.put(book.getBookId(), false);
                    if (selectedBooks.contains(book)) {
                        selectedBooks.remove(book);
                    }
                } else {
                    itemHolder.checkBox.setChecked(true);
                    checkedStates.put(book.getBookId(), true);
                    if (!selectedBooks.contains(book)) {
                        selectedBooks.add(book);
                    }
                }
            }
        });
        return convertView;
    }

    /**
     * checkedStates keeps its entries, keyed by book id rather than by position. selectedBooks is
     * rebuilt from the new list, holding each book that has no entry or is checked.
     */
    public void setBooks(List<Book> books) {
        this.books = books;
        selectedBooks.clear();
        for (Book book : books) {
            Boolean checked = checkedStates.get(book.getBookId());
            // Because checkedStates outlives list changes, a book unchecked earlier comes back
            // unchecked and stays out of selectedBooks.
            if ((checked == null || checked) && !selectedBooks.contains(book)) {
                selectedBooks.add(book);
            }
        }
        this.notifyDataSetChanged();
    }

    /**
     * Static URI list shared by all instances: each cover fades in for 1000 ms only on its first
     * completed load.
     */
    private static class BookFadeListener extends com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener {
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

    class BookViewHolder {
        RelativeLayout rootView;
        ImageView coverView;
        TextView titleView;
        TextView authorView;
        RatingBar ratingBar;
        CheckBox checkBox;
    }
}
