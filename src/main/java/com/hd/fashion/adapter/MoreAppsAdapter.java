package com.hd.fashion.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.objects.MoreAppData;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.hd.fashion.tattoo.name.my.photo.editor.R;

/**
 * Horizontal list of the developer's other apps: icon and name. The item view carries its
 * MoreAppData as its tag. With no ImageLoader the icons stay empty.
 */
public class MoreAppsAdapter extends BaseListAdapter<MoreAppData> {

    private final ImageLoader imageLoader;

    public MoreAppsAdapter(ImageLoader imageLoader) {
        super(R.layout.item_more_app);
        this.imageLoader = imageLoader;
    }

    @Override
    protected void bind(View row, MoreAppData item, int position) {
        if (imageLoader != null) {
            imageLoader.displayImage(item.app_icon, (ImageView) row.findViewById(R.id.img_app_icon));
        }
        ((TextView) row.findViewById(R.id.txt_app_name)).setText(item.app_name);
        clickable(item, position, row);
    }
}
