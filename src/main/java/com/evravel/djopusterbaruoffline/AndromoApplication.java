/*
 * Installs MultiDex, keeps the application context in a static field for getContext, and starts
 * the ad manager at start-up. setAnalyticsDisabled turns analytics off by revoking consent and
 * storing false under the preference the about screen reads. It turns analytics on by initialising
 * consent and the Firebase instance.
 */
package com.evravel.djopusterbaruoffline;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.multidex.MultiDex;
import android.support.v7.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Application that attaches the base context to MultiDex and keeps the application context
 * available statically.
 */
public class AndromoApplication extends AirBopApplication {
    private static Resources resources;
    private static Context context;

    public static Context getContext() {
        return context;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed here, before onCreate, so classes in secondary dex files can
        // load.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        resources = getResources();
        // getContext returns null until this line runs.
        context = getApplicationContext();

        AdManager.init(this);
    }

    static void setAnalyticsDisabled(boolean disabled) {
        if (disabled) {
            // Revoke any previous approval and remember the choice
            AnalyticsConsent.revoke();
            // Before onCreate sets the context, consent is still revoked but the preference is not
            // written.
            if (context != null) {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                if (sharedPref != null) {
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putBoolean("enable_analytics_fa", false);
                    editor.apply();
                }
            }
            return;
        }
        // Approve analytics
        AnalyticsConsent.initialize(context);
        Analytics.firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }
}
