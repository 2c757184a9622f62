/*
 * Measures an ImageView so its content area follows the drawable's intrinsic proportions,
 * optionally within a share of a named ancestor's size. The constructor reads all settings from
 * XML attributes once into final fields. onMeasure takes the spec sizes minus padding as the
 * available content box and shrinks that box if the ancestor cap applies. It then picks one of
 * three fitting modes from the flags and passes EXACTLY specs for the derived sides to ImageView's
 * own measurement. Without a drawable, a flag or a usable intrinsic size, the incoming specs pass
 * through unchanged.
 */
package com.mivorio.dev316020.app332983;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    /**
     * Both flags together (adjust value 3) make the drawable fit inside both available sides
     * instead of one side following the other.
     */
    private final boolean fitHeightToWidth;
    private final boolean fitWidthToHeight;
    private final int respectProportionallyViewId;
    /**
     * Shares of the ancestor's width and height, read as floats and defaulting to 1.0. When both
     * stay at 1.0 the ancestor cap is skipped even if an ancestor ID is set.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context) {
        this(context, null);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView,
                defStyle, 0);
        // Adjust flags: 1 = height follows width, 2 = width follows height
        this.fitHeightToWidth = (attributes.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        // The same attribute is read twice and masked separately, so adjust 3 sets both flags and
        // 0 sets neither.
        this.fitWidthToHeight = (attributes.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        // View.NO_ID means no ancestor is named, which turns the cap off.
        this.respectProportionallyViewId = attributes.getResourceId(R.styleable.AspectRatioImageView_proportionalParent, View.NO_ID);
        this.widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_proportionalX, 1.0f);
        this.heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_proportionalY, 1.0f);
        attributes.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int specMeasuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int specMeasuredHeight = MeasureSpec.getSize(heightMeasureSpec);

        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();

        // Available content size as doubles. It goes negative when padding exceeds the spec size.
        double pmw = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double pmh = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        final boolean respectProportionally = respectProportionallyViewId != View.NO_ID && (this.widthRatio != 1.0 || this.heightRatio != 1.0);

        if (respectProportionally) {
            // Limit the available size to the given share of the matching ancestor's size
            for (ViewParent parent = getParent(); parent instanceof View; parent = parent.getParent()) {
                View p = (View) parent;
                // Only the nearest ancestor with the matching ID is used, because the break below
                // ends the walk there even if its layout params are null. The walk also ends at
                // the first parent that is not a View.
                if (p.getId() == respectProportionallyViewId) {
                    ViewGroup.LayoutParams lp = p.getLayoutParams();
                    if (lp != null) {
                        // A positive fixed layout size is used directly, while MATCH_PARENT,
                        // WRAP_CONTENT or 0 fall back to the ancestor's last measured size. For
                        // example, lp.width 600, widthRatio 0.5 and 20 px of padding give pcw 280.
                        double pcw = lp.width > 0 ? (lp.width * this.widthRatio - horizontalPadding)
                                : p.getMeasuredWidth() * this.widthRatio - horizontalPadding;
                        double pch = lp.height > 0 ? (lp.height * this.heightRatio - verticalPadding)
                                : p.getMeasuredHeight() * this.heightRatio - verticalPadding;

                        // The cap can only shrink the available size. A non-positive result, such
                        // as from an ancestor not yet measured, is ignored.
                        if (pch > 0 && pmh > pch) {
                            pmh = pch;
                        }
                        if (pcw > 0 && pmw > pcw) {
                            pmw = pcw;
                        }
                    }
                    break;
                }
            }
        }

        final Drawable d = getDrawable();
        if (d != null) {
            if (fitHeightToWidth && fitWidthToHeight) {
                double diw = d.getIntrinsicWidth();
                double dih = d.getIntrinsicHeight();

                String aspect = "diw: " + diw + ", dih: " + dih;

                if (diw > 0 && dih > 0) {
                    double rw = Math.abs(pmw / diw);
                    double rh = Math.abs(pmh / dih);

                    // The smaller scale fits both sides. For example, space 300x400 and drawable
                    // 200x100 give rw 1.5 and rh 4, so the view is 300x150 plus padding. A side
                    // with no limit (UNSPECIFIED, as in a scroll view) leaves the other side's scale.
                    double scale = heightMode == MeasureSpec.UNSPECIFIED ? rw
                            : widthMode == MeasureSpec.UNSPECIFIED ? rh : Math.min(rw, rh);

                    // Adding 0.5 before the int cast rounds to the nearest value for non-negative
                    // products: 300.0 gives 300 and 150.5 gives 151.
                    int nw = (int) (diw * scale + 0.5) + horizontalPadding;
                    int nh = (int) (scale * dih + 0.5) + verticalPadding;

                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(nw, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(nh, MeasureSpec.EXACTLY));
                } else {
                    // A drawable with no intrinsic size reports a non-positive width or height, so
                    // there is no ratio and the view measures like a plain ImageView.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (fitHeightToWidth) {
                double diw = d.getIntrinsicWidth();
                if (diw > 0) {
                    double dih = d.getIntrinsicHeight();
                    // The width spec passes on unchanged and only the height is made exact. For
                    // example, content width 300 and a 200x100 drawable give a content height of
                    // 150.
                    pmh = dih * pmw / diw;

                    int nh = (int) (pmh + 0.5) + verticalPadding;

                    super.onMeasure(widthMeasureSpec
                            , MeasureSpec.makeMeasureSpec(nh, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (fitWidthToHeight) {
                double dih = d.getIntrinsicHeight();
                if (dih > 0) {
                    double diw = d.getIntrinsicWidth();
                    // Mirror of the branch above: the height spec stays as given and the width is
                    // made exact, so height 150 with a 200x100 drawable gives width 300.
                    pmw = pmh * diw / dih;

                    int nw = (int) (pmw + 0.5) + horizontalPadding;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(nw, MeasureSpec.EXACTLY)
                            , heightMeasureSpec);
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
