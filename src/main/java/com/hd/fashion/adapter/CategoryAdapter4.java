package com.hd.fashion.adapter;

import android.content.Context;

/** Category strip of TattoosFragment2: the same as CategoryAdapter. */
public class CategoryAdapter4 extends CategoryAdapter {

    public CategoryAdapter4(Context context) {
        super(context);
    }
}
