// Stand-in for MPAndroidChart's Description (com.github.mikephil.charting): the chart's description text,
// shown at its bottom right when enabled.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {

    public String getText() {
        return "Description Label";
    }
}
