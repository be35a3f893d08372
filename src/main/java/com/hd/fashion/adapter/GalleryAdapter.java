package com.hd.fashion.adapter;

import com.nostra13.universalimageloader.core.ImageLoader;

/** Default gallery grid of DefaultGalleryFragment: the same picture grid as StringGridAdapter. */
public class GalleryAdapter extends StringGridAdapter {

    public GalleryAdapter(ImageLoader imageLoader) {
        super(imageLoader);
    }
}
