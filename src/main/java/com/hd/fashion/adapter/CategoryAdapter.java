package com.hd.fashion.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.android.objects.DirectoryCategoryData;
import com.hd.fashion.tattoo.name.my.photo.editor.R;

/**
 * Horizontal strip of directory categories, each shown by its name. The row's tag is the
 * category, and the position passed on is its index in the caller's list.
 */
public class CategoryAdapter extends BaseListAdapter<DirectoryCategoryData> {

    public CategoryAdapter(Context context) {
        super(R.layout.item_category);
    }

    @Override
    protected void bind(View row, DirectoryCategoryData item, int position) {
        ((TextView) row.findViewById(R.id.txt_category_name)).setText(item.category_name);
        clickable(item, position, row);
    }
}
