/*
 * The distance goal bar: a bar filled to the progress (0 to 1) with a text drawn on it, and a
 * larger text while expanded.
 */
package se.ixriro.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Custom view for the distance goal bar; each setter stores its value and calls invalidate so that
 * onDraw repaints with it.
 */
public class StatisticsBarView extends View {
    private final Paint barPaint = new Paint();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Base text size in pixels is 16 dp times the screen density, for example 32 px at density 2;
     * expand draws at 1.5 times this size and collapse returns to it.
     */
    private final float textSize;
    private float progress;
    private String text = "";

    public StatisticsBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        barPaint.setColor(Color.rgb(40, 160, 60));
        textPaint.setColor(Color.WHITE);
        textSize = 16 * getResources().getDisplayMetrics().density;
        textPaint.setTextSize(textSize);
    }

    public void setProgress(float progress) {
        // Clamps into 0..1, so 1.3 becomes 1 and -0.2 becomes 0, which keeps the filled width
        // inside the view.
        this.progress = Math.max(0, Math.min(1, progress));
        invalidate();
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    public void expand() {
        textPaint.setTextSize(textSize * 1.5f);
        invalidate();
    }

    public void collapse() {
        textPaint.setTextSize(textSize);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.DKGRAY);
        canvas.drawRect(0, 0, getWidth() * progress, getHeight(), barPaint);
        // A baseline at (height + textSize) / 2 - 2 roughly centres the text vertically: a 40 px
        // bar with 16 px text gets its baseline at 26.
        canvas.drawText(text, 8, (getHeight() + textPaint.getTextSize()) / 2 - 2, textPaint);
    }
}
