package com.android.objects;

/**
 * A shayari sub-category; id "-999" is the favourites pseudo-category.
 */
public class ShayariCategoryData {
    public String id;
    public String name;
}
