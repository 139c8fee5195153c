/*
 * The slide-to-unlock panel that LockSlider drives: a FrameLayout holding the slide handle, which
 * it can scroll smoothly to a position.
 */
package se.ixriro.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.Scroller;

public class LockView extends FrameLayout {
    private final Scroller scroller;

    public LockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
    }

    public void animateScrollTo(int x) {
        scroller.startScroll(getScrollX(), getScrollY(), x - getScrollX(), 0);
        invalidate();
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
        }
    }
}
