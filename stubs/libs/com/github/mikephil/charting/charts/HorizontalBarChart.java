// Stand-in for MPAndroidChart 2.x (com.github.mikephil.charting): a horizontal bar chart, drawn as
// one solid bar per entry (length relative to the largest value, in the data set's colours) with
// its label and, apart from it, its value. Written from the app's callers.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import java.util.List;

public class HorizontalBarChart extends Chart<BarData> {

    private boolean drawBorders;
    private boolean drawValueAboveBar = true;

    public HorizontalBarChart(Context context) {
        super(context);
    }

    public HorizontalBarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawBorders(boolean enabled) {
        drawBorders = enabled;
        invalidate();
    }

    /** true: the value is written after the end of the bar; false: inside its end. */
    public void setDrawValueAboveBar(boolean enabled) {
        drawValueAboveBar = enabled;
        invalidate();
    }

    @Override
    protected void drawData(Canvas canvas, BarData data) {
        BarDataSet dataSet = data.getDataSet();
        List<BarEntry> entries = dataSet.getYVals();
        if (drawBorders) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(0xFF000000);
            canvas.drawRect(0, 0, getWidth() - 1, getHeight() - 1, paint);
            paint.setStyle(Paint.Style.FILL);
        }
        if (entries.isEmpty()) {
            return;
        }
        float max = 0;
        for (BarEntry e : entries) {
            max = Math.max(max, e.getVal());
        }
        float valueWidth = textPaint.measureText("00000");
        float barSpace = getWidth() - valueWidth;
        float rowHeight = (float) getHeight() / entries.size();
        for (int i = 0; i < entries.size(); i++) {
            BarEntry e = entries.get(i);
            float top = rowHeight * i + rowHeight * 0.1f;
            float bottom = rowHeight * (i + 1) - rowHeight * 0.1f;
            float end = max > 0 ? e.getVal() / max * barSpace : 0;
            paint.setColor(dataSet.getColor(i));
            canvas.drawRect(0, top, end, bottom, paint);
            float textY = (top + bottom) / 2 + textPaint.getTextSize() / 3;
            textPaint.setTextAlign(Paint.Align.LEFT);
            String label = e.getXIndex() < data.getXVals().size() ? data.getXVals().get(e.getXIndex()) : "";
            canvas.drawText(label, 4, textY, textPaint);
            // the value never covers the label: a bar too short to hold both has its value after the label
            float afterLabel = 4 + textPaint.measureText(label) + 8;
            String value = String.valueOf(e.getVal());
            if (!drawValueAboveBar && end - 4 - textPaint.measureText(value) >= afterLabel) {
                textPaint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(value, end - 4, textY, textPaint);
            } else {
                canvas.drawText(value, Math.max(end + 4, afterLabel), textY, textPaint);
            }
        }
    }
}
