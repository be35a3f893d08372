package com.hd.fashion.adapter;

import android.content.Context;

/** Category strip of BorderFragment: the same as CategoryAdapter. */
public class BorderCategoryAdapter extends CategoryAdapter {

    public BorderCategoryAdapter(Context context) {
        super(context);
    }
}
