/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio, using fit flags and ratios read
 * once from XML attributes in the constructor. onMeasure starts from the space the parent specs
 * offer minus padding. It can shrink that space to a fraction of a chosen ancestor's size, then
 * picks a fit mode and hands exact specs to ImageView's own measuring. With no drawable, no fit
 * flag, or intrinsic sizes that are not positive, the parent specs pass through unchanged.
 */
package com.mivorio.dev710560.app829175;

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
     * Multiplier applied to the ancestor's width when capping the available width. Both ratios
     * default to 1, and the ancestor cap runs only when at least one of them differs from 1.
     */
    private final double widthRatio;
    private final double heightRatio;
    private final boolean fitWidth;
    private final boolean fitHeight;
    private final int parentId;

    /**
     * Constructor used for XML inflation; it passes defStyle 0 to the three-argument constructor.
     */
    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // Bit 0 of fit selects fit-width and bit 1 selects fit-height, so a value of 3 enables
        // both.
        this.fitWidth = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 1) == 1;
        this.fitHeight = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 2) == 2;
        // NO_ID means no ancestor id is set, and the ancestor cap is skipped.
        this.parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, NO_ID);
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        // Recycled only after all five reads, since a TypedArray must not be read once recycled.
        a.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        final int paddingH = getPaddingLeft() + getPaddingRight();
        final int paddingV = getPaddingTop() + getPaddingBottom();

        // Available content size is the spec size minus padding, and it can go negative when
        // padding exceeds the spec. The branches below add the padding back.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingH;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingV;

        // Limit the available size to a fraction of the ancestor view with the configured id
        if (parentId != NO_ID && (widthRatio != 1 || heightRatio != 1)) {
            ViewParent ancestor = getParent();
            // Climbs the parent chain until it finds the view with parentId or reaches a parent
            // that is not a View. Because of the break, only the nearest match is used.
            while (ancestor instanceof View) {
                final View ancestorView = (View) ancestor;
                if (ancestorView.getId() == parentId) {
                    ViewGroup.LayoutParams params = ancestorView.getLayoutParams();
                    if (params != null) {
                        // Takes the ancestor's fixed layout width when positive, otherwise its
                        // last measured width. Example: width 400, widthRatio 0.5 and 20 px of
                        // padding give 180, which replaces any larger maxWidth. A result that is
                        // not positive, as from an unmeasured ancestor, leaves maxWidth alone.
                        double parentWidth = (params.width > 0 ? params.width : ancestorView.getMeasuredWidth()) * widthRatio - paddingH;
                        double parentHeight = (params.height > 0 ? params.height : ancestorView.getMeasuredHeight()) * heightRatio - paddingV;
                        if (parentWidth > 0 && maxWidth > parentWidth) {
                            maxWidth = parentWidth;
                        }
                        if (parentHeight > 0 && maxHeight > parentHeight) {
                            maxHeight = parentHeight;
                        }
                    }
                    break;
                }
                ancestor = ancestorView.getParent();
            }
        }

        final Drawable d = getDrawable();
        if (d != null) {
            if (fitWidth && fitHeight) {
                final double dW = d.getIntrinsicWidth();
                final double dH = d.getIntrinsicHeight();
                if (dW > 0 && dH > 0) {
                    // Scales the drawable to fit inside the box while keeping its ratio. For
                    // example, a 300x200 box and a 100x50 drawable give min(3, 4) = 3, so it
                    // measures 300x150 plus padding. An unspecified side sets no limit, so the
                    // other side alone gives the ratio; with neither limited it stays 1.
                    final double ratio = widthMode == MeasureSpec.UNSPECIFIED
                            ? (heightMode == MeasureSpec.UNSPECIFIED ? 1 : Math.abs(maxHeight / dH))
                            : heightMode == MeasureSpec.UNSPECIFIED ? Math.abs(maxWidth / dW)
                            : Math.min(Math.abs(maxWidth / dW), Math.abs(maxHeight / dH));
                    // Rounds to the nearest pixel by adding 0.5 before truncating, restores the
                    // padding removed earlier, and measures with EXACTLY so ImageView takes this
                    // size.
                    final int measuredWidth = (int) (dW * ratio + 0.5) + paddingH;
                    final int measuredHeight = (int) (dH * ratio + 0.5) + paddingV;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
                } else {
                    // Drawables with no positive intrinsic width and height, such as plain colors,
                    // fall back to the parent specs.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (fitWidth) {
                final double dW = d.getIntrinsicWidth();
                final double dH = d.getIntrinsicHeight();
                if (dW > 0) {
                    // Height follows width through the drawable's ratio while the width spec
                    // passes through; maxWidth 300 and a 100x50 drawable give 150 + paddingV.
                    final int measuredHeight = (int) (maxWidth * dH / dW + 0.5) + paddingV;
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (fitHeight) {
                final double dW = d.getIntrinsicWidth();
                final double dH = d.getIntrinsicHeight();
                if (dH > 0) {
                    // Mirrors the fit-width case: maxHeight 150 and a 100x50 drawable give a width
                    // of 300 + paddingH.
                    final int measuredWidth = (int) (maxHeight * dW / dH + 0.5) + paddingH;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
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
