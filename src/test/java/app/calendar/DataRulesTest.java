/*
 * Robolectric tests of date rules that ItemDatabase applies when saving, plus the rounding of
 * AppUtils.daysBetween. Each database test opens the database, saves rows, reads single columns
 * back through column, and closes it.
 */
package app.calendar;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {
    private final ItemDatabase db = new ItemDatabase(RuntimeEnvironment.getApplication());

    /**
     * Reads one column of the row with this id as a long and closes the cursor; the id is narrowed
     * to int for findRowById.
     */
    private long column(String table, long id, String column) {
        Cursor c = db.findRowById(table, (int) id);
        long value = c.getLong(c.getColumnIndex(column));
        c.close();
        return value;
    }

    @Test
    public void eventsAcrossNewYearKeepTheYearOfTheirEnd() {
        // Example: start is 30 December at 00:00:00 of the current year, and end, three days
        // later, is 2 January of the next year.
        Calendar start = Calendar.getInstance();
        start.set(start.get(Calendar.YEAR), Calendar.DECEMBER, 30, 0, 0, 0);
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.DATE, 3);
        db.openDatabase(false);
        long event = db.saveAnnualItem(null, null, "Party", null, null, null, null, null, null, null, null, null,
                "" + start.getTimeInMillis(), "" + end.getTimeInMillis(), "1", null, "1", null, null, 0, true, null, null);
        long trip = db.saveTravelEntry(null, "Trip", null, "" + start.getTimeInMillis(), "" + end.getTimeInMillis(), null, null);
        // The annual item and the travel entry are both checked in annual_items: the start year
        // stays that of 30 December, while the end year and the end keys follow 2 January.
        for (long id : new long[] {event, trip}) {
            assertEquals(start.get(Calendar.YEAR), column("annual_items", id, "date_year"));
            assertEquals(end.get(Calendar.YEAR), column("annual_items", id, "date_year_end"));
            assertEquals(AppUtils.toDateKey(end.getTimeInMillis()), column("annual_items", id, "item_date2_end"));
            // sort_order_end is compared as text with the day key.
            assertEquals(AppUtils.toDayKey(end.getTimeInMillis()), "" + column("annual_items", id, "sort_order_end"));
        }
        db.close();
    }

    @Test
    public void reminderBeforeAnItemJustAfterMidnightFallsOnThePreviousDay() {
        db.openDatabase(false);
        // The task is due at 00:10 tomorrow; a reminder 30 minutes earlier lands at 23:40, which
        // is today, so the reminder date is today's key.
        long task = db.saveTaskItem(null, null, "Early", null, null, null, "" + AppUtils.startOfTomorrow(), null, "0",
                "" + DateTimeUtils.getSentinelMillis(0, 10), 5, null, null, null, null, null);
        assertEquals(AppUtils.toDateKey(AppUtils.todayMillis()), column("task_items", task, "reminder_date"));
        assertEquals(DateTimeUtils.getSentinelMillis(23, 40), column("task_items", task, "reminder_snooze_time"));
        assertEquals(30, column("task_items", task, "reminder_time"));
        db.close();
    }

    @Test
    public void daysBetweenRoundsToTheNearestDay() {
        // 10 hours is 0.42 of a day and gives 0, 13 hours is 0.54 and gives 1, and minus 40 hours
        // is -1.67 and gives -2.
        long hour = 3600000;
        assertEquals(0, AppUtils.daysBetween(0, 10 * hour));
        assertEquals(1, AppUtils.daysBetween(0, 13 * hour));
        assertEquals(-2, AppUtils.daysBetween(0, -40 * hour));
    }
}
