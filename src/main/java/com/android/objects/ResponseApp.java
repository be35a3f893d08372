package com.android.objects;

/**
 * The app-data reply as SplashActivity checks it: statuscode 1 means success. The rest of the
 * reply is stored as raw JSON and read by AppDataStore.
 */
public class ResponseApp {
    public int statuscode;
}
