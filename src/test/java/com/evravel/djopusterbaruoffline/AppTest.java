/*
 * Robolectric tests of the app's startup and analytics consent, the About screen's lines and
 * notice, the Settings analytics switch, and AspectRatioImageView measuring. Consent and
 * Analytics.firebaseAnalytics are static, so tearDown resets both after every test. preferences()
 * reads the default shared preferences, where the settings screen stores "enable_analytics_fa".
 */
package com.evravel.djopusterbaruoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/**
 * The app's start, its About and Settings screens, and AspectRatioImageView.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @After
    public void tearDown() {
        // These statics outlast a test. Without the reset, a later test would start out consented
        // and would see the events an earlier test recorded.
        AnalyticsConsent.revoke();
        Analytics.firebaseAnalytics = null;
    }

    private SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void applicationStartsAndAnalyticsFollowsConsent() {
        // Checks that Robolectric's application is an AndromoApplication and that its static
        // context is that same object.
        assertTrue(RuntimeEnvironment.getApplication() instanceof AndromoApplication);
        assertSame(RuntimeEnvironment.getApplication(), AndromoApplication.getContext());
        // Consent is off until something turns it on.
        assertFalse(AnalyticsConsent.isConsented());

        // Enabling analytics both grants consent and sets the analytics object. The event count is
        // taken after that, so the comparison isolates the one trackEvent call.
        AndromoApplication.setAnalyticsDisabled(false);
        assertTrue(AnalyticsConsent.isConsented());
        assertNotNull(Analytics.firebaseAnalytics);
        int before = Analytics.firebaseAnalytics.events.size();
        Analytics.trackEvent("Audio", "Play", "Audio612130");
        assertEquals(before + 1, Analytics.firebaseAnalytics.events.size());

        // Disabling also stores false under "enable_analytics_fa". Later events are dropped, so
        // the count stays at before + 1.
        AndromoApplication.setAnalyticsDisabled(true);
        assertFalse(AnalyticsConsent.isConsented());
        assertFalse(preferences().getBoolean("enable_analytics_fa", true));
        Analytics.trackEvent("Audio", "Play", "Audio612130");
        assertEquals(before + 1, Analytics.firebaseAnalytics.events.size());
    }

    @Test
    public void aboutScreenShowsItsLinesAndClosesOnUp() {
        AndromoAboutActivity about = Robolectric.setupActivity(AndromoAboutActivity.class);
        assertEquals("About DJ Opus Terbaru Offline", about.getSupportActionBar().getTitle().toString());
        assertEquals("Version 1.0", text(about, R.id.app_version));
        assertEquals("Developed by sampledev", text(about, R.id.app_developer));
        assertEquals("Build 5.1.2/476", text(about, R.id.build_version));
        assertEquals("Copyright © 2019", text(about, R.id.copyright));
        // With nothing stored, the analytics notice shows and about_andromo stays hidden.
        assertEquals(View.VISIBLE, about.findViewById(R.id.analytics_notice).getVisibility());
        assertEquals(View.GONE, about.findViewById(R.id.about_andromo).getVisibility());

        about.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(about.isFinishing());
    }

    @Test
    public void aboutScreenHidesAnalyticsNoticeOnlyWhenSwitchOffAndNoConsent() {
        // commit writes synchronously, so the value is in place before the screen reads it.
        preferences().edit().putBoolean("enable_analytics_fa", false).commit();
        AndromoAboutActivity about = Robolectric.setupActivity(AndromoAboutActivity.class);
        assertEquals(View.GONE, about.findViewById(R.id.analytics_notice).getVisibility());

        // After AnalyticsConsent.initialize the notice shows again, though the switch is still
        // off. The notice is hidden only while both the switch is off and consent is absent.
        AnalyticsConsent.initialize(about);
        about = Robolectric.setupActivity(AndromoAboutActivity.class);
        assertEquals(View.VISIBLE, about.findViewById(R.id.analytics_notice).getVisibility());
    }

    @Test
    public void settingsSwitchReachesTheApplication() {
        // setup() takes the activity through create, start, resume and visible, so the fragment
        // and its preferences exist before they are looked up.
        ActivityController<AndromoPreferencesActivity> controller =
                Robolectric.buildActivity(AndromoPreferencesActivity.class).setup();
        AndromoPreferencesFragment fragment = (AndromoPreferencesFragment)
                controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
        SwitchPreferenceCompat analytics = (SwitchPreferenceCompat) fragment.findPreference("enable_analytics_fa");
        assertNotNull(fragment.findPreference("audio_cache_enabled"));
        assertNotNull(fragment.findPreference("audio_cache_preload"));
        // With nothing stored, the player type is STREAM and the analytics switch starts checked.
        assertEquals(PlayerType.STREAM, PodcastPreferences.getPlayerType(controller.get()));
        assertTrue(analytics.isChecked());

        // Each click flips the switch, and the change reaches both the stored preference and
        // consent. The second click restores both and leaves the analytics object set.
        analytics.performClick();
        assertFalse(preferences().getBoolean("enable_analytics_fa", true));
        assertFalse(AnalyticsConsent.isConsented());

        analytics.performClick();
        assertTrue(preferences().getBoolean("enable_analytics_fa", false));
        assertTrue(AnalyticsConsent.isConsented());
        assertNotNull(Analytics.firebaseAnalytics);
    }

    @Test
    public void aspectRatioImageViewSizesByItsDrawable() {
        AndromoAboutActivity about = Robolectric.setupActivity(AndromoAboutActivity.class);
        ImageView icon = about.findViewById(R.id.app_icon);
        ViewGroup root = (ViewGroup) icon.getRootView();
        // Width-driven, limited to a quarter of about_root as last measured: a square icon is
        // 120 high once the root is 480 wide.
        for (int pass = 0; pass < 2; pass++) {
            // requestLayout clears the cached measurement, so each pass measures again. Two passes
            // are needed because the limit uses the root size from the last measure: the first
            // pass records 480 and the second applies it.
            icon.requestLayout();
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        }
        // A quarter of 480 is 120, and the height is capped there; the width is 480 less 32.
        assertEquals(120, icon.getMeasuredHeight());
        assertEquals(480 - 32, icon.getMeasuredWidth());

        // Driven by both: the drawable scales to fit the smaller limit.
        AspectRatioImageView both = new AspectRatioImageView(about, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMode, "width|height").build());
        // The bitmap is 200x100, a 2:1 ratio, inside a 300x300 AT_MOST box. Fitting the width
        // gives 300x150; fitting the height would give 600x300, which is too wide. So 300x150 is
        // measured.
        both.setImageBitmap(android.graphics.Bitmap.createBitmap(200, 100, android.graphics.Bitmap.Config.ARGB_8888));
        both.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST));
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());
    }

    /**
     * Reads the text of the TextView with that id on the screen.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
