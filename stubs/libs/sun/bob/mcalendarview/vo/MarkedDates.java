// Stand-in for mCalendarView (sun.bob.mcalendarview): the dates marked on an MCalendarView.
// Written from the app's callers.
package sun.bob.mcalendarview.vo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MarkedDates {

    // The app marks dates from a worker thread while the view may read them.
    private final List<DateData> dates = new CopyOnWriteArrayList<>();

    /** Marks the date, replacing an earlier mark of the same day. */
    public MarkedDates add(DateData date) {
        dates.remove(date);
        dates.add(date);
        return this;
    }

    public MarkedDates remove(DateData date) {
        dates.remove(date);
        return this;
    }

    /** Removes every mark. */
    public MarkedDates removeAdd() {
        dates.clear();
        return this;
    }

    public DateData find(DateData date) {
        for (DateData d : dates) {
            if (d.equals(date)) {
                return d;
            }
        }
        return null;
    }

    public List<DateData> getAll() {
        return dates;
    }
}
