package com.hd.fashion.adapter;

import com.nostra13.universalimageloader.core.ImageLoader;

/** Tattoo grid of TattoosFragment: the same picture grid as StringGridAdapter. */
public class TattooAdapter extends StringGridAdapter {

    public TattooAdapter(ImageLoader imageLoader) {
        super(imageLoader);
    }
}
