package com.hd.fashion.adapter;

import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.hd.fashion.tattoo.name.my.photo.editor.R;

/**
 * Grid of pictures given as loader URIs (http(s), file:///, assets://, drawable://). The cell's
 * tag is the item string as given, which the pickers hand on to the editor. With no ImageLoader
 * the cells stay empty.
 */
public class StringGridAdapter extends BaseListAdapter<String> {

    private final ImageLoader imageLoader;

    public StringGridAdapter(ImageLoader imageLoader) {
        super(R.layout.item_grid_image);
        this.imageLoader = imageLoader;
    }

    @Override
    protected void bind(View row, String item, int position) {
        ImageView image = row.findViewById(R.id.img_grid_item);
        if (imageLoader != null) {
            imageLoader.displayImage(item, image);
        }
        clickable(item, position, row);
    }
}
