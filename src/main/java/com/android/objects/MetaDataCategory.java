package com.android.objects;

import java.util.List;

/**
 * The "meta_data" object of the app-data reply, kept as JSON in the "meta_data" preference. Each
 * list is null when the reply leaves it out.
 */
public class MetaDataCategory {
    public List<ShayariCategoryData> shayari_sub_categoryDatas;
    public List<DirectoryCategoryData> background_categoryDatas;
    public List<DirectoryCategoryData> border_categoryDatas;
    public List<DirectoryCategoryData> stickers_categoryDatas;
    public List<DirectoryCategoryData> tattoos_categoryDatas;
    public List<DirectoryCategoryData> texture_categoryDatas;
    // image URLs shown after the bundled "pick" tile of the default gallery
    public List<String> defaultGalleryDatas;
}
