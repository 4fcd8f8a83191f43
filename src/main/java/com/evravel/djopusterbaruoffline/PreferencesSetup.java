/*
 * Inflates the settings XML into the given fragment and keeps the application's analytics flag in
 * step with its switch.
 */
package com.evravel.djopusterbaruoffline;

import android.support.v7.preference.Preference;

/**
 * Fills the Settings screen from its preferences XML and joins the analytics switch to the
 * application.
 */
final class PreferencesSetup {

    private PreferencesSetup() {
    }

    static void setUp(AndromoPreferencesFragment fragment) {
        fragment.addPreferencesFromResource(R.xml.preferences);
        // Found by its key in that XML, so this must run after addPreferencesFromResource.
        Preference analytics = fragment.findPreference("enable_analytics_fa");
        analytics.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The switch stores "enabled" but the application stores "disabled", hence the
                // negation. Returning true lets the preference keep the new value.
                AndromoApplication.setAnalyticsDisabled(!(Boolean) newValue);
                return true;
            }
        });
    }
}
