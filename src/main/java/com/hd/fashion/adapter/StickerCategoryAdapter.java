package com.hd.fashion.adapter;

import android.content.Context;

/** Category strip of StickersFragment: the same as CategoryAdapter. */
public class StickerCategoryAdapter extends CategoryAdapter {

    public StickerCategoryAdapter(Context context) {
        super(context);
    }
}
