// Stand-in for com.github.mikephil.charting.formatter.PercentFormatter (MPAndroidChart 2.x): values written as percents; nothing is drawn here.
package com.github.mikephil.charting.formatter;

public class PercentFormatter implements ValueFormatter {
}
