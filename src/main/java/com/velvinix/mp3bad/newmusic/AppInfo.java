/*
 * Looks up the app's display name through the application label resource.
 */
package com.velvinix.mp3bad.newmusic;

import android.content.Context;

/** The app's name, for the share text when no track is playing. */
public final class AppInfo {
    private AppInfo() {
    }

    /** The string resource of the app's name: the manifest's application label. */
    public static int getAppNameResId(Context context) {
        // labelRes is 0 when the manifest gives the label as plain text rather than as a resource.
        return context.getApplicationInfo().labelRes;
    }

    /** The app's name, from the resource that getAppNameResId gives. */
    public static String getAppName(Context context, int appNameResId) {
        return context.getString(appNameResId);
    }
}
