/*
 * Looks up the game's app id in the meta-data of the app's own manifest entry, or gives null when
 * the package manager doesn't know the app.
 */
package com.qihoo.gamecenter.sdk.common.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppInfoUtils {
    /** The manifest's application meta-data entry that holds the game's app id. */
    private static final String APP_ID_KEY = "appid";

    public static String getAppId(Context context) {
        try {
            Object appId = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.get(APP_ID_KEY);
            // String.valueOf turns a missing entry into the text "null", not null, and a numeric
            // entry into its decimal text.
            return String.valueOf(appId);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
