package com.hd.fashion.adapter;

import android.content.Context;

/** Category strip of TattoosFragment: the same as CategoryAdapter. */
public class TattooCategoryAdapter extends CategoryAdapter {

    public TattooCategoryAdapter(Context context) {
        super(context);
    }
}
