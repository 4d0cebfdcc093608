/*
 * Bottom popup listing BookCategory entries through CloseBookAdapter for one bookId. The
 * constructor inflates the layout and configures the window. It then looks up the views before
 * attaching listeners and the adapter, because both of those steps need the views. Tapping an
 * item, the cancel button or the root backdrop closes the popup. The caller shows it through the
 * PopupWindow methods.
 */
package com.obdera.chinaacc.ebook.shelf.model;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.shelf.adapter.CloseBookAdapter;

import java.util.List;

public class CloseBookPopup extends PopupWindow implements View.OnClickListener {

    private CloseBookAdapter adapter;

    private Button cancelButton;
    
    private ListView bookList;
    
    private Context context;
    
    private View contentView;
    
    private List<BookCategory> books;
    
    private String bookId;
    
    private RelativeLayout rootLayout;

    public CloseBookPopup(Context context,List<BookCategory> books,String bookId) {
        super(context);
        this.context = context;
        this.books = books;
        this.bookId = bookId;
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with a null parent drops the root's layout params, so the window width and
        // height set in configureWindow decide its size.
        contentView = inflater.inflate(R.layout.activity_popupwindow_closebook, null);
        setContentView(contentView);
        configureWindow();
        findViews();
        bindListeners();
        bindAdapter();
    }

    private void bindAdapter() {
        // The popup's list and bookId are passed straight to the adapter.
        adapter = new CloseBookAdapter(context, books, bookId);
        bookList.setAdapter(adapter);
    }

    private void configureWindow() {
        // -1 and -2 are the values of MATCH_PARENT and WRAP_CONTENT: full width, with the height
        // fitted to the content.
        setWidth(-1);
        setHeight(-2);
        setAnimationStyle(R.style.AnimBottom);
        // A translucent black backdrop; the popup slides in with the AnimBottom style.
        setBackgroundDrawable(new ColorDrawable(0x44000000));
    }
    private void findViews() {
        bookList = (ListView)contentView.findViewById(R.id.clostbook_list);
        cancelButton = (Button)contentView.findViewById(R.id.cancel_btn);
        rootLayout = (RelativeLayout)contentView.findViewById(R.id.root);
    }

    private void bindListeners() {
        cancelButton.setOnClickListener(this);
        rootLayout.setOnClickListener(this);
        bookList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dismiss();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // root falls through to cancel_btn, so both close the popup; clicks from any other
            // view are ignored.
            case R.id.root:
            case R.id.cancel_btn:
                dismiss();
                break;
        }
    }
}
