/*
 * Measures an image view so its size follows the drawable's intrinsic aspect ratio. The
 * constructor reads the mode and ancestor settings from XML attributes once. onMeasure starts from
 * the spec sizes minus padding and may cap them by a fraction of a chosen ancestor's size. It then
 * passes EXACTLY specs for the driven dimension or dimensions to the superclass. Without a
 * drawable, a usable intrinsic size or a mode, it measures as a plain ImageView.
 */
package com.evravel.djopusterbaruoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView that sizes itself from the aspect ratio of its drawable, by width, height or both.
 * The available size can be limited to a ratio of the size of an ancestor view with a given id.
 */
public class AspectRatioImageView extends ImageView {
    private final boolean widthDriven;
    private final boolean heightDriven;
    /**
     * Resource id of the ancestor whose size caps the measure, or NO_ID for none.
     */
    private final int parentId;
    /**
     * Fractions of that ancestor's width and height that form the cap.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attributeSet) {
        // Layout inflation uses this constructor; it passes 0 as the default style attribute.
        this(context, attributeSet, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);

        TypedArray styleAttrs = context.obtainStyledAttributes(attributeSet,
                R.styleable.AspectRatioImageView, defStyle, 0);
        // aspectMode is a bit field: bit 1 makes the view width-driven and bit 2 height-driven,
        // so 3 sets both. The default 0 sets neither, and the view measures like a plain
        // ImageView.
        widthDriven = (styleAttrs.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 1) == 1; // Width-driven
        heightDriven = (styleAttrs.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 2) == 2; // Height-driven
        // NO_ID means no ancestor limit. Both ratios default to 1.
        parentId = styleAttrs.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        widthRatio = styleAttrs.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = styleAttrs.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
        // The attributes are copied into final fields, so the TypedArray can be returned at once.
        styleAttrs.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int paddingWidth = getPaddingLeft() + getPaddingRight();
        final int paddingHeight = getPaddingTop() + getPaddingBottom();
        // Available content size; it goes negative when padding exceeds the spec size.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
        // The ancestor cap is skipped when both ratios are 1, even if parentId is set.
        if (parentId != View.NO_ID && (widthRatio != 1 || heightRatio != 1) ) {
            View parent = (View) getParent();
            // Walks up from the direct parent and stops at the first view with the matching id; if
            // none matches, the maxima stay unchanged.
            while (parent != null) {
                if (parent.getId() == parentId) {
                    ViewGroup.LayoutParams parentParams = parent.getLayoutParams();
                    double parentWidth;
                    double parentHeight;
                    if (parentParams != null) {
                        // A positive layout width is a fixed pixel size and is used directly, but
                        // MATCH_PARENT and WRAP_CONTENT are negative, so the ancestor's last
                        // measured width is used instead; a fixed 1000 px ancestor, widthRatio 0.5
                        // and padding 20 give 480.
                        if (parentParams.width > 0) {
                            parentWidth = (parentParams.width * widthRatio) - paddingWidth;
                        } else {
                            parentWidth = (parent.getMeasuredWidth() * widthRatio) - paddingWidth;
                        }
                        if (parentParams.height > 0) {
                            parentHeight = (parentParams.height * heightRatio) - paddingHeight;
                        } else {
                            parentHeight = (parent.getMeasuredHeight() * heightRatio) - paddingHeight;
                        }
                        // The cap only ever lowers a maximum, and is ignored when not positive,
                        // for instance when the ancestor has not been measured yet.
                        if (parentWidth > 0 && maxWidth > parentWidth) {
                            maxWidth = parentWidth;
                        }
                        if (parentHeight > 0 && maxHeight > parentHeight) {
                            maxHeight = parentHeight;
                        }
                    }
                    break;
                }
                parent = (View) parent.getParent();
            }
        }

        Drawable drawable = getDrawable();
        if (drawable != null) {
            // Both driven: the drawable is scaled by the smaller of the two fit factors, so it
            // fits inside both limits.
            if (widthDriven && heightDriven) {
                double fullDrawableWidth = drawable.getIntrinsicWidth();
                double fullDrawableHeight = drawable.getIntrinsicHeight();
                double factor = 1;
                // Intrinsic sizes are -1 for drawables without one, so those fall back to the
                // normal measure.
                if (fullDrawableWidth > 0 && fullDrawableHeight > 0) {
                    // For a 200x100 drawable and maxima 480x300 the factors are 2.4 and 3, so 2.4
                    // gives 480x240; adding 0.5 before the int cast rounds to nearest, and padding
                    // is added back.
                    factor = Math.min(Math.abs(maxWidth / fullDrawableWidth), Math.abs(maxHeight / fullDrawableHeight));
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) (fullDrawableWidth * factor + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) (fullDrawableHeight * factor + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (widthDriven) {
                double w = drawable.getIntrinsicWidth();
                double h = 0;
                if (w > 0) {
                    // Width-driven: the height follows the intrinsic ratio at the maximum width,
                    // so 200x100 at 480 gives 240, while the width spec passes through unchanged.
                    h = drawable.getIntrinsicHeight() * maxWidth / w;
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int) (h + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (heightDriven) {
                double h = drawable.getIntrinsicHeight();
                double w = 0;
                if (h > 0) {
                    // Height-driven mirror: the width is derived from the maximum height and the
                    // height spec is kept.
                    w = drawable.getIntrinsicWidth() * maxHeight / h;
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) (w + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
