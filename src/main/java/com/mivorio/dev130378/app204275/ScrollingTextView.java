package com.mivorio.dev130378.app204275;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A {@link TextView} that always reports itself as focused.
 * 
 * <p>This {@link TextView} subclass will activate marquee scrolling even when it is not the focused view. Use it
 * where no focus can be obtained and the default marquee behavior would fail.</p>
 */
public class ScrollingTextView extends TextView {

    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean isFocused() {
        // Always true, so the marquee keeps scrolling without real focus.
        return true;
    }
    
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Focus loss is not passed on, so the marquee is not stopped when focus moves away.
        if (focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }
    
    @Override
    public void onWindowFocusChanged(boolean focused) {
        // Window focus loss is ignored for the same reason.
        if (focused) {
            super.onWindowFocusChanged(focused);
        }
    }
}
