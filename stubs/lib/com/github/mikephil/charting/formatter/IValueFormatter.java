// Stand-in for MPAndroidChart's IValueFormatter (com.github.mikephil.charting): turns a value into the
// text drawn on its slice.
package com.github.mikephil.charting.formatter;

public interface IValueFormatter {

    String getFormattedValue(float value);
}
