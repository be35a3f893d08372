package com.android.objects;

import android.graphics.drawable.Drawable;

/**
 * An app offered in the share dialog, taken from a ResolveInfo (never parsed from JSON).
 */
public class AppDetails {
    public String packagename;
    public String app_name;
    public Drawable drawable;
}
