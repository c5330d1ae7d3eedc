// Stand-in for mCalendarView (sun.bob.mcalendarview): how a marked date is shown; here every style
// paints the day cell's background in the given colour. Written from the app's callers.
package sun.bob.mcalendarview;

public class MarkStyle {

    private final int style;
    private final int color;

    public MarkStyle(int style, int color) {
        this.style = style;
        this.color = color;
    }

    public int getStyle() {
        return style;
    }

    public int getColor() {
        return color;
    }
}
