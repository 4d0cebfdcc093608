/*
 * Shows an erratum notice for one book, with its name, a cover loaded asynchronously through
 * Universal Image Loader, and a list of BookItem rows. Two text buttons let the user update now or
 * later. The constructor wires the views and starts the cover load, and setBooks or refreshBooks
 * fills the list. setListener must supply the callback before either button is tapped. Each button
 * passes a state string and the book id given at construction to the listener, then dismisses the
 * dialog.
 */
package com.obdera.chinaacc.ebook.shelf.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.shelf.adapter.ErratumAdapter;
import com.obdera.chinaacc.ebook.shelf.model.BookItem;
import com.obdera.chinaacc.ebook.view.animalistview.AnimaBaseAdapter;
import com.obdera.chinaacc.ebook.view.animalistview.AnimaListAdapter;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ErratumDialog {
    public Context context;
    private String bookId;

    private TextView titleView;
    private ImageView coverView;
    private TextView nameView;
    private ListView listView;
    private TextView successView;
    private TextView laterView;

    private Dialog dialog;
    private ErratumListener listener;
    private ErratumAdapter adapter;
    private com.nostra13.universalimageloader.core.DisplayImageOptions imageOptions;
    private com.nostra13.universalimageloader.core.assist.ImageLoadingListener imageListener;
    private List<BookItem> books;

    public ErratumDialog(Context context, String bookId, String bookName, String coverUrl) {
        this.context = context;
        this.bookId = bookId;
        dialog = new Dialog(context, R.style.dialog);
        dialog.setContentView(R.layout.activity_bookshelf_erratum_dialog);
        titleView = (TextView) dialog.findViewById(R.id.erratum_title);
        coverView = (ImageView) dialog.findViewById(R.id.erratum_book_image);
        nameView = (TextView) dialog.findViewById(R.id.erratum_book_name);
        listView = (ListView) dialog.findViewById(R.id.erratum_list);
        successView = (TextView) dialog.findViewById(R.id.erratum_success_update);
        laterView = (TextView) dialog.findViewById(R.id.erratum_later_update);

        // One placeholder drawable serves both while loading and on failure, so a bad URL still
        // shows a book graphic. RGB_565 stores two bytes per pixel, and the bitmap is cached both
        // in memory and on disk.
        imageOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder().showStubImage(R.drawable.img_book)
                .showImageOnFail(R.drawable.img_book).bitmapConfig(Bitmap.Config.RGB_565)
                .cacheInMemory().cacheOnDisc().build();
        imageListener = new FadeInImageListener();
        titleView.setText("书籍勘误提示");
        nameView.setText(bookName);
        // Loading is asynchronous, so the fade-in listener can fire after the dialog is already
        // showing.
        ImageLoader.getInstance().displayImage(coverUrl, coverView, imageOptions, imageListener);
        successView.setOnClickListener(successListener);
        laterView.setOnClickListener(laterListener);

    }

    public void setBooks(List<BookItem> books) {
        this.books = books;
        refreshBooks(this.books);
    }

    /**
     * The first call creates the adapter, wraps it in the animated list adapter and gives that
     * wrapper the list view before attaching it. Later calls only pass the new list to setItems,
     * so the wrapper and the list view stay the same.
     */
    public void refreshBooks(List<BookItem> books) {
        if (adapter == null) {
            adapter = new ErratumAdapter(context, books);
            AnimaBaseAdapter baseAdapter = new AnimaListAdapter(adapter);
            baseAdapter.setListView(listView);
            listView.setAdapter(baseAdapter);
        } else {
            adapter.setItems(books);
        }
    }

    /**
     * This is declared after the constructor, but field initializers run before the constructor
     * body, so it is non-null when the constructor attaches it.
     */
    private View.OnClickListener successListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // "1" means the update succeeded and "0" means update later, matching the interface
            // comment.
            listener.onChoose("1", bookId);
            dismiss();
        }
    };

    private View.OnClickListener laterListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            listener.onChoose("0", bookId);
            dismiss();

        }
    };

    public void setListener(ErratumListener listener) {
        this.listener = listener;
    }

    public void dismiss() {

        dialog.dismiss();
    }

    public void show() {
        dialog.show();
    }

    public interface ErratumListener {
        /**
         * 
         * @param state
         *            选择 0 稍后更新，1 成功更新
         */
        public void onChoose(String state, String bookId);

    }

    /**
     * 图片首次加载完成时淡入显示
     */
    private static class FadeInImageListener extends SimpleImageLoadingListener {
        /**
         * The list is static, so every dialog shares it for the life of the process. contains
         * scans it linearly, and entries are never removed.
         */
        static final List<String> shownUris = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                // A URI already seen, for example the same cover shown in a second dialog, appears
                // at once without the 1000 ms fade.
                boolean firstDisplay = !shownUris.contains(imageUri);
                if (firstDisplay) {
                    com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer.animate(imageView, 1000);
                    shownUris.add(imageUri);
                }
            }
        }
    }

}
