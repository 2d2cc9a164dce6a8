// Stand-in for com.github.mikephil.charting.data.PieDataSet (MPAndroidChart 2.x): the slices of a pie; its drawing options are not kept.
package com.github.mikephil.charting.data;

import java.util.List;

public class PieDataSet extends DataSet<Entry> {

    public PieDataSet(List<Entry> entries, String label) {
        super(entries, label);
    }

    public void setSliceSpace(float space) {
    }
}
