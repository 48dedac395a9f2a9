package com.mob;

import android.app.ActivityThread;
import android.content.Context;

/**
 * Stand-in for the maker's SDK, which can't be had here: gives the running app's context.
 */
public class MobSDK {
    public static Context getContext() {
        return ActivityThread.currentApplication();
    }
}
