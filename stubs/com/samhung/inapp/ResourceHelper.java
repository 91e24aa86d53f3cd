/*
 * Stand-in for the in-app helper library's ResourceHelper, which this project calls but does not ship:
 * it looks resource ids up by name in the app's own resources.
 */
package com.samhung.inapp;

import android.content.Context;
import android.content.res.Resources;

public class ResourceHelper {
    private static Resources resources;
    private static String packageName;

    public static void initPackageName(Context context) {
        resources = context.getResources();
        packageName = context.getPackageName();
    }

    public static int getLayoutId(String name) {
        return resources.getIdentifier(name, "layout", packageName);
    }

    public static int getViewId(String name) {
        return resources.getIdentifier(name, "id", packageName);
    }

    public static int getStringId(String name) {
        return resources.getIdentifier(name, "string", packageName);
    }
}
