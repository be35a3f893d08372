package com.hd.fashion;

import android.app.Application;

import com.android.objects.ImageData;
import com.android.objects.ShayariData;

import java.util.ArrayList;

/**
 * The application object. Besides the start-up it keeps the ideas list and the shayari list that
 * the list screens hand over, for their detail screens to page through. It stores a copy, because
 * the callers clear and refill the list they pass.
 */
public class MyApplication extends Application {
    private volatile ArrayList<ImageData> ideasImages = new ArrayList<>();
    private volatile ArrayList<ShayariData> cachedShayari = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        AppInitializer.init(this);
    }

    public void setIdeasImages(ArrayList<ImageData> images) {
        ideasImages = new ArrayList<>(images);
    }

    public ArrayList<ImageData> getIdeasImages() {
        return ideasImages;
    }

    public ArrayList<ImageData> getIdeasList() {
        return getIdeasImages();
    }

    public void setCachedShayari(ArrayList<ShayariData> shayariList) {
        cachedShayari = new ArrayList<>(shayariList);
    }

    public ArrayList<ShayariData> getCachedShayari() {
        return cachedShayari;
    }

    public ArrayList<ShayariData> getShayariList() {
        return getCachedShayari();
    }
}
