// Stand-in for MPAndroidChart 2.x (com.github.mikephil.charting): the common part of the charts, a
// plain View that keeps the data, description and texts it is given and draws them in onDraw.
// Written from the app's callers.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;

/**
 * Keeps the chart data and its texts and redraws after each setter; onDraw writes the no-data
 * texts centred while data is null, and otherwise passes the data to the subclass's drawData, then
 * writes the description bottom-right.
 */
public abstract class Chart<T extends ChartData<?>> extends View {

    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Legend legend = new Legend();
    private T data;
    /**
     * Empty by default, so a chart without data shows no message until one is set; MPAndroidChart
     * shows a default one.
     */
    private String noDataText = "";
    private String noDataTextDescription;
    /**
     * Null by default, so no description is drawn unless one is set, unlike MPAndroidChart 2.x,
     * which draws a default one.
     */
    private String description;

    public Chart(Context context) {
        super(context);
        init();
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setData(T data) {
        this.data = data;
        invalidate();
    }

    public T getData() {
        return data;
    }

    public void setNoDataText(String text) {
        noDataText = text;
        invalidate();
    }

    public String getNoDataText() {
        return noDataText;
    }

    public void setNoDataTextDescription(String text) {
        noDataTextDescription = text;
        invalidate();
    }

    public String getNoDataTextDescription() {
        return noDataTextDescription;
    }

    public void setDescription(String description) {
        this.description = description;
        invalidate();
    }

    public String getDescription() {
        return description;
    }

    /** No animation here: the chart is simply drawn again. */
    public void animateY(int durationMillis) {
        invalidate();
    }

    public Legend getLegend() {
        return legend;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        textPaint.setTextAlign(Paint.Align.CENTER);
        if (data == null) {
            float y = getHeight() / 2f;
            canvas.drawText(noDataText, getWidth() / 2f, y, textPaint);
            if (noDataTextDescription != null) {
                canvas.drawText(noDataTextDescription, getWidth() / 2f, y + textPaint.getTextSize() * 1.5f, textPaint);
            }
            return;
        }
        drawData(canvas, data);
        if (description != null && !description.isEmpty()) {
            textPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description, getWidth() - 4, getHeight() - 4, textPaint);
        }
    }

    protected abstract void drawData(Canvas canvas, T data);
}
