// Stand-in for MPAndroidChart 2.x (com.github.mikephil.charting): ready-made colour lists for data
// sets. Written from the app's callers.
package com.github.mikephil.charting.utils;

public class ColorTemplate {

    public static final int[] COLORFUL_COLORS = {
            0xFFE53935, 0xFF1E88E5, 0xFF43A047, 0xFFFDD835, 0xFF8E24AA
    };
}
