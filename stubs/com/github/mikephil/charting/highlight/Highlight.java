// Stand-in for com.github.mikephil.charting.highlight.Highlight (MPAndroidChart 2.x): a selected value, passed to the selection listener.
package com.github.mikephil.charting.highlight;

public class Highlight {
}
