package com.android.objects;

/**
 * One category of backgrounds, borders, stickers, tattoos or textures. The directory API is asked
 * for dir_path + category_id, e.g. "set/" and "12" give "set/12"; dir_path may be null or empty.
 */
public class DirectoryCategoryData {
    public String category_id;
    public String category_name;
    public String dir_path;
}
