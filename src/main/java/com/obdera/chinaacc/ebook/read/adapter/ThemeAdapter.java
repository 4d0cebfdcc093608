/*
 * Supplies the theme picker grid with one cell per reading theme, built from parallel static
 * arrays in which index i of every array describes the same theme. Six entries are in each array,
 * and getCount takes its length from themeIcons. getView fills a cell from the icon, label and
 * text-color arrays. It marks the cell at selectedIndex with a highlight background. The other
 * arrays are public and static, so other code can read a theme's colors and resource names by the
 * same index without an adapter instance.
 */
package com.obdera.chinaacc.ebook.read.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;

/**
 * 主题适配器
 */
public class ThemeAdapter extends BaseAdapter {
    /**
     * Position of the highlighted cell. As an int field it starts at 0, so the first theme is
     * highlighted unless it is set.
     */
    private int selectedIndex;
    /**
     * Icon drawables shown behind each cell's label. Its length is the item count, so every array
     * read by index in getView must be at least this long.
     */
    public static Integer[] themeIcons = {
            R.drawable.theme_normal,
            R.drawable.theme_black,
            R.drawable.theme_yellow,
            R.drawable.theme_blue,
            R.drawable.theme_bookstyle,
            R.drawable.theme_white,
    };

    /**
     * The same theme order as themeIcons. Some entries point at the same drawable as the icon
     * array and others at a separate background drawable.
     */
    public static Integer[] themeBackgrounds = {
            R.drawable.theme_normal_bg,
            R.drawable.theme_black,
            R.drawable.theme_yellow_bg,
            R.drawable.theme_blue,
            R.drawable.theme_bookstyle_bg,
            R.drawable.theme_white,
    };
    public static final String[] backgroundColors = {
            "#e7e2dc",
            "#313334",
            "#f5ebd0",
            "#0c2b4d",
            "#f2fdfe",
            "#f2fdfe"
    };
    public static final String[] textColors = {
            "#000000",
            "#969696",
            "#000000",
            "#969696",
            "#000000",
            "#000000"
    };

    public static final String[] accentColors = {
            "#403725",
            "#bcbfbe",
            "#403725",
            "#bcbfbe",
            "#403725",
            "#403725"
    };
    public static final String[] selectedColors = {
            "#0B2B4D",
            "#A0C7F3",
            "#0B2B4D",
            "#A0C7F3",
            "#0B2B4D",
            "#0B2B4D"
    };
    /**
     * Drawable resource names, given as strings in the same order and with the same names as the
     * drawables in themeBackgrounds.
     */
    public static final String[] themeResourceNames = {
            "theme_normal_bg",
            "theme_black",
            "theme_yellow_bg",
            "theme_blue",
            "theme_bookstyle_bg",
            "theme_white",
    };
    /**
     * Display labels, one per theme in the same order. getView puts each one on its cell.
     */
    public static final String[] themeLabels = {
            "默认",
            "护眼",
            "牛皮纸",
            "海之蓝",
            "书之味",
            "纯白",
    };
    public static final String[] panelColors = {
            "#998e7f",
            "#464849",
            "#b19365",
            "#25415f",
            "#a0a9ad",
            "#bababa"
    };

    @Override
    public int getCount() {
        return themeIcons.length;
    }

    @Override
    public Object getItem(int position) {
        return themeIcons[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The layout is inflated only when there is no view to recycle. With a null parent,
            // the layout params of the item's root are not applied.
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_read_theme, null);
        }
        LinearLayout themeItem=(LinearLayout)convertView.findViewById(R.id.theme_item);
        if(selectedIndex == position){
            themeItem.setBackgroundColor(Color.parseColor("#0093db"));
        }else{
            // The transparent color has to be set explicitly on the other branch, because a
            // recycled view may still carry the highlight from the position it showed before.
            themeItem.setBackgroundColor(Color.parseColor("#00000000"));
        }
        TextView textView = (TextView) convertView.findViewById(R.id.theme_text);
        // The icon drawable becomes the text view's background, and the label is drawn over it in
        // that theme's text color.
        textView.setBackgroundResource(this.themeIcons[position]);
        textView.setText(themeLabels[position]);
        textView.setTextColor(Color.parseColor(textColors[position]));
        return convertView;

    }
}
