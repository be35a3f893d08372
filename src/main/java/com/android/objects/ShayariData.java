package com.android.objects;

/**
 * One shayari row. title is HTML text. is_favourite is not part of the server reply; the screens
 * set it from the local store.
 */
public class ShayariData {
    public String title;
    public boolean is_favourite;
}
