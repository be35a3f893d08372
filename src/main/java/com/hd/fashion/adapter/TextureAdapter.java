package com.hd.fashion.adapter;

import com.hd.fashion.loader.ImageLoader;

/** Texture grid of TextureFragment: the same picture grid as StringGridAdapter. */
public class TextureAdapter extends StringGridAdapter {

    public TextureAdapter(ImageLoader imageLoader) {
        super(imageLoader);
    }
}
