/*
 * Keeps the chart in step with its data: when the observed cursor reports a change, it requeries
 * that cursor, rebuilds the chart's path and requests a redraw, on the thread of the Handler given
 * at registration.
 */
package se.ixriro.views;

import android.database.ContentObserver;
import android.os.Handler;
import android.util.Log;

/**
 * Rebuilds the chart when the content of its cursor changes.
 */
final class CursorChangeObserver
        extends ContentObserver {

    /**
     * The chart.
     */
    final StatisticsChartDrawable chart;

    /**
     * Constructor.
     * @param p_chart
     *            the chart
     * @param p_handler
     *            the handler
     */
    CursorChangeObserver(
            final StatisticsChartDrawable p_chart,
            final Handler p_handler) {

        super(p_handler);
        this.chart = p_chart;
    }

    @Override
    public final void onChange(
            final boolean p_selfChange) {
        
        Log.d("Ixriro",
                "StatisticsChartDrawable, onChange()");
        
        // The order matters: rebuildPath reads the freshly requeried rows, and invalidateSelf then
        // redraws with the new path.
        this.chart.cursor.requery();
        this.chart.rebuildPath();
        this.chart.invalidateSelf();        
    }
}
