/*
 * Shows a StatisticsChartDrawable: the chart fills the view, and each draw paints the chart and
 * then its scale, which the drawable leaves to its owner.
 */
package se.ixriro.controllers.results;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import se.ixriro.views.StatisticsChartDrawable;

public class ChartView extends View {
	StatisticsChartDrawable chart;

	public ChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	final void setChart(StatisticsChartDrawable chart) {
		this.chart = chart;
		chart.setBounds(0, 0, getWidth(), getHeight());
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (chart != null) {
			chart.setBounds(0, 0, w, h);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (chart != null) {
			chart.draw(canvas);
			chart.drawScale(canvas);
		}
	}
}
