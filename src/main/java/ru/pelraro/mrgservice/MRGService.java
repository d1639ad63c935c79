package ru.pelraro.mrgservice;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * The start of the SDK: the game calls service once, then onStart and onStop from its activities.
 */
public class MRGService {
    /**
     * Each call to service replaces both statics. Earlier instances keep their own modules and
     * transfer manager.
     */
    private static MRGService instance;
    private static Context appContext;

    private final MRGSTransferManager transferManager;
    private final List<MRGSModule> modules = new ArrayList<>();
    private int startedActivities;

    private MRGService(String serverUrl) {
        transferManager = new MRGSTransferManager(serverUrl);
    }

    /**
     * mrgsConfig's "serverUrl" is where requests go; frameworkConfig holds each module's settings.
     */
    public static MRGService service(Context context, Bundle mrgsConfig, Bundle frameworkConfig) {
        // Keeps the application context, never the one passed in, so the static field does not
        // hold an activity.
        appContext = context.getApplicationContext();
        // mrgsConfig must not be null. A missing serverUrl makes new URL throw
        // MalformedURLException, an IOException, so every upload fails.
        instance = new MRGService(mrgsConfig.getString("serverUrl"));
        // This order is the order in which modules receive lifecycle calls.
        for (MRGSModule module : new MRGSModule[]{new MRGSFirebaseModule(), new MRGSGameCenterModule()}) {
            // instance is assigned before init, so a module may call MRGService.instance() from
            // init.
            if (module.init(instance, mrgsConfig, frameworkConfig)) {
                MRGSLog.v(module.getName() + " " + module.getVersionString());
                instance.modules.add(module);
            }
        }
        return instance;
    }

    public static MRGService instance() {
        return instance;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public void registerTransferManagerDelegate(String action, MRGSTransferManager.MRGSTransferManagerDelegate delegate) {
        transferManager.registerDelegate(action, delegate);
    }

    public void sendRequest(String action, MRGSMap params) {
        MRGSMap cfg = new MRGSMap();
        cfg.put("action", action);
        cfg.put("SENDING_PARAMS", params);
        transferManager.send(cfg);
    }

    /**
     * The first started activity also starts the application in every module.
     */
    public void onStart(Activity activity) {
        // With the counter at 0, appStart is true and the counter becomes 1. A second activity
        // then sees 1 and gets onStart only.
        boolean appStart = startedActivities++ == 0;
        for (MRGSModule module : modules) {
            if (appStart) {
                module.onAppStart(activity);
            }
            module.onStart(activity);
        }
    }

    /**
     * The stop that leaves no activity started also stops the application in every module.
     */
    public void onStop(Activity activity) {
        // Each call must pair with an earlier onStart. From 1 the counter drops to 0 and onAppStop
        // runs after each onStop.
        boolean appStop = --startedActivities == 0;
        for (MRGSModule module : modules) {
            module.onStop(activity);
            if (appStop) {
                module.onAppStop(activity);
            }
        }
    }
}
