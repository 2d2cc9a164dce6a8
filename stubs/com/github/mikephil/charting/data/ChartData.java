// Stand-in for com.github.mikephil.charting.data.ChartData (MPAndroidChart 2.x): the x labels and data sets of one chart.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.List;

public class ChartData<T extends DataSet<? extends Entry>> {
    private final List<String> mXVals;
    private final List<T> mDataSets;

    public ChartData(List<String> xVals, List<T> dataSets) {
        mXVals = xVals;
        mDataSets = dataSets;
    }

    public List<String> getXVals() {
        return mXVals;
    }

    public List<T> getDataSets() {
        return mDataSets;
    }

    /**
     * The sum of every entry's value in every data set.
     */
    public float getYValueSum() {
        float sum = 0f;
        for (T set : mDataSets) {
            for (Entry entry : set.getEntries()) {
                sum += entry.getVal();
            }
        }
        return sum;
    }

    public void setValueTextSize(float size) {
    }

    public void setValueFormatter(ValueFormatter formatter) {
    }
}
