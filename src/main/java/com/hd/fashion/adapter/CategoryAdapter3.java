package com.hd.fashion.adapter;

import android.content.Context;

/** Category strip of TattoosFragment: the same as CategoryAdapter. */
public class CategoryAdapter3 extends CategoryAdapter {

    public CategoryAdapter3(Context context) {
        super(context);
    }
}
