/*
 * Exercises the travel editors against a trip imported before each test: the item editor, the trip
 * editor and the day-order editor. Setup writes TRIP to a .vcs file, opens the import screen on it
 * with both travel boxes ticked and confirms, so the database holds six itinerary rows and one
 * trip row. Each test looks a row up by uid, opens an editor with that row's "_id" extra, changes
 * fields through its views and saves through the menu. It then checks the stored columns with
 * ImportExportTest's query helper, whose output the assertions read as columns joined by '|' and
 * rows ended by ';'.
 */
package dc7.PM;

import static android.os.Looper.getMainLooper;
import static dc7.PM.ImportExportTest.confirmImport;
import static dc7.PM.ImportExportTest.latest;
import static dc7.PM.ImportExportTest.query;
import static dc7.PM.ImportExportTest.write;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.calendar.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The travel editors, on a trip imported from a .vcs file handed to the import screen. */
@RunWith(RobolectricTestRunner.class)
public class TravelEditTest {
    /** Day 1 (one day: flight, dinner, train) and day 2 (two days: hotel) of a trip from 1 to 3 May 2024. */
    static final String TRIP =
            "PMTRD,day1,Day 1,Arrival,20240501,H,(none),,,,,,,,0,,,0,day1,trip-1,,,1,0,1,\r\n"
            + "PMTRD,flight,Flight,Arrival,20240501,F,Booked,120,Seat 12A,BA,,,ba.com,,0,,,1,day1,trip-1,#air#,,1,1,1,\r\n"
            + "PMTRD,meal,Dinner,Arrival,20240501,M,(none),,,,,,,,0,,,0,day1,trip-1,,,1,2,1,\r\n"
            + "PMTRD,train,Train,Arrival,20240501,T,To book,,,,,,,,0,,,0,day1,trip-1,,,1,3,1,\r\n"
            + "PMTRD,day2,Day 2,Rome,20240502,H,(none),,,,,,,,0,,,0,day2,trip-1,,,2,0,2,\r\n"
            + "PMTRD,hotel,Hotel,Rome,20240502,A,Paid,,,,,,,,0,,,0,day2,trip-1,,,2,1,2,\r\n"
            + "PMTRS,trip-1,Italy trip,20240501,20240503,Notes,,#trip#,\r\n";

    /**
     * Set again in importTrip before every test, so each test uses its own Robolectric
     * application.
     */
    Application app;

    @Before
    public void importTrip() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Runs AsyncTask work on the calling thread, so the import has finished by the time
        // confirmImport returns and the tests can read the rows at once.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The file is handed over as a file: Uri in an ACTION_VIEW intent, the way another app
        // opening the file would pass it to the import screen.
        File file = write(app.getExternalCacheDir(), "trip.vcs", TRIP);
        Tools_Import screen = Robolectric.buildActivity(Tools_Import.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup().get();
        ((CheckBox) screen.findViewById(R.id.tools_import_chkImportTravel_S)).setChecked(true);
        ((CheckBox) screen.findViewById(R.id.tools_import_chkImportTravel_D)).setChecked(true);
        // TRIP has six PMTRD lines and one PMTRS line; the import's own count report confirms both
        // kinds were read before any test runs.
        assertEquals("6 travel (itineraries)\n1 travel (events)\n", confirmImport(screen));
    }

    /**
     * The query result for one row and one column ends in ';', which is removed before parsing;
     * the uid is concatenated into the SQL, so the uids used here are plain words.
     */
    int id(String table, String uid) {
        return Integer.parseInt(query("SELECT _id FROM " + table + " WHERE uid='" + uid + "'").replace(";", ""));
    }

    <T extends Activity> T open(Class<T> screen, String table, String uid) {
        // The editors read the row to edit from the int extra "_id"; an intent without it opens an
        // empty editor, as newItemAndNewTripAreStored shows.
        return Robolectric.buildActivity(screen, new Intent().putExtra("_id", id(table, uid))).setup().get();
    }

    /**
     * Clicks the save menu item and asserts both RESULT_OK and finishing, so a save the editor
     * refuses fails the test at this point.
     */
    static void save(Activity a) {
        shadowOf(a).clickMenuItem(R.id.mnuItemEdit_Save);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void editItemMovedToAnotherDayWithPastedPositionTagAndImage() {
        // Grants the read-storage permission and refreshes AppUtils' copy of its state before the
        // editor opens; the image pick later in this test runs with it granted.
        shadowOf(app).grantPermissions(AppUtils.READ_STORAGE_PERMISSION.permission);
        AppUtils.READ_STORAGE_PERMISSION.refresh(app);
        Travel_Edit a = open(Travel_Edit.class, "travel_items", "flight");
        assertEquals("Arrival", a.dayLabel.getText().toString());
        assertEquals("Booked", ((Spinner) a.findViewById(R.id.travel_edit_cboStatus)).getSelectedItem());
        // The flight is an ordinary item, so the pick button for changing its day is shown.
        assertEquals(View.VISIBLE, a.pickButton.getVisibility());

        a.pickButton.performClick();
        // The day list offers the trip's two days; item 1 is day 2, labelled Rome.
        AlertDialog days = latest();
        assertEquals(2, shadowOf(days).getItems().length);
        shadowOf(days).clickOnItem(1);
        assertEquals("Rome", a.dayLabel.getText().toString());

        type(a, R.id.travel_edit_txtSummary, "Flight BA560");
        type(a, R.id.travel_edit_txtNotes, "Seat 12A\nWindow");
        type(a, R.id.item_edit_contact_details_txtWebsite, "http://ba.com/");
        // A comma-separated "lat, lng" pair is the clipboard form the coordinate option accepts;
        // "41.80, 12.25" is stored as 41.8 and 12.25.
        app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("", "41.80, 12.25"));
        a.findViewById(R.id.item_edit_contact_details_coordinate_options).performClick();
        ((CheckBox) a.findViewById(R.id.dive_edit_chkShowOnMap)).setChecked(true);
        // "Air miles" is stored with its space dropped, as "#Airmiles#", after the imported
        // "#air#" tag.
        type(a, R.id.item_edit_tags_txtNew, "Air miles");
        a.findViewById(R.id.item_edit_tags_cmdAdd).performClick();

        Uri photo = Uri.parse("content://gallery.app/photos/7");
        // Cursor for the gallery Uri: moveToNext is true once and then false, so it holds exactly
        // one row, and only MediaStore DATA resolves (to index 0), giving the file path expected
        // in item_image.
        shadowOf(app.getContentResolver()).setCursor(photo, new BaseCursor() {
            boolean read;
            @Override public boolean moveToNext() { return !read && (read = true); }
            @Override public int getColumnIndex(String column) { return column.equals(MediaStore.Images.Media.DATA) ? 0 : -1; }
            @Override public String getString(int column) { return "/sdcard/DCIM/boarding.jpg"; }
            @Override public void close() {}
        });
        a.findViewById(R.id.lay_image_cmdImagePick).performClick();
        // The pick button starts an activity for result; that intent is answered with RESULT_OK
        // and the photo Uri, and the looper is drained so the result is handled before saving.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        shadowOf(getMainLooper()).idle();

        save(a);
        // After the move the flight has uid_header day2, label Rome and day 2's date; sort_order2
        // 2 places it after the hotel, which the import gave position 1 in day 2. The notes'
        // newline is saved as <br>, and the website loses its scheme and trailing slash.
        assertEquals("day2|Rome|20240502|2|2|Flight BA560|Seat 12A<br>Window|ba.com|41.8|12.25|1|#air##Airmiles#|/sdcard/DCIM/boarding.jpg|Booked;",
                query("SELECT uid_header, summary2, item_date, sort_order, sort_order2, summary, notes, contact_website, contact_pos_lat, contact_pos_lng,"
                        + " show_on_map, item_tags, item_image, status_text FROM travel_items WHERE uid='flight'"));
        // The new tag also gets its own row in item_tags.
        assertEquals("Airmiles|7;", query("SELECT summary, item_type FROM item_tags WHERE summary='Airmiles'"));
    }

    @Test
    public void dayHeaderCannotMoveAndTheMapNeedsBothCoordinates() {
        Travel_Edit a = open(Travel_Edit.class, "travel_items", "day2");
        // A day header has no day to move to, so its pick button is gone.
        assertEquals(View.GONE, a.pickButton.getVisibility());

        // With no comma between the numbers the clipboard text is rejected with a toast and the
        // coordinates stay as they were.
        app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("", "41.80 12.25"));
        a.findViewById(R.id.item_edit_contact_details_coordinate_options).performClick();
        assertEquals("Clipboard contents not in correct format", ShadowToast.getTextOfLatestToast());
        type(a, R.id.item_edit_contact_details_txtPosLat, "41.8");
        ((CheckBox) a.findViewById(R.id.dive_edit_chkShowOnMap)).setChecked(true);
        save(a);
        // Only the latitude is set, so show_on_map is saved as 0 although the box was ticked; the
        // header keeps day 2, its date and sort_order2 0.
        assertEquals("day2|Rome|20240502|0|0|41.8||(none);",
                query("SELECT uid_header, summary2, item_date, sort_order2, show_on_map, contact_pos_lat, contact_pos_lng, status_text FROM travel_items WHERE uid='day2'"));
    }

    @Test
    public void tripStartMovedRedatesItsDaysAndItems() {
        Travel_Edit_S a = open(Travel_Edit_S.class, "annual_items", "trip-1");
        // Days are counted inclusively: 1 to 3 May is 3 days.
        assertEquals("3 days", a.totalDaysLabel.getText().toString());
        assertEquals("Wed 1 May 2024  ", a.dateLabel.getText().toString());

        // The date button opens a dialog fragment; the looper is drained so it is attached, then
        // +7 and OK move the start from 1 to 8 May.
        a.findViewById(R.id.event_edit_cmdDateDueChange).performClick();
        shadowOf(getMainLooper()).idle();
        View picker = ((DialogFragment) a.getSupportFragmentManager().getFragments().get(0)).getView();
        picker.findViewById(R.id.CDatePicker_cmdDateIncrease7).performClick();
        picker.findViewById(R.id.Dialog_cmdOK).performClick();
        assertEquals("Wed 8 May 2024  ", a.dateLabel.getText().toString());
        type(a, R.id.event_edit_txtSummary, "Italy and Malta");
        ((CheckBox) a.findViewById(R.id.event_edit_chkFlagged)).setChecked(true);

        save(a);
        // The end moves by the same 7 days, 3 to 10 May, the year and both sort columns are
        // recomputed from the new dates, and notes and tags are kept.
        assertEquals("Italy and Malta|1|20240508|20240510|2024|10508|10510|Notes|#trip#;",
                query("SELECT summary, flagged, item_date2, item_date2_end, date_year, sort_order, sort_order_end, notes, item_tags FROM annual_items WHERE uid='trip-1'"));
        // Every day and item of the trip is shifted by the same 7 days: day 1's rows to 8 May and
        // day 2's to 9 May.
        assertEquals("day1|20240508;day2|20240509;flight|20240508;hotel|20240509;meal|20240508;train|20240508;",
                query("SELECT uid, item_date FROM travel_items ORDER BY uid"));
    }

    @Test
    public void dayItemsDraggedIntoANewOrder() throws Exception {
        // Zeroing last_updated on every row lets the final query tell which rows the save touched.
        query("UPDATE travel_items SET last_updated=0");
        // Opened from the dinner, the order editor lists its day's three items, flight, dinner and
        // train, without the day header.
        Travel_Edit_SortOrder a = open(Travel_Edit_SortOrder.class, "travel_items", "meal");
        RecyclerView list = a.findViewById(R.id.item_edit__sortorder__list_items);
        assertEquals(3, list.getChildCount());
        assertEquals("Flight", ((TextView) list.getChildAt(0).findViewById(R.id.list_item_sortorder__summary)).getText().toString());

        // drag the train (third) above the dinner (second)
        drag(a, list, 2, 1);
        save(a);
        // The train becomes second and the dinner third; the flight keeps position 1 and its
        // last_updated stays 0, while the two moved rows are stamped.
        assertEquals("flight|1|0;train|2|1;meal|3|1;",
                query("SELECT uid, sort_order2, last_updated > 0 FROM travel_items WHERE uid_header='day1' AND item_type<>'H' ORDER BY sort_order2"));
    }

    /** The touch helper's move of the row at one position onto another, as a drag reports it. */
    static void drag(Travel_Edit_SortOrder a, RecyclerView list, int from, int to) throws Exception {
        // ItemTouchHelper keeps its callback in the private field mCallback; reading it by
        // reflection lets onMove be called without a touch gesture.
        java.lang.reflect.Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ((ItemTouchHelper.Callback) callback.get(a.itemTouchHelper)).onMove(list,
                list.findViewHolderForAdapterPosition(from), list.findViewHolderForAdapterPosition(to));
        // Drains the layout work the move posted, so the list's children show the new order.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void fastDragOverTwoRowsSavesTheOrderShown() throws Exception {
        Travel_Edit_SortOrder a = open(Travel_Edit_SortOrder.class, "travel_items", "meal");
        RecyclerView list = a.findViewById(R.id.item_edit__sortorder__list_items);
        // drag the train (third) straight to the top
        drag(a, list, 2, 0);
        // One jump over two rows puts the train first and pushes the flight to second, and the
        // save stores exactly that shown order as positions 1 to 3.
        assertEquals("Train", ((TextView) list.getChildAt(0).findViewById(R.id.list_item_sortorder__summary)).getText().toString());
        assertEquals("Flight", ((TextView) list.getChildAt(1).findViewById(R.id.list_item_sortorder__summary)).getText().toString());
        save(a);
        assertEquals("train|1;flight|2;meal|3;",
                query("SELECT uid, sort_order2 FROM travel_items WHERE uid_header='day1' AND item_type<>'H' ORDER BY sort_order2"));
    }

    @Test
    public void editorsOfARowDeletedMeanwhileCloseWithoutSaving() {
        // The ids are read before the rows are deleted, so each editor is started with an id that
        // no longer exists.
        Intent item = new Intent().putExtra("_id", id("travel_items", "flight"));
        Intent trip = new Intent().putExtra("_id", id("annual_items", "trip-1"));
        query("DELETE FROM travel_items WHERE uid='flight'");
        query("DELETE FROM annual_items WHERE uid='trip-1'");
        // Finding no row, each editor finishes itself during setup with RESULT_CANCELED instead of
        // showing an empty form.
        Activity a = Robolectric.buildActivity(Travel_Edit.class, item).setup().get();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        a = Robolectric.buildActivity(Travel_Edit_S.class, trip).setup().get();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }

    @Test
    public void itemMovedToADayDeletedMeanwhileIsStillSaved() {
        Travel_Edit a = open(Travel_Edit.class, "travel_items", "flight");
        a.pickButton.performClick();
        shadowOf(latest()).clickOnItem(1);
        // Removes day 2's header and hotel after day 2 was picked; the save still succeeds and
        // writes the new summary.
        query("DELETE FROM travel_items WHERE uid_header='day2'");
        type(a, R.id.travel_edit_txtSummary, "Flight BA560");
        save(a);
        assertEquals("Flight BA560;", query("SELECT summary FROM travel_items WHERE uid='flight'"));
    }

    @Test
    public void newItemAndNewTripAreStored() {
        // An intent without "_id" opens an empty item editor, and saving it inserts a new row.
        Travel_Edit item = Robolectric.buildActivity(Travel_Edit.class, new Intent()).setup().get();
        type(item, R.id.travel_edit_txtSummary, "Museum");
        save(item);
        assertEquals("1;", query("SELECT COUNT(*) FROM travel_items WHERE summary='Museum'"));

        Travel_Edit_S trip = Robolectric.buildActivity(Travel_Edit_S.class, new Intent()).setup().get();
        type(trip, R.id.event_edit_txtSummary, "Malta");
        save(trip);
        // A new trip saved without dates gets today as both start and end, in the form
        // AppUtils.toDateKey produces.
        long today = AppUtils.toDateKey(AppUtils.todayMillis());
        assertEquals(today + "|" + today + ";", query("SELECT item_date2, item_date2_end FROM annual_items WHERE summary='Malta'"));
    }
}
