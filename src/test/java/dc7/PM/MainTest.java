/*
 * Drives the app's main list screen as a user would, after saving rows through the app's own
 * ItemDatabase rather than through the screen. The data helpers open the one shared database
 * object, write a row and close it again, so an activity started afterwards reads what was saved.
 * The screen helpers start Main, run the main looper's queued work, and then read the adapter's
 * items, the menus and popups, the latest dialog, the snackbar text and the intents, services and
 * alarms the screen started. Each test seeds rows, starts the screen, acts through these helpers
 * and asserts on list text, stored columns or started components. The helpers that act on the
 * screen idle the looper afterwards, because list reloads, dialogs and snackbars arrive through
 * posted work.
 */
package dc7.PM;

import static android.os.Looper.getMainLooper;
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
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.chip.ChipGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;

import app.calendar.AppUtils;
import app.calendar.DateTimeUtils;
import app.calendar.ItemDatabase;
import app.calendar.ItemRow;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    /**
     * The application every helper uses to build intents, read preferences and reach system
     * services.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One database object for the whole test; each use opens it and closes it again, so it is not
     * held open while the screen queries its own data.
     */
    private final ItemDatabase db = new ItemDatabase(app);

    /** The trip spinner reports its selection after layout, as on a device, not at once. */
    @Before
    public void realSpinner() throws Exception {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        ItemViewTest.forgetFileProviderRoots();
    }

    /** Lets this test's snackbar time out, since the snackbar queue outlives the test. */
    @After
    public void settle() {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        // System properties are shared by the whole JVM, so clearing this stops later test classes
        // from inheriting the real spinner selection.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    // --- data saved through the app's own code

    private ItemDatabase db() {
        // The caller must pass the save's returned row id to saved(), which closes the database
        // this opened.
        db.openDatabase(false);
        return db;
    }

    private int saved(long rowId) {
        // Closing here is what pairs with db(), so every data helper is written as
        // saved(db().saveXxx(...)).
        db.close();
        // Row ids are narrowed to int because the screen passes item ids as int "ItemID" extras
        // and keeps selectedItemId as an int.
        return (int) rowId;
    }

    private static String day(int offset) {
        // The save methods take their date columns as strings, so the day's millisecond value is
        // turned into its decimal text.
        return "" + AppUtils.dayOffsetMillis(offset);
    }

    private int task(String summary, Integer dueIn, String flagged, String tags) {
        // A null dueIn leaves the due date empty, which the tests see listed under "[No due
        // date]"; otherwise the due date is that many days from today, negative for the past.
        return saved(db().saveTaskItem(null, flagged, summary, null, null, null, dueIn == null ? null : day(dueIn), null,
                null, null, 0, null, null, null, tags, null));
    }

    private int note(String summary, String tags) {
        // The fixed arguments are the same for every note these tests save, so all of them share
        // one group header in the notes list.
        return saved(db().saveNoteItem(null, summary, "0", null, "1", tags, null));
    }

    private int reminder(String summary, boolean enabled) {
        // The builder supplies the schedule columns (enabled flag, tomorrow's date, a 9:00 time);
        // the remaining columns are added by hand before the row goes to saveRow.
        ContentValues values = DateTimeUtils.buildReminderValues(enabled, 1, day(1), "" + DateTimeUtils.getSentinelMillis(9, 0));
        values.put("summary", summary);
        values.put("flagged", 0);
        // Stored as a date key for the same day that day(1) passes to the builder, so the row's
        // two dates agree.
        values.put("item_date", AppUtils.toDateKey(AppUtils.dayOffsetMillis(1)));
        values.put("last_updated", 0);
        // An enabled reminder is listed under "[Current]" and a disabled one under "[Completed]",
        // as the type-menu test checks.
        return saved(db().saveRow(0, "reminder_items", values));
    }

    private void travel(String uid, String header, String trip, String type, String summary, String summary2, int day) {
        // The day offset goes in twice: once as a date string through day() and once as its plain
        // number in a later column.
        saved(db().saveTravelItem(uid, header, trip, type, null, summary, summary2, null, null, null, null, null, null, null, null,
                null, null, null, null, day(day), "" + day, null, null, null));
    }

    private void dive(String uid, String summary, int day, String boat) {
        // The boat argument is "1" or "0"; the dive filter test shows only rows saved with "1"
        // surviving the boat filter.
        saved(db().saveDiveItem(uid, summary, null, day(day), null, null, boat, null, null, null, null, null, null, null, null,
                null, null, null, null));
    }

    // --- the screen as a user drives it

    private static void idle() {
        // Runs every task already queued on the main looper without moving the clock, so delayed
        // work such as a snackbar timeout stays pending.
        shadowOf(getMainLooper()).idle();
    }

    private Main start(Integer listType) {
        Intent intent = new Intent(app, Main.class);
        // Without the extra, Main chooses the list itself; the launcher test shows that default is
        // Tasks.
        if (listType != null) intent.putExtra("Startup_ItemsToShow", listType);
        // setup() carries the activity through create, start, post-create, resume and making it
        // visible, so menus and the list exist on return.
        Main main = Robolectric.buildActivity(Main.class, intent).setup().get();
        idle();
        return main;
    }

    private static List<String> rows(Main main) {
        List<String> out = new ArrayList<>();
        // Header rows are wrapped in brackets so an expected list such as "[Today]", "Buy milk"
        // tells headers from items.
        for (ItemRow row : main.adapter.items) out.add(row.isHeader ? "[" + row.summary + "]" : row.summary);
        return out;
    }

    private static View row(Main main, String summary) {
        idle();
        // Positions include header rows; a summary that is not listed gives -1, no view holder is
        // found and the caller gets a NullPointerException.
        int pos = rows(main).indexOf(summary);
        // RecyclerView only binds holders for positions laid out on screen, so the row is scrolled
        // into view and laid out before its holder is looked up.
        main.recyclerView.scrollToPosition(pos);
        idle();
        RecyclerView.ViewHolder holder = main.recyclerView.findViewHolderForAdapterPosition(pos);
        return holder.itemView;
    }

    private static void option(Main main, int id) {
        // Passing flags 0 runs the item's action as a tap on it would, whether it sits in the
        // toolbar or in the overflow.
        main.menu.performIdentifierAction(id, 0);
        idle();
    }

    private static void popup(int id) {
        // Robolectric records the popup menu most recently shown, so this must follow the action
        // that opens the popup.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        popup.getMenu().performIdentifierAction(id, 0);
        idle();
    }

    private static void pickType(Main main, int id) {
        ViewGroup toolbar = main.findViewById(R.id.main_toolbar);
        // Clicks every ImageButton child of the main toolbar, one of which opens the list-type
        // popup that popup() then acts on.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        popup(id);
    }

    private static void confirm(boolean ok) {
        idle();
        // Main's confirmation prompts are AlertDialogs, so the latest dialog is cast and its
        // positive or negative button pressed.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(ok ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
    }

    private static String snackbar(Main main) {
        idle();
        List<View> found = new ArrayList<>();
        // Snackbars are added into the coordinator layout; the last text view found is taken as
        // the newest one still attached, and null means none is shown.
        collect(main.findViewById(R.id.layCoordinatorLayout), found);
        return found.isEmpty() ? null : ((TextView) found.get(found.size() - 1)).getText().toString();
    }

    private static void collect(View view, List<View> found) {
        // Depth-first walk over the whole view tree, collecting every view with the snackbar's
        // text id.
        if (view.getId() == R.id.snackbar_text) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), found);
        }
    }

    /** A column of a saved row, or -1 when the row is gone. */
    private long value(String table, int id, String column) {
        // Opened and closed inside this method so the stored value is read after the screen's own
        // writes, without holding the database open.
        db.openDatabase(true);
        Cursor c = db.findRowById(table, id);
        // The column is read as a long because date keys and flags share this helper; a null
        // cursor means the row was deleted, giving -1.
        long value = c == null ? -1 : c.getLong(c.getColumnIndex(column));
        if (c != null) c.close();
        db.close();
        return value;
    }

    private List<String> alarms() {
        List<String> actions = new ArrayList<>();
        // Each alarm scheduled on the AlarmManager is reduced to its PendingIntent's action;
        // duplicates are kept so a test can count how often an action was scheduled.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            actions.add(shadowOf(alarm.operation).getSavedIntent().getAction());
        }
        return actions;
    }

    private void assertAlertRemoved(int itemType, int id) {
        // Each call consumes the next started service in start order, so two calls check two
        // removals in the order Main issued them.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals("dc7.PM.Alert_Remove", service.getAction());
        assertEquals(itemType, service.getIntExtra("ItemType", -1));
        // Item type and id must both match, so the alert removed belongs to that exact row.
        assertEquals(id, service.getIntExtra("ItemID", 0));
    }

    private static String text(Main main, int id) {
        idle();
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static void action(Main main, int id) {
        // Acts on the contextual action mode's menu, which exists only while a long press has
        // items selected; afterwards the tests expect actionMode to be null again.
        main.actionMode.getMenu().performIdentifierAction(id, 0);
        idle();
    }

    private static ShadowActivity.IntentForResult startedForResult(Main main) {
        // Consumes the next started-for-result intent, so repeated calls return successive starts
        // rather than the same one.
        return shadowOf(main).getNextStartedActivityForResult();
    }

    /** Runs the Main_Blank the preview started and hands its result back to Main. */
    private static void returnThroughBlank(Main main, ShadowActivity.IntentForResult started) {
        Main_Blank blank = Robolectric.buildActivity(Main_Blank.class, started.intent).setup().get();
        // Main gets Main_Blank's result code and data through its normal result path, so the
        // screen reacts as it would on a device.
        shadowOf(main).receiveResult(started.intent, shadowOf(blank).getResultCode(), shadowOf(blank).getResultIntent());
        idle();
    }

    // --- jobs

    @Test
    public void startsFromItsLauncherEntryAndListsSavedTasks() {
        // Three tasks: one overdue by two days, one due today and one with no due date.
        task("Pay rent", -2, null, null);
        task("Buy milk", 0, null, null);
        task("Someday", null, null, null);
        // The launch intent comes from the package's launcher entry, so this also checks Main is
        // what the launcher opens.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage("dc7.PM");
        assertEquals(Main.class.getName(), launch.getComponent().getClassName());
        Main main = Robolectric.buildActivity(Main.class, launch).setup().get();
        idle();

        assertEquals("Tasks", main.getSupportActionBar().getTitle());
        // Sections come in a fixed order that is not date order: no-due-date items first, then
        // overdue, then today.
        assertEquals(Arrays.asList("[No due date]", "Someday", "[Overdue]", "Pay rent", "[Today]", "Buy milk"), rows(main));
        // Index 4 counts the three rows and two headers before it, so it is the "Buy milk" row due
        // today.
        assertTrue(main.adapter.items.get(4).highlighted);
        assertEquals("Buy milk", ((TextView) row(main, "Buy milk").findViewById(R.id.list_item_main__summary)).getText());
        // Add is offered: at this narrow width it sits in the overflow beside Search and Filter
        MenuItemImpl add = (MenuItemImpl) main.menu.findItem(R.id.mnuMain_Add);
        assertTrue(add.isVisible());
        assertFalse(add.isActionButton());
        // showOverflowMenu returns true only when there is an overflow to open, which is where Add
        // sits here.
        assertTrue(((Toolbar) main.findViewById(R.id.main_toolbar)).showOverflowMenu());
        // Starting the screen schedules the next alert as an alarm.
        assertTrue(alarms().contains("dc7.PM.Alert_SetupNext"));
    }

    @Test
    public void theTypeMenuListsEachTypeWithItsHeaders() {
        // One saved item of each remaining list type: a project due tomorrow, an event today and a
        // recurring item starting yesterday.
        saved(db().saveGoalItem(null, "0", "Write book", null, day(1), null, null, null, 0, null, null, null, null, null, null, null, null, null));
        saved(db().saveAnnualItem(null, "0", "Conference", null, null, null, null, null, null, null, null, null, day(0), null, null, null,
                "1", null, null, 0, true, null, null));
        saved(db().saveWeeklyItem(null, "Stretch", "0", null, null, null, null, 0, null, null, null, null, null, null, null, day(-1), null,
                "0", "1", null, null));
        note("Shopping list", null);
        reminder("Call mum", true);
        // Two reminders, one enabled and one not, to show both reminder sections.
        reminder("Old call", false);
        Main main = start(null);

        pickType(main, R.id.menu_main_items_projects);
        assertEquals("Projects", main.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("[Tomorrow]", "Write book"), rows(main));
        pickType(main, R.id.menu_main_items_events);
        assertEquals(Arrays.asList("[Today]", "Conference"), rows(main));
        pickType(main, R.id.menu_main_items_recurring);
        assertEquals(Arrays.asList("[Current]", "Stretch"), rows(main));
        // The recurring row's details hold its repeat rule as text, with a leading space.
        assertEquals(" every day", main.adapter.items.get(1).details);
        pickType(main, R.id.menu_main_items_notes);
        assertEquals(Arrays.asList("[Group 1]", "Shopping list"), rows(main));
        pickType(main, R.id.menu_main_items_reminders);
        assertEquals("Reminders", main.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("[Current]", "Call mum", "[Completed]", "Old call"), rows(main));
        // the edition check keeps travel and dives out of the menu
        assertFalse(main.popupMenu.getMenu().findItem(R.id.menu_main_items_travel).isVisible());
        assertFalse(main.popupMenu.getMenu().findItem(R.id.menu_main_items_dives).isVisible());
    }

    @Test
    public void theStartListComesFromTheExtraAndTheSavedState() {
        // The extra alone chooses the first list shown.
        assertEquals("Reminders", start(5).getSupportActionBar().getTitle());

        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        pickType(controller.get(), R.id.menu_main_items_projects);
        // recreate() runs the save-instance-state path, so the picked list must survive in the
        // saved state rather than come from an extra, which this controller never had.
        controller.recreate();
        idle();
        assertEquals("Projects", controller.get().getSupportActionBar().getTitle());
    }

    @Test
    public void travelListsTheCurrentTripAndTheExtraToolbarViewsAndDeletesATrip() {
        Main main = start(7);
        // With no trips saved the travel list is empty and the trip toolbar stays hidden.
        assertEquals(View.GONE, main.extraToolbar.getVisibility());
        assertEquals(Arrays.asList(), rows(main));
        // Rome spans yesterday to two days ahead, so it covers today; Oslo ended over a month ago.
        saved(db().saveTravelEntry("tripA", "Rome", null, day(-1), day(2), null, null));
        int oslo = saved(db().saveTravelEntry("tripB", "Oslo", null, day(-40), day(-35), null, null));
        travel("dayA", "dayA", "tripA", "H", "Day 1", "Arrival", -1);
        travel("fA", "dayA", "tripA", "F", "Flight out", "", -1);
        travel("dayB", "dayB", "tripB", "H", "Day 1", "Fjords", -40);
        travel("hB", "dayB", "tripB", "A", "Old hotel", "", -40);
        // The screen is started again because these rows were saved after the first start.
        main = start(7);

        assertEquals("Travel", main.getSupportActionBar().getTitle());
        assertEquals(View.VISIBLE, main.extraToolbar.getVisibility());
        assertFalse(main.menu.findItem(R.id.mnuMain_Add).isVisible());
        Spinner trips = main.findViewById(R.id.main_toolbar_ItemCategory);
        // The trip covering today is the one selected on opening.
        assertTrue(trips.getSelectedItem().toString().startsWith("Rome ("));
        // Rows are compared from index 1, skipping the leading header row whose summary carries
        // the day header's second summary.
        assertEquals(Arrays.asList("Day 1", "Flight out"), rows(main).subList(1, 3));
        assertTrue(main.adapter.items.get(0).summary.endsWith(" | Arrival"));

        // With the real spinner selection on, picking the second trip reports the change only
        // after layout, hence the idle before reading rows.
        trips.setSelection(1);
        idle();
        assertEquals(Arrays.asList("Day 1", "Old hotel"), rows(main).subList(1, 3));
        main.extraToolbar.getMenu().performIdentifierAction(R.id.menu_main_extra_View, 0);
        ShadowActivity.IntentForResult view = startedForResult(main);
        assertEquals(125, view.requestCode);
        assertEquals(Item_View.class.getName(), view.intent.getComponent().getClassName());
        assertEquals(2, view.intent.getIntExtra("ItemType", -1));
        // The view action opens the viewer for the trip entry selected in the spinner, Oslo here.
        assertEquals(oslo, view.intent.getIntExtra("ItemID", 0));

        main.extraToolbar.getMenu().performIdentifierAction(R.id.menu_main_extra_Delete, 0);
        confirm(true);
        // Confirming the delete removes Oslo from the spinner, leaving only Rome.
        assertEquals(1, trips.getCount());
        assertTrue(rows(main).contains("Flight out"));
        // Four travel rows were saved; the two under the deleted trip go with it, leaving Rome's
        // two.
        assertEquals(2, ItemDatabase.queryColumnValues(app, "SELECT _id FROM travel_items", "_id").size());
    }

    @Test
    public void aTripWhoseEventIsGoneIsListedAndItsViewReportsNotFound() {
        // A travel row that points at a trip uid with no trip entry saved.
        travel("dayL", "dayL", "lost", "H", "Day 1", "Lisbon", 0);
        Main main = start(7);
        Spinner trips = main.findViewById(R.id.main_toolbar_ItemCategory);
        // The spinner still lists the orphaned rows, under a label instead of a trip name.
        assertEquals("Trip event not found", trips.getSelectedItem());
        assertEquals(Arrays.asList("Day 1"), rows(main).subList(1, 2));
        main.extraToolbar.getMenu().performIdentifierAction(R.id.menu_main_extra_View, 0);
        // no viewer: the latest start is still the permission request of the start-up
        assertEquals(400, startedForResult(main).requestCode);
        assertEquals("Item not found", snackbar(main));
    }

    @Test
    public void divesAreNumberedInDateOrderUnderTheirAgeHeaders() {
        dive("d1", "Reef", -400, "1");
        // Dive numbers follow date order over all dives: Cave, 500 days ago, is 1, Reef 2, Wreck
        // 3, while the list shows the newest first.
        dive("d2", "Wreck", -10, "0");
        dive("d3", "Cave", -500, "1");
        Main main = start(8);
        assertEquals("Dives", main.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("[Within last 3 months]", "3 | Wreck", "[Older than 1 year]", "2 | Reef", "1 | Cave"), rows(main));
    }

    /** True when the view, drawn on its screen as a device draws it, holds more than one colour. */
    private static boolean shows(Main main, View view) {
        // The whole window is drawn into a bitmap so the view is seen with whatever covers it, as
        // on a device; this needs native graphics mode.
        View screen = main.getWindow().getDecorView();
        Bitmap drawn = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(drawn));
        int[] at = new int[2];
        view.getLocationInWindow(at);
        HashSet<Integer> colours = new HashSet<>();
        // Every pixel inside the view's bounds in the window is collected; a view that draws
        // nothing leaves one flat background colour, so more than one colour means something was
        // drawn.
        for (int x = at[0]; x < at[0] + view.getWidth(); x++) {
            for (int y = at[1]; y < at[1] + view.getHeight(); y++) colours.add(drawn.getPixel(x, y));
        }
        return colours.size() > 1;
    }

    /** The toolbar's type-menu button, an annual event's row icon and a set reminder's icon are each seen on the drawn screen. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theTypeMenuButtonTheAnnualEventIconAndASetReminderIconShow() {
        saved(db().saveAnnualItem(null, "0", "Conference", null, null, null, null, null, null, null, null, null, day(0), null, null, null,
                "1", null, null, 0, false, null, null));
        // A task due tomorrow with a set time, so its preview shows the time icon.
        saved(db().saveTaskItem(null, "0", "Call bank", null, "0", null, day(1), null, "0", "" + DateTimeUtils.getSentinelMillis(9, 0), 1,
                null, null, null, null, null));
        Main main = start(null);
        // The first toolbar child is taken to be the type-menu button.
        assertTrue(shows(main, ((Toolbar) main.findViewById(R.id.main_toolbar)).getChildAt(0)));

        row(main, "Call bank").performClick();
        // The sheet is fully expanded so the preview's time icon lies within the drawn window.
        main.bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
        idle();
        assertTrue(shows(main, main.findViewById(R.id.main_preview_imgTime)));

        pickType(main, R.id.menu_main_items_events);
        assertTrue(shows(main, row(main, "Conference").findViewById(R.id.list_item_main__icon)));
    }

    @Test
    public void tappingARowPreviewsItInTheBottomSheetAndBackHidesItThenLeaves() {
        int id = task("Buy milk", 0, null, null);
        Main main = start(null);
        row(main, "Buy milk").performClick();
        idle();
        // The tap stores the row's database id as the selection and half-expands the sheet.
        assertEquals(id, main.selectedItemId);
        assertEquals(BottomSheetBehavior.STATE_HALF_EXPANDED, main.bottomSheet.getState());
        assertEquals("Buy milk", text(main, R.id.main_preview_lblSummary));
        assertTrue(row(main, "Buy milk").isActivated());

        // The first back press only hides the preview and clears both the stored id and the
        // adapter's selected position; the screen stays open.
        main.onBackPressed();
        idle();
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, main.bottomSheet.getState());
        assertEquals(0, main.selectedItemId);
        assertEquals(-1, main.adapter.selectedPosition);
        assertFalse(main.isFinishing());
        // With nothing previewed, the next back press leaves the screen.
        main.onBackPressed();
        assertTrue(main.isFinishing());
        // The test expects exactly two widget refresh alarms scheduled by this point.
        assertEquals(2, Collections.frequency(alarms(), "dc7.PM.Widget_Refresh"));
    }

    @Test
    public void flaggingThePreviewedItemRefreshesTheList() {
        note("Packing list", null);
        Main main = start(4);
        row(main, "Packing list").performClick();
        idle();
        ((Toolbar) main.findViewById(R.id.main_preview_toolbar)).getMenu().performIdentifierAction(R.id.mnuItemView_Flag, 0);
        // Flagging starts an activity for result, with request code 40 here.
        ShadowActivity.IntentForResult flagged = startedForResult(main);
        assertEquals(40, flagged.requestCode);
        // Even a cancelled result makes Main reload the list, so the row now shows its flag icon.
        shadowOf(main).receiveResult(flagged.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(View.VISIBLE, row(main, "Packing list").findViewById(R.id.list_item_main__flagged).getVisibility());
    }

    @Test
    public void searchFindsTheTextInTheChosenScope() {
        task("Buy milk", null, null, null);
        task("Call plumber", null, null, "#milk#");
        task("Bob's party", null, null, null);
        Main main = start(null);
        // Expanding search swaps the menu: search options appear while Filter and Add are hidden.
        main.searchItem.expandActionView();
        idle();
        assertTrue(main.menu.findItem(R.id.mnuMain_SearchOptions).isVisible());
        assertFalse(main.menu.findItem(R.id.mnuMain_Filter).isVisible());
        assertFalse(main.menu.findItem(R.id.mnuMain_Add).isVisible());

        main.searchView.setQuery("milk", false);
        idle();
        // The default scope matches both summaries and tags, so the task tagged "#milk#" is found
        // as well.
        assertEquals(Arrays.asList("[No due date]", "Buy milk", "Call plumber"), rows(main));
        option(main, R.id.mnuMain_SearchOptions);
        popup(R.id.menu_main_search_options_summary);
        assertEquals(Arrays.asList("[No due date]", "Buy milk"), rows(main));
        option(main, R.id.mnuMain_SearchOptions);
        popup(R.id.menu_main_search_options_tags);
        assertEquals(Arrays.asList("[No due date]", "Call plumber"), rows(main));
        // The apostrophe in the query is matched as text; only the tags scope is still active, so
        // nothing is found until the scope is widened.
        main.searchView.setQuery("b's", false);
        idle();
        assertEquals(Arrays.asList(), rows(main));
        option(main, R.id.mnuMain_SearchOptions);
        popup(R.id.menu_main_search_options_all);
        assertEquals(Arrays.asList("[No due date]", "Bob's party"), rows(main));

        main.searchItem.collapseActionView();
        idle();
        // Collapsing search restores the full list, one header and three tasks, and brings Filter
        // back.
        assertEquals(4, rows(main).size());
        assertTrue(main.menu.findItem(R.id.mnuMain_Filter).isVisible());
    }

    @Test
    public void aTagTappedInThePreviewIsSearchedFor() {
        task("Plan trip", null, null, "#work#");
        task("Buy milk", null, null, null);
        Main main = start(null);
        row(main, "Plan trip").performClick();
        idle();
        ((ChipGroup) main.findViewById(R.id.main_preview_layTags_Items)).getChildAt(0).performClick();
        // Tapping a tag chip goes through Main_Blank for result, with request code 160.
        ShadowActivity.IntentForResult tag = startedForResult(main);
        assertEquals(160, tag.requestCode);
        returnThroughBlank(main, tag);
        // The returned result puts the tag into the search box and the list narrows to tasks
        // carrying it.
        assertEquals("#work#", main.searchView.getQuery().toString());
        assertEquals(Arrays.asList("[No due date]", "Plan trip"), rows(main));
    }

    @Test
    public void eachTypeFiltersThroughItsOwnMenuAndTheIconShowsAFilterIsOn() {
        task("Urgent", null, "1", null);
        task("Later", null, "0", null);
        Main main = start(null);
        option(main, R.id.mnuMain_Filter);
        popup(R.id.menu_main_filter_task_flagged);
        assertEquals(Arrays.asList("[No due date]", "Urgent"), rows(main));
        // The filter item's icon is swapped for the active variant while any filter is on.
        assertEquals(R.drawable.ic_menu_filter_list_active, shadowOf(main.menu.findItem(R.id.mnuMain_Filter).getIcon()).getCreatedFromResId());
        option(main, R.id.mnuMain_Filter);
        Menu filters = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        assertTrue(filters.findItem(R.id.menu_main_filter_task_flagged).isChecked());
        // The chosen filter shows as checked, and the recurring task-type filter is disabled.
        assertFalse(filters.findItem(R.id.menu_main_filter_task_type_recurring).isEnabled());
        popup(R.id.menu_main_filter_task_reset_filters);
        // Resetting the filters brings back one header and both tasks, and the icon returns to the
        // plain one.
        assertEquals(3, rows(main).size());
        assertEquals(R.drawable.ic_menu_filter_list, shadowOf(main.menu.findItem(R.id.mnuMain_Filter).getIcon()).getCreatedFromResId());

        // Each pair is a list-type item and a filter item that only that type's filter menu holds.
        int[][] typeMenus = {{R.id.menu_main_items_projects, R.id.menu_main_filter_project_flagged},
                {R.id.menu_main_items_events, R.id.menu_main_filter_event_type_birthdays},
                {R.id.menu_main_items_recurring, R.id.menu_main_filter_recurring_flagged},
                {R.id.menu_main_items_notes, R.id.menu_main_filter_note_flagged},
                {R.id.menu_main_items_reminders, R.id.menu_main_filter_reminder_flagged}};
        for (int[] typeMenu : typeMenus) {
            pickType(main, typeMenu[0]);
            option(main, R.id.mnuMain_Filter);
            assertNotNull(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(typeMenu[1]));
        }
    }

    @Test
    public void diveFiltersNarrowTheListTogether() {
        dive("d1", "Reef", -10, "1");
        dive("d2", "Wreck", -20, "0");
        Main main = start(8);
        option(main, R.id.mnuMain_Filter);
        popup(R.id.menu_main_filter_dive_type_boat);
        // The boat filter keeps only the dive saved with boat "1"; its number stays 2 because
        // numbering counts all dives, not just the listed ones.
        assertEquals(Arrays.asList("[Within last 3 months]", "2 | Reef"), rows(main));
        option(main, R.id.mnuMain_Filter);
        popup(R.id.menu_main_filter_dive_type_night);
        // A second filter is added on top of the first, and no dive matches both.
        assertEquals(Arrays.asList(), rows(main));
    }

    @Test
    public void addOpensTheListedTypesEditor() {
        Main main = start(null);
        int[] types = {R.id.menu_main_items_tasks, R.id.menu_main_items_projects, R.id.menu_main_items_events,
                R.id.menu_main_items_recurring, R.id.menu_main_items_notes, R.id.menu_main_items_reminders};
        Class<?>[] editors = {Task_Edit.class, Project_Edit.class, Event_Edit.class, Recurring_Edit.class, Note_Edit.class,
                Reminder_Edit.class};
        // Add opens the editor for whichever list is shown; each iteration switches type first.
        for (int i = 0; i < types.length; i++) {
            pickType(main, types[i]);
            option(main, R.id.mnuMain_Add);
            assertEquals(editors[i].getName(), startedForResult(main).intent.getComponent().getClassName());
        }
        // The dive list is started directly by its extra, since the dives item is hidden in the
        // type menu.
        main = start(8);
        option(main, R.id.mnuMain_Add);
        assertEquals(Dive_Edit.class.getName(), startedForResult(main).intent.getComponent().getClassName());
    }

    @Test
    public void longPressSharesTheSelectedNoteAsAVcsAttachment() throws Exception {
        note("Packing list", null);
        Main main = start(4);
        // A long press starts selection mode, titled with the count of items selected.
        row(main, "Packing list").performLongClick();
        idle();
        assertEquals("1", main.actionMode.getTitle());
        action(main, R.id.menu_item_actions__share_as_attachment);

        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share goes through a chooser that wraps the actual SEND intent.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Packing list", send.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri file = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment is offered through the app's FileProvider, pointing at a file written to
        // the external cache directory.
        assertEquals("dc7.PM.FileProvider", file.getAuthority());
        assertTrue(file.getPath().endsWith("/pm_note.vcs"));
        // The written calendar file must hold the note's summary text.
        try (Scanner vcs = new Scanner(new File(app.getExternalCacheDir(), "pm_note.vcs")).useDelimiter("\\A")) {
            assertTrue(vcs.next().contains("Packing list"));
        }
        // The share ends the selection mode.
        assertNull(main.actionMode);
    }

    @Test
    public void longPressSetsTheDueDateOfTheSelectedTasks() {
        int rent = task("Pay rent", null, null, null);
        int milk = task("Buy milk", 3, null, null);
        Main main = start(null);
        // A long press selects the first task; while selection mode is on, a plain tap adds the
        // second instead of previewing it.
        row(main, "Pay rent").performLongClick();
        row(main, "Buy milk").performClick();
        idle();
        assertEquals("2", main.actionMode.getTitle());
        action(main, R.id.menu_item_actions__duedate);
        View picker = null;
        // The date picker is a fragment; the last DatePickerDialog found is the one the action
        // opened.
        for (Fragment shown : main.getSupportFragmentManager().getFragments()) {
            if (shown instanceof DatePickerDialog) picker = shown.getView();
        }
        // The picker starts from today: the task already due in three days also ends up seven days
        // ahead after a single +7.
        picker.findViewById(R.id.CDatePicker_cmdDateIncrease7).performClick();
        picker.findViewById(R.id.Dialog_cmdOK).performClick();
        idle();
        long inAWeek = AppUtils.toDateKey(AppUtils.dayOffsetMillis(7));
        // Both selected tasks get the new due date key and have their due date turned on.
        for (int id : new int[]{rent, milk}) {
            assertEquals(inAWeek, value("task_items", id, "date_due2"));
            assertEquals(1, value("task_items", id, "date_enabled"));
        }
        assertNull(main.actionMode);
    }

    @Test
    public void longPressCompletesTheSelectedTaskAndKeepsItSelected() {
        int id = task("Pay rent", 0, null, null);
        task("Buy milk", 0, null, null);
        Main main = start(null);
        row(main, "Pay rent").performLongClick();
        action(main, R.id.menu_item_actions__complete);
        // Completion stores status 4 and today's date key as the completion date.
        assertEquals(4, value("task_items", id, "status"));
        assertEquals(AppUtils.toDateKey(AppUtils.todayMillis()), value("task_items", id, "date_completed"));
        // The completed task moves under "[Complete]" after the remaining open tasks.
        assertEquals(Arrays.asList("[Today]", "Buy milk", "[Complete]", "Pay rent"), rows(main));
        assertEquals(View.VISIBLE, row(main, "Pay rent").findViewById(R.id.list_item_main__completed).getVisibility());
        assertEquals(id, main.selectedItemId);
        // The selection follows the item to its new position, 3, after the list reloads.
        assertEquals(3, main.adapter.selectedPosition);
        assertNull(main.actionMode);
    }

    @Test
    public void longPressDeletesTheSelectedItemsOnlyAfterConfirming() {
        int rent = task("Pay rent", null, null, null);
        int milk = task("Buy milk", null, null, null);
        task("Call mum", null, null, null);
        Main main = start(null);
        row(main, "Pay rent").performLongClick();
        row(main, "Buy milk").performClick();
        action(main, R.id.menu_item_actions__delete);
        assertEquals("Delete the selected items?", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // Cancelling still ends selection mode but deletes nothing: one header and three tasks
        // remain.
        confirm(false);
        assertNull(main.actionMode);
        assertEquals(4, rows(main).size());

        row(main, "Pay rent").performLongClick();
        row(main, "Buy milk").performClick();
        action(main, R.id.menu_item_actions__delete);
        confirm(true);
        // After confirming, only the unselected task remains.
        assertEquals(Arrays.asList("[No due date]", "Call mum"), rows(main));
        assertEquals("Items deleted", snackbar(main));
        assertNull(main.actionMode);
        // One alert removal per deleted item, with the tapped item's removal started before the
        // long-pressed one's.
        assertAlertRemoved(0, milk);
        assertAlertRemoved(0, rent);
    }

    @Test
    public void thePreviewedItemIsDeletedAfterConfirming() {
        int id = task("Pay rent", null, null, null);
        task("Buy milk", null, null, null);
        Main main = start(null);
        row(main, "Pay rent").performClick();
        idle();
        ((Toolbar) main.findViewById(R.id.main_preview_toolbar)).getMenu().performIdentifierAction(R.id.mnuItemView_Delete, 0);
        idle();
        assertEquals("Delete this item?", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        confirm(true);
        // -1 from value() means the row is no longer stored.
        assertEquals(-1, value("task_items", id, "_id"));
        assertAlertRemoved(0, id);
        assertEquals(Arrays.asList("[No due date]", "Buy milk"), rows(main));
        assertEquals("Item deleted", snackbar(main));
        // Deleting the previewed item also clears the selection.
        assertEquals(0, main.selectedItemId);
    }

    @Test
    public void widgetConfigModeIsToggledAndReported() {
        Main main = start(null);
        option(main, R.id.mnuMain_ToggleWidgetConfigMode);
        // The toggle flips a shared preference and reports the new state in a snackbar.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("widget_edit_mode", false));
        assertEquals("Widget config mode ON", snackbar(main));
        option(main, R.id.mnuMain_ToggleWidgetConfigMode);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("widget_edit_mode", true));
        assertEquals("Widget config mode OFF", snackbar(main));
    }

    @Test
    public void settingsImportAndExportAreStartedAndTheListIsRefreshedOnReturn() {
        Main main = start(null);
        option(main, R.id.mnuMain_Settings);
        ShadowActivity.IntentForResult settings = startedForResult(main);
        // Settings and import are both started for result, with request codes 140 and 150.
        assertEquals(140, settings.requestCode);
        assertEquals(Prefs.class.getName(), settings.intent.getComponent().getClassName());
        option(main, R.id.mnuMain_ImportItems);
        ShadowActivity.IntentForResult imports = startedForResult(main);
        assertEquals(150, imports.requestCode);
        assertEquals(Tools_Import.class.getName(), imports.intent.getComponent().getClassName());
        // A row saved while the import screen is open shows up only because returning from it
        // reloads the list, whatever the result code.
        task("Imported", null, null, null);
        shadowOf(main).receiveResult(imports.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(Arrays.asList("[No due date]", "Imported"), rows(main));
        option(main, R.id.mnuMain_ExportItems);
        // Export is started without a result.
        assertEquals(Tools_Export.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aTagTappedInTheItemViewerOpensMainSearchingForIt() {
        int id = task("Plan trip", null, null, "#work#");
        task("Buy milk", null, null, null);
        // The viewer is opened on its own, as from outside the main screen.
        Intent viewer = new Intent(app, Item_View.class).putExtra("ItemType", 0).putExtra("ItemID", id);
        Item_View item = Robolectric.buildActivity(Item_View.class, viewer).setup().get();
        idle();
        ((ChipGroup) item.findViewById(R.id.main_preview_layTags_Items)).getChildAt(0).performClick();
        Intent search = shadowOf(item).getNextStartedActivity();
        // The tag chip in the viewer starts Main with an intent that carries the search; Main
        // applies it on start-up and also selects the item the tag came from.
        Main main = Robolectric.buildActivity(Main.class, search).setup().get();
        idle();
        assertEquals("#work#", main.searchView.getQuery().toString());
        assertEquals(Arrays.asList("[No due date]", "Plan trip"), rows(main));
        assertEquals(id, main.selectedItemId);
    }

    @Test
    public void anItemDeletedWhileShownIsReportedNotFound() {
        int id = task("Pay rent", null, null, null);
        task("Buy milk", null, null, null);
        Main main = start(null);
        row(main, "Pay rent").performClick();
        idle();
        // The row is deleted behind the screen's back, while its preview is still shown.
        db().deleteRowById(id, "task_items");
        db.close();
        ((Toolbar) main.findViewById(R.id.main_preview_toolbar)).getMenu().performIdentifierAction(R.id.mnuItemView_Edit, 0);
        ShadowActivity.IntentForResult gone = startedForResult(main);
        assertEquals(50, gone.requestCode);
        // Editing the vanished item comes back through Main_Blank, which makes Main reload, report
        // the item missing and clear the selection.
        returnThroughBlank(main, gone);
        assertEquals(Arrays.asList("[No due date]", "Buy milk"), rows(main));
        assertEquals("Item not found", snackbar(main));
        assertEquals(0, main.selectedItemId);
    }

    @Test
    public void projectRowsShowTheirFirstImageWhenStorageMayBeReadAndTheSettingAllows() throws Exception {
        File image = ItemViewTest.photo(new File(app.getExternalFilesDir(null), "cover.png"));
        // The image column holds newline-separated paths; the first names the saved picture and
        // the second a file that does not exist.
        saved(db().saveGoalItem(null, "0", "Write book", null, null, null, null, null, 0, null, null, null, null, null, null, null,
                "\n" + image.getPath() + "\nmissing.png", null));
        Main main = start(1);
        // The row takes the existing picture's path as its image.
        assertEquals(image.getPath(), main.adapter.items.get(1).image);
        assertEquals(View.VISIBLE, row(main, "Write book").findViewById(R.id.list_item_main__image).getVisibility());

        // Turning the setting off hides the image on the next start, though the file is still
        // readable.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("projects_list_showimages", false).commit();
        main = start(1);
        assertEquals(View.GONE, row(main, "Write book").findViewById(R.id.list_item_main__image).getVisibility());
    }

    @Test
    @Config(qualifiers = "land")
    public void inLandscapeThePreviewStandsBesideTheListAndLongPressWorks() {
        task("Pay rent", null, null, null);
        task("Buy milk", null, null, null);
        Main main = start(null);
        // In landscape there is no bottom sheet; the preview is laid out beside the list.
        assertNull(main.bottomSheet);
        row(main, "Pay rent").performClick();
        // A tap shows the preview at once, with no sheet state to wait for.
        assertEquals("Pay rent", text(main, R.id.main_preview_lblSummary));
        row(main, "Buy milk").performLongClick();
        idle();
        assertEquals("1", main.actionMode.getTitle());
        action(main, R.id.menu_item_actions__delete);
        confirm(true);
        assertEquals(Arrays.asList("[No due date]", "Pay rent"), rows(main));
        // With no sheet to hide, a single back press leaves the screen.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
