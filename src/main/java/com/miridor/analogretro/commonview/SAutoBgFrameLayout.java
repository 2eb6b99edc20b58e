package com.miridor.analogretro.commonview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout used as a button: it dims while pressed, whatever its background is.
 */
public class SAutoBgFrameLayout extends FrameLayout {

    public SAutoBgFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        setAlpha(isPressed() ? 0.6f : 1f);
    }
}
