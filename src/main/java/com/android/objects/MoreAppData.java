package com.android.objects;

/**
 * One entry of the more-apps list: the package opened or launched, and the name and icon URL the
 * list shows.
 */
public class MoreAppData {
    public String package_name;
    public String app_name;
    public String app_icon;
}
