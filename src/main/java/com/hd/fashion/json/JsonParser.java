package com.hd.fashion.json;

import com.google.gson.Gson;
import com.hd.fashion.util.Logger;

import java.lang.reflect.Type;

/**
 * JSON to model objects over Gson; JSON keys bind to field names. Any parse failure is logged and
 * returns null, which callers treat as nothing to show.
 */
public class JsonParser {

    private static final Gson gson = new Gson();

    public <T> T fromJson(String json, Type type) {
        try {
            return gson.fromJson(json, type);
        } catch (Exception e) {
            Logger.logException(e);
            return null;
        }
    }

    public <T> T fromJson(String json, Class<T> type) {
        return fromJson(json, (Type) type);
    }

    public <T> T parse(String json, Type type) {
        return fromJson(json, type);
    }
}
