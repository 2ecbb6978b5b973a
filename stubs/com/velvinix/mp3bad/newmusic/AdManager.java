// Stand-in for the ad service, which is not rebuilt here: it loads and shows no ads.
package com.velvinix.mp3bad.newmusic;

import android.content.Context;

public class AdManager {
    static boolean initialized;

    public static void initialize(Context context) {
        initialized = true;
    }
}
