/*
 * Wraps an Android Dialog that shows a book's title with detail, buy and delete buttons and a back
 * image. The constructor builds and wires every view, setListener supplies the callback, and show
 * or dismiss open and close the window. Each action button sends a fixed integer code to the
 * listener and then closes the dialog. The back image closes it without sending anything.
 */
package com.obdera.chinaacc.ebook.shelf.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;

/**
 * 书籍操作对话框，包括详情、购买、删除
 */
public class BookOptionDialog {
    private Context context;

    private TextView titleView;
    private ImageView backView;
    private Button detailButton;
    private Button buyButton;
    private Button deleteButton;

    private Dialog dialog;
    private OptionListener listener;

    /**
     * Field initializers like this run before the constructor body, so the click handlers already
     * exist when the constructor attaches them. The listener field is read without a null check,
     * so setListener must be called before any button can be tapped.
     */
    private View.OnClickListener detailListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Detail sends 10, buy sends 11 and delete sends 12, so a receiver can switch on these
            // three numbers.
            listener.onSelect(10);
            dismiss();
        }
    };

    private View.OnClickListener buyListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            listener.onSelect(11);
            dismiss();

        }
    };

    private View.OnClickListener deleteListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            listener.onSelect(12);
            dismiss();
        }
    };

    private View.OnClickListener closeListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    public BookOptionDialog(Context context, String title, int isBuy) {
        this.context = context;
        dialog = new Dialog(this.context, R.style.dialog);
        dialog.setContentView(R.layout.activity_bookshelf_book_dialog);
        titleView = (TextView) dialog.findViewById(R.id.bookadddialog);
        titleView.setText(title);
        detailButton = (Button) dialog.findViewById(R.id.bookdetail);
        buyButton = (Button) dialog.findViewById(R.id.bookbuy);
        // Only 1 hides the buy button, and GONE also frees its space in the layout. Any other
        // value, 0 included, keeps the button visible.
        if (isBuy == 1) {
            buyButton.setVisibility(View.GONE);
        } else {
            buyButton.setVisibility(View.VISIBLE);
        }
        deleteButton = (Button) dialog.findViewById(R.id.bookdelete);
        backView = (ImageView) dialog.findViewById(R.id.back);
        detailButton.setOnClickListener(detailListener);
        buyButton.setOnClickListener(buyListener);
        deleteButton.setOnClickListener(deleteListener);
        backView.setOnClickListener(closeListener);

    }

    public void setListener(OptionListener listener) {
        this.listener = listener;
    }

    public void dismiss() {

        dialog.dismiss();
    }

    public void show() {

        dialog.show();

    }

    public interface OptionListener {
        /**
         * 
         * @param option
         *            选择的码
         */
        public void onSelect(int option);

    }

}
