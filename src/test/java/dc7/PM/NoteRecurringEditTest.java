/*
 * Adds a note and a recurring item through Main's Add menu, then edits each one and copies it from
 * the preview toolbar. Each step goes through the real request flow. openEditor takes the intent
 * Main started and builds the editor from it. save clicks Save and feeds the result back to Main.
 * The test then checks the database row, the list rows and the preview labels. The private
 * lastRequest field links the two helpers, so each save must follow the openEditor call for the
 * same editor.
 */
package dc7.PM;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import app.calendar.AppUtils;
import app.calendar.DateTimeUtils;
import app.calendar.ItemRow;

import static dc7.PM.EditorsTest.assertAlertRemoved;
import static dc7.PM.EditorsTest.assertColumns;
import static dc7.PM.EditorsTest.check;
import static dc7.PM.EditorsTest.click;
import static dc7.PM.EditorsTest.count;
import static dc7.PM.EditorsTest.pickDate;
import static dc7.PM.EditorsTest.pickTime;
import static dc7.PM.EditorsTest.row;
import static dc7.PM.EditorsTest.select;
import static dc7.PM.EditorsTest.text;
import static dc7.PM.EditorsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Notes and recurring items added from Main's Add, shown in the list and the preview,
 * then edited and copied from the preview's menu.
 */
@RunWith(RobolectricTestRunner.class)
public class NoteRecurringEditTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Main reads the list to show from the "Startup_ItemsToShow" extra; setup() takes the activity
     * through create, start and resume so its list and preview are built before the test looks at
     * them.
     */
    private Main startMain(int listType) {
        Intent intent = new Intent(app, Main.class).putExtra("Startup_ItemsToShow", listType);
        return Robolectric.buildActivity(Main.class, intent).setup().get();
    }

    /** Starts the editor the way the host started it and returns it, with the host's request. */
    private <T extends Activity> T openEditor(Main main, Class<T> editor, int requestCode) {
        // Asserts both the editor class and the request code Main used, so a wrong launch fails
        // here rather than at save time. The intent is kept because save must hand Main the same
        // request intent back.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(editor.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        lastRequest = started.intent;
        return Robolectric.buildActivity(editor, started.intent).setup().get();
    }

    /**
     * Written only by openEditor and read by save and by the copy assertion. It stays null until
     * the first openEditor call.
     */
    private Intent lastRequest;

    /** Saves from the editor's menu and hands the result back to Main, as the system does. */
    private Intent save(Main main, Activity editor) {
        // A successful save must finish the editor with RESULT_OK; the assertions check this
        // before the result is passed on.
        shadowOf(editor).clickMenuItem(R.id.mnuItemEdit_Save);
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        Intent result = shadowOf(editor).getResultIntent();
        // Robolectric does not route results back between activities, so the result is delivered
        // to Main by hand, paired with the request it answers.
        shadowOf(main).receiveResult(lastRequest, Activity.RESULT_OK, result);
        // Main handles the result partly through posted work, so the looper is drained before the
        // caller checks the list or preview.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return result;
    }

    private void previewMenu(Main main, int itemId) {
        Toolbar toolbar = main.findViewById(R.id.main_preview_toolbar);
        // The edit and copy actions live on the preview toolbar rather than the options menu, so
        // they are triggered on that toolbar's menu.
        toolbar.getMenu().performIdentifierAction(itemId, 0);
    }

    private static List<String> listed(Main main) {
        List<String> rows = new ArrayList<>();
        // Collects every adapter row's summary, group header rows included, which is how "Group 3"
        // can be found among them.
        for (ItemRow row : main.adapter.items) {
            rows.add(row.summary);
        }
        return rows;
    }

    /** Main lists the item and its preview shows it. */
    private static void assertShown(Main main, String summary) {
        assertTrue(listed(main).contains(summary));
        assertEquals(summary, text(main, R.id.main_preview_lblSummary));
    }

    @Test
    public void noteAddedFromMainIsListedPreviewedEditedAndCopied() {
        // List type 4 is the notes list. Add opens Note_Edit with request 120, and a new note
        // starts in group 5.
        Main main = startMain(4);
        shadowOf(main).clickMenuItem(R.id.mnuMain_Add);
        Note_Edit note = openEditor(main, Note_Edit.class, 120);
        assertEquals("5", text(note, R.id.note_edit_lblSortOrder));
        type(note, R.id.note_edit_txtSummary, "Shopping");
        // The newline typed here is stored as "<br>" in the notes column and shown again as a
        // newline in the preview and the editor.
        type(note, R.id.note_edit_txtNotes, "milk\neggs");
        check(note, R.id.note_edit_chkFlagged, true);
        // Two decreases from the default 5 give group 3, which is saved as sort_order 3.
        note.findViewById(R.id.note_edit_cmdSortDecrease).performClick();
        note.findViewById(R.id.note_edit_cmdSortDecrease).performClick();
        type(note, R.id.item_edit_tags_txtNew, "home");
        // The tag added as "home" is stored wrapped as "#home#".
        note.findViewById(R.id.item_edit_tags_cmdAdd).performClick();
        int id = save(main, note).getIntExtra("item_id", 0);

        ContentValues saved = row("note_items", id);
        assertColumns(saved, "summary", "Shopping", "notes", "milk<br>eggs", "sort_order", 3, "flagged", 1,
                "item_tags", "#home#");
        assertNotNull(saved.getAsString("uid"));
        // The list holds a "Group 3" header row ahead of the note, which is why the new note sits
        // at selectedPosition 1.
        assertTrue(listed(main).contains("Group 3"));
        assertShown(main, "Shopping");
        assertEquals(id, main.selectedItemId);
        assertEquals(1, main.adapter.selectedPosition);
        assertEquals("milk\neggs", text(main, R.id.main_preview_lblDetails));

        // Editing uses request 70. The result of an edit carries item_id 0, so the test keeps
        // using the id from the add.
        previewMenu(main, R.id.mnuItemView_Edit);
        note = openEditor(main, Note_Edit.class, 70);
        assertEquals("milk\neggs", text(note, R.id.note_edit_txtNotes));
        assertEquals("3", text(note, R.id.note_edit_lblSortOrder));
        type(note, R.id.note_edit_txtSummary, "Shopping list");
        assertEquals(0, save(main, note).getIntExtra("item_id", 0));
        assertEquals("Shopping list", row("note_items", id).getAsString("summary"));
        assertEquals("#home#", row("note_items", id).getAsString("item_tags"));
        assertShown(main, "Shopping list");
        assertEquals(id, main.selectedItemId);

        // Copy uses the same request 70 but adds "copy"="Y". The save then creates a new row with
        // its own uid, keeps group 3, and leaves the original's summary as it was.
        previewMenu(main, R.id.mnuItemView_Copy);
        note = openEditor(main, Note_Edit.class, 70);
        assertEquals("Y", lastRequest.getStringExtra("copy"));
        type(note, R.id.note_edit_txtSummary, "Shopping copy");
        int copyId = save(main, note).getIntExtra("item_id", 0);
        assertNotEquals(id, copyId);
        assertEquals("Shopping list", row("note_items", id).getAsString("summary"));
        assertEquals(3, (int) row("note_items", copyId).getAsInteger("sort_order"));
        assertNotEquals(row("note_items", id).getAsString("uid"), row("note_items", copyId).getAsString("uid"));
        assertShown(main, "Shopping copy");
    }

    @Test
    public void recurringItemAddedFromMainIsListedPreviewedEditedAndCopied() {
        // List type 3 is the recurring list. The recurrence spinner starts at position 1, the
        // weekly case, which shows the weekday boxes.
        Main main = startMain(3);
        shadowOf(main).clickMenuItem(R.id.mnuMain_Add);
        Recurring_Edit edit = openEditor(main, Recurring_Edit.class, 120);
        assertEquals(1, ((Spinner) edit.findViewById(R.id.recurring_edit_cboRecurrence)).getSelectedItemPosition());
        assertEquals(View.VISIBLE, edit.findViewById(R.id.recurring_edit_layDays).getVisibility());
        type(edit, R.id.recurring_edit_txtSummary, "Gym");
        // A weekly interval of 2 is saved as recurrence_days 14, that is 2 weeks times 7 days,
        // with recurrence_type 1.
        type(edit, R.id.recurring_edit_txtInterval, "2");
        check(edit, R.id.recurring_edit_chkMon, true);
        check(edit, R.id.recurring_edit_chkWed, true);
        // Even with the all-day box checked here, the row saves all_day 0 and item_time 9:30 once
        // the time is picked below.
        check(edit, R.id.lay_time_chkAllDay, true);
        pickTime(edit, R.id.lay_time_cmdTime, 9, 30);
        // Two taps on the 15-minute option give a 30-minute duration, later shown as 0 hours and
        // 30 minutes.
        click(edit, R.id.item_edit__time_DurationOptions_015);
        click(edit, R.id.item_edit__time_DurationOptions_015);
        // Reminder option 4 is saved as reminder_enabled 4 with reminder_time 15.
        select(edit, R.id.lay_time_cboReminder, 4);
        int id = save(main, edit).getIntExtra("item_id", 0);

        ContentValues saved = row("weekly_items", id);
        assertColumns(saved, "summary", "Gym", "recurrence_type", 1, "recurrence_days", 14, "day_mon", 1, "day_tue", 0,
                "day_wed", 1, "day_thu", 0, "day_fri", 0, "day_sat", 0, "day_sun", 0,
                "start_date", AppUtils.toDateKey(AppUtils.todayMillis()), "end_date", null,
                "all_day", 0, "item_time", DateTimeUtils.getSentinelMillis(9, 30), "item_time2_duration", 30,
                "reminder_enabled", 4, "reminder_time", 15);
        // Saving an item with a reminder leaves at least one alarm scheduled.
        assertNotNull(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
        assertShown(main, "Gym");
        // The weekday pattern lists the days Monday first, with a dash for each unchecked day.
        assertEquals("every 2 weeks on M-W----", text(main, R.id.main_preview_lblDueDate));

        previewMenu(main, R.id.mnuItemView_Edit);
        edit = openEditor(main, Recurring_Edit.class, 70);
        assertEquals("2", text(edit, R.id.recurring_edit_txtInterval));
        assertEquals("0", text(edit, R.id.lay_time_txtHours));
        assertEquals("30", text(edit, R.id.lay_time_txtMinutes));
        // Position 0 is the daily case: it hides the weekday boxes, and an interval of 3 is then
        // saved as recurrence_days 3 with recurrence_type 0.
        select(edit, R.id.recurring_edit_cboRecurrence, 0);
        assertEquals(View.GONE, edit.findViewById(R.id.recurring_edit_layDays).getVisibility());
        type(edit, R.id.recurring_edit_txtInterval, "3");
        check(edit, R.id.recurring_edit_chkEndDateEnabled, true);
        // Four taps on the +7 button move the end date 28 days ahead, matching
        // dayOffsetMillis(28).
        int week = R.id.CDatePicker_cmdDateIncrease7;
        pickDate(edit, R.id.recurring_edit_cmdDateEndChange, week, week, week, week);
        // Clears the services recorded so far, so the record only holds what this save starts when
        // assertAlertRemoved(3, id) checks it.
        shadowOf(app).clearStartedServices();
        save(main, edit);
        assertAlertRemoved(3, id);
        assertColumns(row("weekly_items", id), "recurrence_type", 0, "recurrence_days", 3,
                "end_date", AppUtils.toDateKey(AppUtils.dayOffsetMillis(28)));
        assertEquals("every 3 days", text(main, R.id.main_preview_lblDueDate));

        // The copy adds a second row to weekly_items that keeps the edited recurrence_days 3,
        // while the original keeps its summary "Gym".
        previewMenu(main, R.id.mnuItemView_Copy);
        edit = openEditor(main, Recurring_Edit.class, 70);
        type(edit, R.id.recurring_edit_txtSummary, "Gym copy");
        int copyId = save(main, edit).getIntExtra("item_id", 0);
        assertNotEquals(id, copyId);
        assertEquals(2, count("weekly_items"));
        assertEquals(3, (int) row("weekly_items", copyId).getAsInteger("recurrence_days"));
        assertEquals("Gym", row("weekly_items", id).getAsString("summary"));
        assertShown(main, "Gym copy");
    }

    @Test
    public void groupStaysWithinOneToNineAndARecurrenceRepeatsAtLeastEveryDay() {
        // Built without an intent, the editor opens as a new item. Five increases from the default
        // 5 would reach 10, but the group stops at 9 and is saved as 9.
        Note_Edit note = Robolectric.buildActivity(Note_Edit.class).setup().get();
        for (int i = 0; i < 5; i++) note.findViewById(R.id.note_edit_cmdSortIncrease).performClick();
        assertEquals("9", text(note, R.id.note_edit_lblSortOrder));
        type(note, R.id.note_edit_txtSummary, "x");
        shadowOf(note).clickMenuItem(R.id.mnuItemEdit_Save);
        int id = shadowOf(note).getResultIntent().getIntExtra("item_id", 0);
        assertColumns(row("note_items", id), "sort_order", 9);

        Recurring_Edit edit = Robolectric.buildActivity(Recurring_Edit.class).setup().get();
        // An interval of 0 on the default weekly recurrence is saved as recurrence_days 7, one
        // week. The same row shows that a new recurring item defaults to all day with no reminder.
        type(edit, R.id.recurring_edit_txtInterval, "0");
        shadowOf(edit).clickMenuItem(R.id.mnuItemEdit_Save);
        ContentValues saved = row("weekly_items", shadowOf(edit).getResultIntent().getIntExtra("item_id", 0));
        assertColumns(saved, "recurrence_days", 7, "all_day", 1, "reminder_enabled", 0);
    }
}
