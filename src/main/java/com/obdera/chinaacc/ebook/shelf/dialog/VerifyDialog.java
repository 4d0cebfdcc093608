/*
 * Shows the result of a study-card top-up. The status passed to the constructor picks the icon and
 * the message. The single submit button hands that same status back to the listener and then
 * closes the dialog, so setListener must be called before the button is tapped.
 */
package com.obdera.chinaacc.ebook.shelf.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;

public class VerifyDialog {

    private Context context;
    private int status = -1;
    private ImageView statusImage;
    private TextView messageView;
    private Button submitButton;

    private Dialog dialog;
    private VerifyListener listener;

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // This reports the status given at construction, not a user choice: a dialog built
            // with 0 always reports 0.
            listener.onResult(status);
            dismiss();
        }
    };

    public VerifyDialog(Context context, int status) {
        this.context = context;
        this.status = status;
        dialog = new Dialog(this.context, R.style.dialog);
        dialog.setContentView(R.layout.activity_verify_dialog);
        messageView = (TextView) dialog.findViewById(R.id.verifytextview);
        statusImage = (ImageView) dialog.findViewById(R.id.verifyimage);
        // Only 0 and 1 change the icon and text. Any other status leaves the layout's defaults in
        // place but is still reported when the button is tapped.
        if (this.status == 0) {
            statusImage.setImageResource(R.drawable.verify_fault);
            messageView.setText("充值失败，请检查重试");
        }
        if (this.status == 1) {
            statusImage.setImageResource(R.drawable.verify_success);
            messageView.setText("学习卡充值成功");
        }
        submitButton = (Button) dialog.findViewById(R.id.sumbitbutton);
        submitButton.setOnClickListener(clickListener);
    }

    public void setListener(VerifyListener listener) {
        this.listener = listener;
    }

    public void dismiss() {

        dialog.dismiss();
    }

    public void show() {

        dialog.show();

    }

    public interface VerifyListener {
        /**
         * 
         * @param option
         *            选择 0 失败 1，成功
         */
        public void onResult(int option);

    }

}
