/*
 * Sends screen views and free-form events to Firebase Analytics. logScreen and trackEvent each
 * pack their values into a Bundle and pass it to log. log drops the call unless the shared
 * firebaseAnalytics instance has been set and AnalyticsConsent reports consent.
 */
package com.evravel.djopusterbaruoffline;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Logs screens and events to Firebase Analytics, only while the user's consent is given.
 */
public final class Analytics {
    /** Set by AndromoApplication.setAnalyticsDisabled(false); null until analytics is approved. */
    static FirebaseAnalytics firebaseAnalytics;

    private Analytics() {
    }

    public static void logScreen(Activity activity, String screenName) {
        Bundle params = new Bundle();
        params.putString("screen_name", screenName);
        params.putString("screen_class", activity.getClass().getSimpleName());
        log("screen_view", params);
    }

    public static void trackEvent(String category, String action, String label) {
        Bundle params = new Bundle();
        params.putString("category", category);
        params.putString("action", action);
        params.putString("label", label);
        log("event", params);
    }

    private static void log(String name, Bundle params) {
        // If either condition fails, the event is dropped silently. Nothing is queued to be sent
        // later once consent or the instance arrives.
        if (firebaseAnalytics != null && AnalyticsConsent.isConsented()) {
            firebaseAnalytics.logEvent(name, params);
        }
    }
}
