/*
 * Lets the user create, edit or copy a dive record in the dive_items table. onCreate binds the
 * form's views, then either loads the row named by itemId or defaults to today with no time. In
 * copy mode itemId is reset to 0 after loading, so saving inserts a new row. The date and time
 * pickers report back through onDateConfirmed and onTimeSet using request codes 2 and 3; those
 * update dateCalendar and timeCalendar and redraw their labels. The Save menu item gathers every
 * field into ContentValues, inserts or updates the row, and returns RESULT_OK, adding the new
 * row's id after an insert.
 */
package dc7.PM;

import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.calendar.AppUtils;
import app.calendar.DateTimeUtils;
import app.calendar.EditorUtils;
import app.calendar.ItemDatabase;
import app.calendar.ItemEditActivity;

import java.util.Calendar;

/**
 * Dive edit / add screen.
 */

public  class Dive_Edit  extends ItemEditActivity
        implements DatePickerDialog.DatePickerListener, TimePickerDialog.TimePickerListener  {

    /**
     * dateCalendar holds the chosen day. timeCalendar holds the hour and minute, which are only
     * saved as a real time when allDayCheckBox is checked.
     */
    public  Calendar        dateCalendar, timeCalendar;
    public AutoCompleteTextView summaryView;
    public  TextView        dateLabel, timeLabel;
    public  LinearLayout    timeLayout;
    /**
     * Despite its name, a checked box means the dive has a specific time. It is stored as all_day
     * "0"; unchecked is stored as "1".
     */
    public CheckBox allDayCheckBox;
    public CheckBox flaggedCheckBox;
    public AutoCompleteTextView diveCentreView, summaryCountryView;
    public EditText notesEdit;
    public CheckBox showOnMapCheckBox;
    public CheckBox boatDiveCheckBox, nightDiveCheckBox, nitroxDiveCheckBox;
    public EditText bottomTimeEdit, depthEdit, temperatureEdit;
    public EditText latitudeEdit, longitudeEdit;

    /**
     * Placeholder hour and minute for updateTimeDisplay calls that only redraw and leave
     * timeCalendar untouched.
     */
    public static final int NONE = 0;

    // ─────────────────────────────────────────────────────────────────────────
    // Lifecycle
    // ─────────────────────────────────────────────────────────────────────────

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before readExtras and the view lookups so the base activity is set up before itemId
        // and copyMode are read.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.item_edit_dive);
        readExtras(getIntent().getExtras());

        ((ImageButton) findViewById(R.id.dive_edit_cmdDateDueChange)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 2 is the one onDateConfirmed accepts. The dialog opens on the
                // currently chosen date; dateCalendar is assigned later in onCreate but before any
                // click can happen.
                DatePickerDialog.newInstance(2, dateCalendar.getTimeInMillis()).show(getSupportFragmentManager(), null);
            }
        });

        allDayCheckBox = (CheckBox) findViewById(R.id.lay_time_chkAllDay);
        timeLayout = (LinearLayout) findViewById(R.id.lay_time_layTime);
        timeLabel  = (TextView) findViewById(R.id.lay_time_lblTime);
        ((ImageButton) findViewById(R.id.lay_time_cmdTime)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Request code 3 is matched in onTimeSet; the dialog starts at the current
                // timeCalendar value.
                TimePickerDialog.newInstance(3, timeCalendar.getTimeInMillis(), false)
                        .show(getSupportFragmentManager(), null);
            }
        });
        allDayCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Passes false so only the label text and the time row's visibility follow the
                // checkbox; the stored hour and minute are kept.
                updateTimeDisplay(false, NONE, NONE);
            }
        });

        summaryView         = (AutoCompleteTextView) findViewById(R.id.dive_edit_txtSummary);
        flaggedCheckBox     = (CheckBox) findViewById(R.id.dive_edit_chkFlagged);
        dateLabel           = (TextView) findViewById(R.id.dive_edit_lblDate);
        boatDiveCheckBox    = (CheckBox) findViewById(R.id.dive_edit_chkBoatDive);
        nightDiveCheckBox   = (CheckBox) findViewById(R.id.dive_edit_chkNightDive);
        nitroxDiveCheckBox  = (CheckBox) findViewById(R.id.dive_edit_chkNitroxDive);
        bottomTimeEdit      = (EditText) findViewById(R.id.dive_edit_txtBottomTime);
        depthEdit           = (EditText) findViewById(R.id.dive_edit_txtDepth);
        temperatureEdit     = (EditText) findViewById(R.id.dive_edit_txtTemperature);
        diveCentreView      = (AutoCompleteTextView) findViewById(R.id.item_edit_contact_details_txtName);
        summaryCountryView  = (AutoCompleteTextView) findViewById(R.id.dive_edit_txtSummaryCountry);
        notesEdit           = (EditText) findViewById(R.id.dive_edit_txtNotes);
        showOnMapCheckBox   = (CheckBox) findViewById(R.id.dive_edit_chkShowOnMap);
        latitudeEdit        = (EditText) findViewById(R.id.item_edit_contact_details_txtPosLat);
        longitudeEdit       = (EditText) findViewById(R.id.item_edit_contact_details_txtPosLng);

        ((ImageButton) findViewById(R.id.item_edit_contact_details_coordinate_options)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stays true only if the clipboard holds exactly two comma-separated numbers. For
                // example "12.5, -45.25" fills the latitude and longitude fields, while "1,2,3" or
                // a single value shows the toast.
                boolean valid = true;
                ClipboardManager clipboard = (ClipboardManager) Dive_Edit.this.getSystemService(CLIPBOARD_SERVICE);
                try {
                    // An empty clipboard or a non-text item throws here, and the catch turns that
                    // into the format toast instead of a crash.
                    String raw = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
                    String[] parts = raw.split(",");
                    if (parts.length == 2) {
                        String lat = parts[0].trim(); String lng = parts[1].trim();
                        // A value that does not parse comes back as 999.9. After both numbers are
                        // turned back into strings, that marker is detected by the string
                        // comparison below.
                        double latD = AppUtils.parseDoubleOrDefault(lat, 999.9);
                        double lngD = AppUtils.parseDoubleOrDefault(lng, 999.9);
                        // Re-formatting through double puts the parsed values, rather than the raw
                        // pasted text, into the fields, for example "12.50" becomes "12.5".
                        lat = latD+""; lng = lngD+"";
                        if (lat.equals("999.9") || lng.equals("999.9")) valid = false;
                        else {
                            latitudeEdit.setText(lat);
                            longitudeEdit.setText(lng);
                        }
                    } else valid = false;
                } catch (Exception e) { valid = false; }
                if (!valid) Toast.makeText(getApplicationContext(), "Clipboard contents not in correct format", Toast.LENGTH_SHORT).show();
            }
        });

        initTagInput(8);
        initImagePicker();
        applySoftInputMode(R.string.ITEM_Dive_Add, R.string.ITEM_Dive_Edit);

        // Both calendars start at the current instant. Seconds and milliseconds of the time are
        // zeroed because only hour and minute are picked and saved.
        dateCalendar = Calendar.getInstance();
        timeCalendar = Calendar.getInstance();
        timeCalendar.set(Calendar.SECOND, 0);
        timeCalendar.set(Calendar.MILLISECOND, 0);

        // A non-zero itemId from the extras means an existing row is opened to edit or copy; 0
        // means a new dive.
        if (itemId != 0) {
            SQLiteOpenHelper databaseHelper = new ItemDatabase.DatabaseHelper(this);
            SQLiteDatabase sqLiteDatabase = databaseHelper.getReadableDatabase();
            Cursor cursor = sqLiteDatabase.rawQuery(
                    EditorUtils.buildQuery("SELECT * FROM ", "dive_items", " WHERE _id=", itemId), null);
            // A row deleted meanwhile leaves nothing to edit, so the screen closes unsaved.
            if (!cursor.moveToNext()) { cursor.close(); databaseHelper.close(); finish(); return; }
            // Cleared only after the row was found, so the fields are still filled from the
            // original while the save path takes the insert branch with a fresh uid.
            if (copyMode) itemId = 0;
            summaryView.setText(cursor.getString(cursor.getColumnIndex("summary")));
            flaggedCheckBox.setChecked(cursor.getInt(cursor.getColumnIndex("flagged")) == 1);
            dateCalendar.setTimeInMillis(AppUtils.parseCompactDate(cursor.getLong(cursor.getColumnIndex("item_date"))));
            // The stored time is only loaded when the row has a time (all_day 0). Otherwise
            // timeCalendar keeps the current hour and minute as the picker's starting value.
            if (cursor.getInt(cursor.getColumnIndex("all_day")) == 1) {
                allDayCheckBox.setChecked(false);
            } else {
                allDayCheckBox.setChecked(true);
                timeCalendar.setTimeInMillis(AppUtils.fromCompactTime(cursor.getLong(cursor.getColumnIndex("item_time2"))));
            }
            EditorUtils.bindColumnToEdit(cursor, "bottom_time", bottomTimeEdit);
            EditorUtils.bindColumnToEdit(cursor, "max_depth", depthEdit);
            EditorUtils.bindColumnToEdit(cursor, "temperature", temperatureEdit);
            boatDiveCheckBox.setChecked(cursor.getInt(cursor.getColumnIndex("boat_dive"))==1);
            nightDiveCheckBox.setChecked(cursor.getInt(cursor.getColumnIndex("night_dive"))==1);
            nitroxDiveCheckBox.setChecked(cursor.getInt(cursor.getColumnIndex("nitrox_dive"))==1);
            diveCentreView.setText(cursor.getString(cursor.getColumnIndex("dive_centre")));
            summaryCountryView.setText(cursor.getString(cursor.getColumnIndex("summary_country")));
            notesEdit.setText(DateTimeUtils.htmlToText(cursor.getString(cursor.getColumnIndex("notes"))));
            showOnMapCheckBox.setChecked(cursor.getInt(cursor.getColumnIndex("show_on_map"))==1);
            EditorUtils.bindColumnToEdit(cursor, "contact_pos_lat", latitudeEdit);
            longitudeEdit.setText(cursor.getString(cursor.getColumnIndex("contact_pos_lng")));
            // Kept so an unchanged tag list can be written back on save; the chips only display
            // it.
            tagsText = cursor.getString(cursor.getColumnIndex("item_tags"));
            addTagChips(cursor.getString(cursor.getColumnIndex("item_tags")));
            // imagesText is kept for saving and also feeds the image views.
            imagesText = cursor.getString(cursor.getColumnIndex("item_image"));
            addImagesFromText(imagesText);
            cursor.close();
            databaseHelper.close();
        } else {
            // A new dive defaults to today with no specific time.
            dateCalendar.setTimeInMillis(AppUtils.todayMillis());
            allDayCheckBox.setChecked(false);
        }

        // Must run after the checkbox and both calendars are set, so the labels and the time row
        // match the loaded or default state.
        updateTimeDisplay(false, NONE, NONE);
        updateDateDisplay();
        // Each field suggests the distinct values already used in earlier dives, sorted
        // alphabetically.
        summaryView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, ItemDatabase.queryColumnValues(getApplicationContext(), "select DISTINCT summary from dive_items ORDER BY summary", "summary")));
        diveCentreView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, ItemDatabase.queryColumnValues(getApplicationContext(), "select DISTINCT dive_centre from dive_items ORDER BY dive_centre", "dive_centre")));
        summaryCountryView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, ItemDatabase.queryColumnValues(getApplicationContext(), "select DISTINCT summary_country from dive_items ORDER BY summary_country", "summary_country")));

    }

    // ─────────────────────────────────────────────────────────────────────────
    // Options menu
    // ─────────────────────────────────────────────────────────────────────────

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.item_edit, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuItemId = item.getItemId();
        // The Up button closes the screen without saving and without setting a result.
        if (menuItemId==android.R.id.home) {
            finish();
            return true;
        }
        if (menuItemId==R.id.mnuItemEdit_Save) {
            ContentValues cv = new ContentValues();
            // Starts from a sentinel instant. A dive without a time stores that sentinel's time
            // key; a timed dive keeps the sentinel's date but takes hour and minute from
            // timeCalendar, for example 14:30.
            long timeMillis = DateTimeUtils.getDefaultSentinel();
            String allDay = "0";
            if (allDayCheckBox.isChecked()) {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(timeMillis);
                cal.set(Calendar.HOUR_OF_DAY, timeCalendar.get(Calendar.HOUR_OF_DAY));
                cal.set(Calendar.MINUTE, timeCalendar.get(Calendar.MINUTE));
                timeMillis = cal.getTimeInMillis();
            } else {
                allDay = "1";
            }
            cv.put("summary", summaryView.getText().toString());
            cv.put("flagged", (flaggedCheckBox.isChecked()) ? "1" : "0");
            cv.put("item_date", AppUtils.toDateKey(dateCalendar.getTimeInMillis()));
            cv.put("all_day", allDay);
            cv.put("item_time2", AppUtils.toTimeKeyOf(timeMillis));
            EditorUtils.putEditValue(bottomTimeEdit, cv, "bottom_time");
            EditorUtils.putEditValue(depthEdit, cv, "max_depth");
            EditorUtils.putEditValue(temperatureEdit, cv, "temperature");
            cv.put("boat_dive", (boatDiveCheckBox.isChecked()) ? "1" : "0");
            // deep_dive is derived rather than entered. For example a depth of "18" gives "1",
            // "17.9" gives "0", and an empty or unparseable depth counts as 0.0 and gives "0".
            double depth = AppUtils.parseDoubleOrDefault(depthEdit.getText().toString(), 0.0);
            cv.put("deep_dive", (depth >= 18) ? "1" : "0");
            cv.put("night_dive", (nightDiveCheckBox.isChecked()) ? "1" : "0");
            cv.put("nitrox_dive", (nitroxDiveCheckBox.isChecked()) ? "1" : "0");
            cv.put("dive_centre", diveCentreView.getText().toString());
            cv.put("summary_country", summaryCountryView.getText().toString());
            EditorUtils.putEditLines(notesEdit, cv, "notes");
            // The map flag is only stored as "1" when the box is checked and both coordinate
            // fields are non-empty.
            cv.put("show_on_map", (showOnMapCheckBox.isChecked() && !latitudeEdit.getText().toString().equals("") && !longitudeEdit.getText().toString().equals("")) ? "1" : "0");
            EditorUtils.putEditValue(latitudeEdit, cv, "contact_pos_lat");
            EditorUtils.putEditValue(longitudeEdit, cv, "contact_pos_lng");
            cv.put("item_tags", DateTimeUtils.normalizeTags(tagsText));
            cv.put("item_image", DateTimeUtils.removeEmptyLines(imagesText));
            cv.put("last_updated", Calendar.getInstance().getTimeInMillis());
            // A uid is generated only for new rows. It is what lets the freshly inserted row be
            // found again below to learn its _id.
            String uid = null;
            if (itemId == 0) {
                uid = DateTimeUtils.generateUuid();
                cv.put("uid", uid);
            }
            SQLiteOpenHelper databaseHelper = new ItemDatabase.DatabaseHelper(this);
            SQLiteDatabase db = databaseHelper.getWritableDatabase();
            if (itemId==0) db.insert("dive_items", null, cv);
            else db.update("dive_items", cv, EditorUtils.buildIdWhere("_id=", itemId), null);
            Intent intent = new Intent();
            if (uid!=null) {
                // Looks up the row just inserted by its uid, so the caller learns the new _id.
                Cursor idCursor = db.rawQuery(EditorUtils.buildSelectIdQuery("SELECT _id FROM ", "dive_items", " WHERE uid='", uid, "'"), null);
                // If no row matches, savedId stays 0 and the item_id extra is left out, so only
                // positive ids are returned.
                int savedId = idCursor.moveToNext() ? idCursor.getInt(0) : 0;
                idCursor.close();
                if (savedId>0) {
                    intent.putExtra("item_id", savedId);
                }
            }
            databaseHelper.close();
            // RESULT_OK is sent after every save; the item_id extra is present only after an
            // insert.
            setResult(RESULT_OK, intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Image picker callback
    // ─────────────────────────────────────────────────────────────────────────

    @Override
    public void onImagePicked(String imagePath) {
        // Hands the picked path to the base activity's image list.
        addImage(imagePath);
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Time picker
    // ─────────────────────────────────────────────────────────────────────────

    public final void updateTimeDisplay(boolean updateCalendar, int hour, int minute) {
        // True only when called from onTimeSet. The other callers pass NONE and just redraw.
        if (updateCalendar) {
            timeCalendar.set(Calendar.HOUR_OF_DAY, hour);
            timeCalendar.set(Calendar.MINUTE, minute);
            timeCalendar.set(Calendar.SECOND, 0);
            timeCalendar.set(Calendar.MILLISECOND, 0);
        }
        // Unchecked hides the time row and clears its label; checked shows it with the hour and
        // minute formatted by AppUtils.
        if (!allDayCheckBox.isChecked()) {
            allDayCheckBox.setText("Time  ");
            timeLabel.setText("");
            timeLayout.setVisibility(View.GONE);
        } else {
            allDayCheckBox.setText("Time:  ");
            timeLabel.setText(AppUtils.formatHourMinute(timeCalendar.get(Calendar.HOUR_OF_DAY), timeCalendar.get(Calendar.MINUTE)) + "  ");
            timeLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onTimeSet(int requestCode, long dateTimeInMillis) {
        // Ignores results from dialogs opened with other request codes.
        if (requestCode==3) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(dateTimeInMillis);
            updateTimeDisplay(true, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Date picker
    // ─────────────────────────────────────────────────────────────────────────

    public final void updateDateDisplay() {
        // The weekday array is indexed directly by DAY_OF_WEEK (1 for Sunday to 7). The month
        // array uses MONTH+1 because MONTH is 0-based, so March, which is MONTH 2, reads index 3.
        dateLabel.setText(new StringBuilder()
                .append("Date:  ")
                .append(AppUtils.SHORT_WEEKDAY_NAMES[dateCalendar.get(Calendar.DAY_OF_WEEK)]).append(" ")
                .append(dateCalendar.get(Calendar.DAY_OF_MONTH)).append(" ")
                .append(AppUtils.SHORT_MONTH_NAMES[dateCalendar.get(Calendar.MONTH)+1]).append(" ")
                .append(dateCalendar.get(Calendar.YEAR)).append("  ")
                .toString());
    }

    @Override
    public void onDateConfirmed(int requestCode, long dateTime) {
        // Only the dialog opened with request code 2 changes the date.
        if (requestCode==2) {
            dateCalendar.setTimeInMillis(dateTime);
            updateDateDisplay();
        }
    }

    /**
     * Cancelling keeps the previously chosen date.
     */
    @Override
    public void onDateCancelled(int requestCode) {
    }

}
