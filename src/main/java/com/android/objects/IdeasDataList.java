package com.android.objects;

import java.util.List;

/**
 * A page of the ideas API: statuscode 0 means no items, 1 means imageData holds the page.
 */
public class IdeasDataList {
    public int statuscode;
    public List<ImageData> imageData;
}
