// Stand-in for MPAndroidChart 2.x (com.github.mikephil.charting): a chart's legend; here only its
// on/off switch is kept (the app turns it off). Written from the app's callers.
package com.github.mikephil.charting.components;

public class Legend {

    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
