/*
 * Sizes an ImageView so its box follows the drawable's intrinsic aspect ratio along the axes
 * chosen in XML, optionally capped by a fraction of an ancestor view's size. The constructor reads
 * the styled attributes once into final fields, and onMeasure uses them on every pass. It first
 * works out the space left after padding, may shrink that space to the ancestor limit, then turns
 * it into EXACTLY measure specs for ImageView.onMeasure. Cases it cannot size, such as no
 * drawable, no fit axis or no intrinsic size, fall back to the incoming specs unchanged.
 */
package com.mivorio.dev130378.app204275;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean fitHeight;
    private final boolean fitWidth;
    private final double heightRatio;
    private final int targetViewId;
    private final double widthRatio;

    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        final TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        final int fitAxes = ta.getInt(R.styleable.AspectRatioImageView_fitAxes, 0);
        // fitAxes is read as bit flags: 1 selects width and 2 selects height, so 3 enables both
        // and the default 0 leaves plain ImageView sizing.
        this.fitWidth = (fitAxes & 1) == 1;
        this.fitHeight = (fitAxes & 2) == 2;
        // -1 means no target view, and onMeasure tests for exactly this value before searching
        // ancestors.
        this.targetViewId = ta.getResourceId(R.styleable.AspectRatioImageView_targetView, -1);
        this.widthRatio = ta.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = ta.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        ta.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        int specMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
        // The ancestor limit applies only with a target id and at least one ratio other than 1.0;
        // with both ratios at their default the lookup is skipped.
        if (this.targetViewId != -1 && !(this.widthRatio == 1.0d && this.heightRatio == 1.0d)) {
            View targetView = null;
            // Walks up the parent chain and stops at the first ancestor with the target id, or at
            // the first parent that is not a View.
            for (ViewParent viewParent = getParent(); viewParent != null; viewParent = viewParent.getParent()) {
                if (!(viewParent instanceof View)) {
                    break;
                }
                if (((View) viewParent).getId() == this.targetViewId) {
                    targetView = (View) viewParent;
                    break;
                }
            }
            if (targetView != null) {
                ViewGroup.LayoutParams targetLayoutParams = targetView.getLayoutParams();
                if (targetLayoutParams != null) {
                    double baseWidth;
                    // A positive layout width is a fixed pixel size; MATCH_PARENT and WRAP_CONTENT
                    // are negative, so the target's last measured width is used instead, which is
                    // 0 before it has been measured.
                    if (targetLayoutParams.width > 0) {
                        baseWidth = targetLayoutParams.width;
                    } else {
                        baseWidth = targetView.getMeasuredWidth();
                    }
                    double maxTargetWidth = (baseWidth * this.widthRatio) - paddingWidth;
                    double maxTargetHeight = targetLayoutParams.height > 0 ? (targetLayoutParams.height * this.heightRatio) - paddingHeight : (targetView.getMeasuredHeight() * this.heightRatio) - paddingHeight;
                    // The limit only shrinks the available space, and a non-positive limit is
                    // ignored. Example: target width 400, widthRatio 0.5 and padding 20 give 180,
                    // so a spec size of 300 drops maxWidth from 280 to 180.
                    if (maxTargetWidth > 0.0d && maxWidth > maxTargetWidth) {
                        maxWidth = maxTargetWidth;
                    }
                    if (maxTargetHeight > 0.0d && maxHeight > maxTargetHeight) {
                        maxHeight = maxTargetHeight;
                    }
                }
            }
        }
        Drawable drawable = getDrawable();
        if (drawable != null) {
            // One scale factor keeps the aspect ratio. When only one spec is UNSPECIFIED the other
            // axis decides it, otherwise the tighter axis wins: a 200x100 drawable in 300x100 of
            // space gets min(1.5, 1.0) = 1.0.
            if (this.fitWidth && this.fitHeight) {
                double w = drawable.getIntrinsicWidth();
                double h = drawable.getIntrinsicHeight();
                if (w <= 0.0d || h <= 0.0d) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                double ratio;
                if (heightSpecMode == MeasureSpec.UNSPECIFIED && specMode != MeasureSpec.UNSPECIFIED) {
                    ratio = Math.abs(maxWidth / w);
                } else if (specMode == MeasureSpec.UNSPECIFIED && heightSpecMode != MeasureSpec.UNSPECIFIED) {
                    ratio = Math.abs(maxHeight / h);
                } else {
                    ratio = Math.min(Math.abs(maxWidth / w), Math.abs(maxHeight / h));
                }
                // Adding 0.5 before the int cast rounds to nearest, and padding is added back.
                super.onMeasure(MeasureSpec.makeMeasureSpec(((int) ((w * ratio) + 0.5)) + paddingWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(paddingHeight + ((int) ((h * ratio) + 0.5)), MeasureSpec.EXACTLY));
                return;
            } else if (this.fitWidth) {
                double w = drawable.getIntrinsicWidth();
                if (w > 0.0d) {
                    // The width spec passes through and the height is derived from the available
                    // width, so a 100x50 drawable with maxWidth 300 gets an exact height of 150
                    // plus vertical padding.
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(((int) (((drawable.getIntrinsicHeight() * maxWidth) / w) + 0.5)) + paddingHeight, MeasureSpec.EXACTLY));
                    return;
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            } else if (this.fitHeight) {
                double h = drawable.getIntrinsicHeight();
                if (h > 0.0d) {
                    // Mirror of the width case: a 100x50 drawable with maxHeight 80 gets an exact
                    // width of 160 plus horizontal padding.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(((int) ((maxHeight * drawable.getIntrinsicWidth() / h) + 0.5)) + paddingWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
                    return;
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
