package com.hd.fashion.adapter;

import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.hd.fashion.tattoo.name.my.photo.editor.R;

/**
 * Rows of saved pictures (absolute file paths). The row itself opens the picture, its buttons
 * set it as wallpaper, share it, or (img_download) ask to delete it. Each of them carries the
 * path as its tag.
 */
public class AlbumListAdapter extends BaseListAdapter<String> {

    private final ImageLoader imageLoader;

    public AlbumListAdapter(ImageLoader imageLoader) {
        super(R.layout.item_album);
        this.imageLoader = imageLoader;
    }

    @Override
    protected void bind(View row, String item, int position) {
        ImageView image = row.findViewById(R.id.img_album_item);
        if (imageLoader != null) {
            // Saved files are loaded the way the details screen loads them.
            imageLoader.displayImage("file:///" + item, image);
        }
        clickable(item, position, row, row.findViewById(R.id.img_setimageas), row.findViewById(R.id.img_share),
                row.findViewById(R.id.img_share_whatup), row.findViewById(R.id.img_share_instagram),
                row.findViewById(R.id.img_download));
    }
}
