package ru.pelraro.mrgservice;

/**
 * Version constants reported by MRGSFirebaseModule; getVersionString joins version and build as
 * "version:build".
 */
public class MRGSFirebaseVersion {
    /**
     *  Short version of firebase
     */
    public static final String FRAMEWORK_VERSION = "4.2.4";
    /**
     *  Build of firebase
     */
    public static final String FRAMEWORK_BUILD = "11292";

    /**
     *  Version of protocol in which firebase work
     */
    public static final String PROTOCOL_VERSION = "1.0";
}
