// Stand-in for MPAndroidChart 2.x (com.github.mikephil.charting): the slices of a pie chart.
// Written from the app's callers.
package com.github.mikephil.charting.data;

import java.util.List;

public class PieDataSet extends DataSet<Entry> {

    public PieDataSet(List<Entry> yVals, String label) {
        super(yVals, label);
    }
}
