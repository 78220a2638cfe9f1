/*
 * Edits one project row of the goal_items table: it either loads an existing row by itemId or
 * fills defaults for a new row, then writes the widget values back on save. onCreate binds every
 * view and listener first, then fills the fields from the database or from preferences, and ends
 * by calling the update helpers so that labels and visibility match the loaded state. The date and
 * time dialogs report back through onDateConfirmed and onTimeSet, keyed by the PICKER_* ids, which
 * change the shared Calendar fields and redraw their labels. Saving builds one ContentValues set,
 * inserts or updates the row, finds a new row's id by its generated uid, reschedules alerts and
 * deletes matching cache files.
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
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.calendar.AppUtils;
import app.calendar.DateTimeUtils;
import app.calendar.EditorUtils;
import app.calendar.ItemDatabase;
import app.calendar.ItemEditActivity;

import java.io.File;
import java.util.Calendar;

/**
 * The widget references and the four Calendars are shared by the listeners, the loader and the
 * save path; each Calendar is created in onCreate before the loader runs and before any dialog can
 * read it.
 */
@SuppressWarnings("ConstantConditions")
public class Project_Edit
        extends ItemEditActivity
        implements  DatePickerDialog.DatePickerListener,
    TimePickerDialog.TimePickerListener {

    public static final int DEFAULT_VALUE = 0;

    /**
     * Each picker id travels with its dialog and comes back in onDateConfirmed or onTimeSet to
     * choose which Calendar to change, so the ids must stay distinct from one another.
     */
    private static final int PICKER_START_DATE = 2;
    /**
     * startDate always holds a value and is always written to date_start on save, unlike the due
     * and completed dates.
     */
    public Calendar startDate;
    public TextView startDateLabel;

    private static final int PICKER_DUE_DATE = 4;
    /**
     * dueDate keeps a value even while the checkbox is off, so the picker can open on it; it is
     * only saved when dueDateEnabled is checked, and otherwise date_due2 is written as null.
     */
    public Calendar dueDate;
    public CheckBox dueDateEnabled;
    public TextView dueDateLabel;
    public ImageButton dueDateButton;

    /**
     * The row is shown only while the status spinner sits at position 4, and the completed date is
     * only saved in that same case.
     */
    public LinearLayout dateCompletedRow;
    public Calendar dateCompleted;
    public CheckBox dateCompletedEnabled;
    public TextView dateCompletedLabel;
    public ImageButton dateCompletedButton;
    private static final int PICKER_DATE_COMPLETED = 5;

    private static final int PICKER_TIME = 6;
    /**
     * Only the hour and minute of this Calendar are read when the value is displayed or saved.
     */
    public Calendar time;
    /**
     * When this box is checked the time row is visible and a time is stored (all_day "0"); when it
     * is unchecked the time row is hidden and all_day is stored as "1".
     */
    public CheckBox allDay;
    public LinearLayout timeRow;
    public TextView timeLabel;
    /**
     * The reminder spinner is enabled only while a due date is enabled, matching the save path,
     * which builds reminder values only in that case.
     */
    public Spinner reminderSpinner;

    /**
     * These seven progress widgets are shown or hidden together by updateProgressVisibility
     * whenever the checkbox changes.
     */
    public CheckBox progressEnabled;
    public EditText progressText;
    public EditText progressTotalText;
    public TextView progressSep;
    public TextView progressSep2;
    public ImageButton progressDecrease;
    public ImageButton progressIncrease;

    public EditText summaryText;
    public CheckBox flagged;
    public Spinner statusSpinner;
    public TextView priorityLabel;

    public EditText notesText;
    /**
     * The current focus text is stored in the notes2 column and can be emptied with its own clear
     * button.
     */
    public EditText currentFocusText;

    // Increments the parsed value unless it has reached maxValue (0 means no upper limit)
    public static String incrementUnlessMax(Project_Edit activity, String textValue, int maxValue, int defaultValue) {
        // Text that does not parse falls back to defaultValue before the limit check. So "abc"
        // with default 5 becomes "6", and "9" with maxValue 9 stays "9".
        int value = AppUtils.parseIntOrDefault(textValue, defaultValue);
        if ((maxValue == 0) | (value < maxValue)) {
            value++; }
        return String.valueOf(value); }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.item_edit_project);
        // Extras are read before any field is filled, because the branches further down test
        // itemId, copyMode and quickMode.
        readExtras(getIntent().getExtras());

        summaryText = findViewById(R.id.goal_edit_txtSummary);
        flagged = findViewById(R.id.goal_edit_chkFlagged);

        statusSpinner = findViewById(R.id.goal_edit_cboStatus);
        statusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 4 of the status spinner shows the date-completed row, and every other
                // position hides it.
                dateCompletedRow.setVisibility((statusSpinner.getSelectedItemPosition() == 4 ? View.VISIBLE : View.GONE)); }
            @Override public void onNothingSelected(AdapterView<?> parent) { } });

        priorityLabel = findViewById(R.id.goal_edit_lblPriority);
        ImageButton priorityUpButton = findViewById(R.id.goal_edit_cmdSortIncrease);
        priorityUpButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Priority rises to a cap of 9; text that does not parse counts as 5, so one tap
                // turns it into 6.
                final int maxValue = 9, defaultValue = 5;
                priorityLabel.setText(incrementUnlessMax(Project_Edit.this, priorityLabel.getText().toString(), maxValue, defaultValue)); }});

        ImageButton priorityDownButton = findViewById(R.id.goal_edit_cmdSortDecrease);
        priorityDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Priority falls to a floor of 1, with the same fallback of 5; for example "abc"
                // becomes "4" and "1" stays "1".
                int value = AppUtils.parseIntOrDefault(priorityLabel.getText().toString(), 5);
                if (value > 1) {
                    value--; }
                priorityLabel.setText(String.valueOf(value)); }});

        startDateLabel = findViewById(R.id.goal_edit_lblStartDate);
        dueDateLabel = findViewById(R.id.goal_edit_lblDueDate);

        ImageButton dateStartButton = findViewById(R.id.goal_edit_cmdDateStartChange);
        dateStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog opens on the current startDate, and the chosen day returns through
                // onDateConfirmed tagged PICKER_START_DATE.
                DatePickerDialog.newInstance(PICKER_START_DATE, startDate.getTimeInMillis()).show(getSupportFragmentManager(), null); }});

        dueDateButton = findViewById(R.id.goal_edit_cmdDateDueChange);
        dueDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DatePickerDialog.newInstance(PICKER_DUE_DATE, dueDate.getTimeInMillis()).show(getSupportFragmentManager(), null); }});

        dueDateEnabled = findViewById(R.id.goal_edit_chkDueDateEnabled);
        dueDateEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
                // Turning the due date off blanks its label, hides the change button and disables
                // the reminder spinner, so no reminder can be chosen without a due date.
                updateDueDateLabel();
                if (checked) {
                    dueDateButton.setVisibility(View.VISIBLE);
                    reminderSpinner.setEnabled(true);
                } else {
                    dueDateButton.setVisibility(View.GONE);
                    reminderSpinner.setEnabled(false); }}});

        dateCompletedRow = findViewById(R.id.project_edit_tabrowDateCompleted);
        dateCompletedLabel = findViewById(R.id.project_edit_lblDateCompleted);
        dateCompletedButton = findViewById(R.id.project_edit_cmdDateCompleted);
        dateCompletedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DatePickerDialog.newInstance(PICKER_DATE_COMPLETED, dateCompleted.getTimeInMillis()).show(getSupportFragmentManager(), null); }});

        dateCompletedEnabled = findViewById(R.id.project_edit_chkDateCompleted);
        dateCompletedEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateDateCompletedLabel();
                // The completed-date label and button follow the checkbox just as the due-date
                // controls do.
                dateCompletedButton.setVisibility(isChecked ? View.VISIBLE : View.GONE); }});

        allDay = findViewById(R.id.lay_time_chkAllDay);

        timeRow = findViewById(R.id.lay_time_layTime);
        timeLabel = findViewById(R.id.lay_time_lblTime);
        ImageButton timeButton = findViewById(R.id.lay_time_cmdTime);

        reminderSpinner = findViewById(R.id.lay_time_cboReminder);
        timeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TimePickerDialog.newInstance(PICKER_TIME, time.getTimeInMillis(), false).show(getSupportFragmentManager(), null); }});
        allDay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
                // Passing false only redraws the label and the row from the current box state; the
                // stored time is left unchanged.
                updateTime(false, 0, 0); }});

        progressText = findViewById(R.id.goal_edit_txtProgress);
        progressSep = findViewById(R.id.goal_edit_lblProgressSep);
        progressSep2 = findViewById(R.id.goal_edit_lblProgressSep2);
        progressTotalText = findViewById(R.id.goal_edit_txtProgressTotal);
        progressIncrease = findViewById(R.id.goal_edit_cmdProgressIncrease);
        progressIncrease.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A maxValue of 0 removes the cap, so progress rises without limit; empty text
                // counts as 0 and becomes "1".
                final int maxValue = 0, defaultValue = 0;
                progressText.setText(incrementUnlessMax(Project_Edit.this, progressText.getText().toString(), maxValue, defaultValue)); }});
        progressDecrease = findViewById(R.id.goal_edit_cmdProgressDecrease);
        progressDecrease.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Progress never drops below 0, and text that does not parse falls back to 0
                // before the check.
                int value = AppUtils.parseIntOrDefault(progressText.getText().toString(), 0);
                if (value > 0) {
                    value--; }
                progressText.setText(String.valueOf(value)); }});
        progressEnabled = findViewById(R.id.goal_edit_chkProgressEnabled);
        progressEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                updateProgressVisibility();}});

        notesText = findViewById(R.id.goal_edit_txtNotes);
        currentFocusText = findViewById(R.id.goal_edit_txtCurrentFocus);
        ImageButton clearFocusButton = findViewById(R.id.goal_edit_cmdCurentFocusClear);
        clearFocusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentFocusText.setText(""); }});

        initTagInput(1);
        initImagePicker();
        applySoftInputMode(R.string.ITEM_Project_Add, R.string.ITEM_Proejct_Edit);

        // The Calendars must exist before the loader below calls setChecked, because those calls
        // fire the check listeners, and the listeners read dueDate and dateCompleted through the
        // label updaters.
        startDate = Calendar.getInstance();
        dueDate = Calendar.getInstance();
        time = Calendar.getInstance();
        dateCompleted = Calendar.getInstance();

        // A nonzero itemId means an existing row is loaded, either for editing or as the source
        // for a copy.
        if (itemId != 0) {
            ItemDatabase.DatabaseHelper dbHelper = new ItemDatabase.DatabaseHelper(this);
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            Cursor cursor = null;
            // When no row has this id (deleted meanwhile), queryCursor is closed and the screen
            // closes unsaved.
            Cursor queryCursor = db.rawQuery(EditorUtils.buildQuery("SELECT * FROM ", "goal_items", " WHERE _id=", itemId),
                null);
            if (queryCursor.moveToNext()) {
                cursor = queryCursor;
            } else {
                queryCursor.close();
                dbHelper.close();
                finish();
                return; }
            // In copy mode the fields still come from the source row, but itemId is reset to 0 so
            // that saving inserts a new row with a fresh uid instead of overwriting the source.
            if (copyMode) {
                itemId = 0; }
            EditorUtils.bindColumnToEdit(cursor, "summary", summaryText);

            int colIndex = cursor.getColumnIndex("flagged");
            // Only a stored 1 checks the box; any other value leaves it unchecked.
            flagged.setChecked(cursor.getInt(colIndex)==1);

            colIndex = cursor.getColumnIndex("status");
            statusSpinner.setSelection(cursor.getInt(colIndex));

            priorityLabel.setText(new StringBuilder("").append(cursor.getInt(cursor.getColumnIndex("priority"))).toString());

            colIndex = cursor.getColumnIndex("progress");
            String progress = cursor.getString(colIndex);
            // A null or empty progress shows "0", and a null or empty total shows "100", the same
            // defaults the save path uses when parsing.
            progress = progress == null ? "0" : progress;
            progress = progress.equals("") ? "0" : progress;
            progressText.setText(progress);
            colIndex = cursor.getColumnIndex("progress_enabled");
            progressEnabled.setChecked(cursor.getInt(colIndex)==1);

            colIndex = cursor.getColumnIndex("progress_total");
            progress = cursor.getString(colIndex);
            progress = progress == null ? "100" : progress;
            progress = progress.equals("") ? "100" : progress;
            progressTotalText.setText(progress);

            colIndex = cursor.getColumnIndex("date_start");
            // Dates are stored in a compact numeric form and turned into milliseconds by
            // parseCompactDate before they are placed in a Calendar.
            startDate.setTimeInMillis( AppUtils.parseCompactDate(cursor.getLong(colIndex)));

            colIndex = cursor.getColumnIndex("date_due2");
            // A null date_due2 means no due date; the Calendar is then set to today so the picker
            // opens on today if the user turns the date on.
            if ( !cursor.isNull(colIndex)) {
                dueDateEnabled.setChecked(true);
                dueDate.setTimeInMillis( AppUtils.parseCompactDate(cursor.getLong(colIndex)));
                reminderSpinner.setEnabled(true);
            } else {
                dueDateEnabled.setChecked(false);
                dueDate.setTimeInMillis( AppUtils.todayMillis());
                reminderSpinner.setEnabled(false); }

            colIndex = cursor.getColumnIndex("all_day");
            // The checkbox is set inversely to the stored flag: all_day 1 leaves it unchecked with
            // reminder position 0, and any other value checks it and reads the time from
            // item_time2 and the reminder position from reminder_enabled. Saving writes the same
            // mapping back.
            if (cursor.getInt(colIndex) == 1) {
                allDay.setChecked(false);
                reminderSpinner.setSelection(0);
            } else {
                allDay.setChecked(true);
                colIndex = cursor.getColumnIndex("item_time2");
                time.setTimeInMillis(AppUtils.fromCompactTime(cursor.getLong(colIndex)));

                colIndex = cursor.getColumnIndex("reminder_enabled");
                reminderSpinner.setSelection(cursor.getInt(colIndex)); }

            colIndex = cursor.getColumnIndex("date_completed");
            // A null date_completed leaves the box unchecked and sets the Calendar to today, as
            // with the due date.
            if ( !cursor.isNull(colIndex)) {
                dateCompletedEnabled.setChecked(true);
                dateCompleted.setTimeInMillis( AppUtils.parseCompactDate( cursor.getLong(colIndex)));
            } else {
                dateCompletedEnabled.setChecked(false);
                dateCompleted.setTimeInMillis( AppUtils.todayMillis()); }

            // Both note columns are stored as HTML and converted to plain text for editing; saving
            // writes them back through putEditLines.
            notesText.setText(
                DateTimeUtils.htmlToText(
                    cursor.getString(
                        cursor.getColumnIndex("notes"))));
            colIndex = cursor.getColumnIndex("notes2");
            currentFocusText.setText(DateTimeUtils.htmlToText(cursor.getString(colIndex)));

            colIndex = cursor.getColumnIndex("item_tags");
            // tagsText keeps the raw stored string for the save path, while the chips are built
            // from the same column.
            tagsText = cursor.getString(colIndex);
            addTagChips(cursor.getString(colIndex));

            colIndex = cursor.getColumnIndex("item_image");
            // imagesText keeps the stored image list, which is cleaned of empty lines on save.
            imagesText = cursor.getString(colIndex);
            addImagesFromText(imagesText);
            // The cursor and helper are closed once every column has been read, so no database
            // handle stays open while editing.
            cursor.close();
            dbHelper.close();
        } else {
            // For a new item the status position comes from a preference stored as a string, with
            // the resource value as its default, and is parsed to an int.
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

            summaryText.setText("");
            flagged.setChecked(false);
            statusSpinner.setSelection(Integer.parseInt(sharedPref.getString("projects_newitems_status", getResources().getString(R.string.projects_newitems_status))));
            priorityLabel.setText("5");
            progressEnabled.setChecked(false);
            startDate.setTimeInMillis( AppUtils.todayMillis());
            dueDateEnabled.setChecked(false);
            dueDate.setTimeInMillis( AppUtils.todayMillis());
            allDay.setChecked(false);
            reminderSpinner.setSelection(0);
            reminderSpinner.setEnabled(false);
            dateCompletedEnabled.setChecked(false);
            dateCompleted.setTimeInMillis( AppUtils.todayMillis());
            notesText.setText("");
            currentFocusText.setText("");

            // Quick mode fills the summary and notes from the shared subject and text instead of
            // leaving them empty.
            if (quickMode) {
                summaryText.setText(sharedSubject);
                notesText.setText(sharedText); }}

        // These calls are needed because setChecked only fires a listener when the state actually
        // changes; for example, a due-date box that was already unchecked would otherwise keep a
        // stale label.
        updateProgressVisibility();
        updateTime(false, 0, 0);
        updateStartDateLabel();
        updateDueDateLabel();
        updateDateCompletedLabel(); }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button closes the screen without writing anything.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true; }

        if (item.getItemId() == R.id.mnuItemEdit_Save) {
            ContentValues values = new ContentValues();
            // Checkbox states are stored as the strings "1" and "0", which the loader compares
            // against 1.
            String flaggedVal = flagged.isChecked() ? "1" : "0";
            String progressEnabledVal = progressEnabled.isChecked() ? "1" : "0";

            values.put("summary", summaryText.getText().toString());
            values.put("flagged", flaggedVal);
            values.put("status", String.valueOf(statusSpinner.getSelectedItemPosition()));
            values.put("priority", priorityLabel.getText().toString());
            values.put("progress_enabled", progressEnabledVal);
            EditorUtils.putEditValue(progressText, values, "progress");
            EditorUtils.putEditValue(progressTotalText, values, "progress_total");
            // The parse defaults of 0 and 100 match the loader's fallbacks, so empty fields give
            // the same numbers on save as on load.
            int currentProgress = AppUtils.parseIntOrDefault(progressText.getText().toString(), 0);
            int totalValue = AppUtils.parseIntOrDefault(progressTotalText.getText().toString(), 100);
            // Progress becomes a floored percentage, e.g. 3 of 8 gives 37. A total of 0 gives 0.
            int percent = totalValue == 0 ? 0 : (int) Math.floor(((double) currentProgress / totalValue) * 100);
            values.put("progress_percent", percent);
            EditorUtils.putDateKey(startDate, values, "date_start");
            // date_enabled mirrors the checkbox, and date_due2 becomes null when it is off, which
            // the loader then reads as "no due date".
            if (dueDateEnabled.isChecked()) {
                values.put("date_enabled", "1");
                EditorUtils.putDateKey(dueDate, values, "date_due2");
            } else {
                values.put("date_enabled", "0");
                values.putNull("date_due2"); }

            ContentValues reminderValues;
            // With the box checked, all_day is "0" and item_time2 holds a key built from the hour
            // and minute. Reminder values are built only when a due date is also enabled, from the
            // spinner position and the due date and time millis as strings; otherwise disabled
            // reminder values are merged in.
            if (allDay.isChecked()) {
                values.put("all_day", "0");
                values.put("item_time2",
                    AppUtils.toTimeKeyOf(
                        DateTimeUtils.getSentinelMillis(time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE))));
                if (dueDateEnabled.isChecked()) {
                    reminderValues = DateTimeUtils.buildReminderValues(
                        true,
                        reminderSpinner.getSelectedItemPosition(),
                        new StringBuilder("").append(dueDate.getTimeInMillis()).toString(),
                        new StringBuilder("").append(DateTimeUtils.getSentinelMillis(time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE))).toString());
                } else {
                    reminderValues = DateTimeUtils.buildReminderValues(false, 0, null, null); }
            } else {
                values.put("all_day", "1");
                values.put("item_time2",
                    AppUtils.toTimeKeyOf(DateTimeUtils.getDefaultSentinel()));
                reminderValues = DateTimeUtils.buildReminderValues(false, 0, null, null); }
            values.putAll(reminderValues);

            // The completed date is kept only when its box is checked and the status is at
            // position 4; moving the status away clears the stored date even if the box is still
            // checked.
            if (dateCompletedEnabled.isChecked() && (statusSpinner.getSelectedItemPosition() == 4)) {
                EditorUtils.putDateKey(dateCompleted, values, "date_completed");
            } else {
                values.putNull("date_completed"); }

            EditorUtils.putEditLines(notesText, values, "notes");
            EditorUtils.putEditLines(currentFocusText, values, "notes2");
            values.put("item_tags", DateTimeUtils.normalizeTags(tagsText));
            values.put("item_image", DateTimeUtils.removeEmptyLines(imagesText));
            // last_updated is stamped with the current time in milliseconds on every save, whether
            // the row is inserted or updated.
            values.put("last_updated", Calendar.getInstance().getTimeInMillis());

            String newUid = null;
            // Every new row, copies included, gets a generated uid, which is the only handle used
            // below to find the _id the insert assigned.
            if (itemId == 0) {
                newUid = DateTimeUtils.generateUuid();
                values.put("uid", newUid); }

            ItemDatabase.DatabaseHelper dbHelper = new ItemDatabase.DatabaseHelper(this);
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            if (itemId == 0) {
                db.insert("goal_items", null, values);
            } else {
                // An existing row is updated in place, matched by its _id.
                db.update("goal_items", values, EditorUtils.buildIdWhere("_id=", itemId), null); }

            Intent result = new Intent();
            if (newUid != null) {
                // The new row is looked up by its uid; if no row comes back, insertedId stays 0
                // and no item_id extra is added to the result.
                Cursor cursor = db.rawQuery(
                    EditorUtils.buildSelectIdQuery("SELECT _id FROM ", "goal_items", " WHERE uid='", newUid, "'"),
                    null);
                int insertedId = cursor.moveToNext() ? cursor.getInt(0) : 0;
                cursor.close();
                if (insertedId > 0) {
                    result.putExtra("item_id", insertedId); }}

            dbHelper.close();

            // For an existing item its old alert is removed before scheduleNext runs, so the next
            // schedule is built from the saved values.
            if (itemId != 0) {
                Main_Service.removeAlert(this, 1, itemId); }
            Main_Service.scheduleNext(this);

            // Remove cached files belonging to this project; the id must end where its digits
            // end, so project 1 leaves the files of projects 10 or 12.
            // listFiles returns null when the cache path is not a readable directory, and the loop
            // is then skipped.
            File[] files = new File(AppUtils.getCacheDirPath(this)).listFiles();
            if (files != null) {
                for (File file : files) {
                    if (!file.isDirectory() && file.getName().matches("1L_" + itemId + "(\\D.*)?")) {
                        file.delete(); }}}
            // The result carries item_id only for a newly inserted row; an edit returns RESULT_OK
            // with no extras.
            setResult(RESULT_OK, result);
            finish();
            return true; }

        // Menu items other than home and save are passed on to the superclass.
        return super.onOptionsItemSelected(item); }

    @Override
    public void onImagePicked(String imagePath) {
        addImage(imagePath); }

    /**
     * When alterCurrentTime is true, the hour and minute are set and the seconds and milliseconds
     * are zeroed; for example, a pick of 14:30 leaves 14:30:00.000. In every case the label and
     * row are then redrawn from the all-day box.
     */
    public final void updateTime(boolean alterCurrentTime, int hour, int minute) {
        if (alterCurrentTime) {
            time.set(Calendar.HOUR_OF_DAY, hour);
            time.set(Calendar.MINUTE, minute);
            time.set(Calendar.SECOND, 0);
            time.set(Calendar.MILLISECOND, 0); }
        // With the box unchecked the label is blanked and the row is hidden, while time keeps its
        // last value for when the box is checked again.
        if (!allDay.isChecked()) {
            allDay.setText("Time  ");
            timeLabel.setText("");
            timeRow.setVisibility(View.GONE);
        } else {
            allDay.setText("Time:  ");
            timeLabel.setText(AppUtils.formatHourMinute(time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE)) + "  ");
            timeRow.setVisibility(View.VISIBLE); }}

    public final void updateDateCompletedLabel() {
        // A disabled date shows a single space rather than empty text, and an enabled date is
        // followed by two spaces, as on the other date labels.
        dateCompletedLabel.setText(
            dateCompletedEnabled.isChecked() ?
                DateTimeUtils.formatFullDate(dateCompleted.getTimeInMillis()) + "  "
                : " ");
    }

    public final void updateDueDateLabel() {
        dueDateLabel.setText(
            dueDateEnabled.isChecked() ?
                DateTimeUtils.formatFullDate(dueDate.getTimeInMillis()) + "  "
                : " "); }

    public final void updateStartDateLabel() {
        // The start date has no checkbox, so its label always shows the formatted date.
        startDateLabel.setText(DateTimeUtils.formatFullDate(startDate.getTimeInMillis()) + "  "); }

    /**
     * Besides the visibility, the checkbox text changes, gaining a colon while the progress fields
     * are shown.
     */
    public final void updateProgressVisibility() {
        if (progressEnabled.isChecked()) {
            progressEnabled.setText("Progress:  ");
            progressText.setVisibility(View.VISIBLE);
            progressSep.setVisibility(View.VISIBLE);
            progressSep2.setVisibility(View.VISIBLE);
            progressTotalText.setVisibility(View.VISIBLE);
            progressDecrease.setVisibility(View.VISIBLE);
            progressIncrease.setVisibility(View.VISIBLE);
        } else {
            progressEnabled.setText("Progress  ");
            progressText.setVisibility(View.GONE);
            progressSep.setVisibility(View.GONE);
            progressSep2.setVisibility(View.GONE);
            progressTotalText.setVisibility(View.GONE);
            progressDecrease.setVisibility(View.GONE);
            progressIncrease.setVisibility(View.GONE); }}

    @Override
    public void onTimeSet(int pickerId, long timeInMillis) {
        if (pickerId == PICKER_TIME) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(timeInMillis);
            updateTime(true, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE)); }}

    @Override
    public void onDateCancelled(int pickerId) { }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.item_edit, menu);
        return super.onCreateOptionsMenu(menu); }

    @Override
    public void onDateConfirmed(int pickerId, long dateInMillis) {
        if (pickerId == PICKER_START_DATE) {
            startDate.setTimeInMillis(dateInMillis);
            updateStartDateLabel();
        } else if (pickerId == PICKER_DUE_DATE) {
            dueDate.setTimeInMillis(dateInMillis);
            updateDueDateLabel();
        } else if (pickerId == PICKER_DATE_COMPLETED) {
            dateCompleted.setTimeInMillis(dateInMillis);
            updateDateCompletedLabel(); }}}
