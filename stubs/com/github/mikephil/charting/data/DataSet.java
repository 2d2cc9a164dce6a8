// Stand-in for com.github.mikephil.charting.data.DataSet (MPAndroidChart 2.x): entries under one label, with their colours.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.List;

/**
 * The colours repeat over the entries: entry i takes colour i modulo their number.
 */
public class DataSet<T extends Entry> {
    private final List<T> mEntries;
    private final String mLabel;
    private int[] mColors = {Color.GRAY};

    public DataSet(List<T> entries, String label) {
        mEntries = entries;
        mLabel = label;
    }

    public List<T> getEntries() {
        return mEntries;
    }

    public String getLabel() {
        return mLabel;
    }

    public void setColor(int color) {
        mColors = new int[]{color};
    }

    public void setColors(int[] colors) {
        mColors = colors.clone();
    }

    public int getColor(int index) {
        return mColors[index % mColors.length];
    }

    public void setValueTextSize(float size) {
    }

    public void setDrawValues(boolean enabled) {
    }
}
