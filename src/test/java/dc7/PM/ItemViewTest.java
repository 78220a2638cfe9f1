/*
 * Robolectric tests that open saved items in the item view and check what it shows and what its
 * menu does. Most tests save rows through ItemDatabase or the reminder editor, start Item_View
 * with a type and id, and read labels, chips, icons and toolbar menu entries. Menu actions are
 * checked through the intents, services, alarms, dialogs, clipboard and rows they leave behind.
 * Some actions start Main_Blank for a result; relay() runs it and hands its result back so the
 * view refreshes. Each test opens the database before it runs and closes it after.
 */
package dc7.PM;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import app.calendar.AppUtils;
import app.calendar.DateTimeUtils;
import app.calendar.ItemDatabase;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.chip.ChipGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * The item view (Item_View and the fragment it shares with Main and Calendar_Main) and Main_Blank's relay.
 * Items are saved through ItemDatabase's save methods and the reminder editor.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemViewTest {
    /**
     * Both fields are created once per test instance, and JUnit makes a new instance for each
     * test, so each test gets its own database handle.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ItemDatabase db = new ItemDatabase(app);

    @Before
    public void open() throws Exception {
        // Every helper and test writes through db, so it must be open before any save call.
        db.openDatabase(false);
        // Without this the view's content URIs could be built from an earlier test's data folders
        // rather than this test's.
        forgetFileProviderRoots();
    }

    /** FileProvider caches its roots statically, from the first test's data folders; each test forgets them. */
    static void forgetFileProviderRoots() throws Exception {
        // The cache is a private static field, so it is made accessible and read with a null
        // receiver; clearing the map makes the next URI lookup rebuild its roots.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** Writes a small PNG at file and lets the app read images, as a granted storage request does. */
    static File photo(File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank 200 by 100 bitmap gives the view a real image to decode and show as a
            // thumbnail.
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Without this grant the view is not expected to show the image, as the image tests depend
        // on it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AppUtils.READ_STORAGE_PERMISSION.permission);
        return file;
    }

    @After
    public void close() {
        db.close();
    }

    /**
     * The due date is one day ahead, so due labels end in "(Tomorrow)". Passing the same uid twice
     * lets the edit test rewrite the row already on screen: it expects the view to show the second
     * summary after the editor returns.
     */
    private long task(String uid, String summary, String notes, String tags, String image) {
        return db.saveTaskItem(uid, "0", summary, null, "0", null, "" + AppUtils.dayOffsetMillis(1), null, null, null, 0,
                notes, "Call first", "1", tags, image);
    }

    private long project(String summary) {
        // The arguments here yield the "In progress (37%)" status and a due date three days after
        // today, which otherwise-typed tests assert.
        return db.saveGoalItem(null, "0", summary, "" + AppUtils.todayMillis(), "" + AppUtils.dayOffsetMillis(3), null, null, null, 0,
                null, null, "1", "1", "3", "8", null, null, null);
    }

    /** A reminder for tomorrow, saved through its editor; returns its id. */
    private static int reminder(String summary) {
        // setup() runs the editor through create, start and resume, so its fields and menu exist
        // before the summary is typed.
        Reminder_Edit edit = Robolectric.buildActivity(Reminder_Edit.class).setup().get();
        edit.txtSummary.setText(summary);
        edit.findViewById(R.id.item_edit_DueOptions_Tomorrow).performClick();
        shadowOf(edit).clickMenuItem(R.id.mnuItemEdit_Save);
        // The id is read from the editor's result intent; 0 comes back if the save set no
        // "item_id" extra.
        return shadowOf(edit).getResultIntent().getIntExtra("item_id", 0);
    }

    /**
     * With returnResult true, the view reports its result to its caller; the edit and delete tests
     * check for RESULT_OK, and the edit test expects Copy to be hidden.
     */
    private ActivityController<Item_View> view(int type, long id, boolean returnResult) {
        Intent intent = new Intent(app, Item_View.class).putExtra("ItemType", type).putExtra("ItemID", (int) id)
                .putExtra("set_return_result", returnResult);
        ActivityController<Item_View> c = Robolectric.buildActivity(Item_View.class, intent).setup();
        // Idling the main looper runs work the view posts while loading, so labels are filled
        // before the caller reads them.
        shadowOf(getMainLooper()).idle();
        return c;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static Menu menu(Activity a) {
        return ((Toolbar) a.findViewById(R.id.main_preview_toolbar)).getMenu();
    }

    private static void tap(Activity a, int menuId) {
        // Asserting visibility first makes a hidden entry fail the test instead of firing an
        // action the user could not reach.
        assertTrue(menu(a).findItem(menuId).isVisible());
        menu(a).performIdentifierAction(menuId, 0);
        // Menu actions post follow-up work such as starting services or dialogs; idling runs it
        // before the caller checks.
        shadowOf(getMainLooper()).idle();
    }

    /** Runs Main_Blank as started for a result and hands its result back to the host. */
    private static void relay(Activity host, IntentForResult started) {
        // setup() must leave Main_Blank finishing, since it only hands a result back; the assert
        // catches a blank that stays open.
        Main_Blank blank = Robolectric.buildActivity(Main_Blank.class, started.intent).setup().get();
        assertTrue(blank.isFinishing());
        // The host gets Main_Blank's own result code and data, as the platform would deliver them,
        // and re-renders its item.
        shadowOf(host).receiveResult(started.intent, shadowOf(blank).getResultCode(), shadowOf(blank).getResultIntent());
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Depth-first search in child order; the first TextView whose text contains the substring
     * wins, so a short text may match a longer label first.
     */
    private static View find(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        // Null means no TextView in the subtree contains the text.
        return null;
    }

    /** The first alarm whose service intent's action starts with the prefix, or null. */
    private ShadowAlarmManager.ScheduledAlarm alarm(String actionPrefix) {
        // Alarms are checked in the order the shadow returns them, and each saved intent is read
        // back from its PendingIntent.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getAction().startsWith(actionPrefix)) return alarm;
        }
        return null;
    }

    /** Taps the week's row that shows the text, as the user does. */
    private static void tapRow(Calendar_Main cal, String text) {
        // The text must be shown in the week's list, and some ancestor of its label must carry the
        // click listener; the loop climbs parents to find it.
        View row = find(cal.findViewById(R.id.main_items), text);
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        row.performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void eachTypeShowsItsSummaryAndIconWithTheNumericIdsKept() {
        // Two days ahead keeps every dated item in the future.
        long day = AppUtils.dayOffsetMillis(2);
        // Each row holds the item type the view is started with, the id returned by the save call,
        // and the resource id its icon must be created from. The flight's icon is checked through
        // its named drawable, the rest through literal ids.
        long[][] items = {
                {0, task(null, "Plain task", null, null, null), 2131230849},
                {0, db.saveTaskItem(null, "0", "Recurring task", null, "1", null, null, null, null, null, 0, null, null, null, null, null), 2131230850},
                {1, project("Project"), 2131230845},
                {2, db.saveAnnualItem(null, null, "Fixed event", null, null, null, null, null, null, null, null, null,
                        "" + day, null, null, null, null, null, null, 0, true, null, null), 2131230841},
                {2, db.saveAnnualItem(null, null, "Anniversary", null, null, null, null, null, null, null, null, null,
                        "" + day, null, null, null, null, null, null, 0, false, null, null), 2131230842},
                {2, db.saveAnnualItem(null, null, "Tom birthday", null, null, null, null, null, null, null, null, null,
                        "" + day, null, null, null, null, null, null, 0, false, null, null), 2131230843},
                {2, db.saveTravelEntry(null, "Trip", null, "" + day, "" + AppUtils.dayOffsetMillis(4), null, null), 2131230844},
                {3, db.saveWeeklyItem(null, "Recurring", null, null, null, null, null, 0, "1", null, null, null, null, null, null,
                        null, null, null, null, null, null), 2131230846},
                {4, db.saveNoteItem(null, "Note", null, null, null, null, null), 2131230847},
                {5, reminder("Reminder"), 2131230848},
                {7, db.saveTravelItem("o1", null, null, "O", null, "Other travel", null, null, null, null, null, null, null, null, null,
                        null, null, null, null, "" + day, null, null, null, null), 2131230851},
                {7, db.saveTravelItem("f1", null, null, "F", null, "Flight", null, null, null, null, null, null, null, null, null,
                        null, null, null, null, "" + day, null, null, null, null), R.drawable.ic_item_travel_flights},
                {8, db.saveDiveItem("d1", "Dive", null, "" + day, null, null, null, null, null, null, null, null, null, null, null,
                        null, null, null, null), 2131230840},
        };
        // Summaries run in the same order as the rows above, so index i matches both arrays.
        String[] summaries = {"Plain task", "Recurring task", "Project", "Fixed event", "Anniversary", "Tom birthday", "Trip",
                "Recurring", "Note", "Reminder", "Other travel", "Flight", "Dive"};
        for (int i = 0; i < items.length; i++) {
            Item_View a = view((int) items[i][0], items[i][1], false).get();
            assertEquals(summaries[i], text(a, R.id.main_preview_lblSummary));
            ImageView icon = a.findViewById(R.id.item_view_fragment_imgItemType);
            // The summary is the assertion message, so a failure names the item whose icon
            // differs.
            assertEquals(summaries[i], items[i][2], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void taskShowsStatusDueDateFocusNotesWithStrikethroughTagsAndImages() throws Exception {
        // The file sits at the external storage root, which the expected content URI below maps to
        // "storage/photo.png".
        File png = photo(new File(Environment.getExternalStorageDirectory(), "photo.png"));
        // The notes hold HTML markup and the tags string holds two hash tags, so the view must
        // render the strike tag as a span and split the tags into chips.
        long id = task(null, "Plan trip", "<s>old</s> plan", "#home#work", png.getPath());

        Item_View a = view(0, id, false).get();

        assertEquals("In progress", text(a, R.id.main_preview_lblStatus));
        // The pattern allows any weekday and month names and any further date text, and only fixes
        // the "Due: " prefix and the "(Tomorrow)" suffix.
        assertTrue(text(a, R.id.main_preview_lblDueDate), text(a, R.id.main_preview_lblDueDate).matches("Due: \\w+ \\d+ \\w+.* \\(Tomorrow\\)"));
        assertEquals("Call first", text(a, R.id.main_preview_lblCurrentFocus));
        Spanned notes = (Spanned) ((TextView) a.findViewById(R.id.main_preview_lblDetails)).getText();
        // Trimmed, because the rendered HTML may carry extra whitespace at the ends.
        assertEquals("old plan", notes.toString().trim());
        StrikethroughSpan[] struck = notes.getSpans(0, notes.length(), StrikethroughSpan.class);
        assertEquals(1, struck.length);
        // The span must cover exactly the text that was inside the strike tag, not the rest of the
        // note.
        assertEquals("old", notes.subSequence(notes.getSpanStart(struck[0]), notes.getSpanEnd(struck[0])).toString());

        ChipGroup tags = a.findViewById(R.id.main_preview_layTags_Items);
        // "#home#work" becomes two chips, in the order written.
        assertEquals(2, tags.getChildCount());
        assertEquals("#work", ((TextView) tags.getChildAt(1)).getText().toString());

        FlexboxLayout images = a.findViewById(R.id.main_preview_layImages_Items);
        assertEquals(View.VISIBLE, a.findViewById(R.id.main_preview_layImages).getVisibility());
        // Tapping the first thumbnail opens the image in an outside viewer, started for a result.
        images.getChildAt(0).performClick();
        IntentForResult open = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(40, open.requestCode);
        assertEquals(Intent.ACTION_VIEW, open.intent.getAction());
        assertEquals("image/*", open.intent.getType());
        // The path comes through FileProvider rather than a file URI.
        assertEquals("content://dc7.PM.FileProvider/storage/photo.png", open.intent.getData().toString());
    }

    @Test
    public void otherTypesShowTheirDatesStatusAndDetails() {
        Item_View project = view(1, project("Project"), false).get();
        // The percentage follows from the progress values saved by project().
        assertEquals("In progress (37%)", text(project, R.id.main_preview_lblStatus));
        assertTrue(text(project, R.id.main_preview_lblStartDate).startsWith("Start: "));
        // The project is due three days after today, so the due label counts "(3 days)".
        assertTrue(text(project, R.id.main_preview_lblDueDate).endsWith("(3 days)"));

        long weekly = db.saveWeeklyItem(null, "Gym", null, null, null, null, null, 0, "1", null, "1", null, null, null, null,
                null, null, "1", "14", null, null);
        // The label compresses the repeat rule into a count of weeks and a seven-character day
        // mask in which each unselected day shows as a dash.
        assertEquals("every 2 weeks on M-W----", text(view(3, weekly, false).get(), R.id.main_preview_lblDueDate));

        Calendar wedding = Calendar.getInstance();
        wedding.setTimeInMillis(AppUtils.dayOffsetMillis(2));
        // The date is moved two days ahead and then back eight years, so the anniversary is still
        // upcoming this year and the label counts eight years since the original year.
        wedding.add(Calendar.YEAR, -8);
        long annual = db.saveAnnualItem(null, null, "Wedding", null, null, null, null, null, null, null, null, null,
                "" + wedding.getTimeInMillis(), null, null, "1", null, null, null, 0, false, null, null);
        assertTrue(text(view(2, annual, false).get(), R.id.main_preview_lblDueDate).endsWith("\n8 years (" + wedding.get(Calendar.YEAR) + ")"));

        Item_View reminder = view(5, reminder("Pay rent"), false).get();
        assertTrue(text(reminder, R.id.main_preview_lblDueDate).endsWith("(Tomorrow)"));

        long dive = db.saveDiveItem("d1", "Reef", "Egypt", "" + AppUtils.todayMillis(), null, "Blue Dive", "1", null, null, "45", "20",
                null, null, null, null, null, null, null, null);
        Item_View d = view(8, dive, false).get();
        // Depth and time come from the "20" and "45" arguments, and the country from the third
        // argument; the type line comes from the other saved fields.
        assertEquals("Depth: 20 m\nTime: 45 min\n\nType: Boat dive / Deep dive\nCountry: Egypt", text(d, R.id.main_preview_lblDetails).trim());
        // The dive site's name is shown in its own name label, apart from the summary.
        assertEquals("Blue Dive", text(d, R.id.item_view_fragment_lblName));

        long header = db.saveTravelItem("h1", null, null, "H", null, "Day 1", "Rome", null, null, null, null, null, null, null, null,
                null, null, null, null, "" + AppUtils.todayMillis(), null, null, null, null);
        Item_View h = view(7, header, false).get();
        // A travel header shows its second text as a separate summary line, which must be visible.
        assertEquals("Rome", text(h, R.id.main_preview_lblSummary2));
        assertEquals(View.VISIBLE, h.findViewById(R.id.main_preview_lblSummary2).getVisibility());
    }

    @Test
    public void contactRowsSendTheirIntents() {
        // The item has a phone, email, website, address and coordinates, plus a start time and a
        // length, so every contact row and the time label are filled.
        long id = db.saveAnnualItem(null, null, "Dinner", "Booked", null, "Luigi", "012 345", "a@b.c", "luigi.example",
                "1 Main St & Co", "51.5", "-0.1", "" + AppUtils.dayOffsetMillis(2), null, null, null, "0",
                "" + DateTimeUtils.getSentinelMillis(10, 0), "90", 0, true, null, null);
        Item_View a = view(2, id, false).get();
        assertEquals("Booked", text(a, R.id.main_preview_lblStatus));
        // Start 10:00 plus the 90 saved as its length gives the 11:30 end; the label keeps a
        // trailing space.
        assertEquals("10:00 - 11:30 ", text(a, R.id.main_preview_lblTime));
        assertEquals(View.VISIBLE, a.findViewById(R.id.main_preview_layDetailsHeading).getVisibility());

        int[] rows = {R.id.item_view_fragment_layContactDetails_Phone, R.id.item_view_fragment_layContactDetails_Website,
                R.id.item_view_fragment_layContactDetails_Address, R.id.item_view_fragment_layContactDetails_Coordinates};
        String[] actions = {Intent.ACTION_DIAL, Intent.ACTION_VIEW, Intent.ACTION_VIEW, Intent.ACTION_VIEW};
        // The dialed number has its space removed, the website gets an http scheme, and the
        // address is query-encoded, with spaces as "+" and "&" as "%26".
        String[] uris = {"tel:012345", "http://luigi.example", "geo:0,0?q=1+Main+St+%26+Co", "geo:0,0?q=51.5,-0.1"};
        for (int i = 0; i < rows.length; i++) {
            a.findViewById(rows[i]).performClick();
            Intent sent = shadowOf(a).getNextStartedActivity();
            assertEquals(actions[i], sent.getAction());
            assertEquals(uris[i], sent.getData().toString());
        }
        // Email is checked apart from the loop: it sends ACTION_SEND with the address in
        // EXTRA_EMAIL, not a URI.
        a.findViewById(R.id.item_view_fragment_layContactDetails_Email).performClick();
        Intent mail = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"a@b.c"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void editRefreshesTheViewAndReportsTheResult() {
        long id = task("u1", "Old summary", null, null, null);
        Item_View a = view(0, id, true).get();
        // The view started with returnResult true hides Copy.
        assertFalse("read-only view offers no copy", menu(a).findItem(R.id.mnuItemView_Copy).isVisible());

        tap(a, R.id.mnuItemView_Edit);
        IntentForResult edit = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Task_Edit.class.getName(), edit.intent.getComponent().getClassName());
        // The editor is started for a result with the item's row id under "_id", so the view can
        // refresh when it returns.
        assertEquals(70, edit.requestCode);
        assertEquals((int) id, edit.intent.getIntExtra("_id", 0));

        // Same uid as the shown row, so this rewrites that row before the editor's result arrives.
        task("u1", "New summary", null, null, null);
        // Delivering RESULT_OK makes the view reload the row; idling lets that reload finish
        // before the summary is read.
        shadowOf(a).receiveResult(edit.intent, Activity.RESULT_OK, new Intent());
        shadowOf(getMainLooper()).idle();
        assertEquals("New summary", text(a, R.id.main_preview_lblSummary));
        // The view passes the edit on to its own caller as RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void copyAndReorderAreOfferedOutsideTheReadOnlyView() {
        db.saveTaskItem(null, "0", "Task", null, "0", null, "" + AppUtils.todayMillis(), null, null, null, 0, null, null, "1", null, null);
        long travelId = db.saveTravelItem("f1", null, null, "F", null, "Flight", null, null, null, null, null, null, null, null, null,
                null, null, null, null, "" + AppUtils.todayMillis(), null, null, null, null);
        // Calendar_Main hosts the same fragment and toolbar; a tapped week row fills them, and
        // there Copy is offered.
        Calendar_Main cal = Robolectric.buildActivity(Calendar_Main.class).setup().get();
        shadowOf(getMainLooper()).idle();
        tapRow(cal, "Task");
        tap(cal, R.id.mnuItemView_Copy);
        IntentForResult copy = shadowOf(cal).getNextStartedActivityForResult();
        assertEquals(Task_Edit.class.getName(), copy.intent.getComponent().getClassName());
        // Copying starts the task editor with the "copy" extra set to "Y" on top of the item's
        // data.
        assertEquals("Y", copy.intent.getStringExtra("copy"));
        assertEquals(70, copy.requestCode);

        tapRow(cal, "Flight");
        // The flight row hides Copy but offers Reorder, which starts the sort-order editor for its
        // row id.
        assertFalse(menu(cal).findItem(R.id.mnuItemView_Copy).isVisible());
        tap(cal, R.id.mnuItemView_Reorder);
        IntentForResult reorder = shadowOf(cal).getNextStartedActivityForResult();
        assertEquals(Travel_Edit_SortOrder.class.getName(), reorder.intent.getComponent().getClassName());
        assertEquals((int) travelId, reorder.intent.getIntExtra("_id", 0));
        assertEquals(70, reorder.requestCode);
    }

    @Test
    public void deleteRemovesAlertAndRowThenReturnsOk() {
        int id = reminder("Gym");
        // Saving a reminder schedules a setup alarm; running Main_Service with that alarm's intent
        // schedules the alarm that shows the alert, which the delete must later cancel.
        Robolectric.buildService(Main_Service.class, shadowOf(alarm(Main_Service.ACTION_ALERT_SETUP_NEXT).operation).getSavedIntent())
                .create().startCommand(0, 1);
        assertNotNull(alarm(Main_Service.ACTION_ALERT_SHOW));
        Item_View a = view(5, id, true).get();
        tap(a, R.id.mnuItemView_Delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();

        // The row is gone as soon as the dialog closes, before the removal service runs.
        assertNull(db.findRowById("reminder_items", id));
        Intent remove = shadowOf(app).getNextStartedService();
        // Deleting also starts a service to remove the reminder's alert, with the row id under
        // "ItemID".
        assertEquals("dc7.PM.Alert_Remove", remove.getAction());
        assertEquals(id, remove.getIntExtra("ItemID", 0));
        // run as the system runs it: the reminder's alarm is cancelled
        Robolectric.buildService(Main_Service.class, remove).create().startCommand(0, 1);
        assertNull(alarm(Main_Service.ACTION_ALERT_SHOW));
        // After a delete the view closes and reports RESULT_OK to its caller.
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void flagAndUnflagWriteTheRowAndRefreshThroughMainBlank() {
        long id = task(null, "Task", null, null, null);
        Item_View a = view(0, id, false).get();
        // An unflagged task offers Flag but not Unflag.
        assertFalse(menu(a).findItem(R.id.mnuItemView_Unflag).isVisible());

        tap(a, R.id.mnuItemView_Flag);
        IntentForResult refresh = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(40, refresh.requestCode);
        android.database.Cursor row = db.findRowById("task_items", (int) id);
        // The flag is written to the row at once; the view itself only changes after the
        // Main_Blank relay.
        assertEquals(1, row.getInt(row.getColumnIndex("flagged")));
        row.close();
        relay(a, refresh);
        // After the relay the flag icon shows.
        assertEquals(View.VISIBLE, a.findViewById(R.id.main_preview_imgFlagged).getVisibility());

        tap(a, R.id.mnuItemView_Unflag);
        relay(a, shadowOf(a).getNextStartedActivityForResult());
        // Unflagging goes through the same relay and hides the icon again.
        assertEquals(View.GONE, a.findViewById(R.id.main_preview_imgFlagged).getVisibility());
    }

    @Test
    public void ringingAlertOffersSnoozeDismissAndDismissDelete() {
        int id = reminder("Pay rent");
        ContentValues ringing = new ContentValues();
        // The row is marked as a ringing alert so the view offers the snooze and dismiss entries.
        ringing.put("reminder_notified", 2);
        db.updateRowById(id, "reminder_items", ringing);
        Item_View a = view(5, id, false).get();
        // Clearing earlier services makes getNextStartedService below return only the services
        // these taps start.
        shadowOf(app).clearStartedServices();

        int[] snoozes = {R.id.mnuItemView_Snooze_05, R.id.mnuItemView_Snooze_10, R.id.mnuItemView_Snooze_15,
                R.id.mnuItemView_Snooze_30, R.id.mnuItemView_Snooze_60};
        // Minutes match the snooze entries by index.
        int[] minutes = {5, 10, 15, 30, 60};
        for (int i = 0; i < snoozes.length; i++) {
            tap(a, snoozes[i]);
            Intent snooze = shadowOf(app).getNextStartedService();
            assertEquals("dc7.PM.Alert_Snooze.", snooze.getAction());
            assertEquals(minutes[i], snooze.getIntExtra("ItemSnoozeTime", 0));
            assertEquals(id, snooze.getIntExtra("ItemID", 0));
            // Each snooze also starts the refresh relay for a result; it is consumed here but not
            // run.
            assertEquals(40, shadowOf(a).getNextStartedActivityForResult().requestCode);
        }

        tap(a, R.id.mnuItemView_Snooze_Dismiss);
        Intent dismiss = shadowOf(app).getNextStartedService();
        assertEquals("dc7.PM.Alert_Dismiss.", dismiss.getAction());
        assertEquals(5, dismiss.getIntExtra("ItemType", -1));
        // Plain dismiss sends "ItemDelete" false, so the reminder row stays.
        assertFalse(dismiss.getBooleanExtra("ItemDelete", true));

        tap(a, R.id.mnuItemView_Snooze_DismissDelete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertNull(db.findRowById("reminder_items", id));
    }

    @Test
    public void shareAsAttachmentTextAndClipboard() throws Exception {
        long id = project("Garden");
        Item_View a = view(1, id, false).get();

        tap(a, R.id.mnuItemView_ShareAsAttachment);
        // The started activity wraps the real send intent in EXTRA_INTENT, so the test reads the
        // inner intent.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Garden", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The attachment is written to the external cache and shared through its content URI.
        assertEquals(Uri.parse("content://dc7.PM.FileProvider/cache/pm_project.vcs"), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(new String(Files.readAllBytes(new File(app.getExternalCacheDir(), "pm_project.vcs").toPath())).contains("Garden"));

        tap(a, R.id.mnuItemView_ShareAsText);
        Intent text = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String shared = text.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.startsWith("Garden\nStart: "));
        // The first and last index of "Start: " must match, so the start date appears exactly once
        // in the shared text.
        assertEquals("the start date is shared once", shared.indexOf("Start: "), shared.lastIndexOf("Start: "));
        assertTrue(shared, shared.contains("\nDue: "));

        tap(a, R.id.mnuItemView_ShareToClipboard);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard gets the same text as the text share, followed by a toast.
        assertEquals(shared, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Item copied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void missingRowShowsItemNotFound() {
        // No row with id 999 is saved, so the view shows its placeholder, an empty menu and no
        // image area.
        Item_View a = view(0, 999, false).get();
        assertEquals("(item not found)", text(a, R.id.main_preview_lblSummary));
        assertEquals(0, menu(a).size());
        assertEquals(View.GONE, a.findViewById(R.id.main_preview_layImages).getVisibility());
    }

    @Test
    public void updateViewAgainShowsTheNextItemsMenuOnceAndItsImages() throws Exception {
        File png = photo(new File(Environment.getExternalStorageDirectory(), "photo.png"));
        long withImage = task(null, "With image", null, null, png.getPath());
        long plain = task(null, "Plain", null, null, null);
        // Type -1 and id 0 name no item, so the view opens empty and the test drives its fragment
        // directly.
        Item_View a = view(-1, 0, false).get();
        Item_View_fragment f = (Item_View_fragment) a.getSupportFragmentManager().findFragmentById(R.id.main_preview);

        // Set item args, then updateView: the args take effect only when updateView runs.
        f.setItemArgs(0, (int) withImage, false, true);
        f.updateView();
        assertEquals(View.VISIBLE, a.findViewById(R.id.main_preview_layImages).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.main_preview_layImages_Items).getVisibility());
        int entries = menu(a).size();

        f.setItemArgs(0, (int) plain, false, true);
        f.updateView();
        assertEquals("Plain", text(a, R.id.main_preview_lblSummary));
        // The menu size must stay the same after moving to the next item, so updateView does not
        // add the entries a second time.
        assertEquals(entries, menu(a).size());

        // Deleting under the fragment and updating again falls back to the placeholder and clears
        // the menu.
        db.deleteRowById((int) plain, "task_items");
        f.updateView();
        assertEquals("(item not found)", text(a, R.id.main_preview_lblSummary));
        assertEquals(0, menu(a).size());
    }

    @Test
    public void rowDeletedWhileShownIsReportedAndTheViewRefreshes() {
        long id = task(null, "Task", null, null, null);
        Item_View a = view(0, id, false).get();
        // The row goes away while the view still shows it.
        db.deleteRowById((int) id, "task_items");

        tap(a, R.id.mnuItemView_Edit);
        IntentForResult notFound = shadowOf(a).getNextStartedActivityForResult();
        // Edit on a missing row starts Main_Blank for a result with the message under
        // "Refresh_Message" instead of opening the editor.
        assertEquals(50, notFound.requestCode);
        assertEquals("Item not found", notFound.intent.getStringExtra("Refresh_Message"));
        relay(a, notFound);
        // The relayed result re-renders the view, which now finds no row.
        assertEquals("(item not found)", text(a, R.id.main_preview_lblSummary));
    }

    @Test
    public void newIntentReplacesTheItemAndLeavingRefreshesBothWidgets() {
        long first = task(null, "First", null, null, null);
        long second = db.saveNoteItem(null, "Second", null, null, null, null, null);
        ActivityController<Item_View> c = view(0, first, false);
        // A new intent to the running activity replaces the task with the note, with no new
        // activity.
        c.newIntent(new Intent(app, Item_View.class).putExtra("ItemType", 4).putExtra("ItemID", (int) second));
        shadowOf(getMainLooper()).idle();
        assertEquals("Second", text(c.get(), R.id.main_preview_lblSummary));

        // Leaving the activity schedules widget refresh alarms; both widget classes must be among
        // their targets.
        c.pause().stop().destroy();
        List<String> widgets = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent refresh = shadowOf(alarm.operation).getSavedIntent();
            if ("dc7.PM.Widget_Refresh".equals(refresh.getAction())) widgets.add(refresh.getComponent().getShortClassName());
        }
        assertTrue(widgets.toString(), widgets.contains(".Widget_Items") && widgets.contains(".Widget_Countdown"));
    }
}
