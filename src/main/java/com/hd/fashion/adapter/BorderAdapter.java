package com.hd.fashion.adapter;

import com.nostra13.universalimageloader.core.ImageLoader;

/** Border grid of BorderFragment: the same picture grid as StringGridAdapter. */
public class BorderAdapter extends StringGridAdapter {

    public BorderAdapter(ImageLoader imageLoader) {
        super(imageLoader);
    }
}
