/*
 * A statistics readout: a TextView that is Checkable (the checked state shows in its drawable
 * state), takes another text colour while highlighted, and grows while expanded.
 */
package se.ixriro.widgets;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Checkable;
import android.widget.TextView;

public class NumberView extends TextView implements Checkable {
    private static final int[] CHECKED_STATE = { android.R.attr.state_checked };
    private final float normalSize;
    private final int normalColor;
    private boolean checked;

    public NumberView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Read after the superclass has applied the XML attributes, so collapse and unhighlighting
        // restore the layout's own size and colour.
        normalSize = getTextSize();
        normalColor = getCurrentTextColor();
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        // Rebuilds the drawable state through onCreateDrawableState, so backgrounds follow the
        // checked flag.
        refreshDrawableState();
    }

    public void toggle() {
        setChecked(!checked);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One spare slot is reserved so mergeDrawableStates has room to add state_checked.
        int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (checked) {
            mergeDrawableStates(state, CHECKED_STATE);
        }
        return state;
    }

    public void setHighlighted(boolean highlighted) {
        setTextColor(highlighted ? Color.rgb(255, 200, 0) : normalColor);
    }

    public void expand() {
        // Sized from normalSize, not the current size, so repeated calls stay at 1.5 times, for
        // example 20 px to 30 px.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, normalSize * 1.5f);
    }

    public void collapse() {
        setTextSize(TypedValue.COMPLEX_UNIT_PX, normalSize);
    }
}
