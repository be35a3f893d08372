package com.hd.fashion.util;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Reads the item count and the first visible position of a list laid out by a
 * LinearLayoutManager, for the "load the next page near the end" checks of the paged lists.
 */
public class LayoutPositionHelper {
    private final LinearLayoutManager layoutManager;

    private LayoutPositionHelper(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    public static LayoutPositionHelper createHelper(RecyclerView recyclerView) {
        return new LayoutPositionHelper((LinearLayoutManager) recyclerView.getLayoutManager());
    }

    public int getItemCount() {
        return layoutManager.getItemCount();
    }

    public int findFirstVisibleItemPosition() {
        return layoutManager.findFirstVisibleItemPosition();
    }
}
