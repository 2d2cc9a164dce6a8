// Stand-in for com.github.mikephil.charting.components.YAxis (MPAndroidChart 2.x): a y axis; its look is not kept.
package com.github.mikephil.charting.components;

public class YAxis {

    public void setTextSize(float size) {
    }
}
