package ru.pelraro.mrgservice;

import java.util.HashMap;

/**
 * Keys and values are untyped. MRGSJson fills it with String keys.
 */
public class MRGSMap extends HashMap<Object, Object> {
    /**
     * Returns defaultValue when key is absent or maps to null.
     */
    public Object get(Object key, Object defaultValue) {
        Object value = get(key);
        return value == null ? defaultValue : value;
    }

    /**
     * Gives null for an absent key, unlike get(key, defaultValue).
     */
    public Object valueForKey(Object key) {
        return get(key);
    }
}
