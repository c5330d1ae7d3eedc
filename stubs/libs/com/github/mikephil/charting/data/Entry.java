// Stand-in for MPAndroidChart 2.x (com.github.mikephil.charting): one value of a data set, at an
// x index (the position of its label in the chart data's x values). Written from the app's callers.
package com.github.mikephil.charting.data;

public class Entry {

    private final float val;
    private final int xIndex;

    public Entry(float val, int xIndex) {
        this.val = val;
        this.xIndex = xIndex;
    }

    public float getVal() {
        return val;
    }

    public int getXIndex() {
        return xIndex;
    }
}
