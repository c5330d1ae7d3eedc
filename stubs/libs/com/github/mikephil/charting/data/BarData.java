// Stand-in for MPAndroidChart 2.x (com.github.mikephil.charting): data of a bar chart. Written from
// the app's callers.
package com.github.mikephil.charting.data;

import java.util.List;

public class BarData extends ChartData<BarDataSet> {

    public BarData(List<String> xVals, BarDataSet dataSet) {
        super(xVals, dataSet);
    }
}
