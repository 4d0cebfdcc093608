/*
 * List adapter that shows recommended apps three to a row, loads each icon with Universal Image
 * Loader and opens or downloads the tapped app through AppLaunchHelper. getCount and getView map a
 * row position to list indices position*3, +1 and +2. Each icon's tag stores the row position, so
 * onClick can rebuild the same index from the view id. A static listener shared by all instances
 * fades an image in only the first time its URI finishes loading.
 */
package com.obdera.chinaacc.ebook.app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.entity.AppInfo;
import com.obdera.chinaacc.ebook.app.entity.AppLaunchHelper;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * 应用推荐页面的Adapter
 *
 */
public class AppRecommendAdapter extends BaseAdapter implements
        View.OnClickListener {
    private Context context;
    private List<AppInfo> apps;
    private com.nostra13.universalimageloader.core.DisplayImageOptions displayOptions;
    private com.nostra13.universalimageloader.core.assist.ImageLoadingListener loadingListener;
    private AppLaunchHelper appActionHandler;

    public AppRecommendAdapter(Context context, List<AppInfo> apps2) {
        this.context = context;
        this.apps = apps2;
        this.appActionHandler = new AppLaunchHelper(context);
        // Stub and failure images use the same drawable; RGB_565 uses two bytes per pixel instead
        // of four, and results are cached in memory and on disk.
        displayOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder().showStubImage(R.drawable.recommend_app1)
                .showImageOnFail(R.drawable.recommend_app1).bitmapConfig(Bitmap.Config.RGB_565)
                .cacheInMemory().cacheOnDisc().build();
        loadingListener = new AppFadeListener();
    }

    // 每行显示三个应用
    @Override
    public int getCount() {
        // Rounds up: 7 apps give 7 / 3 = 2 plus 1 = 3 rows, 6 apps give exactly 2, and an empty
        // list gives 0 rows.
        int size = this.apps.size();
        if (size % 3 == 0) {
            return size / 3;
        } else {
            return (size / 3) + 1;
        }
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AppViewHolder holder = null;
        if (convertView == null) {
            holder = new AppViewHolder();
            convertView = View.inflate(context, R.layout.item_app_recommend, null);
            holder.nameView1 = (TextView) convertView.findViewById(R.id.tv_appname1);
            holder.nameView2 = (TextView) convertView.findViewById(R.id.tv_appname2);
            holder.nameView3 = (TextView) convertView.findViewById(R.id.tv_appname3);
            holder.iconView1 = (ImageView) convertView.findViewById(R.id.iv_appicon1);
            holder.iconView2 = (ImageView) convertView.findViewById(R.id.iv_appicon2);
            holder.iconView3 = (ImageView) convertView.findViewById(R.id.iv_appicon3);
            convertView.setTag(holder);
        } else {
            holder = (AppViewHolder) convertView.getTag();
        }
        // The first slot of a row always exists because getCount adds a row only for a leftover;
        // the other two slots are null past the end, e.g. with 7 apps row 2 holds only index 6.
        AppInfo info1 = apps.get(position * 3 + 0);
        AppInfo info2 = (position * 3 + 1) < apps.size() ? apps.get(position * 3 + 1) : null;
        AppInfo info3 = (position * 3 + 2) < apps.size() ? apps.get(position * 3 + 2) : null;
        if (info1 != null) {
            holder.nameView1.setText(info1.getVersionName().trim());
            // getRemark() is used as the icon URL and getVersionName() as the label text.
            ImageLoader.getInstance().displayImage(info1.getRemark(), holder.iconView1, displayOptions, loadingListener);
            holder.iconView1.setOnClickListener(this);
            // The row position, not the list index, is stored; onClick adds the slot offset from
            // the view id.
            holder.iconView1.setTag(position);
        }
        if (info2 != null) {
            holder.nameView2.setText(info2.getVersionName().trim());
            ImageLoader.getInstance().displayImage(info2.getRemark(), holder.iconView2, displayOptions, loadingListener);
            holder.iconView2.setOnClickListener(this);
            holder.iconView2.setTag(position);
        } else {
            holder.nameView2.setText("");
            ImageLoader.getInstance().cancelDisplayTask(holder.iconView2);
            holder.iconView2.setImageDrawable(null);
            holder.iconView2.setOnClickListener(null);
        }
        if (info3 != null) {
            holder.nameView3.setText(info3.getVersionName().trim());
            ImageLoader.getInstance().displayImage(info3.getRemark(), holder.iconView3, displayOptions, loadingListener);
            holder.iconView3.setOnClickListener(this);
            holder.iconView3.setTag(position);
        } else {
            holder.nameView3.setText("");
            ImageLoader.getInstance().cancelDisplayTask(holder.iconView3);
            holder.iconView3.setImageDrawable(null);
            holder.iconView3.setOnClickListener(null);
        }
        return convertView;
    }

    @Override
    public void onClick(View v) {
        // The tag holds the row position set in getView; e.g. tapping the third icon in row 2
        // opens apps.get(2 * 3 + 2), index 8.
        int tag = (Integer) v.getTag();
        switch (v.getId()) {
            case R.id.iv_appicon1:
                openApp(apps.get(tag * 3 + 0));
                break;
            case R.id.iv_appicon2:
                openApp(apps.get(tag * 3 + 1));
                break;
            case R.id.iv_appicon3:
                openApp(apps.get(tag * 3 + 2));
                break;
        }
    }

    /**
     * 打开App
     *
     * @param info
     */
    private void openApp(AppInfo info) {
        if (info != null) {
            appActionHandler.setAppInfo(info);
            appActionHandler.launchOrDownload();
        }
    }

    private static class AppViewHolder {
        TextView nameView1;
        TextView nameView2;
        TextView nameView3;
        ImageView iconView1;
        ImageView iconView2;
        ImageView iconView3;
    }

    /**
     * displayedImages is static, so it is shared across every adapter instance; each URI fades in
     * for 1000 ms only on its first completed load, and later loads of it show without animation.
     */
    private static class AppFadeListener extends SimpleImageLoadingListener {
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
}
