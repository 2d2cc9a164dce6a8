// Stand-in for com.github.mikephil.charting.components.Legend (MPAndroidChart 2.x): labels and colours taken from a chart's data.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.PieData;

import java.util.List;

/**
 * A pie has one label per x value, coloured like its slice; other charts have one per data set,
 * in the set's first colour. It is worked out even when the legend is disabled.
 */
public class Legend {
    private String[] mLabels = new String[0];
    private int[] mColors = new int[0];

    public void calculate(ChartData<?> data) {
        if (data instanceof PieData) {
            DataSet<?> set = data.getDataSets().get(0);
            mLabels = data.getXVals().toArray(new String[0]);
            mColors = new int[mLabels.length];
            for (int i = 0; i < mLabels.length; i++) {
                mColors[i] = set.getColor(i);
            }
        } else {
            List<? extends DataSet<?>> sets = data.getDataSets();
            mLabels = new String[sets.size()];
            mColors = new int[sets.size()];
            for (int i = 0; i < sets.size(); i++) {
                mLabels[i] = sets.get(i).getLabel();
                mColors[i] = sets.get(i).getColor(0);
            }
        }
    }

    public String[] getLabels() {
        return mLabels;
    }

    public int[] getColors() {
        return mColors;
    }

    public void setEnabled(boolean enabled) {
    }

    public void setTextSize(float size) {
    }
}
