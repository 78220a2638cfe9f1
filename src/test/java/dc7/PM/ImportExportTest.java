/*
 * Drives the backup import, calendar import and export screens the way a user would under
 * Robolectric, then checks the database rows, dialogs, toasts, preferences and files that result.
 * Background tasks run inline and the main looper is idled after each click, so every dialog or
 * toast is ready to read on the next line. Helpers write files into the app's external files
 * folder, tick boxes, click through the confirm and message dialogs, and read tables back as flat
 * strings. The rows compared come from the fixed BACKUP and ICS texts, so a changed field mapping
 * shows up as a changed expected string.
 */
package dc7.PM;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.calendar.ItemDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.TimeZone;

/** Import (.vcs and .ics) and export screens, run as the user runs them, with the AsyncTasks run inline. */
@RunWith(RobolectricTestRunner.class)
public class ImportExportTest {
    /** Several lines of each type, a bad number in task-2 and an unknown tag; every field ends with a comma. */
    static final String BACKUP =
            "TGG,goal-1,Write book,1,1,1,30,100,20240301,20240630,0,0930,Notes line1~line2,Focus text,3,0,[STORAGE]/Pictures/a.jpg,#work#,20240615,\r\n"
            + "TGG,goal-2,Paint fence,0,5,0,,,20240302,,1,,,,5,0,,,,\r\n"
            + "TGT,task-1,Buy milk,0,0,2,0,20240301,20240305,0,1415,Semi-skimmed,Corner shop,,0,#home#,,\r\n"
            + "TGT,task-2,Bad priority,0,0,x,0,20240301,,1,,,,,0,,,\r\n"
            + "TGT,task-3,Call~back,1,4,5,1,20240301,,1,,Notes` with comma,,[STORAGE]/x.jpg~[STORAGE]/y.png,0,#b##a#,20240310,\r\n"
            + "TGN,note-1,Packing list,Passport~Tickets,5,,0,#travel#,\r\n"
            + "TGA,annual-1,Mum birthday,19600512,1,1,0000,0,Buy flowers,Smith` Ann,0123` 456,mum@example.com,example.com,1 High St` Town,51.5,-0.12,0,(none),,#family#,0,\r\n"
            + "TGF,fixed-1,Conference,20240410,0,0900,3,Bring laptop,20240412,Org,0200,,conf.example.com,Hall 1,,,1,Booked` paid,,#work#,90,1,\r\n"
            + "TGF,fixed-2,Holiday,20240415,1,0000,0,,,,,,,,,,0,(none),,,0,0,\r\n"
            + "EW,weekly-1,Gym,0,1830,1,0,1,0,1,0,0,20240101,,2,Leg day,1,7,0,,#health#,60,\r\n"
            + "EW,weekly-2,Choir,1,0000,0,0,0,1,0,0,0,20240103,20241231,0,,2,14,1,,,0,\r\n"
            + "PMTRD,day1,Day 1,Arrival` Milan,20240501,H,(none),,,,,,,,0,,,0,day1,trip-1,,,1,0,1,\r\n"
            + "PMTRD,flight,Flight LHR-MXP,Arrival` Milan,20240501,F,Booked,120` 50,Seat 12A,Smith` J,,,ba.com,,1,45.6,8.7,1,day1,trip-1,#air#,,1,1,1,\r\n"
            + "PMTRD,day2,Day 2,Rome,20240502,H,(none),,,,,,,,0,,,0,day2,trip-1,,,2,0,2,\r\n"
            + "PMTRD,hotel,Hotel Roma,Rome,20240502,A,Paid,300,,,,,,,0,,,0,day2,trip-1,,,2,1,2,\r\n"
            + "PMTRS,trip-1,Italy trip,20240501,20240503,Itinerary notes,,#trip#,\r\n"
            + "DDI,dive-1,Blue~Hole,Malta,20240601,1030,45,18.5,22,1,0,0,Dive Centre X,Great vis,0,1,36.05,14.19,#dive#,,\r\n"
            + "DDI,dive-2,Reef` north,St Kitts` Nevis,20240602,,50,12,26,0,1,1,Shop,,1,0,,,,,\r\n"
            + "XYZ,unknown,line,\r\n";

    /**
     * The travel itinerary, travel event and dive boxes, ticked by importScreen so those line
     * types are imported and not skipped.
     */
    static final int[] TRAVEL_DIVE_BOXES = {R.id.tools_import_chkImportTravel_S, R.id.tools_import_chkImportTravel_D, R.id.tools_import_chkDives};
    /**
     * Every delete-before-import box; importScreen sets all of them at once to its deleteFirst
     * argument.
     */
    static final int[] DELETE_BOXES = {R.id.main_options_import_chkDeleteTasks, R.id.main_options_import_chkDeleteGoals,
            R.id.main_options_import_chkDeleteNotes, R.id.main_options_import_chkDeleteEventsAnnual, R.id.main_options_import_chkDeleteEventsWeekly,
            R.id.tools_import_chkDeleteEventsTravel_S, R.id.tools_import_chkDeleteEventsTravel_D, R.id.tools_import_chkDeleteDives};

    Application app;
    /**
     * The app's external files folder, where the file pickers list files from, so every file a
     * test picks is written here.
     */
    File filesDir;

    @Before
    public void setUp() throws Exception {
        // Runs before each test so every screen starts from a fresh environment.
        ItemViewTest.forgetFileProviderRoots();
        app = RuntimeEnvironment.getApplication();
        filesDir = app.getExternalFilesDir(null);
        // Any AsyncTask started by a screen now runs on the calling thread, so its result is in
        // place when performClick returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static File write(File dir, String name, String text) throws Exception {
        // Creates missing parent folders; FileWriter replaces any file that is already there.
        dir.mkdirs();
        File f = new File(dir, name);
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
        return f;
    }

    static AlertDialog latest() {
        // Dialogs are shown through posted messages, so the looper is drained first or the
        // previous dialog would be returned.
        shadowOf(getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void click(AlertDialog dialog, int button) {
        // The looper is idled after the click so the next dialog, the toast or the started task
        // has happened before the caller looks.
        dialog.getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    static void pick(String item) {
        AlertDialog list = latest();
        // The item is found by its exact text in the dialog's list, so the name must match what
        // the picker shows.
        shadowOf(list).clickOnItem(Arrays.asList(shadowOf(list).getItems()).indexOf(item));
    }

    static void tick(android.app.Activity a, int[] ids, boolean checked) {
        for (int id : ids) ((CheckBox) a.findViewById(id)).setChecked(checked);
    }

    /** Confirms the import: ConfirmDialog, then the import runs and MessageDialog shows the counts. */
    static String confirmImport(android.app.Activity a) {
        a.findViewById(R.id.main_options_import_cmdImportData).performClick();
        // The first latest() is the confirm dialog; after its positive button the import runs
        // inline and the second latest() is the message dialog with the counts.
        click(latest(), DialogInterface.BUTTON_POSITIVE);
        return shadowOf(latest()).getMessage().toString();
    }

    /** Picks fileName from the app's files folder (ChoiceDialog 12) with travel and dives ticked. */
    Tools_Import importScreen(Intent intent, String fileName, boolean deleteFirst) {
        // setup() takes the activity through create, start and resume, so its boxes and buttons
        // exist before they are ticked.
        Tools_Import a = Robolectric.buildActivity(Tools_Import.class, intent).setup().get();
        tick(a, TRAVEL_DIVE_BOXES, true);
        tick(a, DELETE_BOXES, deleteFirst);
        if (fileName != null) {
            a.findViewById(R.id.main_options_import_cmdFilePicker).performClick();
            pick(fileName);
        }
        return a;
    }

    /** The rows of a query, columns joined by '|', each row ended by ';'. */
    static String query(String sql) {
        // Opens a new connection for each call and closes it at the end, so results always reflect
        // the rows committed by the screens.
        ItemDatabase db = new ItemDatabase(RuntimeEnvironment.getApplication());
        db.openDatabase(true);
        Cursor c = db.rawQuery(sql);
        StringBuilder sb = new StringBuilder();
        while (c.moveToNext()) {
            // getString returns null for a null column and StringBuilder appends it as the text
            // null, which is why several expected strings contain null.
            for (int i = 0; i < c.getColumnCount(); i++) sb.append(i == 0 ? "" : "|").append(c.getString(i));
            sb.append(';');
        }
        c.close();
        db.close();
        return sb.toString();
    }

    /** Every row of every table, without _id and last_updated. */
    String snapshot() {
        StringBuilder sb = new StringBuilder();
        for (String t : new String[]{"goal_items", "task_items", "note_items", "annual_items", "weekly_items", "travel_items", "dive_items"})
            sb.append(t).append(": ").append(query("SELECT * FROM " + t + " ORDER BY uid").replaceAll("(^|;)\\d+\\|", "$1")
                    .replaceAll("\\|\\d+;", ";")).append('\n');
        // item_tags rows are added without stripping, so their ids must come out the same after a
        // delete and re-import for the snapshots to match.
        return sb + query("SELECT * FROM item_tags ORDER BY item_type, summary");
    }

    Tools_Export exportAll() {
        Tools_Export a = Robolectric.buildActivity(Tools_Export.class).setup().get();
        // Travel and dive boxes are ticked so every table is written and the round trip covers
        // them.
        tick(a, new int[]{R.id.tools_export_chkTravel_S, R.id.tools_export_chkTravel_D, R.id.tools_export_chkDives}, true);
        // Unticked so the export leaves no last-export preference, checked later by the round-trip
        // test.
        tick(a, new int[]{R.id.tools_export_chkUpdateLastExport}, false);
        a.findViewById(R.id.tools_export_cmdExportData).performClick();
        return a;
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void importPickedFileFillsEveryTableCountsAndEnds() throws Exception {
        write(filesDir, "backup.vcs", BACKUP);
        Tools_Import a = importScreen(new Intent(), "backup.vcs", false);
        // Picking the file is what enables the import button.
        assertTrue(a.findViewById(R.id.main_options_import_cmdImportData).isEnabled());

        // Two skipped: task-2, whose priority field is x, and the XYZ line. Three events are
        // annual-1, fixed-1 and fixed-2; four itinerary rows are the PMTRD lines; the one travel
        // event is the PMTRS line.
        assertEquals("2 tasks\n2 projects\n3 events\n2 recurring\n1 notes\n4 travel (itineraries)\n1 travel (events)\n2 dives\n2 skipped\n",
                confirmImport(a));
        // The toast names the file line of task-2 and the field where parsing failed.
        assertEquals("Error at line 4, section 6\nTGT Bad priority", ShadowToast.getTextOfLatestToast());
        // task-2 is absent. In task-3 the backtick becomes a comma, the empty due date is null and
        // the tags are sorted to #a##b#. The flag after the due date is stored inverted, 0 giving
        // date_enabled 1; the time 1415 appears as 11415 and an empty-value 0 as 10000.
        assertEquals("task-1|0|2|20240301|20240305|1|11415|Semi-skimmed|Corner shop|#home#;task-3|4|5|20240301|null|0|10000|Notes, with comma||#a##b#;",
                query("SELECT uid, status, priority, date_start, date_due2, date_enabled, item_time2, notes, notes2, item_tags FROM task_items ORDER BY uid"));
        String storage = android.os.Environment.getExternalStorageDirectory() + "/";
        // A tilde in the summary becomes a newline, [STORAGE] is replaced by the external storage
        // path and the tilde between the two images becomes a newline.
        assertEquals("Call\nback|20240310|" + storage + "x.jpg\n" + storage + "y.png;",
                query("SELECT summary, date_completed, item_image FROM task_items WHERE uid='task-3'"));
        // progress_percent is 30 from progress 30 out of a total of 100, and the tilde in the
        // notes becomes a newline.
        assertEquals("goal-1|1|30|100|30|20240630|20240615|Notes line1\nline2;",
                query("SELECT uid, progress_enabled, progress, progress_total, progress_percent, date_due2, date_completed, notes FROM goal_items WHERE uid='goal-1'"));
        // Fixed events are stored in annual_items with item_date_fixed 1, next to the yearly
        // annual-1; the escaped commas in name, phone and address come back as real commas.
        assertEquals("annual-1|19600512|1|0|1|0|Smith, Ann|0123, 456|1 High St, Town;fixed-1|20240410|0|1|0|3|Org|0200|Hall 1;fixed-2|20240415|0|1|0|0|||;",
                query("SELECT uid, item_date2, use_year, item_date_fixed, is_birthday, reminder_enabled, contact_name, contact_phone, contact_address"
                        + " FROM annual_items WHERE is_travel=0 ORDER BY uid"));
        // The start 0900 is stored as 10900 and the end 11030, which is 09:00 plus the line's 90
        // minutes.
        assertEquals("20240412|10900|11030|Booked, paid;", query("SELECT item_date2_end, item_time2, item_time2_end, status_text FROM annual_items WHERE uid='fixed-1'"));
        // Weekly rows keep their weekday flags; the empty end date of weekly-1 becomes null.
        assertEquals("weekly-1|1|0|1|20240101|null|7;weekly-2|0|0|0|20240103|20241231|14;",
                query("SELECT uid, day_mon, day_tue, day_wed, start_date, end_date, recurrence_days FROM weekly_items ORDER BY uid"));
        // The PMTRS trip header lands in annual_items marked is_travel, with its start and end
        // dates.
        assertEquals("Italy trip|20240501|20240503|1;", query("SELECT summary, item_date2, item_date2_end, is_travel FROM annual_items WHERE uid='trip-1'"));
        // Each PMTRD row keeps its day header in uid_header and its type letter; flight and hotel
        // sort between the day rows by uid.
        assertEquals("day1|day1|H|Arrival, Milan|20240501;day2|day2|H|Rome|20240502;flight|day1|F|Arrival, Milan|20240501;hotel|day2|A|Rome|20240502;",
                query("SELECT uid, uid_header, item_type, summary2, item_date FROM travel_items ORDER BY uid"));
        assertEquals("Booked|120, 50|Smith, J|1|45.6|1|1;", query("SELECT status_text, cost, contact_name, show_on_map, contact_pos_lat, flagged, sort_order2 FROM travel_items WHERE uid='flight'"));
        // dive-1 has a time, so all_day is 0 and 1030 becomes 11030; dive-2 has none, so all_day
        // is 1 and the time reads 10000.
        assertEquals("dive-1|Malta|20240601|0|11030|1|Dive Centre X;dive-2|St Kitts, Nevis|20240602|1|10000|0|Shop;",
                query("SELECT uid, summary_country, item_date, all_day, item_time2, deep_dive, dive_centre FROM dive_items ORDER BY uid"));
        // tags rebuilt for the suggestions; widgets and the service refreshed
        assertEquals("a;b;home;", query("SELECT summary FROM item_tags WHERE item_type=0 ORDER BY summary"));
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Refreshing the service after the import leaves three alarms scheduled.
        assertEquals(3, alarms.getScheduledAlarms().size());
        assertNotNull(alarms.getNextScheduledAlarm());
        // The picked file is kept because the delete-after-import box was not ticked.
        assertTrue(new File(filesDir, "backup.vcs").exists());

        // Closing the counts dialog ends the import screen.
        click(latest(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
    }

    @Test
    public void exportThenImportGivesBackTheSameRows() throws Exception {
        write(filesDir, "backup.vcs", BACKUP);
        confirmImport(importScreen(new Intent(), "backup.vcs", false));
        // Taken after the first import, so the re-import below must reproduce exactly these rows.
        String before = snapshot();

        Tools_Export e = exportAll();
        // The export counts match the import counts with no skipped line, since only rows that
        // were stored are written.
        assertEquals("2 tasks\n2 projects\n3 events\n2 recurring\n1 notes\n4 travel (itineraries)\n1 travel (events)\n2 dives\n",
                shadowOf(latest()).getMessage().toString());
        String name = text(e, R.id.tools_export_txtEmailFile);
        // The export name is pm_ followed by a two-digit year, month and day, then the hour and
        // minute, the same pattern the unwritable-export test builds.
        assertTrue(name, name.matches("pm_\\d{6}_\\d{4}\\.vcs"));
        // Nothing is recorded because exportAll unticks the update-last-export box.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("import_export_last_export_date"));

        ItemDatabase db = new ItemDatabase(app);
        db.openDatabase(false);
        // A note added after the export; the delete boxes ticked next must remove it for the
        // snapshot to match.
        db.saveNoteItem("note-after-export", "Not in the file", null, null, null, null, null);
        db.close();
        Tools_Import a = importScreen(new Intent(), name, true);
        // Toggles the delete-after-import box on, so the exported file is gone afterwards.
        a.findViewById(R.id.tools_import_chkDeleteFileAfterImport).performClick();
        assertEquals("2 tasks\n2 projects\n3 events\n2 recurring\n1 notes\n4 travel (itineraries)\n1 travel (events)\n2 dives\n", confirmImport(a));
        assertEquals(before, snapshot());
        assertFalse(new File(filesDir, name).exists());
    }

    @Test
    public void exportSinceAPickedDateAndStoreTheLastExport() throws Exception {
        write(filesDir, "backup.vcs", BACKUP);
        confirmImport(importScreen(new Intent(), "backup.vcs", false));
        // All tasks but task-1 get the oldest possible update time, so an export of items updated
        // since yesterday keeps task-1 alone among the tasks.
        new ItemDatabase.DatabaseHelper(app).getWritableDatabase().execSQL("UPDATE task_items SET last_updated=0 WHERE uid<>'task-1'");

        Tools_Export e = Robolectric.buildActivity(Tools_Export.class).setup().get();
        assertEquals("Last export:  (none)", text(e, R.id.tools_export_txtLastExportDate));
        // Switching off all items turns the box label into the since-date wording and makes the
        // date button meaningful.
        e.findViewById(R.id.tools_export_chkAllItems).performClick();
        assertEquals("Items updated since:", text(e, R.id.tools_export_chkAllItems));
        e.findViewById(R.id.tools_export_cmdDateDueChange).performClick();
        shadowOf(getMainLooper()).idle();
        View picker = ((DialogFragment) e.getSupportFragmentManager().getFragments().get(0)).getView();
        // One step back from the default date gives yesterday, so every row stored by the import
        // today qualifies except the tasks reset to zero.
        picker.findViewById(R.id.CDatePicker_cmdDateDecrease1).performClick();
        picker.findViewById(R.id.Dialog_cmdOK).performClick();
        assertTrue(text(e, R.id.tools_export_lblDueDate), text(e, R.id.tools_export_lblDueDate).contains("(Yesterday)"));
        e.findViewById(R.id.tools_export_cmdExportData).performClick();

        // One task, as only task-1 is newer than the chosen date; the travel and dive boxes are
        // left unticked, so those counts are absent.
        assertEquals("1 tasks\n2 projects\n3 events\n2 recurring\n1 notes\n", shadowOf(latest()).getMessage().toString());
        String file = new String(java.nio.file.Files.readAllBytes(new File(filesDir, text(e, R.id.tools_export_txtEmailFile)).toPath()));
        // The goal line comes out character for character as it went in, tildes, [STORAGE] and
        // trailing comma included.
        assertTrue(file.startsWith("TGG,goal-1,Write book,1,1,1,30,100,20240301,20240630,0,0930,Notes line1~line2,Focus text,3,0,[STORAGE]/Pictures/a.jpg,#work#,20240615,\r\n"));
        // task-1 is followed directly by the note line, so task-3 was left out and tasks are
        // written after goals and before notes.
        assertTrue(file.contains("\r\nTGT,task-1,Buy milk,0,0,2,0,20240301,20240305,0,1415,Semi-skimmed,Corner shop,,0,#home#,,\r\nTGN,"));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        long exported = prefs.getLong("import_export_last_export_date_millis", 0);
        // The stored export time is the moment of this export, give or take a minute.
        assertTrue(System.currentTimeMillis() - exported < 60000);
        assertEquals("Last exported:  " + prefs.getString("import_export_last_export_date", ""), text(e, R.id.tools_export_txtLastExportDate));
        // the next visit offers the stored export time as the default date
        Tools_Export next = Robolectric.buildActivity(Tools_Export.class).setup().get();
        // The new screen's default since-date is the stored millisecond value, unchanged.
        assertEquals(exported, next.dueDate.getTimeInMillis());
    }

    @Test
    public void exportThatCouldNotBeWrittenIsNeitherOfferedNorRecorded() throws Exception {
        // a folder stands where the export file would go, so the file cannot be written
        java.text.SimpleDateFormat name = new java.text.SimpleDateFormat("'pm_'yyMMdd_HHmm'.vcs'");
        long now = System.currentTimeMillis();
        new File(filesDir, name.format(now)).mkdirs();
        // The next minute's name is blocked as well, in case the minute changes between here and
        // the export.
        new File(filesDir, name.format(now + 60000)).mkdirs();
        Tools_Export e = Robolectric.buildActivity(Tools_Export.class).setup().get();
        e.findViewById(R.id.tools_export_cmdExportData).performClick();
        // Idles the looper so the task's error toast has been posted.
        latest();
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Export error: "));
        // A failed export leaves no file name to email, keeps email disabled, records no date and
        // lets the user try again.
        assertEquals("", text(e, R.id.tools_export_txtEmailFile));
        assertFalse(e.findViewById(R.id.tools_export_cmdEmailData).isEnabled());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("import_export_last_export_date_millis"));
        assertTrue(e.findViewById(R.id.tools_export_cmdExportData).isEnabled());
    }

    @Test
    public void emailAndDeleteAnOldExport() throws Exception {
        write(filesDir, "pm_240101_0900.vcs", BACKUP);
        write(filesDir, "notes.txt", "");
        Tools_Export e = Robolectric.buildActivity(Tools_Export.class).setup().get();
        // The email button stays disabled until a file has been picked.
        assertFalse(e.findViewById(R.id.tools_export_cmdEmailData).isEnabled());
        e.findViewById(R.id.tools_export_cmdEmailFilePicker).performClick();
        // Only the .vcs export is offered; notes.txt is left out of the picker.
        assertEquals(1, shadowOf(latest()).getItems().length);
        pick("pm_240101_0900.vcs");

        e.findViewById(R.id.tools_export_cmdEmailData).performClick();
        Intent chooser = shadowOf(e).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser leaves out the app's own launcher component as a share target.
        assertEquals(new ComponentName("dc7.PM", "dc7.PM.Widget_Launcher_Menu"),
                ((ComponentName[]) chooser.getParcelableArrayExtra(Intent.EXTRA_EXCLUDE_COMPONENTS))[0]);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(app.getString(R.string.PREFS_EXPORT_DEFAULT_Subject), send.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("dc7.PM.FileProvider", stream.getAuthority());
        // BACKUP is plain ASCII, so its character count equals the byte count the provider serves.
        assertEquals(BACKUP.length(), app.getContentResolver().openInputStream(stream).available());

        e.findViewById(R.id.tools_export_cmdDeleteFile).performClick();
        assertFalse(new File(filesDir, "pm_240101_0900.vcs").exists());
        assertEquals("File deleted", ShadowToast.getTextOfLatestToast());
        // After deleting, the name field is cleared and the delete button disabled, so the same
        // file cannot be deleted twice.
        assertEquals("", text(e, R.id.tools_export_txtEmailFile));
        assertFalse(e.findViewById(R.id.tools_export_cmdDeleteFile).isEnabled());
    }

    /** Without the plus edition the hidden travel and dive boxes stay as the screen sets them. */
    @Test
    public void importHandedInContentUriWithTheEditionBoxesHidden() throws Exception {
        ItemDatabase db = new ItemDatabase(app);
        db.openDatabase(false);
        // A dive already in the database; it is gone after the import below, while no dive from
        // the file is added.
        db.saveDiveItem("old-dive", "Old", null, "1704067200000", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        db.close();
        Uri uri = Uri.parse("content://mail.attachments/42");
        // The resolver serves BACKUP for this content URI, standing for an attachment handed to
        // the app.
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(BACKUP.getBytes()));

        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "text/x-vcalendar");
        assertEquals(Tools_Import.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        Tools_Import a = Robolectric.buildActivity(Tools_Import.class, view).setup().get();
        // Handed-in content is first copied into the external cache folder under a fixed name, and
        // that copy is the path the screen shows.
        File copy = new File(app.getExternalCacheDir(), "pm_import.vcs");
        assertEquals(copy.getPath(), text(a, R.id.main_options_import_txtBackupFile));
        assertFalse(a.findViewById(R.id.main_options_import_cmdFilePicker).isEnabled());
        CheckBox deleteFile = a.findViewById(R.id.tools_import_chkDeleteFileAfterImport);
        // A copy is always removed after import, so the box is forced on and cannot be changed.
        assertTrue(deleteFile.isChecked() && !deleteFile.isEnabled());
        assertEquals(View.GONE, a.findViewById(R.id.tools_import_chkDives).getVisibility());

        // Nine skipped: the four PMTRD lines, the PMTRS line and the two dives, plus task-2 and
        // the XYZ line.
        assertEquals("2 tasks\n2 projects\n3 events\n2 recurring\n1 notes\n9 skipped\n", confirmImport(a));
        assertEquals("", query("SELECT uid FROM dive_items") + query("SELECT uid FROM travel_items"));
        // The cache copy is removed once the import has run.
        assertFalse(copy.exists());
    }

    @Test
    public void importHandedInFilePathIsDecodedAndPrivatePathsRefused() throws Exception {
        File file = write(new File(android.os.Environment.getExternalStorageDirectory(), "Download"), "my backup.vcs", BACKUP);
        // Spaces in the path are written as %20, so the screen must decode the URI path to find
        // the file.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("file://" + file.getPath().replace(" ", "%20")));
        assertEquals(Tools_Import.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        Tools_Import a = importScreen(view, null, false);
        assertEquals("2 tasks\n2 projects\n3 events\n2 recurring\n1 notes\n4 travel (itineraries)\n1 travel (events)\n2 dives\n2 skipped\n", confirmImport(a));
        // The handed-in file is removed after a successful import.
        assertFalse(file.exists());

        // A file inside the app's private data folder, used below to check that such paths are
        // refused.
        File secret = write(new File(app.getApplicationInfo().dataDir, "databases"), "x.vcs", BACKUP);
        Tools_Import missing = importScreen(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)), null, false);
        // The file no longer exists, so nothing is imported, the counts read (none) and the toast
        // gives the missing path.
        assertEquals("(none)\n", confirmImport(missing));
        assertEquals("Import error: " + file.getPath() + " (No such file or directory)", ShadowToast.getTextOfLatestToast());

        Tools_Import refused = importScreen(new Intent(Intent.ACTION_VIEW, Uri.fromFile(secret)), null, false);
        // A path in the app's private folder is never shown or importable; the name field stays
        // empty and the import button disabled.
        assertFalse(refused.findViewById(R.id.main_options_import_cmdImportData).isEnabled());
        assertEquals("", text(refused, R.id.main_options_import_txtBackupFile));
    }

    /**
     * String.format puts the DTSTART and DTEND lines at %s; the text has no other % sign, so
     * nothing else is read as a format field. It also holds an escaped comma, an escaped newline,
     * a folded continuation line, a URL and an alarm block.
     */
    static final String ICS = "BEGIN:VCALENDAR\r\nBEGIN:VTIMEZONE\r\nTZID:Ignored\r\nEND:VTIMEZONE\r\nBEGIN:VEVENT\r\n%s\r\n"
            + "SUMMARY:Team meeting\\, weekly\r\nLOCATION:Room 1\r\nDESCRIPTION:Agenda\\nFirst item\r\n  and more\r\nURL:http://example.com/meet/\r\n"
            + "BEGIN:VALARM\r\nDESCRIPTION:Alarm text\r\nEND:VALARM\r\nEND:VEVENT\r\nBEGIN:VEVENT\r\nSUMMARY:Second\r\nDTSTART:20240101\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";

    /** Imports an .ics in the given device zone; returns the started Item_View intent. */
    Intent importIcs(String zone, String dates, boolean handedIn) throws Exception {
        TimeZone saved = TimeZone.getDefault();
        // The device zone is set for this import only; finally puts the old zone back so later
        // tests see their usual zone.
        TimeZone.setDefault(TimeZone.getTimeZone(zone));
        try {
            File file = write(filesDir, "invite.ics", String.format(ICS, dates));
            Intent intent = handedIn ? new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "text/calendar") : new Intent();
            // A handed-in .ics file must reach the calendar import screen through the manifest's
            // filters.
            if (handedIn) assertEquals(Tools_Import_ICS.class.getName(), app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
            Tools_Import_ICS a = Robolectric.buildActivity(Tools_Import_ICS.class, intent).setup().get();
            if (!handedIn) {
                a.findViewById(R.id.main_options_import_cmdFilePicker).performClick();
                pick("invite.ics");
            }
            assertEquals("1 events\n", confirmImport(a));
            // Unlike a handed-in content copy, the .ics file itself is kept.
            assertTrue(file.exists());
            return shadowOf(a).getNextStartedActivity();
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void icsEventLandsOnItsDayAndTimeAndOpensItemView() throws Exception {
        Intent view = importIcs("Australia/Sydney", "DTSTART;TZID=Australia/Perth:20240307T090000\r\nDTEND;TZID=Australia/Perth:20240307T100000", true);
        assertEquals(Item_View.class.getName(), view.getComponent().getClassName());
        // The started view carries the item type and the new row's _id, used below to read that
        // row.
        assertEquals(2, view.getIntExtra("ItemType", 0));
        int id = view.getIntExtra("ItemID", 0);
        // 09:00 in Perth is 12:00 in Sydney, stored as 11200. The escaped comma and newline are
        // unescaped, the folded line joins with one space, the location follows after a blank
        // line, the alarm text is not in the notes and the URL loses its scheme and trailing
        // slash.
        assertEquals("Team meeting, weekly|20240307|20240307|0|11200|Agenda<br>First item and more<br><br>Room 1|example.com/meet|1;",
                query("SELECT summary, item_date2, item_date2_end, all_day, item_time2, notes, contact_website, item_date_fixed FROM annual_items WHERE _id=" + id));

        importIcs("Australia/Sydney", "DTSTART;TZID=\"W. Australia Standard Time\":20240308T090000", false);
        // The Windows-style zone name gives the same 12:00 as Perth.
        assertEquals("20240308|11200;", query("SELECT item_date2, item_time2 FROM annual_items WHERE item_date2=20240308"));
    }

    @Test
    public void icsAllDayEventKeepsItsDatesWestOfGmt() throws Exception {
        importIcs("America/New_York", "DTSTART;VALUE=DATE:20240307\r\nDTEND;VALUE=DATE:20240309", false);
        // DTEND of an all-day event is exclusive, so the stored end is the day before it, and both
        // dates stay put although New York is west of GMT.
        assertEquals("20240307|20240308|1;", query("SELECT item_date2, item_date2_end, all_day FROM annual_items"));
    }

    @Test
    public void icsEventOnTheDayTheClocksChangeKeepsItsHour() throws Exception {
        // 9:00 in London is 20:00 in Sydney after the clocks go back, 19:00 after they go forward
        importIcs("Australia/Sydney", "DTSTART;TZID=Europe/London:20241027T090000", false);
        importIcs("Australia/Sydney", "DTSTART;TZID=Europe/London:20240331T090000", true);
        // Ordered by date, so the March event comes first with 19:00 and the October one second
        // with 20:00.
        assertEquals("20240331|11900;20241027|12000;", query("SELECT item_date2, item_time2 FROM annual_items ORDER BY item_date2"));
    }

    @Test
    public void icsTimeWithoutAZoneIsTheDevicesOwnAndOneEndingInZIsUtc() throws Exception {
        importIcs("America/New_York", "DTSTART:20240307T090000", false);
        importIcs("America/New_York", "DTSTART:20240308T090000Z", true);
        // A floating 09:00 stays 09:00 on the device; 09:00 UTC is 04:00 in New York before its
        // clocks go forward, stored as 10400.
        assertEquals("20240307|10900;20240308|10400;", query("SELECT item_date2, item_time2 FROM annual_items ORDER BY item_date2"));
    }

    @Test
    public void icsHandedInContentIsImportedFromACopyThatIsThenRemoved() throws Exception {
        Uri uri = Uri.parse("content://mail.attachments/7");
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(String.format(ICS, "DTSTART;VALUE=DATE:20240307").getBytes()));
        Tools_Import_ICS a = Robolectric.buildActivity(Tools_Import_ICS.class, new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "text/calendar")).setup().get();
        // A handed-in .ics stream is copied into the external cache folder under a fixed name, as
        // for .vcs.
        File copy = new File(app.getExternalCacheDir(), "pm_import.ics");
        assertEquals(copy.getPath(), text(a, R.id.main_options_import_txtBackupFile));
        assertEquals("1 events\n", confirmImport(a));
        // The cache copy is removed after the import, unlike a picked or handed-in .ics file.
        assertFalse(copy.exists());
    }
}
