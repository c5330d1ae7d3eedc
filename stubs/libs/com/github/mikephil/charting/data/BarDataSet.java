// Stand-in for MPAndroidChart 2.x (com.github.mikephil.charting): the bars of a bar chart. Written
// from the app's callers.
package com.github.mikephil.charting.data;

import java.util.List;

public class BarDataSet extends DataSet<BarEntry> {

    public BarDataSet(List<BarEntry> yVals, String label) {
        super(yVals, label);
    }
}
