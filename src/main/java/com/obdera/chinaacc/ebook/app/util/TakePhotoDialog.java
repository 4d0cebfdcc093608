/*
 * A Dialog that shows the view_takephoto layout and exposes its three TextViews as public fields
 * for the caller to wire up. The fields are assigned only in onCreate, which Dialog runs on first
 * show, so they are null before then and listeners must be attached afterwards.
 */
package com.obdera.chinaacc.ebook.app.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;

public class TakePhotoDialog extends Dialog {
    public TakePhotoDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
    }
    Context context;
    public TextView takePhotoButton;
    public TextView takeImgButton;
    public TextView cancelButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_takephoto);

        takePhotoButton = (TextView) findViewById(R.id.take_photo);
        takeImgButton = (TextView) findViewById(R.id.take_img);
        cancelButton = (TextView) findViewById(R.id.cancel);
    }
}
