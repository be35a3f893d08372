package com.android.objects;

import java.util.List;

/**
 * A page of the shayari API: statuscode 0 means no rows, 1 means shayariDatas holds the page.
 */
public class ShayariDataList {
    public int statuscode;
    public List<ShayariData> shayariDatas;
}
