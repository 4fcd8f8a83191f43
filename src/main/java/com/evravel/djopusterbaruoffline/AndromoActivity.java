/*
 * Gives every app screen a shared lifecycle. onCreate colours the status bar, calls the subclass's
 * setContentView, then wires the toolbar and up arrow. onPostCreate hands the toolbar colours to
 * onToolbarSwatchReady, onStart logs the screen to Analytics and onPostResume triggers
 * onDelayedAdLoad. Subclasses supply the layout, titles and navigation flags through the abstract
 * methods. The options menu adds About and Settings and handles the home button through
 * ParentChecker, which picks the first top-level screen unless this screen is itself top level.
 */
package com.evravel.djopusterbaruoffline;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;

import java.util.Arrays;

/**
 * Base of the app's screens: lays out the screen, sets up its toolbar and up navigation, loads the
 * banner ad, logs the screen and offers the About and Settings entries of the options menu.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /** A swatch value that stands for "no colour", as the screens read it. */
    private static final int NO_COLOR = -1;

    protected Toolbar toolbar;

    /** Sets the screen's layout, with one of the setContentView(...) overloads. */
    protected abstract void setContentView();

    protected abstract boolean isParentReachable();

    /** The class names of the screens that up navigation may lead to. */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Whether the screen colours the status bar with the theme's colorPrimaryDark. */
    protected abstract boolean getHandleCustomWindowColor();

    /** Whether the screen shows one entry of a list, and so always leads back up. */
    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStatusBarColor exists only from Lollipop, so older devices keep the theme's bar. The
        // system-bar flag is needed for the colour to be drawn.
        if (getHandleCustomWindowColor() && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark));
        }
        // The layout must be in place before findViewById can find the toolbar below.
        setContentView();

        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without a toolbar view leaves toolbar null, which also skips
            // onToolbarSwatchReady in onPostCreate.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                // Detail screens always get the up arrow; other screens get it only when
                // isParentReachable says so.
                if ((actionBar != null) && (isDetailActivity() || isParentReachable())) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                    actionBar.setHomeButtonEnabled(true);
                }
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screen's own onCreate has laid out the views that the swatch colours.
        if (toolbar != null) {
            onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), getToolbarTextColor());
        }
    }

    /** The primary text colour of the toolbar theme, or NO_COLOR when the theme sets none. */
    private int getToolbarTextColor() {
        // A result of 0 is taken as no toolbar theme and yields NO_COLOR instead of a looked-up
        // text colour.
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        return toolbarTheme != 0 ? ThemeUtils.getTextColor(ThemeUtils.getThemeById(this, toolbarTheme)) : NO_COLOR;
    }

    public void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /**
     * Called once the toolbar's background and text colours are known; NO_COLOR (-1) stands for a
     * colour that isn't known.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so coming back to the screen logs a new screen view. For example,
        // type "Audio" and title "Mixes" log the name "Audio: Mixes".
        Analytics.logScreen(this, getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics());
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Running after resume means the ad is loaded each time the screen returns to the
        // foreground, not only when it is created.
        onDelayedAdLoad();
    }

    /**
     * Called once the screen is shown, so that its banner is (re)loaded; the screens load theirs
     * with AdManager.loadBanner.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Adds the entries that every screen shares, About and Settings, when withSharedItems is set.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean withSharedItems) {
        if (withSharedItems) {
            // The About title is a format string filled with the app name. Both entries sit in the
            // secondary category, so they sort after the screen's own items.
            menu.add(Menu.NONE, R.id.menu_about, Menu.CATEGORY_SECONDARY, getString(R.string.about_dialog_title, getString(R.string.app_name)));
            menu.add(Menu.NONE, R.id.menu_settings, Menu.CATEGORY_SECONDARY, R.string.settings);
        }
        // Returns true even without the shared items, so the menu is still shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_about) {
            startActivity(new Intent(this, AndromoAboutActivity.class));
            return true;
        }
        if (itemId == R.id.menu_settings) {
            startActivity(new Intent(this, AndromoPreferencesActivity.class));
            return true;
        }
        // Up navigation restarts the parent with CLEAR_TOP, which removes the screens above it in
        // the task, and then finishes this screen. With no parent, the screen just finishes, like
        // back.
        if (itemId == android.R.id.home) {
            String parent = ParentChecker.getParent(this);
            if (parent != null) {
                startActivity(new Intent().setClassName(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            finish();
            return true;
        }
        // Any other item goes to the framework's handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether a screen has a parent to go up to: the screens named by
     * getParentClassNamesArray are the app's top level, and a screen outside it goes up to the
     * first of them.
     */
    public static class ParentChecker {

        /** navigationStyle names the app's navigation; "material" is the only one it has. */
        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            // navigationStyle does not affect the answer; only getParent decides.
            return getParent(activity) != null;
        }

        static String getParent(AndromoActivity activity) {
            String[] topLevel = activity.getParentClassNamesArray();
            // An empty list, or a screen that is itself one of the top-level screens, has no
            // parent. For example, with top level [Main, Gallery], Gallery gets null and any other
            // screen gets Main.
            if ((topLevel.length == 0) || Arrays.asList(topLevel).contains(activity.getClass().getName())) {
                return null;
            }
            return topLevel[0];
        }
    }
}
