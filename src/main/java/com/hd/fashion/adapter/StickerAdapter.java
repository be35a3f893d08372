package com.hd.fashion.adapter;

import com.nostra13.universalimageloader.core.ImageLoader;

/** Sticker grid of StickersFragment: the same picture grid as StringGridAdapter. */
public class StickerAdapter extends StringGridAdapter {

    public StickerAdapter(ImageLoader imageLoader) {
        super(imageLoader);
    }
}
