// Stand-in for mCalendarView (sun.bob.mcalendarview): called when a day cell of an MCalendarView is
// clicked. Written from the app's callers.
package sun.bob.mcalendarview.listeners;

import android.view.View;

import sun.bob.mcalendarview.vo.DateData;

public abstract class OnDateClickListener {

    public abstract void onDateClick(View view, DateData date);
}
