package com.hd.fashion.adapter;

import com.hd.fashion.loader.ImageLoader;

/** Default gallery grid of DefaultGalleryFragment: the same picture grid as StringGridAdapter. */
public class GalleryAdapter extends StringGridAdapter {

    public GalleryAdapter(ImageLoader imageLoader) {
        super(imageLoader);
    }
}
