/*
 * Android screen that adds, edits or copies one row of the reminder_items table. onCreate wires
 * chips that set the date (request code 2) or the time (request code 3). When itemId is nonzero it
 * loads that row, and otherwise it starts at today. dateCalendar and timeCalendar hold the edited
 * date and time, shared by the chips, the picker callbacks, the two labels and the save handler.
 * Choosing Save builds ContentValues and inserts or updates the row. For an insert it finds the
 * new row through its generated uid and returns that id in the result. It then reschedules alerts
 * and closes.
 */
package dc7.PM;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.chip.Chip;

import app.calendar.AppUtils;
import app.calendar.ItemDatabase;
import app.calendar.ItemEditActivity;
import app.calendar.DateTimeUtils;
import app.calendar.EditorUtils;

import java.util.Calendar;

/**
 * Acts as its own date and time picker listener, so picker results come back through
 * onDateConfirmed and onTimeSet with the request codes chosen below.
 */
public class Reminder_Edit extends ItemEditActivity implements DatePickerDialog.DatePickerListener, TimePickerDialog.TimePickerListener {
  public EditText txtSummary;

  public CheckBox chkFlagged;
  public EditText txtNotes;
  public TextView lblDate;
  public TextView lblTime;
  /**
   * Holds the chosen day; its millis are saved both through putDateKey and as a raw number.
   */
  public Calendar dateCalendar;
  /**
   * Only the hour and minute of this calendar are shown and saved; seconds and milliseconds are
   * kept at zero.
   */
  public Calendar timeCalendar;

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.item_edit_reminder);
    // Runs before any use of itemId, copyMode or quickMode below.
    readExtras(getIntent().getExtras());

    Chip todayChip = (Chip) findViewById(R.id.item_edit_DueOptions_Today);
    todayChip.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // Code 2 is the only code onDateConfirmed acts on, so Today, Tomorrow and the picker all
        // land in the same branch.
        onDateConfirmed(2, AppUtils.todayMillis());
      }
    });
    Chip tomorrowChip = (Chip) findViewById(R.id.item_edit_DueOptions_Tomorrow);
    tomorrowChip.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        onDateConfirmed(2, AppUtils.dayOffsetMillis(1));
      }
    });
    Chip chooseDateChip = (Chip) findViewById(R.id.item_edit_DueOptions_Choose);
    chooseDateChip.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // The picker starts from the currently chosen date.
        DatePickerDialog.newInstance(
            2, dateCalendar.getTimeInMillis()).show(
                getSupportFragmentManager(), null);
      }
    });

    Chip morningChip = (Chip) findViewById(R.id.item_edit_TimeOptions_Morning);
    morningChip.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // Each preset passes changeTime true, so hour and minute are overwritten and seconds
        // zeroed. For example, Morning gives 08:00.
        updateTime(true, 8, 0);
      }
    });
    Chip middayChip = (Chip) findViewById(R.id.item_edit_TimeOptions_Midday);
    middayChip.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        updateTime(true, 12, 0);
      }
    });
    Chip afternoonChip = (Chip) findViewById(R.id.item_edit_TimeOptions_Afternoon);
    afternoonChip.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        updateTime(true, 15, 0);
      }
    });
    Chip chooseTimeChip = (Chip) findViewById(R.id.item_edit_TimeOptions_Choose);
    chooseTimeChip.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // The last argument is true only for a brand-new item, meaning itemId is 0 and copy mode
        // is off.
        TimePickerDialog.newInstance(
            3,
            timeCalendar.getTimeInMillis(),
            (itemId == 0 && !copyMode)).show(getSupportFragmentManager(), null);
      }
    });

    txtSummary = findViewById(R.id.reminder_edit_txtSummary);
    chkFlagged = findViewById(R.id.event_edit_chkFlagged);
    txtNotes = findViewById(R.id.reminder_edit_txtNotes);
    lblDate = findViewById(R.id.reminder_edit_lblDate);
    lblTime = findViewById(R.id.reminder_edit_lblTime);

    applySoftInputMode(R.string.ITEM_Reminder_Add, R.string.ITEM_Reminder_Edit);

    // The chip listeners above read these calendars, but clicks can only arrive after onCreate
    // returns, so they are set by then.
    dateCalendar = Calendar.getInstance();
    timeCalendar = Calendar.getInstance();
    // Without these two calls, a new reminder would carry the current seconds into its time.
    timeCalendar.set(Calendar.SECOND, 0);
    timeCalendar.set(Calendar.MILLISECOND, 0);
    if (itemId != 0) {
      ItemDatabase.DatabaseHelper helper = new ItemDatabase.DatabaseHelper(this);
      SQLiteDatabase db = helper.getReadableDatabase();
      String sql = "SELECT * FROM " + "reminder_items" + " WHERE _id=" + itemId;
      Cursor cur = db.rawQuery(sql, null);
      boolean rowFound = false;
      // When a row is found, the cursor stays open for the reads below and is closed after them.
      // A row deleted meanwhile leaves nothing to edit, so the screen closes unsaved.
      if (!cur.moveToNext()) {
        cur.close();
        helper.close();
        finish();
        return;
      } else
        rowFound = true;
      Cursor cursor = rowFound ? cur : null;
      // In copy mode the loaded values fill the form, but with itemId set to 0 Save inserts a new
      // row with a fresh uid and removes no alert.
      if (copyMode) {
        itemId = 0;
      }
      EditorUtils.bindColumnToEdit(cursor, "summary", txtSummary);
      // A flagged value of 1 checks the box; any other value leaves it clear.
      chkFlagged.setChecked(cursor.getInt(cursor.getColumnIndex("flagged")) == 1);
      txtNotes.setText(DateTimeUtils.htmlToText(cursor.getString(cursor.getColumnIndex("notes"))));

      dateCalendar.setTimeInMillis(AppUtils.parseCompactDate(cursor.getLong(cursor.getColumnIndex("item_date"))));
      timeCalendar.setTimeInMillis(
          AppUtils.fromCompactTime(cursor.getLong(cursor.getColumnIndex("item_time2"))));
      cursor.close();
      helper.close();
    } else {
      // A new reminder defaults to today, while timeCalendar keeps the current hour and minute.
      dateCalendar.setTimeInMillis(AppUtils.todayMillis());

      if (quickMode) {
        txtSummary.setText(sharedSubject);
        txtNotes.setText(sharedText);
      }
    }

    updateDate();
    // Passing false only redraws the label from the loaded or default time.
    updateTime(false, 0, 0);
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      finish();
      return true;
    }
    if (item.getItemId() == R.id.mnuItemEdit_Save) {
      ContentValues values = new ContentValues();
      EditorUtils.putEditValue(txtSummary, values, "summary");
      values.put("flagged", chkFlagged.isChecked() ? "1" : "0");
      EditorUtils.putEditLines(txtNotes, values, "notes");
      EditorUtils.putDateKey(dateCalendar, values, "item_date");
      // The time column is derived from hour and minute alone, so the day part of timeCalendar
      // never reaches the row.
      values.put(
          "item_time2",
          AppUtils.toTimeKeyOf(
              DateTimeUtils.getSentinelMillis(timeCalendar.get(Calendar.HOUR_OF_DAY), timeCalendar.get(Calendar.MINUTE))));
      // putAll runs after the puts above, so any key also present in the built values replaces the
      // earlier one.
      values.putAll(DateTimeUtils.buildReminderValues(
          true,
          1,
          "" + dateCalendar.getTimeInMillis(),
          "" + DateTimeUtils.getSentinelMillis(timeCalendar.get(Calendar.HOUR_OF_DAY), timeCalendar.get(Calendar.MINUTE))));
      // Tags are cleared on every save, and last_updated gets the current time in milliseconds.
      values.put("item_tags", "");
      values.put("last_updated", Calendar.getInstance().getTimeInMillis());
      String uid = null;
      // Only inserts get a uid; an update leaves the row's existing uid untouched.
      if (itemId == 0) {
        uid = DateTimeUtils.generateUuid();
        values.put("uid", uid);
      }
      ItemDatabase.DatabaseHelper helper = new ItemDatabase.DatabaseHelper(this);
      SQLiteDatabase db = helper.getWritableDatabase();
      if (itemId == 0) {
        db.insert("reminder_items", null, values);
      } else {
        db.update("reminder_items", values, "_id=" + itemId, null);
      }
      Intent result = new Intent();
      // The uid is the only handle on the inserted row here. If no row matches, newId stays 0 and
      // no item_id extra is returned.
      if (uid != null) {
        Cursor cur = db.rawQuery(
            "SELECT _id FROM " + "reminder_items" + " WHERE uid='" + uid + "'",
            null);
        int newId = cur.moveToNext() ? cur.getInt(0) : 0;
        cur.close();
        if (newId > 0) {
          result.putExtra("item_id", newId);
        }
      }
      helper.close();
      // An edited reminder's old alert is removed before scheduleNext, so its new date and time
      // take effect.
      if (itemId != 0) {
        Main_Service.removeAlert(this, 5, itemId);
      }
      Main_Service.scheduleNext(this);
      setResult(RESULT_OK, result);
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Picked images are ignored on this screen.
   */
  @Override public void onImagePicked(String uri) {
  }

  /**
   * With changeTime false the calendar is left alone and only the label is refreshed.
   */
  public final void updateTime(boolean changeTime, int hours, int mins) {
    if (changeTime) {
      timeCalendar.set(Calendar.HOUR_OF_DAY, hours);
      timeCalendar.set(Calendar.MINUTE, mins);
      timeCalendar.set(Calendar.SECOND, 0);
      timeCalendar.set(Calendar.MILLISECOND, 0);
    }
    lblTime.setText("Time:  " + AppUtils.formatHourMinute(
        timeCalendar.get(Calendar.HOUR_OF_DAY),
        timeCalendar.get(Calendar.MINUTE)));
  }

  /**
   * Calendar.MONTH is zero-based, so January (0) reads SHORT_MONTH_NAMES[1]. DAY_OF_WEEK runs from
   * 1 (Sunday) to 7 and is used as the index unchanged.
   */
  public final void updateDate() {
    lblDate.setText(new StringBuilder()
                   .append("Date:  ")
                   .append(dateCalendar.get(Calendar.DAY_OF_MONTH))
                   .append(" ")
                   .append(
                       AppUtils.SHORT_MONTH_NAMES[dateCalendar.get(Calendar.MONTH) + 1])
                   .append(" ")
                   .append(dateCalendar.get(Calendar.YEAR))
                   .append(" (")
                   .append(AppUtils.SHORT_WEEKDAY_NAMES[dateCalendar.get(Calendar.DAY_OF_WEEK)])
                   .append(")")
                   .toString());
  }

  @Override public void onTimeSet(int requestCode, long newTime) {
    // Only request code 3, the code the time chip passes to the picker, changes the time. The
    // picker's date part is ignored.
    if (requestCode == 3) {
      // Only the hour and minute are taken from the picked time, read in the device's default time
      // zone.
      Calendar c = Calendar.getInstance();
      c.setTimeInMillis(newTime);
      updateTime(true, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }
  }

  /**
   * Cancelling leaves the chosen date as it was.
   */
  @Override public void onDateCancelled(int requestCode) {
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    // The inflated menu supplies the save item handled in onOptionsItemSelected.
    inflater.inflate(R.menu.item_edit, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override public void onDateConfirmed(int requestCode, long newDate) {
    // Only request code 2 is handled; the Today, Tomorrow and Choose chips all use it.
    if (requestCode == 2) {
      // The picked millis replace the whole calendar, including any time of day they carry, and
      // that full value is what Save stores.
      dateCalendar.setTimeInMillis(newDate);
      updateDate();
    }
  }
}
