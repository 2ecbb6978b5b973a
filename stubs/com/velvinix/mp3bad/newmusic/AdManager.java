// Stand-in for the ad service, which is not rebuilt here: it loads and shows no ads.
package com.velvinix.mp3bad.newmusic;

import android.content.Context;
import android.widget.LinearLayout;

public class AdManager {
    public static void initialize(Context context) {
    }

    /** Would fill a screen's ad slot; the slot stays empty. */
    public static void loadAd(Context context, LinearLayout adLayout) {
    }

    /** Would load the screens' ads again when a screen comes back; there are none. */
    public static void reload() {
    }
}
