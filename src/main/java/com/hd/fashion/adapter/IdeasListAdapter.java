package com.hd.fashion.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.android.objects.ImageData;
import com.hd.fashion.api.ApiConfig;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.hd.fashion.tattoo.name.my.photo.editor.R;
import com.hd.fashion.util.AppUtils;

import java.util.ArrayList;

/**
 * Rows of ideas pictures. The row opens the detail, its buttons download (or, for a picture
 * already saved, delete), set as wallpaper and share. Each of them carries the ImageData as its
 * tag.
 */
public class IdeasListAdapter extends BaseListAdapter<ImageData> {

    private final Context context;
    private final ImageLoader imageLoader;

    public IdeasListAdapter(Context context, ImageLoader imageLoader) {
        super(R.layout.item_idea);
        this.context = context;
        this.imageLoader = imageLoader;
    }

    public void setImageList(ArrayList<ImageData> images) {
        setItems(images);
    }

    /** Number of items held: the offset of the next page. */
    public int getImageCount() {
        return items.size();
    }

    /** Puts the item at its position again and binds that row anew (e.g. after a delete). */
    public void updateItem(int position, ImageData imageData) {
        items.set(position, imageData);
        notifyItemChanged(position);
    }

    @Override
    protected void bind(View row, ImageData item, int position) {
        ImageView image = row.findViewById(R.id.img_idea_item);
        if (imageLoader != null) {
            imageLoader.displayImage(ApiConfig.getImageUrl(item), image);
        }
        ImageView download = row.findViewById(R.id.img_download);
        // Same icons as the detail screen: download, or delete once the picture is saved.
        download.setImageResource(AppUtils.isImageDownloaded(context, item)
                ? R.drawable.icon_ideas_delete_image : R.drawable.icon_ideas_download);
        clickable(item, position, row, download, row.findViewById(R.id.img_set_image_as),
                row.findViewById(R.id.img_share), row.findViewById(R.id.img_share_what_app),
                row.findViewById(R.id.img_share_instagram));
    }
}
