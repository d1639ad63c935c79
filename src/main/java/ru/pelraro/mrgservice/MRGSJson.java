/*
 * Parses JSON text into nested MRGSMap and List values, converting recursively so no org.json
 * container types remain in the result.
 */
package ru.pelraro.mrgservice;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MRGSJson {
    /**
     * Returns null for null or for text that is no JSON object.
     */
    public static MRGSMap mapWithString(String string) {
        if (string == null) {
            return null;
        }
        try {
            // The cast holds because convert turns a JSONObject into an MRGSMap; text such as
            // "[1]" is not an object, so the constructor throws and null comes back.
            return (MRGSMap) convert(new JSONObject(string));
        } catch (JSONException e) {
            return null;
        }
    }

    private static Object convert(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            MRGSMap map = new MRGSMap();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, convert(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(convert(array.get(i)));
            }
            return list;
        }
        // JSON null becomes Java null, so MRGSMap.get(key, default) falls back to the default for
        // it; strings, numbers and booleans pass through as org.json parsed them.
        return value == JSONObject.NULL ? null : value;
    }
}
