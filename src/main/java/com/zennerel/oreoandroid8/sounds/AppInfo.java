/*
 * Returns the app's display name. It prefers the label's string resource and falls back to the
 * label the package manager loads when the manifest label is a literal.
 */
package com.zennerel.oreoandroid8.sounds;

import android.content.Context;

/**
 * The app's name from its resources.
 */
final class AppInfo {

    private AppInfo() {
    }

    /**
     * The string resource id of the app's label, 0 when the label is not a resource.
     */
    static int getAppId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getAppName(Context context, int appId) {
        if (appId > 0) {
            return context.getString(appId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
