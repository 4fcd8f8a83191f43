/*
 * Stand-in for the support library's obfuscated PreferenceFragmentCompat, on the framework's
 * PreferenceFragment. a() is the hook in which a subclass adds its preferences.
 */
package android.support.v7.preference;

import android.os.Bundle;
import android.preference.PreferenceFragment;

public abstract class PreferenceFragmentCompat extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a();
    }

    public abstract void a();
}
