/*
 * Paints one Drawable, read from the layout attributes, over the top, bottom, left and right
 * system-inset bands of a LinearLayout once its children are drawn. fitSystemWindows stores a copy
 * of the insets, enables drawing only when a scrim exists and posts a redraw, and draw sizes each
 * band from those insets. The view is the drawable's callback only while attached to a window.
 */
package com.mivorio.dev130378.app204275;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A View that adds support drawing a scrim along the system inset edges of the View.  Normally,
 * these appear rather natural when the status bar is an opaque color, but this view is useful
 * when dealing with semi-transparent system bars.
 */

public class ScrimInsetsLinearLayout extends LinearLayout {

    /**
     * Stays null if the attribute is missing, and then no scrim is ever painted.
     */
    private Drawable scrim;
    /**
     * Null until fitSystemWindows first runs, which keeps draw from painting before that.
     */
    private Rect insets;
    /**
     * One Rect reused for all four bands, so each draw allocates nothing new.
     */
    private Rect tempBounds = new Rect();
    private InsetsCallback insetsCallback;

    /**
     * Callback for inset changes; it currently declares no methods.
     */
    public static interface InsetsCallback {
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        // Uses the ScrimInsetsFrameLayout styleable, reading the drawable at index 0 and recycling
        // the array straight after.
        TypedArray array = context.obtainStyledAttributes(
                attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (array == null) {
            return;
        }

        scrim = array.getDrawable(0);
        array.recycle();

        // Drawing stays off until the first fitSystemWindows call decides it from whether a scrim
        // exists.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrim != null) {
            int sc = canvas.save();
            // The scroll offset is added so the bands stay on the visible edges while content
            // scrolls; the saved count restores the canvas afterwards.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            tempBounds.set(0, 0, width, insets.top);
            scrim.setBounds(tempBounds);
            scrim.draw(canvas);

            // Bottom
            tempBounds.set(0, height - insets.bottom, width, height);
            scrim.setBounds(tempBounds);
            scrim.draw(canvas);

            // Left
            tempBounds.set(0, insets.top, insets.left, height - insets.bottom);
            // The side bands run only between the top and bottom bands; for example, height 1920,
            // top 63 and bottom 126 make the left band span y from 63 to 1794.
            scrim.setBounds(tempBounds);
            scrim.draw(canvas);

            // Right
            tempBounds.set(
                    width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(tempBounds);
            scrim.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // A copy, so the stored insets belong to this view.
        this.insets = new Rect(insets);
        setWillNotDraw(scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // true means the insets are taken as consumed by this view.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrim != null) {
            // Being the drawable's callback lets its invalidation reach this view; detaching
            // clears it.
            scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrim != null) {
            scrim.setCallback(null);
        }
    }

    /**
     * Stores a callback for inset changes.
     */
    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }
}
