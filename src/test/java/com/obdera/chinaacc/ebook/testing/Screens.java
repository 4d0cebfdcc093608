/*
 * Draws an activity's window into an ARGB bitmap and writes it as a PNG, so a test can keep a
 * picture of a screen.
 */
package com.obdera.chinaacc.ebook.testing;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves what a screen shows as target/screens/NAME.png. The test class needs
 * {@code @GraphicsMode(GraphicsMode.Mode.NATIVE)} for real pixels.
 */
public final class Screens {

    private Screens() {
    }

    public static File save(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        // A window that has not been laid out yet reports 0 by 0, so a 480 by 800 size is used
        // instead; Bitmap.createBitmap rejects a zero width or height.
        int w = root.getWidth() > 0 ? root.getWidth() : 480;
        int h = root.getHeight() > 0 ? root.getHeight() : 800;
        // Only a window with no width is measured and laid out by hand, so a real layout is kept
        // as it is.
        if (root.getWidth() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, w, h);
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The "screens.dir" system property overrides the folder. The result of mkdirs is ignored,
        // so a folder that can't be made shows up as the FileNotFoundException from
        // FileOutputStream.
        File dir = new File(System.getProperty("screens.dir", "target/screens"));
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so Android ignores the quality value 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
