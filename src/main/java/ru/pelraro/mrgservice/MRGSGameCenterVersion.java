package ru.pelraro.mrgservice;

/**
 * Version constants reported by MRGSGameCenterModule, joined as "version:build" in
 * getVersionString.
 */
public class MRGSGameCenterVersion {
    /**
     *  Short version of MRGSGameCenter
     */
    public static final String FRAMEWORK_VERSION = "4.2.4";

    /**
     *  Build of MRGSGameCenter
     */
    public static final String FRAMEWORK_BUILD = "11292";

    /**
     *  Version of protocol in which MRGSGameCenter work
     */
    public static final String PROTOCOL_VERSION = "1.0";
}
