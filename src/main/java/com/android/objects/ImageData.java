package com.android.objects;

/**
 * One idea image. The server URLs and the local file name are built from id and name.
 */
public class ImageData {
    public String id;
    public String name;
}
