/*
 * Drives Calendar_Main under Robolectric against a real ItemDatabase. Each test seeds rows through
 * the database's save methods or through the reminder editor, starts the activity, and then reads
 * the seven day blocks and the Overdue block back as text. The @Before and @After methods open and
 * close the shared database around every test. start() idles the main looper so the week is fully
 * built before any view is read. Helper methods turn a block into a "label | row | row" string,
 * find a row by its summary and search the window for snackbar text, so each assertion checks a
 * whole block in display order.
 */
package dc7.PM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.calendar.AppUtils;
import app.calendar.ItemDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Calendar;

/**
 * The week calendar: rows on their days, week changes, filters, the add popup and the preview's delete.
 * Items are saved through ItemDatabase's save methods and the reminder editor.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarMainTest {
    /**
     * One database object per test instance, bound to the application context; open() must run
     * before any helper saves through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ItemDatabase db = new ItemDatabase(app);
    /**
     * Index 0 is Monday and index 6 is Sunday, matching the offsets passed to day(d); the Overdue
     * block (objDay08) is read by its own id.
     */
    private static final int[] DAYS = {R.id.calendar_view_objDay01, R.id.calendar_view_objDay02, R.id.calendar_view_objDay03,
            R.id.calendar_view_objDay04, R.id.calendar_view_objDay05, R.id.calendar_view_objDay06, R.id.calendar_view_objDay07};

    @Before
    public void open() {
        // Opened before every test so the seeding helpers can write; close() releases it after
        // each test, pass or fail.
        db.openDatabase(false);
    }

    @After
    public void close() {
        db.close();
    }

    /** Local midnight of this week's Monday plus d days. */
    private static long day(int d) {
        // Starts from this week's Monday at local midnight and moves by calendar days, so a
        // daylight-saving change inside the week does not shift the result off midnight; a
        // negative d reaches back, so day(-3) is last Friday.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(AppUtils.startOfWeekMonday(AppUtils.todayMillis()));
        c.add(Calendar.DATE, d);
        return c.getTimeInMillis();
    }

    private long task(String summary, int dueDay, String status) {
        // The due date goes in as a string of epoch millis. In these tests status "4" rows get the
        // completed icon and stay out of Overdue, while status "1" rows past their date land in
        // Overdue.
        return db.saveTaskItem(null, "0", summary, null, "0", null, "" + day(dueDay), null, null, null, 0, null, null, status, null, null);
    }

    private long weekly(String summary, int startDay, String mon, String wed, String type, String days) {
        // mon and wed are the weekday flags, type picks weekday-based ("1") or interval-based
        // ("0") repetition, and days is the interval; for example type "0" with "3" from Monday
        // gives Monday, Thursday and Sunday.
        return db.saveWeeklyItem(null, summary, null, null, null, null, null, 0, mon, null, wed, null, null, null, null,
                "" + day(startDay), null, type, days, null, null);
    }

    /** A reminder at 8:00, saved through its editor. */
    private static void reminder(String summary, int d) {
        // Saved through the real editor so the reminder row is filled by the editor's own save
        // path; the Morning option yields the "8:00" prefix the week rows show.
        Reminder_Edit e = Robolectric.buildActivity(Reminder_Edit.class).setup().get();
        e.txtSummary.setText(summary);
        e.onDateConfirmed(2, day(d));
        e.findViewById(R.id.item_edit_TimeOptions_Morning).performClick();
        shadowOf(e).clickMenuItem(R.id.mnuItemEdit_Save);
    }

    private static Calendar_Main start() {
        Calendar_Main a = Robolectric.buildActivity(Calendar_Main.class).setup().get();
        // Without idling, work that the activity posts to the main looper would not have run, and
        // the day blocks could still be empty.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** The texts of a day block: its label first, then each row's summary. */
    private static String texts(Calendar_Main a, int dayId) {
        LinearLayout day = a.findViewById(dayId);
        // Child 0 of a day block is its label, trimmed here; children from index 1 onward are item
        // rows.
        StringBuilder s = new StringBuilder(((TextView) day.getChildAt(0)).getText().toString().trim());
        for (int i = 1; i < day.getChildCount(); i++) {
            s.append(" | ").append(((TextView) day.getChildAt(i).findViewById(R.id.list_adapter_summary)).getText());
        }
        return s.toString();
    }

    private static String label(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        // DAY_OF_WEEK runs 1 (Sunday) to 7 and indexes the weekday names directly, while MONTH is
        // zero-based, so 1 is added; January, for example, reads SHORT_MONTH_NAMES[1].
        return AppUtils.SHORT_WEEKDAY_NAMES[c.get(Calendar.DAY_OF_WEEK)] + " " + c.get(Calendar.DAY_OF_MONTH)
                + " " + AppUtils.SHORT_MONTH_NAMES[c.get(Calendar.MONTH) + 1];
    }

    private static View row(Calendar_Main a, int dayId, String summary) {
        LinearLayout day = a.findViewById(dayId);
        for (int i = 1; i < day.getChildCount(); i++) {
            View v = day.getChildAt(i);
            // Matches by containment because a row's summary can carry extra text, such as "8:00
            // Call Bob" or "Anna birthday (28)"; the first match wins, and null comes back when
            // nothing matches.
            if (((TextView) v.findViewById(R.id.list_adapter_summary)).getText().toString().contains(summary)) return v;
        }
        return null;
    }

    private static boolean shows(View root, String text) {
        // Depth-first search for a TextView whose whole text equals the given string; used to find
        // snackbar messages anywhere in the decor view.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return true;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (shows(((ViewGroup) root).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    @Test
    public void weekShowsEachTablesRowsOnTheirDays() {
        task("Task due Tuesday", 1, "4");
        // Project row with the flag argument "1" and status "4"; later assertions expect its
        // flagged icon on Wednesday.
        db.saveGoalItem(null, "1", "Project due Wednesday", null, "" + day(2), null, null, null, 0, null, null, "4", null, null, null, null, null, null);
        db.saveAnnualItem(null, null, "Fixed Thursday", null, null, null, null, null, null, null, null, null,
                "" + day(3), null, null, null, null, null, null, 0, true, null, null);
        // The birth date lies 28 years before this Friday, so Friday's row is expected to read
        // "Anna birthday (28)".
        Calendar born = Calendar.getInstance();
        born.setTimeInMillis(day(4));
        born.add(Calendar.YEAR, -28);
        db.saveAnnualItem(null, null, "Anna birthday", null, null, null, null, null, null, null, null, null,
                "" + born.getTimeInMillis(), null, null, "1", null, null, null, 0, false, null, null);
        // An event from Friday to Sunday: the week marks it "[start]" on Friday and "[end]" on
        // Sunday and leaves Saturday without it.
        db.saveAnnualItem(null, null, "Fair", null, null, null, null, null, null, null, null, null,
                "" + day(4), "" + day(6), "1", null, null, null, null, 0, true, null, null);
        // The trip runs Monday to Wednesday and is listed on each of those days; its flight, saved
        // under "t1", appears on Tuesday.
        db.saveTravelEntry(null, "Trip", null, "" + day(0), "" + day(2), null, null);
        db.saveTravelItem("t1", null, null, "F", null, "Flight", null, null, null, null, null, null, null, null, null,
                null, null, null, null, "" + day(1), null, null, null, null);
        db.saveDiveItem("d1", "Reef dive", null, "" + day(5), null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        // Started a week earlier, this row still lands on this Monday. "Every 3 days" from this
        // Monday hits days 0, 3 and 6. The fortnightly row starts this week, so it appears on this
        // Wednesday only.
        weekly("Weekly Monday", -7, "1", "0", "1", "7");
        weekly("Every 3 days", 0, null, null, "0", "3");
        weekly("Fortnightly Wednesday", 0, "0", "1", "1", "14");
        // Items dated last Friday (day -3) and Saturday (day -2) feed the Overdue block; "Done
        // late task" has status "4" and must not appear there.
        task("Overdue task", -3, "1");
        task("Done late task", -3, "4");
        db.saveGoalItem(null, "0", "Late project", null, "" + day(-3), null, null, null, 0, null, null, "1", null, null, null, null, null, null);
        reminder("Call Bob", 6);
        reminder("Late reminder", -2);

        Calendar_Main a = start();

        assertEquals("This week", a.getSupportActionBar().getTitle());
        // Within a block, rows follow the order the screen builds: here the trip, then the
        // interval repeat, then the weekly repeat.
        assertEquals(label(day(0)) + " | Trip | Every 3 days | Weekly Monday", texts(a, DAYS[0]));
        assertEquals(label(day(1)) + " | Trip | Task due Tuesday | Flight", texts(a, DAYS[1]));
        assertEquals(label(day(2)) + " | Trip | Fortnightly Wednesday | Project due Wednesday", texts(a, DAYS[2]));
        assertEquals(label(day(3)) + " | Fixed Thursday | Every 3 days", texts(a, DAYS[3]));
        assertEquals(label(day(4)) + " | Anna birthday (28) | Fair [start]", texts(a, DAYS[4]));
        assertEquals(label(day(5)) + " | Reef dive", texts(a, DAYS[5]));
        assertEquals(label(day(6)) + " | Fair [end] | Every 3 days | 8:00 Call Bob", texts(a, DAYS[6]));
        // The Overdue block's label is the plain word "Overdue", followed by the open past-due
        // project, task and reminder.
        assertEquals("Overdue | Late project | Overdue task | 8:00 Late reminder", texts(a, R.id.calendar_view_objDay08));
        // complete items are marked and left out of Overdue; the project row is flagged
        assertEquals(View.VISIBLE, row(a, DAYS[1], "Task").findViewById(R.id.list_adapter_completed_icon).getVisibility());
        assertEquals(View.VISIBLE, row(a, DAYS[2], "Project").findViewById(R.id.list_adapter_flagged_icon).getVisibility());
        // A flight row shows the flight drawable as its type icon; getCreatedFromResId identifies
        // which resource the drawable was inflated from.
        assertEquals(R.drawable.ic_item_travel_flights, shadowOf(((android.widget.ImageView) row(a, DAYS[1], "Flight")
                .findViewById(R.id.list_adapter_item_type_icon)).getDrawable()).getCreatedFromResId());

        // each type's row, the Overdue block's too, previews its own item
        int over = R.id.calendar_view_objDay08;
        // blocks and tapped are parallel arrays: each summary is looked up in the block at the
        // same index and must then show in the preview.
        int[] blocks = {DAYS[0], DAYS[0], DAYS[1], DAYS[1], DAYS[2], DAYS[3], DAYS[5], DAYS[6], over, over, over};
        String[] tapped = {"Trip", "Weekly Monday", "Task due Tuesday", "Flight", "Project due Wednesday", "Fixed Thursday",
                "Reef dive", "Call Bob", "Late project", "Overdue task", "Late reminder"};
        for (int i = 0; i < tapped.length; i++) {
            row(a, blocks[i], tapped[i]).performClick();
            // The preview fills after posted work runs, so the looper is idled before its summary
            // is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(tapped[i], ((TextView) a.findViewById(R.id.main_preview_lblSummary)).getText().toString());
        }

        // only today's label is highlighted
        int today = AppUtils.daysBetween(day(0), AppUtils.todayMillis());
        int highlight = a.getResources().getColor(R.color.today_background);
        for (int d = 0; d < 7; d++) {
            int colour = ((ColorDrawable) ((LinearLayout) a.findViewById(DAYS[d])).getChildAt(0).getBackground()).getColor();
            assertEquals("day " + d, d == today, colour == highlight);
        }
    }

    @Test
    public void swipeMovesTheWeekAndThisWeekComesBack() {
        weekly("Fortnightly Wednesday", 0, "0", "1", "1", "14");
        Calendar_Main a = start();

        View week = a.findViewById(R.id.main_items);
        long t = SystemClock.uptimeMillis();
        float y = 300;
        // A leftward drag from x 900 to x 100 at a fixed height over 50 ms, delivered as one down,
        // two moves and one up event, which the screen takes as a move to the next week.
        week.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 900, y, 0));
        week.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 600, y, 0));
        week.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 300, y, 0));
        week.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, y, 0));

        assertEquals("Next week", a.getSupportActionBar().getTitle());
        // day(9) is next Wednesday; its block holds only the label because the fortnightly item
        // skips that week.
        assertEquals(label(day(9)), texts(a, DAYS[2]));

        // The "This week" menu item returns to the current week, and the fortnightly row is back
        // on Wednesday.
        shadowOf(a).clickMenuItem(R.id.mnuCalendar_GoToDate_ThisWeek);
        assertEquals("This week", a.getSupportActionBar().getTitle());
        assertEquals(label(day(2)) + " | Fortnightly Wednesday", texts(a, DAYS[2]));
    }

    @Test
    public void chosenDateShowsItsWeekWithTheTitleCountedFromThisMonday() {
        Calendar_Main a = start();
        shadowOf(a).clickMenuItem(R.id.mnuCalendar_GoToDate_Choose);
        shadowOf(Looper.getMainLooper()).idle();
        // The date picker is the second fragment in the manager's list, hence index 1.
        View picker = ((DatePickerDialog) a.getSupportFragmentManager().getFragments().get(1)).getView();
        // the picker opens on the shown Monday; +7 +1 is next week's Tuesday
        picker.findViewById(R.id.CDatePicker_cmdDateIncrease7).performClick();
        picker.findViewById(R.id.CDatePicker_cmdDateIncrease1).performClick();
        picker.findViewById(R.id.Dialog_cmdOK).performClick();

        assertEquals("Next week", a.getSupportActionBar().getTitle());
        assertEquals(label(day(7)), texts(a, DAYS[0]));
    }

    @Test
    public void filtersHideTypesAndResetRestoresTheSettings() {
        // commit() writes the preference synchronously, so the activity reads it at start and
        // hides tasks.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("calendar_show_tasks", false).commit();
        task("Task due Tuesday", 1, "1");
        weekly("Weekly Monday", 0, "1", "0", "1", "7");
        Calendar_Main a = start();
        assertEquals(label(day(1)), texts(a, DAYS[1]));
        // While a filter differs from the saved settings, the menu uses the "active" filter icon.
        assertEquals(R.drawable.ic_menu_filter_list_active,
                shadowOf(a.menu.findItem(R.id.mnuCalendar_Filter).getIcon()).getCreatedFromResId());

        // Checking Show Tasks reveals Tuesday's task and swaps back to the plain filter icon.
        shadowOf(a).clickMenuItem(R.id.mnuCalendar_Filter_Show_Tasks);
        assertEquals(label(day(1)) + " | Task due Tuesday", texts(a, DAYS[1]));
        assertTrue(a.menu.findItem(R.id.mnuCalendar_Filter_Show_Tasks).isChecked());
        assertEquals(R.drawable.ic_menu_filter_list, shadowOf(a.menu.findItem(R.id.mnuCalendar_Filter).getIcon()).getCreatedFromResId());

        // Unchecking the recurring filter removes Monday's weekly row.
        shadowOf(a).clickMenuItem(R.id.mnuCalendar_Filter_Show_Recurring);
        assertEquals(label(day(0)), texts(a, DAYS[0]));

        // Reset goes back to the saved preferences rather than to showing everything: the weekly
        // row returns, the task disappears again, and the Show Tasks item is unchecked.
        shadowOf(a).clickMenuItem(R.id.mnuCalendar_Filter_Reset);
        assertEquals(label(day(0)) + " | Weekly Monday", texts(a, DAYS[0]));
        assertEquals(label(day(1)), texts(a, DAYS[1]));
        assertFalse(a.menu.findItem(R.id.mnuCalendar_Filter_Show_Tasks).isChecked());
    }

    @Test
    public void addPopupOpensEachEditorForRequest120() {
        Calendar_Main a = start();
        int[] items = {R.id.item_add_task, R.id.item_add_goal, R.id.item_add_event, R.id.item_add_weeklyitem, R.id.item_add_note, R.id.item_add_reminder};
        Class<?>[] editors = {Task_Edit.class, Project_Edit.class, Event_Edit.class, Recurring_Edit.class, Note_Edit.class, Reminder_Edit.class};
        for (int i = 0; i < items.length; i++) {
            // The popup is opened again on every pass because choosing an item dismisses it.
            shadowOf(a).clickMenuItem(R.id.mnuCalendar_Add);
            PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
            popup.getMenu().performIdentifierAction(items[i], 0);
            org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
            assertEquals(editors[i].getName(), next.intent.getComponent().getClassName());
            // Every editor is started for request code 120, the code on which the week handles the
            // returned result.
            assertEquals(120, next.requestCode);
            if (i == items.length - 1) {
                // the reminder editor's save comes back as RESULT_OK and the week shows the new row
                Reminder_Edit edit = Robolectric.buildActivity(Reminder_Edit.class, next.intent).setup().get();
                edit.txtSummary.setText("New reminder");
                edit.findViewById(R.id.item_edit_DueOptions_Today).performClick();
                shadowOf(edit).clickMenuItem(R.id.mnuItemEdit_Save);
                shadowOf(a).receiveResult(next.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
                assertTrue(texts(a, DAYS[AppUtils.daysBetween(day(0), AppUtils.todayMillis())]).contains("New reminder"));
            }
        }
    }

    @Test
    public void tappedRowIsPreviewedAndDeletedWithASnackbar() {
        long id = task("Task due Tuesday", 1, "1");
        Calendar_Main a = start();

        row(a, DAYS[1], "Task due Tuesday").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View preview = a.findViewById(R.id.main_preview);
        assertEquals("Task due Tuesday", ((TextView) preview.findViewById(R.id.main_preview_lblSummary)).getText().toString());

        Toolbar bar = preview.findViewById(R.id.main_preview_toolbar);
        // Delete asks for confirmation first; the positive button of the latest dialog confirms
        // it.
        bar.getMenu().performIdentifierAction(R.id.mnuItemView_Delete, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // After the confirmed delete, the task row is gone from the database.
        assertNull(db.findRowById("task_items", (int) id));
        // The delete also starts a service with the Alert_Remove action for ItemType 0 and the
        // deleted id.
        Intent remove = shadowOf(app).getNextStartedService();
        assertEquals("dc7.PM.Alert_Remove", remove.getAction());
        assertEquals(0, remove.getIntExtra("ItemType", -1));
        assertEquals((int) id, remove.getIntExtra("ItemID", 0));
        // The week is rebuilt without the row, and a snackbar reads "Item deleted".
        assertEquals(label(day(1)), texts(a, DAYS[1]));
        assertTrue(shows(a.getWindow().getDecorView(), "Item deleted"));
    }

    @Test
    public void previewOfAVanishedItemReloadsTheWeekWithANotFoundSnackbar() {
        long id = task("Task due Tuesday", 1, "1");
        Calendar_Main a = start();
        row(a, DAYS[1], "Task due Tuesday").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The row is deleted behind the open preview, so the next preview action finds nothing.
        db.deleteRowById((int) id, "task_items");

        ((Toolbar) a.findViewById(R.id.main_preview_toolbar)).getMenu().performIdentifierAction(R.id.mnuItemView_Flag, 0);
        org.robolectric.shadows.ShadowActivity.IntentForResult blank = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(50, blank.requestCode);
        Main_Blank relay = Robolectric.buildActivity(Main_Blank.class, blank.intent).setup().get();
        assertTrue(relay.isFinishing());
        shadowOf(a).receiveResult(blank.intent, shadowOf(relay).getResultCode(), shadowOf(relay).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        // Relaying that result reloads the week without the row and shows "Item not found".
        assertEquals(label(day(1)), texts(a, DAYS[1]));
        assertTrue(shows(a.getWindow().getDecorView(), "Item not found"));
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeShowsThePreviewBesideTheWeek() {
        task("Task due Tuesday", 1, "1");
        Calendar_Main a = start();
        // In landscape no bottom sheet is created, yet tapping a row still fills the preview
        // beside the week.
        assertNull(a.bottomSheet);
        row(a, DAYS[1], "Task due Tuesday").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Task due Tuesday", ((TextView) a.findViewById(R.id.main_preview_lblSummary)).getText().toString());
    }
}
