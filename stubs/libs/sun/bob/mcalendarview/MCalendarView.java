// Stand-in for mCalendarView (sun.bob.mcalendarview): a month view. A header row ("<", month and
// year, ">") moves between months, then come the week-day names and a grid of 6 x 7 day cells.
// Marked dates are painted in their mark colour; clicking a day calls the OnDateClickListener, and
// showing another month calls the OnMonthChangeListener. Months are 1-based, as in DateData.
// The cells are redrawn by getAdapter().notifyDataSetChanged() and on every change of month.
// Written from the app's callers.
package sun.bob.mcalendarview;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import sun.bob.mcalendarview.listeners.OnDateClickListener;
import sun.bob.mcalendarview.listeners.OnMonthChangeListener;
import sun.bob.mcalendarview.vo.DateData;
import sun.bob.mcalendarview.vo.MarkedDates;

/**
 * Unlike the library's MCalendarView, which extends ViewPager and moves between months by swiping,
 * this one is a LinearLayout that shows one month at a time and changes month only with the header
 * buttons or travelTo.
 */
public class MCalendarView extends LinearLayout {

    private static final int CELLS = 42;

    private final MarkedDates markedDates = new MarkedDates();
    private final TextView[] cells = new TextView[CELLS];
    private final BaseAdapter adapter = new CellAdapter();
    private TextView title;
    private MarkStyle markedStyle = new MarkStyle(1, Color.LTGRAY);
    private OnDateClickListener onDateClickListener;
    private OnMonthChangeListener onMonthChangeListener;
    private int year;
    private int month;

    public MCalendarView(Context context) {
        super(context);
        init();
    }

    public MCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        int pad = (int) (8 * getResources().getDisplayMetrics().density);

        LinearLayout header = new LinearLayout(getContext());
        Button prev = new Button(getContext());
        prev.setText("<");
        prev.setContentDescription("previous month");
        prev.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showMonth(month == 1 ? year - 1 : year, month == 1 ? 12 : month - 1);
            }
        });
        Button next = new Button(getContext());
        next.setText(">");
        next.setContentDescription("next month");
        next.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showMonth(month == 12 ? year + 1 : year, month == 12 ? 1 : month + 1);
            }
        });
        title = new TextView(getContext());
        title.setGravity(Gravity.CENTER);
        header.addView(prev);
        header.addView(title, new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        header.addView(next);
        addView(header);

        LinearLayout weekDays = new LinearLayout(getContext());
        String[] names = new DateFormatSymbols().getShortWeekdays();
        for (int i = Calendar.SUNDAY; i <= Calendar.SATURDAY; i++) {
            TextView name = new TextView(getContext());
            name.setText(names[i]);
            name.setGravity(Gravity.CENTER);
            weekDays.addView(name, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        addView(weekDays);

        OnClickListener cellClick = new OnClickListener() {
            @Override
            public void onClick(View v) {
                DateData d = (DateData) v.getTag();
                if (d != null && onDateClickListener != null) {
                    onDateClickListener.onDateClick(v, new DateData(d.getYear(), d.getMonth(), d.getDay()));
                }
            }
        };
        for (int r = 0; r < CELLS / 7; r++) {
            LinearLayout row = new LinearLayout(getContext());
            for (int c = 0; c < 7; c++) {
                TextView cell = new TextView(getContext());
                cell.setGravity(Gravity.CENTER);
                cell.setPadding(0, pad, 0, pad);
                cell.setOnClickListener(cellClick);
                cells[r * 7 + c] = cell;
                row.addView(cell, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            }
            addView(row);
        }

        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                refresh();
            }
        });
        Calendar today = Calendar.getInstance();
        year = today.get(Calendar.YEAR);
        month = today.get(Calendar.MONTH) + 1;
        refresh();
    }

    private void refresh() {
        Calendar first = Calendar.getInstance();
        first.clear();
        first.set(year, month - 1, 1);
        title.setText(new SimpleDateFormat("MMMM yyyy").format(first.getTime()));
        int offset = first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        int days = first.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int i = 0; i < CELLS; i++) {
            TextView cell = cells[i];
            int day = i - offset + 1;
            if (day < 1 || day > days) {
                cell.setTag(null);
                cell.setText("");
                cell.setBackgroundColor(Color.TRANSPARENT);
                continue;
            }
            DateData date = new DateData(year, month, day);
            cell.setTag(date);
            cell.setText(String.valueOf(day));
            DateData marked = markedDates.find(date);
            if (marked == null) {
                cell.setBackgroundColor(Color.TRANSPARENT);
            } else {
                MarkStyle style = marked.getMarkStyle() != null ? marked.getMarkStyle() : markedStyle;
                cell.setBackgroundColor(style.getColor());
            }
        }
    }

    private void showMonth(int newYear, int newMonth) {
        if (newYear == year && newMonth == month) {
            return;
        }
        year = newYear;
        month = newMonth;
        refresh();
        if (onMonthChangeListener != null) {
            onMonthChangeListener.onMonthChange(year, month);
        }
    }

    /** Style of the marks whose DateData has none. */
    public MCalendarView setMarkedStyle(int style, int color) {
        markedStyle = new MarkStyle(style, color);
        return this;
    }

    /** Shows or hides the month and year between the header's buttons. */
    public MCalendarView hasTitle(boolean hasTitle) {
        title.setVisibility(hasTitle ? VISIBLE : INVISIBLE);
        return this;
    }

    public MCalendarView markDate(DateData date) {
        markedDates.add(date);
        return this;
    }

    public MCalendarView unMarkDate(DateData date) {
        markedDates.remove(date);
        return this;
    }

    public MarkedDates getMarkedDates() {
        return markedDates;
    }

    /** Shows the month of the given date. */
    public MCalendarView travelTo(DateData date) {
        showMonth(date.getYear(), date.getMonth());
        return this;
    }

    public MCalendarView setOnDateClickListener(OnDateClickListener listener) {
        onDateClickListener = listener;
        return this;
    }

    public MCalendarView setOnMonthChangeListener(OnMonthChangeListener listener) {
        onMonthChangeListener = listener;
        return this;
    }

    public int getYear() {
        return year;
    }

    /** The month shown, 1-based. */
    public int getMonth() {
        return month;
    }

    /** The 42 day cells of the month shown: getItem(i) is the cell's DateData, or null when blank. */
    public BaseAdapter getAdapter() {
        return adapter;
    }

    private class CellAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return CELLS;
        }

        @Override
        public Object getItem(int position) {
            return cells[position].getTag();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return cells[position];
        }
    }
}
