package com.hd.fashion.adapter;

import android.content.Context;

/** Category strip of BorderFragment: the same as CategoryAdapter. */
public class CategoryAdapter2 extends CategoryAdapter {

    public CategoryAdapter2(Context context) {
        super(context);
    }
}
