/*
 * Feeds a list widget from a list of font names: each position maps straight to
 * fonts.get(position), and getView writes that name in the typeface FontManager returns for it,
 * reusing recycled rows.
 */
package com.hd.fashion.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.hd.fashion.tattoo.name.my.photo.editor.R;
import com.hd.fashion.util.FontManager;

import java.util.List;

/**
 * Rows of the font picker dialog: row i is the name fonts.get(i), written in that font.
 */
public class FontListAdapter extends BaseAdapter {

    private final Context context;
    private final List<String> fonts;
    private final FontManager fontManager;

    public FontListAdapter(Context context, List<String> fonts, FontManager fontManager) {
        this.context = context;
        this.fonts = fonts;
        this.fontManager = fontManager;
    }

    @Override
    public int getCount() {
        return fonts.size();
    }

    @Override
    public Object getItem(int position) {
        return fonts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused as it is, and the cast holds only while the root of item_font
        // is a TextView.
        TextView row = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_font, parent, false));
        String name = fonts.get(position);
        row.setText(name);
        // Text and typeface are both set on every call, so a recycled row never keeps the previous
        // font.
        row.setTypeface(fontManager.getTypeface(name));
        return row;
    }
}
