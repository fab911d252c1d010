package com.mivorio.dev130378.app204275;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the outside ad service, which is not part of this source. It keeps the calls the
 * app makes (MivorioApplication and the screens) and does nothing visible: no network, nothing
 * added to the ad container, which stays empty.
 */
public final class AdHelper {

    private AdHelper() {
    }

    /** Called once from MivorioApplication.onCreate; the ad service would be set up here. */
    public static void initialize() {
    }

    /** Would load an ad into the screen's ad container (R.id.contentAdLayout). */
    public static void loadAd(Activity activity, LinearLayout adContainer) {
    }

    /** Would refresh the screen's ads when it comes back (onRestart). */
    public static void onRestart() {
    }
}
