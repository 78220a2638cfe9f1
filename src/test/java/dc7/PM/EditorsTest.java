/*
 * Runs the item editors under Robolectric and checks what they write to the app's SQLite tables.
 * Each test starts an editor through open() with optional "_id", "copy" or "mode" extras, drives
 * its views, pickers and menu through the click, type, check and select helpers, then saves and
 * reads the stored row back as ContentValues through a separate DatabaseHelper. The click helpers
 * and shown() idle the main looper, so dialog fragments and posted work exist before the next
 * step. Side effects are checked through Robolectric shadows: the Alert_Remove service intent,
 * scheduled alarms, toasts and started activities. Saved rows remain in the database for the rest
 * of a test, so the count checks see every row that test saved.
 */
package dc7.PM;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import app.calendar.AppUtils;
import app.calendar.DateTimeUtils;
import app.calendar.ItemDatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The task, project, event, reminder and dive editors from their starts (new, edit `_id`,
 * copy, quick mode), with their pickers, tags, images, contact fields and reminders.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorsTest {
    /**
     * The Robolectric application; it serves as the context for intents, system services and
     * database helpers.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts an editor with extras given as name/value pairs, as Main or the preview does. */
    private <T extends Activity> T open(Class<T> editor, Object... extras) {
        // extras alternate name and value, so an odd count overruns the array. Integer values go
        // in as int extras; every other value is cast to String, which fails for any other type.
        Intent intent = new Intent(app, editor);
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Integer) intent.putExtra((String) extras[i], (Integer) extras[i + 1]);
            else intent.putExtra((String) extras[i], (String) extras[i + 1]);
        }
        // setup() runs create, start and resume, so the editor has loaded its row, or its
        // defaults, before the test touches it.
        return Robolectric.buildActivity(editor, intent).setup().get();
    }

    /** Saves from the menu; the editor closes with RESULT_OK and its result intent. */
    private static Intent save(Activity editor) {
        // After the save menu item, the editor must be finishing with RESULT_OK. New items return
        // an intent carrying "item_id"; an edit of an existing row returns one with no extras.
        shadowOf(editor).clickMenuItem(R.id.mnuItemEdit_Save);
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        return shadowOf(editor).getResultIntent();
    }

    /** Asserts a row's columns, given as name/value pairs and compared as text. */
    static void assertColumns(ContentValues row, Object... columns) {
        for (int i = 0; i < columns.length; i += 2) {
            // Every expected value is turned into text, so a long date key or an int compares
            // equal to the column's stored string form; a null expected value requires the column
            // itself to be null.
            String expected = columns[i + 1] == null ? null : String.valueOf(columns[i + 1]);
            assertEquals((String) columns[i], expected, row.getAsString((String) columns[i]));
        }
    }

    static ContentValues row(String table, int id) {
        // Uses a helper of its own rather than the test's ItemDatabase, so rows can be read while
        // no ItemDatabase is open. The assertion fails when the id has no row; the cursor and
        // helper are closed before the values return.
        ItemDatabase.DatabaseHelper helper = new ItemDatabase.DatabaseHelper(RuntimeEnvironment.getApplication());
        Cursor c = helper.getReadableDatabase().rawQuery("SELECT * FROM " + table + " WHERE _id=" + id, null);
        assertTrue("row " + id + " of " + table, c.moveToFirst());
        ContentValues values = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(c, values);
        c.close();
        helper.close();
        return values;
    }

    static int count(String table) {
        ItemDatabase.DatabaseHelper helper = new ItemDatabase.DatabaseHelper(RuntimeEnvironment.getApplication());
        // Counts every row of the table, so rows saved earlier in the same test are included.
        int n = (int) DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), table);
        helper.close();
        return n;
    }

    /** Opens the app's database for its own save methods; the caller closes it. */
    private ItemDatabase db() {
        // Opens the database for the app's save methods; the caller closes it before starting an
        // editor.
        ItemDatabase db = new ItemDatabase(app);
        db.openDatabase(false);
        return db;
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T shown(AppCompatActivity activity, Class<T> type) {
        // Idles first so a dialog fragment committed by the last click is attached; returns the
        // first fragment of the type and fails the test if none is shown.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return (T) f;
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    static void click(Activity a, int id) {
        // Each click is followed by an idle so the dialogs and UI updates it posts are in place
        // before the next step.
        a.findViewById(id).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static void click(Fragment f, int id) {
        f.getView().findViewById(id).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void check(Activity a, int id, boolean checked) {
        ((CheckBox) a.findViewById(id)).setChecked(checked);
    }

    static void select(Activity a, int id, int position) {
        ((Spinner) a.findViewById(id)).setSelection(position);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static int selected(Activity a, int id) {
        return ((Spinner) a.findViewById(id)).getSelectedItemPosition();
    }

    private static long day(int offset) {
        // Dates in these tables are compared as AppUtils date keys of today plus offset days, not
        // as raw millis.
        return AppUtils.toDateKey(AppUtils.dayOffsetMillis(offset));
    }

    /** The date picker of a host: its shortcut buttons pressed in turn, then OK. */
    static void pickDate(AppCompatActivity host, int button, int... shortcuts) {
        // Opens the host's date picker, presses each shortcut in turn, then confirms; pickTime
        // below does the same with the dial's hour and minute.
        click(host, button);
        DatePickerDialog picker = shown(host, DatePickerDialog.class);
        for (int shortcut : shortcuts) click(picker, shortcut);
        click(picker, R.id.Dialog_cmdOK);
    }

    /** The time picker of a host: hour and minute set on the dial, then OK. */
    static void pickTime(AppCompatActivity host, int button, int hour, int minute) {
        click(host, button);
        TimePickerDialog picker = shown(host, TimePickerDialog.class);
        TimePicker dial = picker.getView().findViewById(R.id.CTimePicker_objTimePicker);
        dial.setHour(hour);
        dial.setMinute(minute);
        click(picker, R.id.Dialog_cmdOK);
    }

    private void assertAlarmSet() {
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // A save that sets a reminder must leave at least one alarm scheduled in the shadow
        // AlarmManager.
        assertNotNull("Main_Service.scheduleNext set no alarm", shadowOf(alarms).getNextScheduledAlarm());
    }

    private Intent nextService() {
        return shadowOf(app).getNextStartedService();
    }

    /** The editor asked Main_Service to drop the edited item's pending alert. */
    static void assertAlertRemoved(int type, int id) {
        // Consumes the next started service intent, so calls must follow the order in which the
        // editor started services; ItemType is 0 for tasks, 1 for projects, 2 for events and 5 for
        // reminders in these tests.
        Intent removed = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("dc7.PM.Alert_Remove", removed.getAction());
        assertEquals(type, removed.getIntExtra("ItemType", -1));
        assertEquals(id, removed.getIntExtra("ItemID", -1));
    }

    private void clipboard(String text) {
        // The coordinate button reads the primary clip, so tests put their "lat, lng" text here
        // first.
        app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("pos", text));
    }

    @Test
    public void taskNewSavesFieldsPickedDatesTimeAndReminder() {
        // With the preference set to "1", the status spinner of a new task opens at position 1.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("tasks_newitems_status", "1").commit();
        Task_Edit task = open(Task_Edit.class);
        assertEquals(app.getString(R.string.ITEM_Task_Add), task.getSupportActionBar().getTitle());
        assertEquals(1, selected(task, R.id.task_edit_cboStatus));
        type(task, R.id.task_edit_txtSummary, "Pay bills");
        check(task, R.id.task_edit_chkFlagged, true);
        click(task, R.id.task_edit_chkIsRecurring);
        // Two presses of the priority increase leave the saved priority at 7.
        click(task, R.id.task_edit_cmdPriorityIncrease);
        click(task, R.id.task_edit_cmdPriorityIncrease);
        click(task, R.id.task_edit_cmdDateStartChange);
        DatePickerDialog picker = shown(task, DatePickerDialog.class);
        // The picker's subtitle counts days from today: "Today" at first, then "6 days" after +7
        // and -1, so date_start is saved as day(6).
        assertEquals("Today  ", ((TextView) picker.getView().findViewById(R.id.Dialog_lblSubTitle)).getText().toString());
        click(picker, R.id.CDatePicker_cmdDateIncrease7);
        click(picker, R.id.CDatePicker_cmdDateDecrease1);
        assertEquals("6 days  ", ((TextView) picker.getView().findViewById(R.id.Dialog_lblSubTitle)).getText().toString());
        click(picker, R.id.Dialog_cmdOK);
        check(task, R.id.task_edit_chkDueDateEnabled, true);
        // The Tomorrow chip sets the due date, which becomes date_due2 and, because of the
        // reminder, reminder_date as well.
        click(task, R.id.item_edit_DueOptions_Tomorrow);
        // Checking the all-day box on this layout lets a time be picked; the saved all_day is 0
        // and the label reads "10:30".
        check(task, R.id.lay_time_chkAllDay, true);
        pickTime(task, R.id.lay_time_cmdTime, 10, 30);
        assertEquals("10:30  ", text(task, R.id.lay_time_lblTime));
        // Spinner position 4 is saved as reminder_enabled 4 with reminder_time 15; the snooze time
        // is 10:30 less 15 minutes, the sentinel for 10:15.
        select(task, R.id.lay_time_cboReminder, 4);
        type(task, R.id.task_edit_txtNotes, "line 1\nline 2");
        type(task, R.id.task_edit_txtCurrentFocus, "call bank");
        int id = save(task).getIntExtra("item_id", 0);

        ContentValues saved = row("task_items", id);
        // Line breaks in the notes fields are stored as "<br>", and the picked 10:30 is stored in
        // item_time2 as 11030.
        assertColumns(saved, "summary", "Pay bills", "flagged", 1, "is_recurring", 1, "status", 1, "priority", 7,
                "date_start", day(6), "date_due2", day(1), "all_day", 0, "item_time2", 11030,
                "reminder_enabled", 4, "reminder_time", 15, "reminder_date", day(1),
                "reminder_snooze_time", DateTimeUtils.getSentinelMillis(10, 15), "date_completed", null,
                "notes", "line 1<br>line 2", "notes2", "call bank");
        assertAlarmSet();
    }

    @Test
    public void taskEditCompletesTheRowAndCopyInsertsAnother() {
        ItemDatabase db = db();
        // Seeds an existing task under uid "t1" due in two days at 14:00, with notes "a<br>b" and
        // tag "#work#", so the editor's load can be checked field by field.
        db.saveTaskItem("t1", "0", "Report", "3", "0", "" + AppUtils.todayMillis(), "" + AppUtils.dayOffsetMillis(2), null,
                "0", "" + DateTimeUtils.getSentinelMillis(14, 0), 1, "a<br>b", "draft", "2", "#work#", "");
        int id = db.getIdByUid("task_items", "t1");
        db.close();

        Task_Edit task = open(Task_Edit.class, "_id", id);
        assertEquals(app.getString(R.string.ITEM_Task_Edit), task.getSupportActionBar().getTitle());
        assertEquals("Report", text(task, R.id.task_edit_txtSummary));
        assertEquals(2, selected(task, R.id.task_edit_cboStatus));
        assertEquals("3", text(task, R.id.task_edit_lblPriority));
        assertEquals("14:00  ", text(task, R.id.lay_time_lblTime));
        assertEquals(1, selected(task, R.id.lay_time_cboReminder));
        // On load, "<br>" in stored notes turns back into a line break.
        assertEquals("a\nb", text(task, R.id.task_edit_txtNotes));
        assertEquals(View.GONE, task.findViewById(R.id.task_edit_tabrowDateCompleted).getVisibility());
        // Choosing status position 4 shows the completed-date row; ticking it saves today as
        // date_completed.
        select(task, R.id.task_edit_cboStatus, 4);
        assertEquals(View.VISIBLE, task.findViewById(R.id.task_edit_tabrowDateCompleted).getVisibility());
        check(task, R.id.task_edit_chkDateCompleted, true);
        // Editing an existing row returns a result intent with no extras, unlike a new save; the
        // uid and tags survive the edit.
        assertNull(save(task).getExtras());
        ContentValues saved = row("task_items", id);
        assertColumns(saved, "status", 4, "date_completed", day(0), "item_tags", "#work#", "uid", "t1");
        // The edit asks the service to drop the task's pending alert (type 0), then schedules
        // alarms again.
        assertAlertRemoved(0, id);
        assertAlarmSet();

        // The "copy" extra opens the row as a new item: the add title, a fresh id and uid, the
        // same summary and due date, and no Alert_Remove intent.
        task = open(Task_Edit.class, "_id", id, "copy", "Y");
        assertEquals(app.getString(R.string.ITEM_Task_Add), task.getSupportActionBar().getTitle());
        int copyId = save(task).getIntExtra("item_id", 0);
        assertNotEquals(id, copyId);
        assertEquals(2, count("task_items"));
        ContentValues copy = row("task_items", copyId);
        assertColumns(copy, "summary", "Report", "date_due2", day(2));
        assertNotEquals("t1", copy.getAsString("uid"));
        assertNull(nextService());
    }

    @Test
    public void projectNewSavesProgressPercentAndDueDate() {
        Project_Edit project = open(Project_Edit.class);
        type(project, R.id.goal_edit_txtSummary, "Garden");
        check(project, R.id.goal_edit_chkProgressEnabled, true);
        assertEquals(View.VISIBLE, project.findViewById(R.id.goal_edit_txtProgressTotal).getVisibility());
        type(project, R.id.goal_edit_txtProgress, "1");
        // From 1, two increases give 3; against a total of 8 that is 37.5 per cent, stored as 37.
        click(project, R.id.goal_edit_cmdProgressIncrease);
        click(project, R.id.goal_edit_cmdProgressIncrease);
        type(project, R.id.goal_edit_txtProgressTotal, "8");
        check(project, R.id.goal_edit_chkDueDateEnabled, true);
        // One day forward from the default gives tomorrow, the due date and reminder date saved as
        // day(1); 18:00 is stored as 11800.
        pickDate(project, R.id.goal_edit_cmdDateDueChange, R.id.CDatePicker_cmdDateIncrease1);
        check(project, R.id.lay_time_chkAllDay, true);
        pickTime(project, R.id.lay_time_cmdTime, 18, 0);
        select(project, R.id.lay_time_cboReminder, 1);
        type(project, R.id.goal_edit_txtCurrentFocus, "dig\nplant");
        int id = save(project).getIntExtra("item_id", 0);

        ContentValues saved = row("goal_items", id);
        assertColumns(saved, "summary", "Garden", "progress_enabled", 1, "progress", 3, "progress_total", 8,
                "progress_percent", 37, "date_enabled", 1, "date_due2", day(1), "item_time2", 11800,
                "reminder_enabled", 1, "reminder_date", day(1), "notes2", "dig<br>plant");
        assertAlarmSet();
    }

    @Test
    public void projectEditClearsItsCachedFilesAndCopyKeepsTheSource() throws Exception {
        ItemDatabase db = db();
        // Seeds project "g1" with notes2 "paint<br>walls" and tag "#diy#"; the editor shows a
        // progress total of "0" and its completed-date row.
        db.saveGoalItem("g1", "1", "House", "" + AppUtils.todayMillis(), null, null, "1", null, 0, "", "paint<br>walls",
                "4", "1", "5", "0", "#diy#", "", "2");
        int id = db.getIdByUid("goal_items", "g1");
        db.close();
        // Cached images are named "1L_" plus the row id; saving this project must delete its own
        // file and leave the file for id 99.
        File cached = new File(AppUtils.getCacheDirPath(app), "1L_" + id + ".png");
        File other = new File(AppUtils.getCacheDirPath(app), "1L_99.png");
        cached.getParentFile().mkdirs();
        assertTrue(cached.createNewFile() && other.createNewFile());

        Project_Edit project = open(Project_Edit.class, "_id", id);
        assertEquals(app.getString(R.string.ITEM_Proejct_Edit), project.getSupportActionBar().getTitle());
        assertEquals("paint\nwalls", text(project, R.id.goal_edit_txtCurrentFocus));
        assertEquals("0", text(project, R.id.goal_edit_txtProgressTotal));
        assertEquals(View.VISIBLE, project.findViewById(R.id.project_edit_tabrowDateCompleted).getVisibility());
        // After one sort decrease the saved priority is 1; with a total of 0 the saved percent is
        // 0.
        click(project, R.id.goal_edit_cmdSortDecrease);
        save(project);
        ContentValues saved = row("goal_items", id);
        assertColumns(saved, "priority", 1, "progress_percent", 0);
        assertFalse(cached.exists());
        assertTrue(other.exists());
        assertAlertRemoved(1, id);

        // The copy gets its own summary while the source row keeps "House"; the tags and priority
        // are carried over.
        project = open(Project_Edit.class, "_id", id, "copy", "Y");
        type(project, R.id.goal_edit_txtSummary, "House 2");
        int copyId = save(project).getIntExtra("item_id", 0);
        assertEquals("House", row("goal_items", id).getAsString("summary"));
        assertEquals("#diy#", row("goal_items", copyId).getAsString("item_tags"));
        assertEquals(1, (int) row("goal_items", copyId).getAsInteger("priority"));
    }

    @Test
    public void eventFixedMultiDaySavesContactTimeDurationAndReminder() {
        // A text status preference is written into status_text for new events.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("events_newitems_status", "Confirmed").commit();
        Event_Edit event = open(Event_Edit.class);
        type(event, R.id.event_edit_txtSummary, "Conference");
        check(event, R.id.event_edit_chkMultiDayEvent, true);
        assertEquals(View.VISIBLE, event.findViewById(R.id.event_edit_layDate_End).getVisibility());
        int day = R.id.CDatePicker_cmdDateIncrease1;
        // The end date is two days on from today, saved as item_date2_end day(2), while the start
        // stays today.
        pickDate(event, R.id.event_edit_cmdDateDueChange_End, day, day);
        check(event, R.id.event_edit_chkShowStartEndOnly, true);
        check(event, R.id.lay_time_chkAllDay, true);
        pickTime(event, R.id.lay_time_cmdTime, 23, 30);
        // Duration chips add up, 60 plus 5 gives 65 minutes, so 23:30 ends at 0:35 the next day,
        // as the label shows.
        click(event, R.id.item_edit__time_DurationOptions_060);
        click(event, R.id.item_edit__time_DurationOptions_005);
        assertEquals("23:30 - 0:35  ", text(event, R.id.lay_time_lblTime));
        // Spinner position 5 stores reminder_enabled 5 with reminder_time 30; the snooze sentinel
        // is 23:30 less 30 minutes, 23:00.
        select(event, R.id.lay_time_cboReminder, 5);
        type(event, R.id.item_edit_contact_details_txtName, "Expo hall");
        type(event, R.id.item_edit_contact_details_txtPhone, "0123 456");
        type(event, R.id.item_edit_contact_details_txtEmail, "info@expo.example");
        type(event, R.id.item_edit_contact_details_txtWebsite, "http://expo.example/");
        type(event, R.id.item_edit_contact_details_txtAddress, "1 Main St");
        // The padded "lat , lng" clipboard text is split and trimmed into "51.5" and "-0.12"; the
        // website is stored without its scheme and trailing slash, as "expo.example".
        clipboard(" 51.5 , -0.12 ");
        click(event, R.id.item_edit_contact_details_coordinate_options);
        int id = save(event).getIntExtra("item_id", 0);

        ContentValues saved = row("annual_items", id);
        assertColumns(saved, "status_text", "Confirmed", "item_date_fixed", 1, "item_date2", day(0),
                "item_date2_end", day(2), "show_startend_only", 1, "all_day", 0, "item_time2", 12330,
                "item_time2_duration", 65, "reminder_enabled", 5, "reminder_time", 30,
                "reminder_snooze_time", DateTimeUtils.getSentinelMillis(23, 0), "contact_name", "Expo hall",
                "contact_phone", "0123 456", "contact_email", "info@expo.example",
                "contact_website", "expo.example", "contact_address", "1 Main St", "contact_pos_lat", "51.5",
                "contact_pos_lng", "-0.12", "is_travel", 0);
        assertAlarmSet();
    }

    @Test
    public void eventAnnualEditAndCopyKeepNoReminderAndMarkBirthdays() {
        ItemDatabase db = db();
        // Seeds a yearly event in three days; on load the frequency spinner shows 1, the reminder
        // spinner is disabled and the multi-day box is hidden.
        db.saveAnnualItem("e1", "0", "Anniversary", "", "", "", "", "", "", "", "", "",
                "" + AppUtils.dayOffsetMillis(3), null, null, "1", "1", null, null, 0, false, "", "");
        int id = db.getIdByUid("annual_items", "e1");
        db.close();

        Event_Edit event = open(Event_Edit.class, "_id", id);
        assertEquals(1, selected(event, R.id.event_edit_cboFrequency));
        assertFalse(event.findViewById(R.id.lay_time_cboReminder).isEnabled());
        assertEquals(View.GONE, event.findViewById(R.id.event_edit_chkMultiDayEvent).getVisibility());
        // Saved with the date box cleared, the row has item_date_fixed 0, is_birthday 1, no year
        // use and reminder_enabled 0, and the end date equals the start, day(3).
        type(event, R.id.event_edit_txtSummary, "Tom's Birthday");
        check(event, R.id.event_edit_chkDueDateEnabled, false);
        check(event, R.id.lay_time_chkAllDay, true);
        pickTime(event, R.id.lay_time_cmdTime, 9, 0);
        save(event);
        ContentValues saved = row("annual_items", id);
        assertColumns(saved, "item_date_fixed", 0, "is_birthday", 1, "use_year", 0, "date_year", 0,
                "item_date2_end", day(3), "reminder_enabled", 0);
        assertAlertRemoved(2, id);

        // The copy keeps the renamed summary and the 9:00 time, stored as 10900.
        event = open(Event_Edit.class, "_id", id, "copy", "Y");
        assertEquals("Tom's Birthday", text(event, R.id.event_edit_txtSummary));
        int copyId = save(event).getIntExtra("item_id", 0);
        assertNotEquals(id, copyId);
        assertEquals(10900, (long) row("annual_items", copyId).getAsLong("item_time2"));
    }

    @Test
    public void coordinatesNotInTheClipboardFormatGiveTheMessageAndLeaveTheFields() {
        Dive_Edit dive = open(Dive_Edit.class);
        // A value with no comma and a non-numeric latitude are both rejected; the toast shadow is
        // reset before every click so the check reads that click's toast.
        for (String bad : new String[]{"51.5", "north, -0.12"}) {
            clipboard(bad);
            ShadowToast.reset();
            click(dive, R.id.item_edit_contact_details_coordinate_options);
            assertEquals("Clipboard contents not in correct format", ShadowToast.getTextOfLatestToast());
        }
        // An empty clipboard gets the same message, and both position fields stay empty
        // throughout.
        app.getSystemService(ClipboardManager.class).clearPrimaryClip();
        ShadowToast.reset();
        click(dive, R.id.item_edit_contact_details_coordinate_options);
        assertEquals("Clipboard contents not in correct format", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(dive, R.id.item_edit_contact_details_txtPosLat));
        assertEquals("", text(dive, R.id.item_edit_contact_details_txtPosLng));
    }

    @Test
    public void reminderNewFromChipsSavesAnAlertAtTheTime() {
        Reminder_Edit reminder = open(Reminder_Edit.class);
        type(reminder, R.id.reminder_edit_txtSummary, "Call mum");
        check(reminder, R.id.event_edit_chkFlagged, true);
        click(reminder, R.id.item_edit_DueOptions_Tomorrow);
        // The Tomorrow and Afternoon chips set the date and the time; Afternoon gives 15:00.
        click(reminder, R.id.item_edit_TimeOptions_Afternoon);
        assertEquals("Time:  15:00", text(reminder, R.id.reminder_edit_lblTime));
        type(reminder, R.id.reminder_edit_txtNotes, "about\nSunday");
        int id = save(reminder).getIntExtra("item_id", 0);

        ContentValues saved = row("reminder_items", id);
        // A new reminder saves reminder_enabled 1 with reminder_time 0, so the alert is due at the
        // item's own time, 15:00.
        assertColumns(saved, "summary", "Call mum", "flagged", 1, "notes", "about<br>Sunday",
                "item_date", day(1), "item_time2", 11500, "reminder_enabled", 1, "reminder_time", 0,
                "reminder_date", day(1), "reminder_snooze_time", DateTimeUtils.getSentinelMillis(15, 0),
                "item_tags", "");
        assertAlarmSet();

        reminder = open(Reminder_Edit.class, "_id", id);
        assertEquals("about\nSunday", text(reminder, R.id.reminder_edit_txtNotes));
        click(reminder, R.id.item_edit_TimeOptions_Choose);
        TimePickerDialog picker = shown(reminder, TimePickerDialog.class);
        assertEquals("Time", ((TextView) picker.getView().findViewById(R.id.Dialog_lblSubTitle)).getText().toString());
        // From 15:00, cmd30 gives 15:30 and minus 5 gives 15:25, stored as 11525; the Today chip
        // then moves reminder_date to day(0).
        click(picker, R.id.CTimePicker_cmd30);
        click(picker, R.id.CTimePicker_cmdDecrease05);
        click(picker, R.id.Dialog_cmdOK);
        click(reminder, R.id.item_edit_DueOptions_Today);
        save(reminder);
        assertEquals(11525, (long) row("reminder_items", id).getAsLong("item_time2"));
        assertEquals(day(0), (long) row("reminder_items", id).getAsLong("reminder_date"));
        assertAlertRemoved(5, id);

        // Copying a reminder inserts a second row with the same summary.
        reminder = open(Reminder_Edit.class, "_id", id, "copy", "Y");
        int copyId = save(reminder).getIntExtra("item_id", 0);
        assertEquals("Call mum", row("reminder_items", copyId).getAsString("summary"));
        assertEquals(2, count("reminder_items"));
    }

    @Test
    public void timePickerOfANewReminderCountsTheTimeUntilTheChoice() {
        Reminder_Edit reminder = open(Reminder_Edit.class);
        click(reminder, R.id.item_edit_TimeOptions_Choose);
        TimePickerDialog picker = shown(reminder, TimePickerDialog.class);
        TextView until = picker.getView().findViewById(R.id.Dialog_lblSubTitle);
        // "Now" sets the current minute, so the subtitle counts the time until the choice: 30
        // minutes, then 1 hour 5 minutes after another 30 and 5.
        click(picker, R.id.CTimePicker_cmdNow);
        click(picker, R.id.CTimePicker_cmdIncrease30);
        String half = until.getText().toString();
        click(picker, R.id.CTimePicker_cmdIncrease30);
        click(picker, R.id.CTimePicker_cmdIncrease05);
        // Both counts are from the current minute; a minute that turns meanwhile lowers them by one.
        assertTrue(half, half.equals("30 mins  ") || half.equals("29 mins  "));
        String hour = until.getText().toString();
        assertTrue(hour, hour.equals("1:05 hours  ") || hour.equals("1:04 hours  "));
    }

    @Test
    public void diveNewEditAndCopy() {
        Dive_Edit dive = open(Dive_Edit.class);
        assertEquals(app.getString(R.string.ITEM_Dive_Add), dive.getSupportActionBar().getTitle());
        type(dive, R.id.dive_edit_txtSummary, "Blue Hole");
        type(dive, R.id.dive_edit_txtSummaryCountry, "Malta");
        type(dive, R.id.item_edit_contact_details_txtName, "Dive Centre");
        // A depth of 18 is saved as deep_dive 1; the later edit to 17.9 saves 0.
        type(dive, R.id.dive_edit_txtBottomTime, "42");
        type(dive, R.id.dive_edit_txtDepth, "18");
        type(dive, R.id.dive_edit_txtTemperature, "21");
        check(dive, R.id.dive_edit_chkBoatDive, true);
        check(dive, R.id.dive_edit_chkNitroxDive, true);
        check(dive, R.id.dive_edit_chkShowOnMap, true);
        // One week back from today gives day(-7); 11:15 is stored as 11115.
        pickDate(dive, R.id.dive_edit_cmdDateDueChange, R.id.CDatePicker_cmdDateDecrease7);
        check(dive, R.id.lay_time_chkAllDay, true);
        pickTime(dive, R.id.lay_time_cmdTime, 11, 15);
        int id = save(dive).getIntExtra("item_id", 0);

        ContentValues saved = row("dive_items", id);
        assertColumns(saved, "summary", "Blue Hole", "summary_country", "Malta", "dive_centre", "Dive Centre",
                "item_date", day(-7), "item_time2", 11115, "deep_dive", 1, "boat_dive", 1, "night_dive", 0,
                "nitrox_dive", 1);
        // With no coordinates yet, show_on_map is saved as 0 although its box was ticked; a dive
        // starts no service and schedules no alarm.
        assertEquals(0, (int) saved.getAsInteger("show_on_map"));
        assertNull(nextService());
        assertNull(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm());

        dive = open(Dive_Edit.class, "_id", id);
        assertEquals("42", text(dive, R.id.dive_edit_txtBottomTime));
        assertEquals("11:15  ", text(dive, R.id.lay_time_lblTime));
        type(dive, R.id.dive_edit_txtDepth, "17.9");
        check(dive, R.id.dive_edit_chkShowOnMap, true);
        // After pasting coordinates, the ticked box is saved as 1, and the copy carries the
        // longitude "14.5".
        clipboard("35.9,14.5");
        click(dive, R.id.item_edit_contact_details_coordinate_options);
        save(dive);
        saved = row("dive_items", id);
        assertColumns(saved, "deep_dive", 0, "show_on_map", 1, "contact_pos_lat", "35.9");

        int copyId = save(open(Dive_Edit.class, "_id", id, "copy", "Y")).getIntExtra("item_id", 0);
        assertNotEquals(id, copyId);
        assertEquals("14.5", row("dive_items", copyId).getAsString("contact_pos_lng"));
    }

    @Test
    public void leavingAnEditorBySteppingUpSavesNothing() {
        Class<?>[] editors = {Task_Edit.class, Project_Edit.class, Event_Edit.class, Reminder_Edit.class, Dive_Edit.class,
                Note_Edit.class, Recurring_Edit.class};
        for (Class<?> editor : editors) {
            @SuppressWarnings("unchecked")
            Activity activity = open((Class<Activity>) editor);
            // Stepping up through the home item finishes each editor with RESULT_CANCELED and no
            // confirmation dialog, so all seven tables stay empty.
            shadowOf(activity).clickMenuItem(android.R.id.home);
            assertTrue(editor.getSimpleName(), activity.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
            assertTrue(ShadowAlertDialog.getShownDialogs().isEmpty());
        }
        assertEquals(0, count("task_items") + count("goal_items") + count("annual_items") + count("reminder_items")
                + count("dive_items") + count("note_items") + count("weekly_items"));
    }

    @Test
    public void editorOfARowDeletedMeanwhileClosesWithoutSaving() {
        ItemDatabase db = db();
        // The task is saved and deleted again at once, so its id exists in none of the tables;
        // every editor opened on that id must finish cancelled.
        db.saveTaskItem("t1", "0", "Gone", "0", "0", "" + AppUtils.todayMillis(), null, null, "1", null, 0, "", "", "5", "", "");
        int id = db.getIdByUid("task_items", "t1");
        db.deleteWhere("task_items", "uid='t1'");
        db.close();
        Class<?>[] editors = {Task_Edit.class, Project_Edit.class, Event_Edit.class, Reminder_Edit.class, Dive_Edit.class,
                Note_Edit.class, Recurring_Edit.class};
        for (Class<?> editor : editors) {
            @SuppressWarnings("unchecked")
            Activity activity = open((Class<Activity>) editor, "_id", id);
            assertTrue(editor.getSimpleName(), activity.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        }
        assertEquals(0, count("task_items") + count("goal_items") + count("annual_items") + count("reminder_items")
                + count("dive_items") + count("note_items") + count("weekly_items"));
    }

    @Test
    public void tagsAreAddedSuggestedAndRemovedAsChips() {
        Project_Edit project = open(Project_Edit.class);
        ChipGroup chips = project.findViewById(R.id.item_edit_tags_layCurrent);
        // Of the four inputs, the blank one adds no chip, and two chips remain, the first reading
        // "#homework"; the input box is cleared after an add.
        type(project, R.id.item_edit_tags_txtNew, "home, work!");
        click(project, R.id.item_edit_tags_cmdAdd);
        assertEquals("", text(project, R.id.item_edit_tags_txtNew));
        type(project, R.id.item_edit_tags_txtNew, "homework");
        click(project, R.id.item_edit_tags_cmdAdd);
        type(project, R.id.item_edit_tags_txtNew, "Alpha");
        click(project, R.id.item_edit_tags_cmdAdd);
        type(project, R.id.item_edit_tags_txtNew, " ");
        click(project, R.id.item_edit_tags_cmdAdd);
        assertEquals(2, chips.getChildCount());
        assertEquals("#homework", ((Chip) chips.getChildAt(0)).getText().toString());
        int id = save(project).getIntExtra("item_id", 0);
        // The saved tags list "#Alpha#" before "#homework#", and item_tags holds each of the two
        // distinct tags once.
        assertEquals("#Alpha##homework#", row("goal_items", id).getAsString("item_tags"));
        assertEquals(2, count("item_tags"));

        AutoCompleteTextView taskTags = open(Task_Edit.class).findViewById(R.id.item_edit_tags_txtNew);
        // The task editor offers none of the tags saved from a project.
        assertEquals(0, taskTags.getAdapter().getCount());
        project = open(Project_Edit.class);
        AutoCompleteTextView input = project.findViewById(R.id.item_edit_tags_txtNew);
        // A throwaway ListView carries the suggestion adapter so the item-click listener can be
        // called with position 0, which picks "#Alpha#" without adding a third tag.
        ListView suggestions = new ListView(project);
        suggestions.setAdapter(input.getAdapter());
        assertEquals(2, suggestions.getCount());
        input.getOnItemClickListener().onItemClick(suggestions, null, 0, 0);
        assertEquals("#Alpha#", row("goal_items", save(project).getIntExtra("item_id", 0)).getAsString("item_tags"));
        assertEquals(2, count("item_tags"));

        project = open(Project_Edit.class, "_id", id);
        chips = project.findViewById(R.id.item_edit_tags_layCurrent);
        ((Chip) chips.getChildAt(0)).performCloseIconClick();
        save(project);
        assertEquals("#homework#", row("goal_items", id).getAsString("item_tags"));
    }

    /** A row of the media store, as the gallery hands it back; its _data path is returned. */
    private Uri mediaRow(Uri collection, String name) {
        // Inserting into the media store yields a row whose _data path dataOf() reads back.
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        return app.getContentResolver().insert(collection, values);
    }

    private String dataOf(Uri uri) {
        Cursor c = app.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        assertTrue(c.moveToFirst());
        String path = c.getString(0);
        c.close();
        return path;
    }

    /** The main screen reads the storage permission at its start, as the editors find it. */
    private void mainStartsWithStorage(boolean granted) {
        // The permission state is set before Main starts, because the editors go by what Main
        // found at its own start.
        if (granted) shadowOf(app).grantPermissions(AppUtils.READ_STORAGE_PERMISSION.permission);
        else shadowOf(app).denyPermissions(AppUtils.READ_STORAGE_PERMISSION.permission);
        Robolectric.buildActivity(Main.class).setup();
    }

    private static void pickImage(Activity editor, Uri picked) {
        click(editor, R.id.lay_image_cmdImagePick);
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
        // The pick button starts ACTION_PICK on external images for request code 170; the chosen
        // uri is handed back as a RESULT_OK result.
        assertEquals(170, pick.requestCode);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
    }

    @Test
    public void imagesArePickedShownKeptWithoutPermissionAndRemoved() throws Exception {
        Uri picked = mediaRow(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "photo.JPG");
        String photo = dataOf(picked);
        new File(photo).getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(photo);
        // A real 40 by 30 PNG is written at the media row's path so the editor can decode and show
        // it.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        Uri text = mediaRow(MediaStore.Files.getContentUri("external"), "notes.txt");
        // The row starts with a path under "/backup", which the editor lists as the first image.
        String backup = "/backup" + photo;
        ItemDatabase db = db();
        db.saveAnnualItem("e2", "0", "Trip", "", "", "", "", "", "", "", "", "", "" + AppUtils.todayMillis(), null, null,
                "0", "1", null, null, 0, true, "", backup);
        int id = db.getIdByUid("annual_items", "e2");
        db.close();

        mainStartsWithStorage(true);
        Event_Edit event = open(Event_Edit.class, "_id", id);
        FlexboxLayout images = event.findViewById(R.id.lay_image_layCurrent);
        assertEquals(1, images.getChildCount());
        // Picking the same photo twice and then a text file leaves two images, the backup and one
        // photo: the duplicate and the non-image are not added.
        pickImage(event, picked);
        pickImage(event, picked);
        pickImage(event, text);
        assertEquals(2, images.getChildCount());
        assertNotNull(((ImageView) images.getChildAt(1).findViewById(R.id.list_item_image__image)).getDrawable());
        // Removing and re-picking the photo gives the stored value "backup\nphoto", one path per
        // line.
        images.getChildAt(1).findViewById(R.id.list_item_image__remove).performClick();
        assertEquals(1, images.getChildCount());
        pickImage(event, picked);
        save(event);
        assertEquals(backup + "\n" + photo, row("annual_items", id).getAsString("item_image"));

        // Without storage permission the editor shows no images and disables picking, and saving
        // keeps both stored paths.
        mainStartsWithStorage(false);
        event = open(Event_Edit.class, "_id", id);
        assertEquals(0, ((FlexboxLayout) event.findViewById(R.id.lay_image_layCurrent)).getChildCount());
        assertFalse(event.findViewById(R.id.lay_image_cmdImagePick).isEnabled());
        save(event);
        assertEquals(backup + "\n" + photo, row("annual_items", id).getAsString("item_image"));

        mainStartsWithStorage(true);
        event = open(Event_Edit.class, "_id", id);
        images = event.findViewById(R.id.lay_image_layCurrent);
        // With permission back, removing the first image leaves only the photo's path.
        images.getChildAt(0).findViewById(R.id.list_item_image__remove).performClick();
        save(event);
        assertEquals(photo, row("annual_items", id).getAsString("item_image"));
    }

    @Test
    public void quickAddFromTheLauncherMenuFillsEachEditorWithTheSharedText() {
        String[] tables = {"reminder_items", "task_items", "goal_items", "annual_items", "weekly_items", "note_items"};
        for (int choice = 0; choice < tables.length; choice++) {
            // A shared text with a subject goes to the launcher menu; each list choice starts an
            // editor in quick mode "Q".
            Intent share = new Intent(app, Widget_Launcher_Menu.class).setAction(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_SUBJECT, "Shopping").putExtra(Intent.EXTRA_TEXT, "milk\nbread");
            Widget_Launcher_Menu menu = Robolectric.buildActivity(Widget_Launcher_Menu.class, share).setup().get();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(choice);
            assertTrue(menu.isFinishing());
            Intent started = shadowOf(menu).getNextStartedActivity();
            assertEquals("Q", started.getStringExtra("mode"));
            ActivityController<Activity> editor = Robolectric.buildActivity(classOf(started), started).setup();
            int id = save(editor.get()).getIntExtra("item_id", 0);
            // The subject becomes the summary and the text becomes the notes, line breaks stored
            // as "<br>".
            assertEquals(tables[choice], "Shopping", row(tables[choice], id).getAsString("summary"));
            assertEquals(tables[choice], "milk<br>bread", row(tables[choice], id).getAsString("notes"));
            editor.destroy();
            ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
            boolean refresh = false;
            // After the editor is destroyed, at least one scheduled alarm must carry the
            // Widget_Refresh action.
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                refresh |= "dc7.PM.Widget_Refresh".equals(shadowOf(alarm.operation).getSavedIntent().getAction());
            }
            assertTrue(tables[choice], refresh);
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<Activity> classOf(Intent intent) {
        try {
            // Turns the started intent's component name into the editor class so it can be built
            // with that same intent.
            return (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void colourPickerMixesTheChannelsForItsHost() {
        Widget_Items_Configure configure = Robolectric.buildActivity(Widget_Items_Configure.class,
                new Intent(app, Widget_Items_Configure.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 5))
                .setup().get();
        click(configure, R.id.widget_items_configure_objBGColor);
        ColourPickerDialog picker = shown(configure, ColourPickerDialog.class);
        View view = picker.getView();
        // The picker opens on the host's colour, alpha 230 and green 51; moving the sliders
        // updates the text fields.
        assertEquals("230", ((EditText) view.findViewById(R.id.CColourPicker_txtColorA)).getText().toString());
        assertEquals("51", ((EditText) view.findViewById(R.id.CColourPicker_txtColorG)).getText().toString());
        ((SeekBar) view.findViewById(R.id.CColourPicker_sbColorR)).setProgress(255);
        ((SeekBar) view.findViewById(R.id.CColourPicker_sbColorB)).setProgress(0);
        assertEquals("255", ((EditText) view.findViewById(R.id.CColourPicker_txtColorR)).getText().toString());
        click(picker, R.id.Dialog_cmdOK);
        // With R 255 and B 0, the channels combine to 0xE6FF3300 (230, 255, 51, 0), and the dialog
        // is dismissed.
        assertEquals(0xE6FF3300, configure.widget_color);
        assertTrue(configure.getSupportFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void choiceWithNothingToChooseShowsItsMessage() {
        Tools_Import tools = Robolectric.buildActivity(Tools_Import.class).setup().get();
        click(tools, R.id.main_options_import_cmdFilePicker);
        AlertDialog choice = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // With no backup files, the file picker shows its message; OK closes the dialog and the
        // activity stays open.
        assertEquals(app.getString(R.string.DIALOG_MESSAGE_NoBackupFilesFound), shadowOf(choice).getMessage().toString());
        choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(choice.isShowing());
        assertFalse(tools.isFinishing());
    }

    @Test
    public void datePickerCancelledLeavesTheDate() {
        Dive_Edit dive = open(Dive_Edit.class);
        String before = text(dive, R.id.dive_edit_lblDate);
        click(dive, R.id.dive_edit_cmdDateDueChange);
        DatePickerDialog picker = shown(dive, DatePickerDialog.class);
        click(picker, R.id.CDatePicker_cmdDateIncrease7);
        // Cancelling after +7 keeps the old date label, and the saved dive date is today, day(0).
        picker.getDialog().cancel();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(before, text(dive, R.id.dive_edit_lblDate));
        assertEquals(day(0), (long) row("dive_items", save(dive).getIntExtra("item_id", 0)).getAsLong("item_date"));
    }
}
