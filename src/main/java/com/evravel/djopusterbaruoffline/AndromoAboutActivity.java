/*
 * Shows the about screen. onCreate colours the status bar, installs the toolbar and fills the
 * layout's text views from format strings with the version name and fixed values. It then shows or
 * hides the analytics notice from a stored preference and the consent state, and hides several
 * branding views. Every view lookup is null-checked, so a layout lacking an id just skips that
 * step. The home button finishes the activity, and onStart logs the screen to analytics.
 */
package com.evravel.djopusterbaruoffline;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * Activity that shows information about the app.
 */
public class AndromoAboutActivity extends AppCompatActivity {

    /**
     * Protected, so subclasses can reach it after onCreate; it is null if the layout has no
     * toolbar view.
     */
    protected Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Update status bar color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // The status bar colour only takes effect when the window draws system bar
            // backgrounds, so the flag is added first; both calls exist only from API 21, hence
            // the version check.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark));
        }

        // The layout must be set before the findViewById calls below, or every lookup returns
        // null.
        setContentView(R.layout.about_layout);

        // Set up toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            // Without a toolbar no support action bar is installed here, so getSupportActionBar
            // below may return null and the title setup is skipped.
            setSupportActionBar(toolbar);
        } else {
            Log.e("AndromoAboutActivity", "Could not find toolbar in layout.");
        }

        // Configure the action bar and its title
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }

        // App version
        TextView appVersion = (TextView) findViewById(R.id.app_version);
        if (appVersion != null) {
            // Html.fromHtml lets the format string carry markup around the version name from
            // AppVersions.
            appVersion.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, AppVersions.getVersionName(this))));
        }

        // App developer
        TextView appDeveloper = (TextView) findViewById(R.id.app_developer);
        if (appDeveloper != null) {
            // The developer name is wrapped in bold tags and the result parsed as HTML; the view
            // is then made visible, so the layout may start it hidden.
            appDeveloper.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>sampledev</b>")));
            appDeveloper.setVisibility(View.VISIBLE);
        }

        // Build version
        TextView buildVersion = (TextView) findViewById(R.id.build_version);
        if (buildVersion != null) {
            buildVersion.setText(getString(R.string.about_dialog_build_version, "5.1.2/476"));
        }

        // Copyright
        TextView copyright = (TextView) findViewById(R.id.copyright);
        if (copyright != null) {
            copyright.setText(getString(R.string.about_dialog_copyright, "2019"));
        }

        // Analytics notice
        View analyticsNotice = findViewById(R.id.analytics_notice);
        if (analyticsNotice != null) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            // A missing preference counts as enabled, and a null preference object as disabled.
            boolean analyticsEnabled = sharedPref != null && sharedPref.getBoolean("enable_analytics_fa", true);
            // The notice is hidden only when analytics is switched off and no consent is recorded;
            // a stored false with consent still shows it.
            if (!analyticsEnabled && !AnalyticsConsent.isConsented()) {
                analyticsNotice.setVisibility(View.GONE);
            } else {
                analyticsNotice.setVisibility(View.VISIBLE);
            }
        }

        // Hide the Andromo branding
        View separator = findViewById(R.id.about_separator);
        // Only the separator is shown; the views after it are all hidden.
        if (separator != null) separator.setVisibility(View.VISIBLE);
        View aboutAndromo = findViewById(R.id.about_andromo);
        if (aboutAndromo != null) aboutAndromo.setVisibility(View.GONE);
        View andromoLogo = findViewById(R.id.andromo_logo);
        if (andromoLogo != null) andromoLogo.setVisibility(View.GONE);
        View andromoBanner = findViewById(R.id.andromo_banner);
        if (andromoBanner != null) andromoBanner.setVisibility(View.GONE);
        TextView customText = (TextView) findViewById(R.id.custom_text);
        if (customText != null) customText.setVisibility(View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) { // Back button on action bar
            // The item is still passed to the superclass after finish, and its result is returned.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Logged in onStart, so each return to this screen logs it again.
        Analytics.logScreen(this, "About App");
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
