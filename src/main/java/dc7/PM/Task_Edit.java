/*
 * Lets the user create or change one task row in task_items, then reports back to the caller and
 * to the alert service. onCreate binds the views and attaches their listeners first, then fills
 * the form from the stored row or from defaults, and ends by redrawing every label from four
 * Calendar fields. Picker dialogs and due-date chips send chosen values to onDateConfirmed and
 * onTimeSet, which update the matching Calendar and redraw only its label. Saving in
 * onOptionsItemSelected reads the checkboxes, spinners and Calendars back into ContentValues,
 * inserts or updates, passes the new row id back for inserts, and asks Main_Service to reschedule
 * alerts.
 */
package dc7.PM;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import app.calendar.AppUtils;
import app.calendar.DateTimeUtils;
import app.calendar.ItemDatabase;
import app.calendar.ItemEditActivity;

import java.util.Calendar;

/**
 * Edit screen for one row of task_items. An itemId of NEW_ITEM_ID opens a blank form and saving
 * inserts; any other id loads that row and saving updates it. Date and time pickers report back
 * through onDateConfirmed and onTimeSet, keyed by the ids 2 (start), 4 (due), 5 (completed) and 6
 * (time).
 */
public class Task_Edit extends ItemEditActivity implements DatePickerDialog.DatePickerListener, TimePickerDialog.TimePickerListener
{
    public static final int NEW_ITEM_ID = 0;

    public ImageView iconImage;
    public EditText summaryText;
    public CheckBox flaggedBox;
    public CheckBox recurringBox;
    public Spinner statusSpinner;
    public TextView priorityLabel;

    /**
     * startDate, dueDate, completedDate and timeCalendar hold the form's values between picker
     * callbacks and the save. The labels are only drawn from them by refreshStart, refreshDue,
     * refreshCompleted and applyTime, so a change to one of these Calendars must be followed by
     * its refresh call.
     */
    public Calendar startDate;
    public TextView startDateLabel;

    public CheckBox dueEnabledBox;
    public Calendar dueDate;
    public TextView dueDateLabel;
    /**
     * Chip row for today, tomorrow or a picked due date; refreshDue shows it only while
     * dueEnabledBox is checked.
     */
    public ChipGroup dueOptions;

    public LinearLayout completedRow;
    public TextView completedLabel;
    public CheckBox completedBox;
    public ImageButton completedButton;
    public Calendar completedDate;

    public CheckBox allDayBox;
    public LinearLayout timeLayout;
    public TextView timeLabel;
    public Spinner reminderSpinner;
    /**
     * Only the hour and minute of timeCalendar are read, both for the label and for the saved
     * item_time2 and reminder values.
     */
    public Calendar timeCalendar;

    public EditText notesText;
    public EditText focusText;

    /**
     * Listeners are attached before the form is loaded, so setChecked calls in the load branches
     * fire them whenever the state changes. For that reason the Calendars are created before any
     * loading, and the refresh calls at the end redraw every label once all values are set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.item_edit_task);

        // Extract the data
        Bundle extras = getIntent().getExtras();
        readExtras(extras);

        // Initialize
        iconImage = (ImageView) findViewById(R.id.item_edit_imgIcon);
        summaryText = (EditText) findViewById(R.id.task_edit_txtSummary);
        flaggedBox = (CheckBox) findViewById(R.id.task_edit_chkFlagged);
        recurringBox = (CheckBox) findViewById(R.id.task_edit_chkIsRecurring);
        statusSpinner = (Spinner) findViewById(R.id.task_edit_cboStatus);
        priorityLabel = (TextView) findViewById(R.id.task_edit_lblPriority);
        startDateLabel = (TextView) findViewById(R.id.task_edit_lblStartDate);
        dueDateLabel = (TextView) findViewById(R.id.task_edit_lblDueDate);
        dueEnabledBox = (CheckBox) findViewById(R.id.task_edit_chkDueDateEnabled);
        completedRow = findViewById(R.id.task_edit_tabrowDateCompleted);
        completedLabel = (TextView) findViewById(R.id.task_edit_lblDateCompleted);
        completedButton = (ImageButton) findViewById(R.id.task_edit_cmdDateCompleted);
        completedBox = (CheckBox) findViewById(R.id.task_edit_chkDateCompleted);
        allDayBox = (CheckBox) findViewById(R.id.lay_time_chkAllDay);
        timeLayout = findViewById(R.id.lay_time_layTime);
        timeLabel = (TextView) findViewById(R.id.lay_time_lblTime);
        ImageButton cmdTime = (ImageButton) findViewById(R.id.lay_time_cmdTime);
        reminderSpinner = (Spinner) findViewById(R.id.lay_time_cboReminder);
        notesText = (EditText) findViewById(R.id.task_edit_txtNotes);
        focusText = (EditText) findViewById(R.id.task_edit_txtCurrentFocus);
        ImageButton cmdCurrentFocusClear = (ImageButton) findViewById(R.id.item_edit_cmdCurrentFocusClear);

        // Handle recurring on/off
        recurringBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setChecked does not fire this click listener, so the same icon choice is made
                // again after loading.
                if (recurringBox.isChecked()) { iconImage.setImageResource(R.drawable.ic_repeat_norm); }
                else { iconImage.setImageResource(R.drawable.ic_repeat_off); }
            }
        });

        // Handle status changes
        statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View v, int position, long id)
            {
                // Only spinner position 4 shows the completed-date row, and the save writes
                // date_completed only at that same position.
                if(statusSpinner.getSelectedItemPosition() == 4) { completedRow.setVisibility(View.VISIBLE); }
                else { completedRow.setVisibility(View.GONE); }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parentView) { }
        });

        // Set priority increase/decrease buttons
        ImageButton cmdPriorityIncrease = (ImageButton) findViewById(R.id.task_edit_cmdPriorityIncrease);
        ImageButton cmdPriorityDecrease = (ImageButton) findViewById(R.id.task_edit_cmdPriorityDecrease);
        cmdPriorityIncrease.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                String priorityText = priorityLabel.getText().toString();
                // Steps the label within 1 to 9: "8" becomes "9", and "9" stays "9" because the
                // increase is skipped at the upper bound. The value is re-read from the label on
                // each click, so the label text is the only store of the priority.
                int priority = AppUtils.parseIntOrDefault(priorityText, 5);
                if (priority < 9) { priority++; }
                priorityText = String.valueOf(priority);
                priorityLabel.setText(priorityText);
            }
        });
        cmdPriorityDecrease.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                String priorityText = priorityLabel.getText().toString();
                int priority = AppUtils.parseIntOrDefault(priorityText, 5);
                // The mirror of the increase button: "2" becomes "1", and "1" stays "1".
                if (priority > 1) { priority--; }
                priorityText = String.valueOf(priority);
                priorityLabel.setText(priorityText);
            }
        });

        // Handle date start changes
        ImageButton cmdStartDate = (ImageButton) findViewById(R.id.task_edit_cmdDateStartChange);
        cmdStartDate.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // Id 2 sends the chosen date to the start-date branch of onDateConfirmed; the
                // picker opens on the current startDate.
                DatePickerDialog d = DatePickerDialog.newInstance(2, startDate.getTimeInMillis());
                d.show(getSupportFragmentManager(), null);
            }
        });

        // Handle due date checkbox/changes
        dueEnabledBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                refreshDue();
                // Reminders are only built from a due date on save, so the reminder spinner is
                // usable only while a due date is enabled.
                reminderSpinner.setEnabled(isChecked);
            }
        });

        dueOptions = findViewById(R.id.item_edit_DueOptions);
        Chip cmdTodayDueDate = (Chip) findViewById(R.id.item_edit_DueOptions_Today);
        cmdTodayDueDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Today and Tomorrow chips go through the same id 4 path as the picker, so
                // dueDate and its label change together.
                onDateConfirmed(4, AppUtils.todayMillis());
            }
        });

        Chip cmdTomorrowDueDate = (Chip) findViewById(R.id.item_edit_DueOptions_Tomorrow);
        cmdTomorrowDueDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDateConfirmed(4, AppUtils.dayOffsetMillis(1));
            }
        });

        Chip cmdChooseDueDate = (Chip) findViewById(R.id.item_edit_DueOptions_Choose);
        cmdChooseDueDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog d = DatePickerDialog.newInstance(4, dueDate.getTimeInMillis());
                d.show(getSupportFragmentManager(), null);
            }
        });

        // Handle completed date/change
        completedButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                DatePickerDialog d = DatePickerDialog.newInstance(5, completedDate.getTimeInMillis());
                d.show(getSupportFragmentManager(), null);
            }
        });

        completedBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                refreshCompleted();
                // The change button appears only while a completion date is set; unchecking keeps
                // completedDate, so re-checking shows the earlier date again.
                if(isChecked) { completedButton.setVisibility(View.VISIBLE); }
                else { completedButton.setVisibility(View.GONE); }
            }
        });

        // Handle time checkbox/changes
        cmdTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Id 6 is the only id onTimeSet handles; the dialog opens on the current
                // timeCalendar.
                TimePickerDialog t = TimePickerDialog.newInstance(6, timeCalendar.getTimeInMillis(), false);
                t.show(getSupportFragmentManager(), null);
            }
        });

        allDayBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Passing false only redraws the time row and label; the stored hour and minute
                // stay as they are.
                applyTime(false, 0, 0);
            }
        });

        cmdCurrentFocusClear.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) { focusText.setText(""); }
        });

        initTagInput(0);
        initImagePicker();

        applySoftInputMode(R.string.ITEM_Task_Add, R.string.ITEM_Task_Edit);

        // Load the data
        startDate = Calendar.getInstance();
        dueDate = Calendar.getInstance();
        timeCalendar = Calendar.getInstance();
        completedDate = Calendar.getInstance();

        if(this.itemId != NEW_ITEM_ID)
        {
            Cursor c = null;
            ItemDatabase.DatabaseHelper dbHelper = new ItemDatabase.DatabaseHelper(Task_Edit.this);
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            String query = "SELECT * FROM " + "task_items" + " WHERE _id=" + this.itemId;
            Cursor cur = db.rawQuery(query, null);
            // A row deleted meanwhile leaves nothing to edit, so the screen closes unsaved.
            if (cur.moveToNext()) { c = cur; } else { cur.close(); dbHelper.close(); finish(); return; }

            // In copy mode, reset the id so that saving inserts a new record
            if(this.copyMode) { this.itemId = NEW_ITEM_ID; }

            // Set values in the form
            summaryText.setText(c.getString(c.getColumnIndex("summary")));
            // Integer columns are read as flags: only the value 1 checks the box, and any other
            // value leaves it unchecked.
            flaggedBox.setChecked((c.getInt(c.getColumnIndex("flagged")) == 1));
            recurringBox.setChecked((c.getInt(c.getColumnIndex("is_recurring")) == 1));
            statusSpinner.setSelection(c.getInt(c.getColumnIndex("status")));
            priorityLabel.setText(new StringBuilder().append("").append(c.getInt(c.getColumnIndex("priority"))).toString());

            // date_start holds a compact date key; parseCompactDate turns it back into millis, the
            // reverse of toDateKey used on save.
            startDate.setTimeInMillis(AppUtils.parseCompactDate(c.getLong(c.getColumnIndex("date_start"))));

            if(!c.isNull(c.getColumnIndex("date_due2")))
            {
                // setChecked can run refreshDue before dueDate is set on the next line, so the
                // label may briefly show the wrong date until the final refreshDue.
                dueEnabledBox.setChecked(true);
                dueDate.setTimeInMillis(AppUtils.parseCompactDate(c.getLong(c.getColumnIndex("date_due2"))));
                reminderSpinner.setEnabled(true);
            }
            else
            {
                dueEnabledBox.setChecked(false);
                // A row without a due date still gets dueDate set to today, so the picker and the
                // label start there if the user enables a due date.
                dueDate.setTimeInMillis(AppUtils.todayMillis());
                reminderSpinner.setEnabled(false);
            }

            // The stored all_day flag is the inverse of the checkbox: a row with all_day 1 leaves
            // allDayBox unchecked, loads no time and resets the reminder to position 0. A row with
            // all_day 0 checks the box, loads item_time2 and restores the reminder position.
            if(c.getInt(c.getColumnIndex("all_day")) == 1)
            {
                allDayBox.setChecked(false);
                reminderSpinner.setSelection(0);
            }
            else
            {
                allDayBox.setChecked(true);
                // item_time2 is decoded with fromCompactTime, the reverse of the toTimeKeyOf call
                // on save.
                timeCalendar.setTimeInMillis(AppUtils.fromCompactTime(c.getLong(c.getColumnIndex("item_time2"))));
                reminderSpinner.setSelection(c.getInt(c.getColumnIndex("reminder_enabled")));
            }

            if(!c.isNull(c.getColumnIndex("date_completed")))
            {
                completedBox.setChecked(true);
                completedDate.setTimeInMillis(AppUtils.parseCompactDate(c.getLong(c.getColumnIndex("date_completed"))));
            }
            else
            {
                completedBox.setChecked(false);
                completedDate.setTimeInMillis(AppUtils.todayMillis());
            }
            // Notes are stored as HTML and shown as plain text; save converts them back with
            // textToHtml.
            notesText.setText(DateTimeUtils.htmlToText(c.getString(c.getColumnIndex("notes"))));
            focusText.setText(c.getString(c.getColumnIndex("notes2")));
            // tagsText and imagesText keep the raw column text for the save, while the chips and
            // image views only display it.
            this.tagsText = c.getString(c.getColumnIndex("item_tags"));
            addTagChips(c.getString(c.getColumnIndex("item_tags")));
            this.imagesText = c.getString(c.getColumnIndex("item_image"));
            addImagesFromText(this.imagesText);

            // Done with DB
            c.close();
            dbHelper.close();
        }
        else
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

            summaryText.setText("");
            flaggedBox.setChecked(false);
            recurringBox.setChecked(false);
            // A new task's status comes from the stored preference, with the string resource as
            // default, and is parsed as a spinner position.
            statusSpinner.setSelection(Integer.parseInt(prefs.getString("tasks_newitems_status", getResources().getString(R.string.tasks_newitems_status))));
            priorityLabel.setText("5");
            startDate.setTimeInMillis(AppUtils.todayMillis());
            dueEnabledBox.setChecked(false);
            dueDate.setTimeInMillis(AppUtils.todayMillis());
            allDayBox.setChecked(false);
            reminderSpinner.setSelection(0);
            reminderSpinner.setEnabled(false);
            completedDate.setTimeInMillis(AppUtils.todayMillis());
            notesText.setText("");
            focusText.setText("");
            // Quick mode replaces the blank summary and notes with the shared subject and text.
            if(this.quickMode)
            {
                summaryText.setText(this.sharedSubject);
                notesText.setText(this.sharedText);
            }
        }

        if (recurringBox.isChecked()) { iconImage.setImageResource(R.drawable.ic_repeat_norm); }
        else { iconImage.setImageResource(R.drawable.ic_repeat_off); }

        // Redraws every label from the loaded or default values; the listeners fired during
        // loading may have drawn them before all values were set.
        refreshStart();
        refreshDue();
        applyTime(false, 0, 0);
        refreshCompleted();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.item_edit, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId())
        {
            case android.R.id.home:
            {
                finish();
                return true;
            }
            case R.id.mnuItemEdit_Save:
            {
                ContentValues values = new ContentValues();

                // Determine values
                String flagged = "0", recurring = "0";
                if(flaggedBox.isChecked()) { flagged = "1"; }
                if(recurringBox.isChecked()) { recurring = "1"; }

                // Prepare values to insert
                values.put("summary", summaryText.getText().toString());
                values.put("flagged", flagged);
                values.put("is_recurring", recurring);
                values.put("status", statusSpinner.getSelectedItemPosition());
                // Priority is saved as the label text: the loaded value, or one stepped by the
                // buttons within 1 to 9.
                values.put("priority", priorityLabel.getText().toString());
                values.put("date_start", AppUtils.toDateKey(startDate.getTimeInMillis()));
                ContentValues reminderValues;
                if(dueEnabledBox.isChecked())
                {
                    values.put("date_enabled", "1");
                    values.put("date_due2", AppUtils.toDateKey(dueDate.getTimeInMillis()));
                }
                else
                {
                    values.put("date_enabled", "0");
                    values.putNull("date_due2");
                }
                // A checked allDayBox means a specific time, so all_day is written as "0" with the
                // real hour and minute; unchecked writes "1" with the default sentinel time and no
                // reminder.
                if(allDayBox.isChecked())
                {
                    values.put("all_day", "0");
                    // getSentinelMillis uses only hour and minute, so the date part of
                    // timeCalendar has no effect on item_time2.
                    values.put("item_time2", AppUtils.toTimeKeyOf(DateTimeUtils.getSentinelMillis(timeCalendar.get(Calendar.HOUR_OF_DAY), timeCalendar.get(Calendar.MINUTE))));
                    if(dueEnabledBox.isChecked())
                    {
                        // A reminder is built only when both a specific time and a due date are
                        // set, from the spinner position, the due date millis and the time millis;
                        // every other case builds the disabled form.
                        reminderValues = DateTimeUtils.buildReminderValues(true, reminderSpinner.getSelectedItemPosition(), "" + dueDate.getTimeInMillis(), "" + DateTimeUtils.getSentinelMillis(timeCalendar.get(Calendar.HOUR_OF_DAY), timeCalendar.get(Calendar.MINUTE)));
                    }
                    else
                    {
                        reminderValues = DateTimeUtils.buildReminderValues(false, 0, null, null);
                    }
                }
                else
                {
                    values.put("all_day", "1");
                    values.put("item_time2", AppUtils.toTimeKeyOf(DateTimeUtils.getDefaultSentinel()));
                    reminderValues = DateTimeUtils.buildReminderValues(false, 0, null, null);
                }
                // putAll merges the reminder columns into the row values, whichever branch built
                // them.
                values.putAll(reminderValues);
                // Both conditions are needed: a checked completion box under any status other than
                // position 4 still saves date_completed as null.
                if(completedBox.isChecked() && statusSpinner.getSelectedItemPosition() == 4) { values.put("date_completed", AppUtils.toDateKey(completedDate.getTimeInMillis())); }
                else { values.putNull("date_completed"); }
                values.put("notes", DateTimeUtils.textToHtml(notesText.getText().toString()));
                values.put("notes2", focusText.getText().toString());
                values.put("item_tags", DateTimeUtils.normalizeTags(tagsText));
                values.put("item_image", DateTimeUtils.removeEmptyLines(imagesText));
                // last_updated is the current wall-clock time in milliseconds since the epoch.
                values.put("last_updated", Calendar.getInstance().getTimeInMillis());

                // If new item, generate a uid
                String genUID = null;
                // This also covers copy mode, because onCreate reset itemId to NEW_ITEM_ID, so a
                // copy gets its own uid and is inserted.
                if(this.itemId == NEW_ITEM_ID)
                {
                    genUID = DateTimeUtils.generateUuid();
                    values.put("uid", genUID);
                }

                // Write the item
                ItemDatabase.DatabaseHelper dbHelper = new ItemDatabase.DatabaseHelper(Task_Edit.this);
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                if (this.itemId == NEW_ITEM_ID) { db.insert("task_items", null, values); }
                else { db.update("task_items", values, "_id=" + this.itemId, null); }

                // Return result
                Intent intent = new Intent();
                if(genUID != null)
                {
                    // The insert result is not kept, so the new row's _id is looked up by its
                    // freshly generated uid. If no row is found, newId stays 0 and no item_id
                    // extra is added.
                    Cursor cursor = db.rawQuery("SELECT _id FROM " + "task_items" + " WHERE uid='" + genUID + "'", null);
                    int newId = 0;
                    if (cursor.moveToNext()) { newId = cursor.getInt(0); }
                    cursor.close();
                    if(newId > 0) { intent.putExtra("item_id", newId); }
                }
                dbHelper.close();

                // If Item was edited, remove any outstanding alerts of it (will be rescheduled)
                if (this.itemId != NEW_ITEM_ID) { Main_Service.removeAlert(Task_Edit.this, 0, this.itemId); }

                // Schedule alerts
                Main_Service.scheduleNext(Task_Edit.this);

                // RESULT_OK is returned for both inserts and updates; only inserts may carry the
                // item_id extra.
                setResult(RESULT_OK, intent);
                finish();
                return true;
            }
            default:
            {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    public final void refreshStart()
    {
        // Redraws only the label; startDate itself changes through loading and onDateConfirmed
        // with id 2.
        startDateLabel.setText(DateTimeUtils.formatFullDate(startDate.getTimeInMillis()) + "  ");
    }

    public final void refreshDue()
    {
        // The checkbox caption gains a colon when a date follows. Unchecking blanks the label but
        // keeps dueDate, and the save ignores dueDate while the box is unchecked.
        if(dueEnabledBox.isChecked())
        {
            dueEnabledBox.setText("Due date:  ");
            dueDateLabel.setText(DateTimeUtils.formatFullDate(dueDate.getTimeInMillis()) + "  ");
            dueOptions.setVisibility(View.VISIBLE);
        }
        else
        {
            dueEnabledBox.setText("Due date   ");
            dueDateLabel.setText(" ");
            dueOptions.setVisibility(View.GONE);
        }
    }

    public final void refreshCompleted()
    {
        // Same pattern as refreshDue: the label is blanked when unchecked, but completedDate is
        // kept for a later re-check.
        if(completedBox.isChecked()) { completedLabel.setText(DateTimeUtils.formatFullDate(completedDate.getTimeInMillis()) + "  "); }
        else { completedLabel.setText(" "); }
    }

    /**
     * Checking allDayBox means a specific time is set: the time row is shown, and the item is
     * saved with all_day "0" and a real item_time2. With setTime false only the labels and
     * visibility are refreshed. With setTime true the hour and minute are stored first and seconds
     * and milliseconds are zeroed, so the saved time key depends only on hour and minute.
     */
    public final void applyTime(boolean setTime, int hour, int minute)
    {
        // onCreate and the allDayBox listener pass false to redraw only; onTimeSet passes true
        // with the picked hour and minute.
        if(setTime)
        {
            timeCalendar.set(Calendar.HOUR_OF_DAY, hour);
            timeCalendar.set(Calendar.MINUTE, minute);
            timeCalendar.set(Calendar.SECOND, 0);
            timeCalendar.set(Calendar.MILLISECOND, 0);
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
    }

    @Override
    public void onDateConfirmed(int id, long date)
    {
        // Ids 2, 4 and 5 match the start, due and completed pickers and chips; any other id is
        // ignored. The millis are stored as given, so a date from the Today chip keeps whatever
        // time of day todayMillis carries.
        if(id == 2)
        {
            startDate.setTimeInMillis(date);
            refreshStart();
        }
        else if(id == 4)
        {
            dueDate.setTimeInMillis(date);
            refreshDue();
        }
        else if(id == 5)
        {
            completedDate.setTimeInMillis(date);
            refreshCompleted();
        }
    }

    @Override
    public void onDateCancelled(int id)
    {
        // Nothing to do when the picker is dismissed
    }

    @Override
    public void onTimeSet(int id, long time) {
        // The picked millis are split into hour and minute in the default time zone, and only
        // those reach timeCalendar. For example, a pick of 14:30 sets hour 14 and minute 30 with
        // seconds zeroed, while the calendar's date part stays unchanged.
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
