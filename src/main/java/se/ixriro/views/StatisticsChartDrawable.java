/*
 * Draws a line chart of one numeric cursor column, with an optional filled area, a separate scale
 * with min and max labels, and a current-value text. The setters store settings, and setData
 * stores the cursor and builds the path. rebuildPath runs from setData and again from
 * onBoundsChange, and it only produces a path once both a cursor and non-empty bounds exist. It
 * averages the rows into at most about 50 points and scales them into the bounds. It stores
 * dataPath, fillPath, minValue, maxValue and lastValue, which draw and drawScale later read. draw
 * paints the fill, the line and the value, or the empty text when there is no usable path;
 * drawScale is never called by draw, so the owner calls it itself.
 */
package se.ixriro.views;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.CornerPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * This is the chart view element which draws the line that's shown in the
 * statistics view.
 */
public final class StatisticsChartDrawable extends Drawable {

    /**
     * The cursor containing the data used to create the path.
     */
    Cursor cursor;

    /**
     * The column containing the value.
     */
    private String valueColumn;

    /**
     * The value multiplier.
     */
    private float valueMultiplier;

    /**
     * The unit suffix.
     */
    private String unitSuffix;

    /**
     * The column containing the epoch time of the measurement
     * or null if the sample index is used instead.
     */
    private String timeColumn;

    /**
     * The label of the axis.
     */
    private String axisLabel;

    /**
     * The maximum value on the y axis.
     */
    private float maxValue;

    /**
     * The minimum value on the y axis.
     */
    private float minValue;

    /**
     * The value scale.
     */
    private float valueScale;
    
    /**
     * The format pattern for the numbers.
     */
    private String numberPattern;

    /**
     * The value of the last point of a cumulative line.
     */
    private float lastValue;

    /**
     * The string to draw if the path is empty.
     */
    private String emptyText;

    /**
     * This path converted when bounds changes to fit inside the bounds.
     */
    Path dataPath;

    /**
     * This path is the line closed through its right bottom corner,
     * so it can be drawn with the {@link #fillPaint} when the fill is enabled.
     * When set to {@code null} no fill will be performed.
     */
    Path fillPath;

    /**
     * The color of the fill area.
     */
    Paint fillPaint;

    /**
     * The {@link Paint} for the color of the line.
     */
    Paint linePaint;

    /**
     * The {@link Paint} for the lines of the scale.
     */
    Paint gridPaint;

    /**
     * The {@link Paint} for the min and max labels of the scale.
     */
    Paint labelPaint;

    /**
     * The {@link Paint} for the text showing the current value.
     */
    Paint valuePaint;

    /**
     * The {@link Paint} for the color of the text shown when the data set is
     * empty.
     */
    Paint emptyTextPaint;

    /**
     * The {@link Paint} for the axis label.
     */
    Paint axisPaint;

    /**
     * The start color.
     */
    private int startColor;

    /**
     * The end color.
     */
    private int endColor;

    /**
     * The width of the stroke.
     */
    private int strokeWidth;

    /**
     * Should the y scale start at zero instead of the lowest point.
     */
    private boolean fromBottom;

    /**
     * The size of the axis.
     */
    private int axisSize;

    /**
     * Should the left bottom position be used for the scale
     * and the axis label?.
     */
    private boolean leftAligned;

    /**
     * Is the line a cumulative, or does each value represent
     * the length in some unit (length, time, etc).
     */
    private boolean cumulative = false;

    /**
     * Are we going to fill the area of the path.
     */
    private boolean fillEnabled = false;

    /**
     * The corner radius of the path.
     */
    private final float cornerRadius;

    /**
     * The padding.
     */
    private final float padding;
    
    /**
     * Show the scale?.
     */
    private boolean showScale;
    
    /**
     * Constructor.
     * @param p_context
     *            a context
     * @param p_valueTextSize
     *            the size of the value text
     * @param p_labelTextSize
     *            the text size to use for the labels
     *            such as min max values
     * @param p_axisSize
     *            the width of the axis
     * @param p_strokeWidth
     *            the stroke width
     * @param p_fromBottom Should the y scale
     *            start at zero? Needed when
     *            filling the area below the line.
     */
    public StatisticsChartDrawable(final Context p_context,
            final int p_valueTextSize,
            final int p_labelTextSize,
            final int p_axisSize,
            final int p_strokeWidth,
            final boolean p_fromBottom) {

        // Corner radius and padding are dimension resources converted to whole pixels; the radius
        // rounds the joints of the line through the CornerPathEffect set below.
        this.cornerRadius =
                p_context.getResources()
                .getDimensionPixelSize(2131165198);
        this.padding =
                p_context.getResources()
                .getDimensionPixelSize(2131165199);

        // The line is an anti-aliased stroke with round caps and a drop shadow; draw gives it a
        // gradient shader, which then decides its color.
        this.linePaint = new Paint();
        this.linePaint.setAntiAlias(true);
        this.linePaint.setStyle(Paint.Style.STROKE);
        this.linePaint.setStrokeCap(Paint.Cap.ROUND);
        this.strokeWidth = p_strokeWidth;
        this.linePaint.setStrokeWidth(p_strokeWidth);
        this.linePaint.setShadowLayer(2f,
                1f, 1f, p_context.getResources().getColor(2131099654));
        this.linePaint.setAlpha(200);
        this.linePaint.setPathEffect(
                new CornerPathEffect(this.cornerRadius));

        this.fillPaint = new Paint();
        this.fillPaint.setAntiAlias(true);
        this.fillPaint.setStyle(Paint.Style.FILL);

        this.emptyTextPaint = new Paint();
        this.emptyTextPaint.setAntiAlias(true);
        // The empty-state text is twice the label size.
        this.emptyTextPaint.setTextSize(p_labelTextSize * 2);

        this.valuePaint = new Paint();
        this.valuePaint.setAntiAlias(true);
        this.valuePaint.setFakeBoldText(true);
        this.valuePaint.setTextSize(p_valueTextSize);

        // The axis text size is not set here; it comes from setAxisLabel.
        this.axisPaint = new Paint();
        this.axisPaint.setAntiAlias(true);
        this.axisPaint.setFakeBoldText(true);

        this.labelPaint = new Paint();
        this.labelPaint.setAntiAlias(true);
        this.labelPaint.setFakeBoldText(true);
        this.labelPaint.setTextSize(p_labelTextSize);

        // Grid lines are one pixel wide, light gray and independent of the chart colors.
        this.gridPaint = new Paint();
        this.gridPaint.setStyle(Paint.Style.STROKE);
        this.gridPaint.setStrokeCap(Paint.Cap.BUTT);
        this.gridPaint.setStrokeWidth(1.0f);
        this.gridPaint.setColor(Color.LTGRAY);
        this.gridPaint.setAntiAlias(true);

        this.axisSize = p_axisSize;
        this.fromBottom = p_fromBottom;
    }
    
    /**
     * Rebuild the path used to draw the data graph, create {@link #fillPath}
     * and set {@link #dataPath}.
     */
    final void rebuildPath() {
        // Nothing is built until both a cursor and non-empty bounds exist, so setData and
        // onBoundsChange can arrive in either order and the later of the two produces the path.
        if (!this.getBounds().isEmpty() && this.cursor != null) {
            Cursor cursor = this.cursor;
            final String valueColumn = this.valueColumn;
            final String timeColumn = this.timeColumn;

            // Average the rows so that at most about 50 points are drawn.
            final float step =
                (cursor.getCount() > 50f)
                ? (cursor.getCount() / 50f)
                : 1f;

            // lastValue is reset on every rebuild and reassigned only in cumulative mode, so
            // otherwise it stays 0.
            this.lastValue = 0f;
            // counter only records whether a point has been emitted yet, which decides between
            // moveTo and lineTo.
            int counter = 0;

            Path dataPath = new Path();
            dataPath.incReserve(cursor.getCount());

            // Without a time column the index is -1 and is never read, because every read of it is
            // guarded by timeColumn != null.
            final int timeColumnIndex = (timeColumn != null)
                ? cursor.getColumnIndex(timeColumn)
                : -1;
            final int valueColumnIndex = cursor.getColumnIndex(valueColumn);
            // A cursor without an accuracy column gives -1 here, which the filter below treats as
            // keeping every row.
            final int accuracyColumnIndex =
                cursor.getColumnIndex("accuracy");
            // An empty cursor skips the loop and leaves an empty path, which draw treats as no
            // data.
            if (cursor.moveToFirst()) {
                float rowsLeft =  0f;
                long xPos = 0;
                float yPos = 0f;
                // Times are measured from the first row, so x starts near zero; the first row sets
                // this origin even if the filter later skips it.
                long startTime =
                    (timeColumn != null) ? cursor.getLong(timeColumnIndex) : 0;
                // Each pass of the outer loop builds one chart point from a group of rows, and
                // rowsLeft carries the fraction of step over to the next group. With 120 rows
                // step is 2.4: the first group takes 2 rows (2.4 down to 0.4), the next starts at
                // 2.8 and takes 3 (down to -0.2), and the next starts at 2.2 and takes 2. This
                // gives groups of 2 or 3 rows and about 50 points.
                do {
                    rowsLeft += step;
                    float valueSum = 0f;
                    long xSum = 0;
                    int entriesUsed = 0;
                    // The inner loop always reads at least one row. Skipped rows do not lower
                    // rowsLeft, so a group keeps reading until it has enough accepted rows or the
                    // cursor runs out.
                    do {
                        float value =
                                cursor.getFloat(valueColumnIndex);
                        // Skip rows with an accuracy above 50 or a value of 126 or 127.
                        if ((accuracyColumnIndex == -1
                                || !(cursor.getFloat(accuracyColumnIndex) > 50f))
                                && !(126 <= (int) value && (int) value <= 127)) {

                            valueSum += value;
                            if (timeColumn != null) {
                                long time = cursor.getLong(timeColumnIndex);
                                xSum += time - startTime;
                            }
                            entriesUsed++;
                            rowsLeft -= 1f;
                        }
                        // The cursor advances whether or not the row was accepted.
                        cursor.moveToNext();
                    } while (rowsLeft >= 1f && !cursor.isAfterLast());

                    // A group whose rows were all skipped adds no point and does not advance the
                    // sample index.
                    if (entriesUsed > 0) {
                        // In cumulative mode each group's sum is added to a running total;
                        // otherwise the point is the group's mean, so values 4 and 6 give 5.
                        if (this.cumulative) {
                            yPos += valueSum;
                        } else {
                            yPos = valueSum / entriesUsed;
                        }
                        // x is the group's mean offset from startTime, or in sample-index mode the
                        // number of the emitted point, starting at 1.
                        if (timeColumn != null) {
                            xPos = xSum / entriesUsed;
                        } else {
                            xPos += 1;
                        }
                        // A non-cumulative line opens with moveTo at its first point. A cumulative
                        // one uses lineTo even for the first point, which on an empty Path starts
                        // the line at (0, 0), so the running total rises from zero.
                        if (counter == 0 && !this.cumulative) {
                            dataPath.moveTo(xPos, yPos);
                        } else {
                            dataPath.lineTo(xPos, yPos);
                        }
                        counter = 1;
                    }

                    // The loop only ends here, once the rows run out; in cumulative mode the final
                    // running total becomes lastValue for the value text.
                    if (cursor.isAfterLast()) {
                        if (this.cumulative) {
                            this.lastValue = yPos;
                        }
                        break;
                    }
                } while (true);
            }

            // From here on dataPath is transformed in place, so the field ends up in drawable
            // pixels rather than data units.
            this.dataPath = dataPath;

            final Path src = this.dataPath;
            final Rect srcRect = this.getBounds();
           
            // Move to the location where it should be shown
            // but first check that we got some data.
            if (!srcRect.isEmpty() && src != null) {
                RectF originalPathBounds = new RectF();
                RectF transformedPathBounds = new RectF();
                src.computeBounds(originalPathBounds, false);

                // The bounds are taken before scaling, in data units with y not yet flipped, so
                // bottom is the largest value and top the smallest; fromBottom pins the minimum
                // label to 0.
                this.maxValue = originalPathBounds.bottom;
                this.minValue =
                    (this.fromBottom) ? 0 : originalPathBounds.top;

                // Avoid a zero height when scaling a flat line.
                if (originalPathBounds.height() == 0f) {
                    // Min and max are already recorded, so widening by one unit each way only
                    // keeps scaleY finite. Without fromBottom, a flat line at 10 is scaled as 9 to
                    // 11 and sits at mid-height.
                    originalPathBounds.top -= 1f;
                    originalPathBounds.bottom += 1f;
                }

                Matrix mat = new Matrix();
                // The width leaves strokeWidth on each side so the stroke is not clipped, and with
                // an axis label it also reserves axisSize on each side for the label.
                final float destWidth =
                        srcRect.width()
                        - (this.strokeWidth * 2)
                        - (this.axisLabel != null ? 2 * this.axisSize : 0);
                final float destHeight =
                        srcRect.height()
                        - (2 * this.strokeWidth);
                // scaleY maps either the full range from 0 to max (with fromBottom) or only min to
                // max onto the height H. With values 20 to 80 and fromBottom, scaleY is H/80 and
                // 20 lands at 0.75H, three quarters of the way down; without fromBottom, scaleY is
                // H/60 and 20 lands at the bottom edge.
                final float scaleX =
                        destWidth / originalPathBounds.width();
                final float scaleY =
                        destHeight
                        / (this.fromBottom
                                ? originalPathBounds.bottom
                                : originalPathBounds.height());
                // The matrix first moves the leftmost point and the largest value to the origin.
                // It then scales with a negative y factor so that larger values sit higher, and
                // finally shifts by the stroke and axis margins. The margins are added to 0, not
                // to the left and top of the bounds.
                mat.postTranslate(-originalPathBounds.left,
                        -originalPathBounds.bottom);
                mat.postScale(scaleX, -scaleY);
                mat.postTranslate(
                        this.strokeWidth
                        + (this.axisLabel != null ? this.axisSize : 0),
                        this.strokeWidth);
                src.transform(mat);

                src.computeBounds(transformedPathBounds, false);
            }

            // The fill copies the transformed line, runs to the right edge at the line's lowest
            // screen point and closes back to the first point. With fromBottom and a cumulative
            // line of non-negative values, that first point is the data origin, which lands on the
            // bottom edge, so the closed shape covers the area under the line.
            if (this.fillEnabled) {
                Path borderedPath = new Path(this.dataPath);

                RectF pathBounds = new RectF();
                borderedPath.computeBounds(pathBounds, false);
                borderedPath.lineTo(pathBounds.right,
                        pathBounds.bottom);
                borderedPath.close();
                this.fillPath = borderedPath;
            }
        }
    }

    /**
     * Set the color used to fill the area below the drawn graph.
     * @param p_color the color, for example Color.RED
     */
    public final void setFillColor(final int p_color) {
        // Takes effect on the next draw, and only when a fillPath exists.
        this.fillPaint.setColor(p_color);
    }
    
    /**
     * Set the colors to blend between.
     * @param p_start the first color.
     * @param p_end the second
     */
    public final void setColors(
            final int p_start,
            final int p_end) {
        // startColor and endColor feed the vertical gradients built in draw; the labels use the
        // end color and the other paints the start color.
        this.startColor = p_start;
        this.endColor = p_end;
        
        this.linePaint.setColor(p_start);
        this.axisPaint.setColor(p_start);
        this.valuePaint.setColor(p_start);
        this.emptyTextPaint.setColor(p_start);
        this.labelPaint.setColor(p_end);
    }
    
    /**
     * Set the data to be used when rendering the graph.
     * @param p_cursor the cursor to use
     * @param p_valueColumn the column containing the value
     * @param p_timeColumn the time column or null to use the sample index
     */
    public final void setData(
            final Cursor p_cursor,
            final String p_valueColumn,
            final String p_timeColumn) {
        // The cursor is kept so that CursorChangeObserver can requery it. setMode and setAxisLabel
        // belong before this call, because the path built here already depends on cumulative,
        // fillEnabled and axisLabel.
        this.cursor = p_cursor;
        this.valueColumn = p_valueColumn;
        this.timeColumn = p_timeColumn;
        this.rebuildPath();
        
        // Each call registers a new observer on the cursor. new Handler() binds to the calling
        // thread's Looper, so change callbacks and the rebuild they trigger run on that thread,
        // which must have a Looper.
        this.cursor.registerContentObserver(
                new CursorChangeObserver(
                        this, new Handler()));
    }

    /**
     * Draw the scale.
     * @param p_canvas
     *            the canvas
     */
    public final void drawScale(final Canvas p_canvas) {
        // This only runs after setNumberFormat, which also ensures numberPattern is set before it
        // is used below.
        if (this.showScale) {
            // Two grid lines span the width, inset by twice the padding: one near the top and one
            // near the bottom, placed by the label text size so they sit beside the max and min
            // labels.
            Path p = new Path();
            p.moveTo(this.getBounds().left + (this.padding * 2),
                    this.getBounds().top
                    + (this.labelPaint.getTextSize() * 0.7f));
            p.lineTo(this.getBounds().right - (this.padding * 2),
                    this.getBounds().top
                    + (this.labelPaint.getTextSize() * 0.7f));
            p_canvas.drawPath(p, this.gridPaint);

            // rewind clears the path for reuse while keeping its allocated storage.
            p.rewind();
            p.moveTo(this.getBounds().left + (this.padding * 2),
                    this.getBounds().bottom
                    - (this.labelPaint.getTextSize() * 0.6f));
            p.lineTo(this.getBounds().right - (this.padding * 2),
                    this.getBounds().bottom
                    - (this.labelPaint.getTextSize() * 0.6f));
            p_canvas.drawPath(p, this.gridPaint);

            // The labels show the data extremes from rebuildPath multiplied by valueScale. For
            // example, maxValue 1234 with valueScale 0.001 and pattern 0.0 gives 1.2.
            DecimalFormat df = new DecimalFormat(this.numberPattern);
            String maxText = df.format(this.maxValue * this.valueScale);
            String minText = df.format(this.minValue * this.valueScale);
            // Each label is centered on a point set in by padding from the left or right edge, so
            // half of a wide label can reach into the padding.
            final float maxTextX =
                    (this.leftAligned
                            ? (this.getBounds().left
                                    + this.padding
                                    - this.labelPaint.measureText(maxText) / 2f)
                            : this.getBounds().right
                            - this.padding
                            - this.labelPaint.measureText(maxText) / 2f);
            final float minTextX =
                    (this.leftAligned
                            ? (this.getBounds().left
                                    + this.padding
                                    - this.labelPaint.measureText(minText) / 2f)
                            : this.getBounds().right
                            - this.padding
                            - this.labelPaint.measureText(minText) / 2f);
            // The max baseline sits one text size below the top, and the min baseline sits a third
            // of a text size above the bottom.
            final float maxTextY =
                this.getBounds().top + this.labelPaint.getTextSize();
            final float minTextY =
                this.getBounds().bottom - this.labelPaint.getTextSize() * 0.3f;

            p_canvas.drawText(maxText, maxTextX, maxTextY, this.labelPaint);
            p_canvas.drawText(minText, minTextX, minTextY, this.labelPaint);
            if (this.axisLabel != null) {
                p_canvas.save();
                // After a 90 degree rotation about the origin, canvas x runs down the screen and
                // canvas y runs to the left. A negative y therefore moves the baseline right:
                // -textSize/2 keeps it near the left edge, and -(width - textSize) puts it near
                // the right edge. The x value centers the text vertically, so it reads top to
                // bottom; restore undoes the rotation afterwards.
                p_canvas.rotate(90f, 0f, 0f);

                final float y =
                    (this.leftAligned
                            ? -this.axisPaint.getTextSize() / 2f
                            : -(this.getBounds().width() - this.axisPaint.getTextSize()));
                final float x =
                    this.getBounds().height() / 2f
                        - this.axisPaint.measureText(this.axisLabel) / 2f;
                p_canvas.drawText(this.axisLabel, x, y, this.axisPaint);
                p_canvas.restore();
            }
        }
    }
    
    /**
     * Set the empty text. The text will be shown in the
     * center of the view when shown.
     * @param p_emptyText the text to show
     */
    public final void setEmptyText(final String p_emptyText) {
        // With a null empty text nothing is drawn when there is no data.
        this.emptyText = p_emptyText;
    }
    
    /**
     * Set the unit used. When the unit is null no value is shown.
     * @param p_unitSuffix the unit appended to the shown value.
     * @param p_valueMultiplier
     *        multiply each value by this value.
     */
    public final void setUnit(
            final String p_unitSuffix,
            final float p_valueMultiplier) {
        // Used only by the value text in draw, where a null suffix hides that text; the multiplier
        // scales lastValue only, while the scale labels use valueScale.
        this.unitSuffix = p_unitSuffix;
        this.valueMultiplier = p_valueMultiplier;
    }
    
    /**
     * Set the axis label to show.
     * @param p_axisLabel the label to show,
     *                    or null to show none.
     * @param p_labelSize    the size of the label.
     * @param p_leftAligned
     *            draw from the left
     */
    public final void setAxisLabel(
            final String p_axisLabel,
            final float p_labelSize,
            final boolean p_leftAligned) {
        // axisLabel also sets the horizontal margins in rebuildPath, so a change moves the path
        // only at the next rebuild.
        this.axisLabel = p_axisLabel;
        this.leftAligned = p_leftAligned;
        this.axisPaint.setTextSize(p_labelSize);
    }

    /**
     * Set the mode to use.
     * @param p_cumulative
     *            is this a cumulative line
     * @param p_fillEnabled
     *            does the area under the line get
     *            filled with the color of
     *            {@link #fillPaint}
     */
    public final void setMode(
            final boolean p_cumulative,
            final boolean p_fillEnabled) {
        // Both flags are read in rebuildPath, so a change shows after the next rebuild, not the
        // next draw.
        this.cumulative = p_cumulative;
        this.fillEnabled = p_fillEnabled;
    }

    /**
     * Set the number format to use and enable the scale.
     * @param p_numberPattern
     *            the {@link DecimalFormat} pattern
     *            for the scale labels.
     * @param p_valueScale
     *            the value multiplier to use
     *            before converting it to a string.
     */
    public final void setNumberFormat(
            final String p_numberPattern,
            final float p_valueScale) {
        // showScale is only ever set here, so calling this is what enables drawScale.
        this.showScale = true;
        this.numberPattern = p_numberPattern;
        this.valueScale = p_valueScale;
    }

/* start of Drawable methods. */

    @Override
    protected final void onBoundsChange(
            final Rect p_bounds) {
        // getBounds already returns the new rect here, so rebuildPath rescales the path from the
        // cursor into it.
        super.onBoundsChange(p_bounds);
        this.rebuildPath();
    }

    @Override
    public final void setAlpha(final int p_alpha) {
    }

    @Override
    public final void setColorFilter(final ColorFilter p_cf) {
    }

    @Override
    public final void draw(final Canvas p_canvas) {
        // pathBounds stays empty when dataPath is null, so that case falls through to the empty
        // text. A single point has no width and counts as no data here; a perfectly flat line has
        // width but no height and is drawn.
        final RectF pathBounds = new RectF();
        if (this.dataPath != null) {
            this.dataPath.computeBounds(pathBounds, false);
        }

        if (this.dataPath != null && pathBounds.width() > 0) {
            // The fill is drawn first so that the line sits on top of it.
            if (this.fillPath != null) {
                p_canvas.drawPath(this.fillPath, this.fillPaint);
            }
            final Rect r = this.getBounds();
            // A new gradient from the top to the bottom of the bounds is built on every draw, so
            // the line's color follows vertical position rather than the paint color.
            this.linePaint.setShader(
                    new LinearGradient(0,
                            r.top,
                            0,
                            r.bottom,
                            this.startColor,
                            this.endColor,
                            Shader.TileMode.CLAMP));
            p_canvas.drawPath(this.dataPath, this.linePaint);

            // Draw the value with a white glow, then again with the gradient.
            if (this.unitSuffix != null) {
                // Exactly one decimal digit in the default locale: lastValue 12.34 with multiplier
                // 2 gives 24.7, followed by the suffix.
                NumberFormat nf = NumberFormat.getInstance();
                nf.setMaximumFractionDigits(1);
                nf.setMinimumFractionDigits(1);
                nf.setMinimumIntegerDigits(1);

                final String text =
                    nf.format(this.lastValue * this.valueMultiplier)
                    + this.unitSuffix;

                // The text is drawn twice at the same bottom-right spot, set in by twice the
                // stroke width. The first pass is white with a white shadow as a glow; the second
                // has no shadow and a gradient spanning only the text's band, so the glow shows
                // only around the glyphs. These settings stay on valuePaint after draw.
                this.valuePaint.setColor(Color.WHITE);
                this.valuePaint.setShader(null);
                this.valuePaint.setShadowLayer(5.0f, 0.0f, 0.0f, Color.WHITE);

                p_canvas.drawText(text,
                        this.getBounds().right
                        - this.valuePaint.measureText(text)
                        - (2 * this.strokeWidth),
                        this.getBounds().bottom - 2 * this.strokeWidth,
                        this.valuePaint);

                this.valuePaint.setShadowLayer(0f, 0f, 0f, Color.TRANSPARENT);
                this.valuePaint.setShader(
                        new LinearGradient(0, r.bottom
                                - 2 * this.strokeWidth
                                - this.valuePaint.getTextSize(), 0, r.bottom,
                                this.startColor, this.endColor,
                                Shader.TileMode.CLAMP));
                p_canvas.drawText(text,
                        this.getBounds().right
                        - this.valuePaint.measureText(text)
                        - (2 * this.strokeWidth),
                        this.getBounds().bottom - 2 * this.strokeWidth,
                        this.valuePaint);
            }
        } else if (this.emptyText != null) {
            // The text is centered horizontally by half its measured width; adding half the text
            // size to centerY roughly centers the baseline vertically.
            p_canvas.drawText(
                    this.emptyText,
                    this.getBounds().centerX()
                    - this.emptyTextPaint.measureText(this.emptyText) / 2f,
                    this.getBounds().centerY()
                    + this.emptyTextPaint.getTextSize() / 2f,
                    this.emptyTextPaint);
        }
    }

    @Override
    public final int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
