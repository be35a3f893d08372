package com.hd.fashion.config;

import android.content.Context;

import com.hd.fashion.tattoo.name.my.photo.editor.R;

/**
 * The ad unit ids the app asks the ad service for.
 */
public class AdIdProvider {

    public String getRewardedVideoId(Context context) {
        return context.getString(R.string.util_rewarded_video_ad_id);
    }
}
