/*
 * Hosts the settings fragment over the whole content area under the Settings title.
 */
package com.evravel.djopusterbaruoffline;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Shows the Settings screen, AndromoPreferencesFragment.
 */
public class AndromoPreferencesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.settings);
        // Adds the fragment only on a fresh start. After recreation the fragment manager restores
        // it, and adding another would stack a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new AndromoPreferencesFragment())
                    .commit();
        }
    }
}
