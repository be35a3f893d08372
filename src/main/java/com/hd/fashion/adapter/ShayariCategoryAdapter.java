package com.hd.fashion.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.android.objects.ShayariCategoryData;
import com.hd.fashion.tattoo.name.my.photo.editor.R;

/**
 * Grid of shayari sub-categories (the favourites entry among them), each cell showing the
 * category name and carrying the category as its tag.
 */
public class ShayariCategoryAdapter extends BaseListAdapter<ShayariCategoryData> {

    public ShayariCategoryAdapter(Context context) {
        super(R.layout.item_shayari_category);
    }

    public void setOnItemActionListener(OnItemClickListener listener) {
        setOnItemClickListener(listener);
    }

    @Override
    protected void bind(View row, ShayariCategoryData item, int position) {
        ((TextView) row.findViewById(R.id.txt_category_name)).setText(item.name);
        clickable(item, position, row);
    }
}
