// Stand-in for com.github.mikephil.charting.data.LineDataSet (MPAndroidChart 2.x): the points of one line; its drawing options are not kept.
package com.github.mikephil.charting.data;

import java.util.List;

public class LineDataSet extends DataSet<Entry> {

    public LineDataSet(List<Entry> entries, String label) {
        super(entries, label);
    }

    public void setDrawFilled(boolean filled) {
    }

    public void setDrawCubic(boolean enabled) {
    }

    public void setCircleSize(float size) {
    }
}
