package com.evravel.djopusterbaruoffline;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Preference fragment whose preferences are set up by PreferencesSetup.
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        PreferencesSetup.setUp(this);
    }
}
