package com.android.objects;

/**
 * A pending download: the image, its row in the list and what to do once it is saved
 * (share_type 0 download only, 1 set as wallpaper, 2 generic share, 3-5 named share targets).
 */
public class ImageDataQueue {
    public ImageData photo;
    public int position;
    public int share_type;
}
