package com.hd.fashion.adapter;

import com.nostra13.universalimageloader.core.ImageLoader;

/** Texture grid of TextureFragment: the same picture grid as StringGridAdapter. */
public class TextureAdapter extends StringGridAdapter {

    public TextureAdapter(ImageLoader imageLoader) {
        super(imageLoader);
    }
}
