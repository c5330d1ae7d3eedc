// Stand-in for mCalendarView (sun.bob.mcalendarview): called when an MCalendarView shows another
// month; month is 1-based (January = 1). Written from the app's callers.
package sun.bob.mcalendarview.listeners;

public abstract class OnMonthChangeListener {

    public abstract void onMonthChange(int year, int month);
}
