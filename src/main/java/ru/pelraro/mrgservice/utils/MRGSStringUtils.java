/*
 * Counts both null and the zero-length string as empty.
 */
package ru.pelraro.mrgservice.utils;

public class MRGSStringUtils {
    public static boolean isEmpty(String string) {
        return string == null || string.isEmpty();
    }
}
