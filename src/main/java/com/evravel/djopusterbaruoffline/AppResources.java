package com.evravel.djopusterbaruoffline;

/**
 * Resource ids that the app's views read.
 */
final class AppResources {

    private AppResources() {
    }

    static final class StyleableAttrs {
        /** Indices: 0 the width/height bit field, 1 height ratio, 2 parent id, 3 width ratio. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
