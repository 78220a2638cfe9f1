/*
 * Edits a multi-day travel entry kept in annual_items as a start date and a length in days.
 * onCreate loads item_date2 into calendar and derives dayCount from item_date2_end, or starts a
 * new item today with one day. The date picker changes only the start, so the end moves with it.
 * Save writes the start keys, advances calendar by dayCount - 1 to write the end keys, then calls
 * saveRow and refreshTravelDates.
 */
package dc7.PM;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import app.calendar.AppUtils;
import app.calendar.DateTimeUtils;
import app.calendar.EditorUtils;
import app.calendar.ItemDatabase;
import app.calendar.ItemEditActivity;

import java.util.Calendar;

public class Travel_Edit_S extends ItemEditActivity implements DatePickerDialog.DatePickerListener {
    /**
     * Length in days counting both ends; 1 for a new item. Save turns it in place into the offset
     * from start to end.
     */
    public int dayCount;

    //Views
    public EditText summary;
    public CheckBox flagged;
    public TextView dateLabel;
    public TextView totalDaysLabel;
    public EditText notes;

    /**
     * Start date while editing; save moves it forward to the end date before writing the end keys.
     */
    public Calendar calendar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.item_edit_travel_s);

        Bundle extras = getIntent().getExtras();
        readExtras(extras);

        //Event Date
        ImageButton dueDateButton = findViewById(R.id.event_edit_cmdDateDueChange);
        dueDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Request code 2 must match the check in onDateConfirmed; the picker opens on the
                // current start.
                DatePickerDialog dialog = DatePickerDialog.newInstance(2, calendar.getTimeInMillis());
                dialog.show(getSupportFragmentManager(), null);
            }
        });

        summary = findViewById(R.id.event_edit_txtSummary);
        flagged = findViewById(R.id.event_edit_chkFlagged);
        dateLabel = findViewById(R.id.event_edit_lblDate);
        totalDaysLabel = findViewById(R.id.event_edit_lblTotalDays);
        notes = findViewById(R.id.event_edit_txtNotes);

        initTagInput(2);
        initImagePicker();

        applySoftInputMode(R.string.ITEM_Travel_Add, R.string.ITEM_Travel_Edit);

        //Read data to edit
        calendar = Calendar.getInstance();
        if (itemId != 0) {
            ItemDatabase.DatabaseHelper openHelper = new ItemDatabase.DatabaseHelper(this);
            SQLiteDatabase db = openHelper.getReadableDatabase();
            String sql = "SELECT * FROM annual_items WHERE _id=" + itemId;
            Cursor c = db.rawQuery(sql, null);
            // A row deleted meanwhile leaves nothing to edit, so the screen closes unsaved.
            if (!c.moveToNext()) {
                c.close();
                openHelper.close();
                finish();
                return;
            }

            summary.setText(c.getString(c.getColumnIndex("summary")));
            flagged.setChecked(c.getInt(c.getColumnIndex("flagged")) == 1);
            calendar.setTimeInMillis(AppUtils.parseCompactDate(c.getLong(c.getColumnIndex("item_date2"))));
            Calendar calendarEnd = Calendar.getInstance();
            calendarEnd.setTimeInMillis(AppUtils.parseCompactDate(c.getLong(c.getColumnIndex("item_date2_end"))));
            // 1 is added so both ends count: if daysBetween gives 2 for a start on the 10th and an
            // end on the 12th, the label shows 3 days.
            dayCount = AppUtils.daysBetween(calendar.getTimeInMillis(), calendarEnd.getTimeInMillis());
            dayCount += 1;
            // Only a count of exactly 1 uses the singular.
            if (dayCount == 1) {
                totalDaysLabel.setText(dayCount + " day");
            } else {
                totalDaysLabel.setText(dayCount + " days");
            }
            notes.setText(DateTimeUtils.htmlToText(c.getString(c.getColumnIndex("notes"))));

            tagsText = c.getString(c.getColumnIndex("item_tags"));
            addTagChips(c.getString(c.getColumnIndex("item_tags")));
            imagesText = c.getString(c.getColumnIndex("item_image"));
            addImagesFromText(c.getString(c.getColumnIndex("item_image")));

            c.close();
            openHelper.close();
        }
        else {
            // A new item starts on today and lasts one day.
            calendar.setTimeInMillis(AppUtils.todayMillis());
            dayCount = 1;
        }
        // Shows the start date; totalDaysLabel is set only when an item was loaded.
        updateDateLabel();
    }

    @Override // Menu Stuff
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.item_edit, menu);
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.mnuItemEdit_Save) {
            ContentValues values = new ContentValues();

            values.put("summary", summary.getText().toString());
            values.put("flagged", flagged.isChecked() ? "1" : "0");
            // The start columns are written before calendar is moved to the end date.
            EditorUtils.putDateKey(calendar, values, "item_date2");
            values.put("date_year", calendar.get(Calendar.YEAR));
            values.put("sort_order", AppUtils.toDayKey(calendar.getTimeInMillis()));
            // Turns the length into an offset: a 3-day item starting on the 10th gets dayCount 2
            // and ends on the 12th, while a 1-day item ends on its start.
            dayCount -= 1;
            if (dayCount != 0) {
                calendar.add(Calendar.DATE, dayCount);
            }
            EditorUtils.putDateKey(calendar, values, "item_date2_end");
            values.put("date_year_end", calendar.get(Calendar.YEAR));
            values.put("sort_order_end", AppUtils.toDayKey(calendar.getTimeInMillis()));
            EditorUtils.putEditLines(notes, values, "notes");
            values.put("item_tags", DateTimeUtils.normalizeTags(tagsText));
            values.put("item_image", DateTimeUtils.removeEmptyLines(imagesText));
            values.put("last_updated", Calendar.getInstance().getTimeInMillis());

            // saveRow inserts a new item (itemId 0), which has no days to redate yet.
            ItemDatabase db = new ItemDatabase(this);
            db.openDatabase(false);
            db.saveRow(itemId, "annual_items", values);
            db.refreshTravelDates(itemId);
            db.helper.close();

            setResult(RESULT_OK);
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDateConfirmed(int requestCode, long dateMilli) {
        if (requestCode == 2) {
            // Only the start changes; dayCount is kept, so the saved end moves by the same number
            // of days.
            calendar.setTimeInMillis(dateMilli);
            updateDateLabel();
        }
    }
    @Override
    public void onImagePicked(String imagePath) {
        addImage(imagePath);
    }

    @Override
    public void onDateCancelled(int requestCode) {
        //Do Nothing
    }

    public final void updateDateLabel() {
        // DAY_OF_WEEK (1 for Sunday up to 7) and MONTH + 1 (1 to 12) index the name arrays
        // directly, so index 0 of each is not used here.
        String dateText = AppUtils.SHORT_WEEKDAY_NAMES[calendar.get(Calendar.DAY_OF_WEEK)];
        dateText += " " + calendar.get(Calendar.DATE);
        dateText += " " + AppUtils.SHORT_MONTH_NAMES[calendar.get(Calendar.MONTH) + 1];
        dateText += " " + calendar.get(Calendar.YEAR);
        dateText += "  ";
        dateLabel.setText(dateText);
    }
}
