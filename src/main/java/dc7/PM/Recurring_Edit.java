package dc7.PM;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.flexbox.FlexboxLayout;

import app.calendar.AppUtils;
import app.calendar.DateTimeUtils;
import app.calendar.ItemDatabase;
import app.calendar.ItemEditActivity;

import java.util.Calendar;

/**
 * Edit screen for one row of weekly_items. An itemId of 0 opens a blank form and saving inserts;
 * any other id loads that row and saving updates it. recurrence_type 0 repeats every N days and 1
 * every N weeks on the checked weekdays; recurrence_days holds N days, or 7 * N for weeks. Date and
 * time pickers report back keyed by the ids 2 (start), 4 (end) and 6 (time).
 */
public class Recurring_Edit extends ItemEditActivity implements DatePickerDialog.DatePickerListener, TimePickerDialog.TimePickerListener
{
    /**
     * The weekday columns, in the order of the day check boxes.
     */
    public static final String[] DAY_COLUMNS = {"day_mon", "day_tue", "day_wed", "day_thu", "day_fri", "day_sat", "day_sun"};

    public EditText summaryText;
    public CheckBox flaggedBox;
    public EditText intervalText;
    public Spinner recurrenceSpinner;
    public FlexboxLayout daysLayout;
    public CheckBox[] dayBoxes = new CheckBox[7];

    public Calendar startDate;
    public TextView startDateLabel;

    public CheckBox endEnabledBox;
    public Calendar endDate;
    public TextView endDateLabel;
    public ImageButton endDateButton;

    public CheckBox allDayBox;
    public LinearLayout timeLayout;
    public TextView timeLabel;
    public Spinner reminderSpinner;
    public EditText hoursText;
    public EditText minutesText;
    public Calendar timeCalendar;

    public EditText notesText;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.item_edit_recurring);

        // Extract the data
        readExtras(getIntent().getExtras());

        // Initialize
        summaryText = (EditText) findViewById(R.id.recurring_edit_txtSummary);
        flaggedBox = (CheckBox) findViewById(R.id.recurring_edit_chkFlagged);
        intervalText = (EditText) findViewById(R.id.recurring_edit_txtInterval);
        recurrenceSpinner = (Spinner) findViewById(R.id.recurring_edit_cboRecurrence);
        daysLayout = findViewById(R.id.recurring_edit_layDays);
        dayBoxes[0] = (CheckBox) findViewById(R.id.recurring_edit_chkMon);
        dayBoxes[1] = (CheckBox) findViewById(R.id.recurring_edit_chkTue);
        dayBoxes[2] = (CheckBox) findViewById(R.id.recurring_edit_chkWed);
        dayBoxes[3] = (CheckBox) findViewById(R.id.recurring_edit_chkThu);
        dayBoxes[4] = (CheckBox) findViewById(R.id.recurring_edit_chkFri);
        dayBoxes[5] = (CheckBox) findViewById(R.id.recurring_edit_chkSat);
        dayBoxes[6] = (CheckBox) findViewById(R.id.recurring_edit_chkSun);
        startDateLabel = (TextView) findViewById(R.id.recurring_edit_lblStartDate);
        endEnabledBox = (CheckBox) findViewById(R.id.recurring_edit_chkEndDateEnabled);
        endDateLabel = (TextView) findViewById(R.id.recurring_edit_lblEndDate);
        endDateButton = (ImageButton) findViewById(R.id.recurring_edit_cmdDateEndChange);
        allDayBox = (CheckBox) findViewById(R.id.lay_time_chkAllDay);
        timeLayout = findViewById(R.id.lay_time_layTime);
        timeLabel = (TextView) findViewById(R.id.lay_time_lblTime);
        ImageButton cmdTime = (ImageButton) findViewById(R.id.lay_time_cmdTime);
        reminderSpinner = (Spinner) findViewById(R.id.lay_time_cboReminder);
        hoursText = (EditText) findViewById(R.id.lay_time_txtHours);
        minutesText = (EditText) findViewById(R.id.lay_time_txtMinutes);
        notesText = (EditText) findViewById(R.id.recurring_edit_txtNotes);

        // The weekdays only count for weekly recurrence (position 1)
        recurrenceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View v, int position, long id)
            {
                daysLayout.setVisibility(position == 1 ? View.VISIBLE : View.GONE);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parentView) { }
        });

        // Handle date changes
        ImageButton cmdStartDate = (ImageButton) findViewById(R.id.recurring_edit_cmdDateStartChange);
        cmdStartDate.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                DatePickerDialog.newInstance(2, startDate.getTimeInMillis()).show(getSupportFragmentManager(), null);
            }
        });
        endDateButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                DatePickerDialog.newInstance(4, endDate.getTimeInMillis()).show(getSupportFragmentManager(), null);
            }
        });
        endEnabledBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                refreshEnd();
            }
        });

        // Handle time checkbox/changes
        cmdTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerDialog.newInstance(6, timeCalendar.getTimeInMillis(), false).show(getSupportFragmentManager(), null);
            }
        });
        allDayBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                applyTime(false, 0, 0);
            }
        });
        findViewById(R.id.item_edit__time_DurationOptions_005).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { addDurationMinutes(5); }
        });
        findViewById(R.id.item_edit__time_DurationOptions_015).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { addDurationMinutes(15); }
        });
        findViewById(R.id.item_edit__time_DurationOptions_060).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { addDurationMinutes(60); }
        });

        initTagInput(3);
        initImagePicker();

        applySoftInputMode(R.string.ITEM_Recurring_Add, R.string.ITEM_Recurring_Edit);

        // Load the data
        startDate = Calendar.getInstance();
        endDate = Calendar.getInstance();
        timeCalendar = Calendar.getInstance();
        timeCalendar.set(Calendar.SECOND, 0);
        timeCalendar.set(Calendar.MILLISECOND, 0);

        if(this.itemId != 0)
        {
            ItemDatabase.DatabaseHelper dbHelper = new ItemDatabase.DatabaseHelper(Recurring_Edit.this);
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor c = db.rawQuery("SELECT * FROM weekly_items WHERE _id=?", new String[]{String.valueOf(this.itemId)});
            // A row deleted meanwhile leaves nothing to edit, so the screen closes unsaved.
            if (!c.moveToNext()) { c.close(); dbHelper.close(); finish(); return; }

            // In copy mode, reset the id so that saving inserts a new record
            if(this.copyMode) { this.itemId = 0; }

            // Set values in the form
            summaryText.setText(c.getString(c.getColumnIndex("summary")));
            flaggedBox.setChecked((c.getInt(c.getColumnIndex("flagged")) == 1));
            int recurrenceType = c.getInt(c.getColumnIndex("recurrence_type"));
            int recurrenceDays = c.getInt(c.getColumnIndex("recurrence_days"));
            recurrenceSpinner.setSelection(recurrenceType);
            intervalText.setText(String.valueOf(recurrenceType == 1 ? recurrenceDays / 7 : recurrenceDays));
            for (int i = 0; i < 7; i++) { dayBoxes[i].setChecked(c.getInt(c.getColumnIndex(DAY_COLUMNS[i])) == 1); }

            startDate.setTimeInMillis(AppUtils.parseCompactDate(c.getLong(c.getColumnIndex("start_date"))));
            // A NULL end_date means the item repeats without end
            if(!c.isNull(c.getColumnIndex("end_date")))
            {
                endEnabledBox.setChecked(true);
                endDate.setTimeInMillis(AppUtils.parseCompactDate(c.getLong(c.getColumnIndex("end_date"))));
            }
            else
            {
                endEnabledBox.setChecked(false);
                endDate.setTimeInMillis(startDate.getTimeInMillis());
            }

            // As in the other editors, a stored all_day 1 leaves the time box unchecked.
            if(c.getInt(c.getColumnIndex("all_day")) == 1)
            {
                allDayBox.setChecked(false);
                reminderSpinner.setSelection(0);
            }
            else
            {
                allDayBox.setChecked(true);
                timeCalendar.setTimeInMillis(AppUtils.fromCompactTime(c.getLong(c.getColumnIndex("item_time2"))));
                reminderSpinner.setSelection(c.getInt(c.getColumnIndex("reminder_enabled")));
                hoursText.setText(DateTimeUtils.formatHours(c.getInt(c.getColumnIndex("item_time2_duration"))));
                minutesText.setText(DateTimeUtils.padMinutes(c.getInt(c.getColumnIndex("item_time2_duration"))));
            }

            notesText.setText(DateTimeUtils.htmlToText(c.getString(c.getColumnIndex("notes"))));
            this.tagsText = c.getString(c.getColumnIndex("item_tags"));
            addTagChips(this.tagsText);
            this.imagesText = c.getString(c.getColumnIndex("item_image"));
            addImagesFromText(this.imagesText);

            // Done with DB
            c.close();
            dbHelper.close();
        }
        else
        {
            // The defaults of ItemDatabase.saveWeeklyItem: weekly (7 days), starting today, no end
            // date, no time and no weekday set.
            recurrenceSpinner.setSelection(1);
            intervalText.setText("1");
            startDate.setTimeInMillis(AppUtils.todayMillis());
            endEnabledBox.setChecked(false);
            endDate.setTimeInMillis(AppUtils.todayMillis());
            allDayBox.setChecked(false);
            reminderSpinner.setSelection(0);
            // Quick mode fills the blank summary and notes with the shared subject and text.
            if(this.quickMode)
            {
                summaryText.setText(this.sharedSubject);
                notesText.setText(this.sharedText);
            }
        }

        // Change listeners fire only when a state actually changes, so every label is drawn here.
        refreshStart();
        refreshEnd();
        applyTime(false, 0, 0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.item_edit, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            finish();
            return true;
        }
        else if (item.getItemId() == R.id.mnuItemEdit_Save)
        {
            ContentValues values = new ContentValues();

            // Prepare values to insert
            values.put("summary", summaryText.getText().toString());
            values.put("flagged", flaggedBox.isChecked() ? "1" : "0");
            values.put("notes", DateTimeUtils.textToHtml(notesText.getText().toString()));
            values.put("start_date", AppUtils.toDateKey(startDate.getTimeInMillis()));
            if(endEnabledBox.isChecked()) { values.put("end_date", AppUtils.toDateKey(endDate.getTimeInMillis())); }
            else { values.putNull("end_date"); }
            for (int i = 0; i < 7; i++) { values.put(DAY_COLUMNS[i], dayBoxes[i].isChecked() ? "1" : "0"); }
            // The interval is at least 1, so recurrence_days stays above 0 as the alert and
            // calendar queries require.
            int recurrenceType = recurrenceSpinner.getSelectedItemPosition();
            int interval = Math.max(1, AppUtils.parseIntOrDefault(intervalText.getText().toString(), 1));
            values.put("recurrence_type", recurrenceType);
            values.put("recurrence_days", recurrenceType == 1 ? interval * 7 : interval);
            // A checked time box stores all_day "0", the time (item_time in millis, which the
            // service reads) with its duration, and the reminder offset. Without a time no
            // reminder is kept.
            if(allDayBox.isChecked())
            {
                values.put("all_day", "0");
                int durationMinutes = AppUtils.parseIntOrDefault(hoursText.getText().toString(), 0) * 60
                        + AppUtils.parseIntOrDefault(minutesText.getText().toString(), 0);
                values.putAll(DateTimeUtils.buildItemTimeValues("" + DateTimeUtils.getSentinelMillis(timeCalendar.get(Calendar.HOUR_OF_DAY), timeCalendar.get(Calendar.MINUTE)), "" + durationMinutes));
                values.putAll(DateTimeUtils.buildReminderValues(false, reminderSpinner.getSelectedItemPosition(), null, null));
            }
            else
            {
                values.put("all_day", "1");
                values.putAll(DateTimeUtils.buildDefaultTimeValues());
                values.putAll(DateTimeUtils.buildReminderValues(false, 0, null, null));
            }
            values.put("item_tags", DateTimeUtils.normalizeTags(tagsText));
            values.put("item_image", DateTimeUtils.removeEmptyLines(imagesText));
            values.put("last_updated", Calendar.getInstance().getTimeInMillis());

            // Write the item
            Intent intent = writeItem("weekly_items", values);

            // If Item was edited, remove any outstanding alerts of it (will be rescheduled)
            if (this.itemId != 0) { Main_Service.removeAlert(Recurring_Edit.this, 3, this.itemId); }

            // Schedule alerts
            Main_Service.scheduleNext(Recurring_Edit.this);

            setResult(RESULT_OK, intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public final void refreshStart()
    {
        startDateLabel.setText(DateTimeUtils.formatFullDate(startDate.getTimeInMillis()) + "  ");
    }

    /**
     * The end date and its picker button are shown only while an end date is enabled.
     */
    public final void refreshEnd()
    {
        if(endEnabledBox.isChecked())
        {
            endEnabledBox.setText("End date:  ");
            endDateLabel.setText(DateTimeUtils.formatFullDate(endDate.getTimeInMillis()) + "  ");
            endDateButton.setVisibility(View.VISIBLE);
        }
        else
        {
            endEnabledBox.setText("End date   ");
            endDateLabel.setText(" ");
            endDateButton.setVisibility(View.GONE);
        }
    }

    /**
     * Checking allDayBox means a time is set: the time row is shown and the reminder can be
     * chosen. With setTime true the hour and minute are stored first.
     */
    public final void applyTime(boolean setTime, int hour, int minute)
    {
        if(setTime)
        {
            timeCalendar.set(Calendar.HOUR_OF_DAY, hour);
            timeCalendar.set(Calendar.MINUTE, minute);
        }
        if(!allDayBox.isChecked())
        {
            allDayBox.setText("Time   ");
            timeLabel.setText("");
            timeLayout.setVisibility(View.GONE);
        }
        else
        {
            allDayBox.setText("Time:  ");
            timeLabel.setText(AppUtils.formatHourMinute(timeCalendar.get(Calendar.HOUR_OF_DAY), timeCalendar.get(Calendar.MINUTE)) + "  ");
            timeLayout.setVisibility(View.VISIBLE);
        }
        reminderSpinner.setEnabled(allDayBox.isChecked());
    }

    /**
     * Adds minutes to the duration and splits the total back into both fields, as Event_Edit does.
     */
    public final void addDurationMinutes(int minutes)
    {
        int duration = AppUtils.parseIntOrDefault(hoursText.getText().toString(), 0) * 60
                + AppUtils.parseIntOrDefault(minutesText.getText().toString(), 0) + minutes;
        hoursText.setText(DateTimeUtils.formatHours(duration));
        minutesText.setText(DateTimeUtils.padMinutes(duration));
    }

    @Override
    public void onDateConfirmed(int id, long date)
    {
        if(id == 2)
        {
            startDate.setTimeInMillis(date);
            refreshStart();
        }
        else if(id == 4)
        {
            endDate.setTimeInMillis(date);
            refreshEnd();
        }
    }

    @Override
    public void onDateCancelled(int id)
    {
        // Nothing to do when the picker is dismissed
    }

    @Override
    public void onTimeSet(int id, long time)
    {
        if(id == 6)
        {
            Calendar picked = Calendar.getInstance();
            picked.setTimeInMillis(time);
            applyTime(true, picked.get(Calendar.HOUR_OF_DAY), picked.get(Calendar.MINUTE));
        }
    }

    @Override
    public void onImagePicked(String imagePath) {
        addImage(imagePath);
    }
}
