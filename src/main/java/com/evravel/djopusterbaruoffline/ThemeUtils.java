/*
 * Static helpers that look theme attributes up through TypedValue. The colour lookups resolve
 * references fully, so a colour resource or a colour state list ends in a concrete colour.
 * resolveAttr stops at the attribute's own value to return a reference id. Each helper returns 0,
 * or the caller's fallback, when the attribute is absent.
 */
package com.evravel.djopusterbaruoffline;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Reads values from the current theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour that the theme attribute attr points at, or 0 when the theme lacks it. */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With references followed, a value that came from a resource has its resourceId set and
        // the colour is loaded from that resource; otherwise data holds an inline colour.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId, context.getTheme()) : value.data;
    }

    /** The resource id that the theme attribute attr holds, such as a style, or 0 when unset. */
    public static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Not following references keeps the attribute's own value, so a style reference comes
        // back as its id, while a literal such as an inline colour gives 0.
        if (!context.getTheme().resolveAttribute(attr, value, false)) {
            return 0;
        }
        return value.type == TypedValue.TYPE_REFERENCE ? value.data : 0;
    }

    /** A theme made of the style themeRes alone. */
    public static Resources.Theme getThemeById(Context context, int themeRes) {
        // A new theme starts with no attributes, so only what themeRes supplies can be resolved;
        // force true lets it override.
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(themeRes, true);
        return theme;
    }

    /** The theme's primary text colour. */
    public static int getTextColor(Resources.Theme theme) {
        // With fallback 0, a theme lacking the attribute yields 0, a fully transparent colour.
        return getColor(theme, android.R.attr.textColorPrimary, 0);
    }

    /** The theme's secondary text colour, or fallback when the theme has none. */
    public static int getInactiveColor(Resources.Theme theme, int fallback) {
        return getColor(theme, android.R.attr.textColorSecondary, fallback);
    }

    /**
     * Unlike resolveColor, this reads any resource as a colour state list; a plain colour resource
     * loads that way too and gives its single colour.
     */
    private static int getColor(Resources.Theme theme, int attr, int fallback) {
        TypedValue value = new TypedValue();
        if (!theme.resolveAttribute(attr, value, true)) {
            return fallback;
        }
        if (value.resourceId != 0) {
            // a colour state list: its default colour
            return theme.getResources().getColorStateList(value.resourceId, theme).getDefaultColor();
        }
        return value.data;
    }
}
