/*
 * Full-width popup built from the popup_exit_player layout with an exit and a cancel button. Both
 * buttons share the caller's click listener, so that listener must tell them apart by view id,
 * bt_exit or bt_cancel. Showing and dismissing are left to the caller through the PopupWindow
 * methods.
 */
package com.obdera.chinaacc.ebook.scan.player.popup;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.obdera.chinaacc.ebook.R;

public class ExitPopup extends PopupWindow {
	private View root;
	private Button exitButton, cancelButton;

	public ExitPopup(Context context, View.OnClickListener listener) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		root = inflater.inflate(R.layout.popup_exit_player, null);
		exitButton = (Button) root.findViewById(R.id.bt_exit);
		cancelButton = (Button) root.findViewById(R.id.bt_cancel);
		exitButton.setOnClickListener(listener);
		cancelButton.setOnClickListener(listener);
		setContentView(root);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// The popup gets a non-null background drawable, coloured by this constant.
		setBackgroundDrawable(new ColorDrawable(0x44000000));
	}
}
