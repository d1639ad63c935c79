/*
 * Small shared helpers: string settings kept in the app's private "MRGService" preferences, the
 * current Unix time in whole seconds, and a repeating-key XOR that undoes itself.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.content.SharedPreferences;

public class MRGS {
    /**
     * Needs MRGService.service to have run first, because the app context it reads is stored
     * there.
     */
    private static SharedPreferences preferences() {
        return MRGService.getAppContext().getSharedPreferences("MRGService", Context.MODE_PRIVATE);
    }

    public static String getUserDefaults(String key, String defaultValue) {
        return preferences().getString(key, defaultValue);
    }

    public static void setUserDefaults(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }

    /**
     * Seconds since the epoch.
     */
    public static int timeUnix() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    /**
     * XORs data with the repeated key, so decode undoes encode.
     */
    public static byte[] encode(byte[] data, byte[] key) {
        byte[] result = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            // Key bytes repeat by index modulo key length, so with a 2-byte key, byte 5 uses
            // key[1]; an empty key throws ArithmeticException here.
            result[i] = (byte) (data[i] ^ key[i % key.length]);
        }
        return result;
    }

    public static byte[] decode(byte[] data, byte[] key) {
        return encode(data, key);
    }
}
