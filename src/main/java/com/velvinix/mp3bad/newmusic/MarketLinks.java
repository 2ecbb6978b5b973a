/*
 * Builds and opens store links, choosing the store by the package that installed the app. isAmazon
 * and isSamsung compare the installer package name, getSamsungLink turns a details link into a
 * Samsung store deep link, and openLink starts a view intent with a fallback.
 */
package com.velvinix.mp3bad.newmusic;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Store links for Market283562: which store the app was installed from decides the link. */
public class MarketLinks {
    public static boolean isAmazon() {
        return "com.amazon.venezia".equals(getInstallerPackageName());
    }

    public static boolean isSamsung() {
        return "com.sec.android.app.samsungapps".equals(getInstallerPackageName());
    }

    /** The package of the store that installed the app, or null when unknown. */
    private static String getInstallerPackageName() {
        Context context = AndromoApplication.getAppContext();
        // This can be null, for example for an app installed by adb, and then both store checks
        // return false.
        return context.getPackageManager().getInstallerPackageName(context.getPackageName());
    }

    /** The package name in a link such as "details?id=com.example.app&hl=en", or "" if it has none. */
    public static String extractPackageName(String link) {
        // The first "id=" in the string is used. For "details?id=com.example.app&hl=en" it is at
        // 8, start becomes 11, end is the '&' at 26, and the result is "com.example.app".
        int start = link.indexOf("id=");
        if (start < 0)
            return "";
        start += 3;
        int end = link.indexOf('&', start);
        // With no '&' after the id, the package name runs to the end of the link.
        return end < 0 ? link.substring(start) : link.substring(start, end);
    }

    public static String getSamsungLink(Context context, String link) {
        String packageName = extractPackageName(link);
        // Returns null, not an empty link, when the input holds no package name, so callers must
        // check before opening it.
        return packageName.length() > 0 ? "samsungapps://ProductDetail/" + packageName : null;
    }

    /** Opens the store app's link, or the web link when no app handles it. */
    public static void openLink(Context context, String appLink, String webLink) {
        try {
            // ActivityNotFoundException means no app handles the first link's scheme, e.g. a store
            // app that is not installed.
            context.startActivity(viewIntent(appLink));
        } catch (ActivityNotFoundException e) {
            // The fallback is not guarded, so if nothing handles the web link either, this
            // exception reaches the caller.
            context.startActivity(viewIntent(webLink));
        }
    }

    private static Intent viewIntent(String link) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    }
}
