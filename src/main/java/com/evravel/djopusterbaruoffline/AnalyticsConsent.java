/*
 * Holds a process-wide consent flag that starts false. initialize sets it, revoke clears it, and
 * Analytics reads it before every log call.
 */
package com.evravel.djopusterbaruoffline;

import android.content.Context;

/**
 * The user's consent to analytics, given by the Settings switch and revoked by turning it off.
 */
public final class AnalyticsConsent {
    private static boolean consented;

    private AnalyticsConsent() {
    }

    static void initialize(Context context) {
        consented = true;
    }

    static void revoke() {
        consented = false;
    }

    static boolean isConsented() {
        return consented;
    }
}
