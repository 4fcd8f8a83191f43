/*
 * Stand-in for the ad service, which can't be reached here: it shows no ads and leaves the
 * banner's layout empty.
 */
package com.evravel.djopusterbaruoffline;

import android.content.Context;
import android.widget.LinearLayout;

public final class AdManager {
    private AdManager() {
    }

    public static void init(Context context) {
    }

    public static void loadBanner(Context context, LinearLayout layout) {
    }

    public static void reset() {
    }
}
