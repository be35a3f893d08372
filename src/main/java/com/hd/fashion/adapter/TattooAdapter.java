package com.hd.fashion.adapter;

import com.hd.fashion.loader.ImageLoader;

/** Tattoo grid of TattoosFragment2: the same picture grid as StringGridAdapter. */
public class TattooAdapter extends StringGridAdapter {

    public TattooAdapter(ImageLoader imageLoader) {
        super(imageLoader);
    }
}
