// Stand-in for MPAndroidChart 2.x (com.github.mikephil.charting): one bar value. Written from the
// app's callers.
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {

    public BarEntry(float val, int xIndex) {
        super(val, xIndex);
    }
}
