package com.hd.fashion.reflect;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Captures a generic type for JsonParser: new TypeToken<ArrayList<String>>() {}.getType() gives
 * ArrayList<String>. Only anonymous subclasses with a concrete type argument are meant.
 */
public abstract class TypeToken<T> {

    protected TypeToken() {
    }

    public Type getType() {
        return ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }
}
