/*
 * Holds a fixed key constant and a string method that returns its input unchanged.
 */
package ru.pelraro.mrgservice;

public class MRGSDefine {
    public static final String PASTEBOARD_ENCRYPT_APPLICATIONS = "q7Vx2mRk9ZpL4sWd";

    public static String show_encript_string(String string) {
        return string;
    }
}
