// Stand-in for com.github.mikephil.charting.formatter.ValueFormatter (MPAndroidChart 2.x): how values would be written on a chart; nothing is drawn here.
package com.github.mikephil.charting.formatter;

public interface ValueFormatter {
}
