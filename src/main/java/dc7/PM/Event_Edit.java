/*
 * Edits one row of the annual_items table as either a fixed-date event or an annual event.
 * onCreate wires the widgets and fills them from the stored row, from preferences, or from shared
 * text. The pickers, checkboxes and duration chips then keep the startDate, endDate and time
 * calendars and the date and time labels in step. Saving turns the widgets back into column
 * values, then inserts or updates the row and reschedules alerts through Main_Service. When the
 * row was newly inserted, saving returns its new _id as the item_id extra.
 */
package dc7.PM;

import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.chip.Chip;

import app.calendar.AppUtils;
import app.calendar.DateTimeUtils;
import app.calendar.EditorUtils;
import app.calendar.ItemDatabase;
import app.calendar.ItemEditActivity;

import java.util.Calendar;

public class Event_Edit extends ItemEditActivity implements DatePickerDialog.DatePickerListener, TimePickerDialog.TimePickerListener {
	
	/**
	 * Only the hour and minute are meaningful; seconds and milliseconds are zeroed so a saved time
	 * carries no leftover fraction of a minute.
	 */
	public Calendar time;
	/**
	 * Placeholder hour and minute passed to updateTimeDisplay when it is only redrawing and not
	 * changing the time.
	 */
	public static final int DEFAULT_INT = 0;
	
	/**
	 * Request codes passed to each picker and handed back in onDateConfirmed and onTimeSet, so one
	 * callback can tell which field the user was changing.
	 */
	private static final int PICKER_DATE_START = 2;
	private static final int PICKER_TIME = 3;
	private static final int PICKER_DATE_END = 4;

	public AutoCompleteTextView contactName;
	public EditText contactPhone;
	public EditText contactEmail;
	public EditText contactWebsite;
	public EditText contactAddress;
	public EditText contactLat;
	public EditText contactLng;

	public EditText summary;
	public CheckBox flagged;
	public Spinner status;
	public EditText notes;
	// Checked means the event has a specific time (i.e. it is not an all-day event)
	public CheckBox allDay;
	public Spinner frequency;
	public LinearLayout timeLayout;
	public TextView timeLabel;
	public Spinner reminder;
	public EditText hours;
	public EditText minutes;
	public TextView dateLabel;
	public TextView endDateLabel;
	public CheckBox useYear;
	public CheckBox multiDay;
	public CheckBox showStartEndOnly;
	public LinearLayout endDateLayout;
	/**
	 * Start and end day of the event; for a single-day fixed event, save writes startDate into the
	 * end columns too.
	 */
	public Calendar startDate;
	public Calendar endDate;

	public ImageView typeIcon;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.item_edit_event);
		readExtras(getIntent().getExtras());
		ImageButton startDateButton = (ImageButton) findViewById(R.id.event_edit_cmdDateDueChange);
		startDateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Seeds the picker with the current start date; the chosen value comes back
				// through onDateConfirmed with PICKER_DATE_START.
				DatePickerDialog.newInstance(PICKER_DATE_START, startDate.getTimeInMillis())
						.show(getSupportFragmentManager(), null);
			}
		});
		ImageButton endDateButton = (ImageButton) findViewById(R.id.event_edit_cmdDateDueChange_End);
		endDateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DatePickerDialog.newInstance(PICKER_DATE_END, endDate.getTimeInMillis())
						.show(getSupportFragmentManager(), null);
			}
		});
		showStartEndOnly = (CheckBox) findViewById(R.id.event_edit_chkShowStartEndOnly);
		useYear = (CheckBox) findViewById(R.id.event_edit_chkDueDateEnabled);
		// The year checkbox changes only how the annual-event date label is written, so toggling
		// it just redraws the labels.
		useYear.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				updateDateLabels();
			}
		});

		typeIcon = (ImageView) findViewById(R.id.item_edit_imgIcon);
		summary = (EditText) findViewById(R.id.event_edit_txtSummary);
		flagged = (CheckBox) findViewById(R.id.event_edit_chkFlagged);
		status = (Spinner) findViewById(R.id.event_edit_cboStatus);
		notes = (EditText) findViewById(R.id.event_edit_txtNotes);
		// Position 0 means a fixed event and position 1 an annual event; loading, saving, this
		// listener and updateDateLabels all test the position and not the text.
		ArrayAdapter<String> frequencyAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		frequencyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		frequencyAdapter.add("Fixed Event");
		frequencyAdapter.add("Annual Event");
		frequency = (Spinner) findViewById(R.id.event_edit_cboFrequency);
		frequency.setAdapter(frequencyAdapter);
		frequency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// A fixed event may span several days and have a reminder. An annual event uses
				// one day with an optional year and cannot have a reminder, so the multi-day
				// widgets are hidden and the reminder spinner is disabled.
				if (pos == 0) {
					typeIcon.setImageResource(R.drawable.cal_event);
					useYear.setVisibility(View.GONE);
					multiDay.setVisibility(View.VISIBLE);
					if (multiDay.isChecked()) {
						endDateLayout.setVisibility(View.VISIBLE);
						showStartEndOnly.setVisibility(View.VISIBLE);
					} else {
						endDateLayout.setVisibility(View.GONE);
						showStartEndOnly.setVisibility(View.GONE);
					}
					reminder.setEnabled(true);
				} else {
					typeIcon.setImageResource(R.drawable.cal_annualevent);
					useYear.setVisibility(View.VISIBLE);
					multiDay.setVisibility(View.GONE);
					endDateLayout.setVisibility(View.GONE);
					showStartEndOnly.setVisibility(View.GONE);
					reminder.setEnabled(false);
				}
				updateDateLabels();
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		endDateLayout = (LinearLayout) findViewById(R.id.event_edit_layDate_End);
		dateLabel = (TextView) findViewById(R.id.event_edit_lblDate);
		endDateLabel = (TextView) findViewById(R.id.event_edit_lblDate_End);
		multiDay = (CheckBox) findViewById(R.id.event_edit_chkMultiDayEvent);
		multiDay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The end-date row and the start/end-only option matter only for multi-day events,
				// so both follow the checkbox.
				endDateLayout.setVisibility(multiDay.isChecked() ? View.VISIBLE : View.GONE);
				showStartEndOnly.setVisibility(multiDay.isChecked() ? View.VISIBLE : View.GONE);
			}
		});

		allDay = (CheckBox) findViewById(R.id.lay_time_chkAllDay);
		timeLayout = (LinearLayout) findViewById(R.id.lay_time_layTime);
		timeLabel = (TextView) findViewById(R.id.lay_time_lblTime);
		ImageButton timeButton = (ImageButton) findViewById(R.id.lay_time_cmdTime);
		reminder = (Spinner) findViewById(R.id.lay_time_cboReminder);
		hours = (EditText) findViewById(R.id.lay_time_txtHours);
		// Each keystroke in the duration fields redraws the start–end range shown in the time
		// label.
		hours.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				updateTimeDisplay(false, DEFAULT_INT, DEFAULT_INT);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(android.text.Editable s) {
			}
		});
		minutes = (EditText) findViewById(R.id.lay_time_txtMinutes);
		minutes.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				updateTimeDisplay(false, DEFAULT_INT, DEFAULT_INT);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(android.text.Editable s) {
			}
		});
		timeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the time picker at the current event time; the chosen value returns
				// through onTimeSet with PICKER_TIME.
				TimePickerDialog.newInstance(PICKER_TIME, time.getTimeInMillis(), false)
						.show(getSupportFragmentManager(), null);
			}
		});
		allDay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				updateTimeDisplay(false, DEFAULT_INT, DEFAULT_INT);
			}
		});
		Chip durationOptions005 = (Chip) findViewById(R.id.item_edit__time_DurationOptions_005);
		durationOptions005.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Each chip adds its fixed number of minutes to whatever duration is already typed
				// in.
				addDurationMinutes(Event_Edit.this, 5);
			}
		});
		Chip durationOptions015 = (Chip) findViewById(R.id.item_edit__time_DurationOptions_015);
		durationOptions015.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				addDurationMinutes(Event_Edit.this, 15);
			}
		});
		Chip durationOptions060 = (Chip) findViewById(R.id.item_edit__time_DurationOptions_060);
		durationOptions060.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				addDurationMinutes(Event_Edit.this, 60);
			}
		});

		contactName = (AutoCompleteTextView) findViewById(R.id.item_edit_contact_details_txtName);
		contactPhone = (EditText) findViewById(R.id.item_edit_contact_details_txtPhone);
		contactEmail = (EditText) findViewById(R.id.item_edit_contact_details_txtEmail);
		contactWebsite = (EditText) findViewById(R.id.item_edit_contact_details_txtWebsite);
		contactAddress = (EditText) findViewById(R.id.item_edit_contact_details_txtAddress);
		contactLat = (EditText) findViewById(R.id.item_edit_contact_details_txtPosLat);
		contactLng = (EditText) findViewById(R.id.item_edit_contact_details_txtPosLng);
		ImageButton coordOptions = (ImageButton) findViewById(R.id.item_edit_contact_details_coordinate_options);
		coordOptions.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
				boolean foundCoord = true;
				try {
					// Expects text such as "51.5, -0.12": splitting on the comma gives exactly two
					// parts, and each is parsed after trimming. Any exception, such as a missing
					// clip or an item with no text, lands in the catch block and shows the same
					// message.
					String copiedText = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
					String[] coord = copiedText.split(",");
					if (coord.length == 2) {
						// 999.9 is the fallback value returned when a part is not a number
						String coordLat = "" + AppUtils.parseDoubleOrDefault(coord[0].trim(), 999.9);
						String coordLng = "" + AppUtils.parseDoubleOrDefault(coord[1].trim(), 999.9);
						// The parsed value is compared to the fallback as text. A part that fails
						// to parse therefore rejects the whole paste, and neither field is
						// changed.
						if (coordLat.equals("999.9") || coordLng.equals("999.9")) {
							foundCoord = false;
						} else {
							contactLat.setText(coordLat);
							contactLng.setText(coordLng);
						}
					} else {
						foundCoord = false;
					}
				} catch (Exception caught) {
					foundCoord = false;
				}
				if (!foundCoord) {
					Toast.makeText(getApplicationContext(), "Clipboard contents not in correct format", Toast.LENGTH_SHORT)
							.show();
				}
			}
		});
		initTagInput(2);
		initImagePicker();
		applySoftInputMode(R.string.ITEM_Event_Add, R.string.ITEM_Event_Edit);
		// Every calendar starts at the current moment; a stored row or the new-item defaults below
		// then overwrite it.
		time = Calendar.getInstance();
		time.set(Calendar.SECOND, 0);
		time.set(Calendar.MILLISECOND, 0);
		startDate = Calendar.getInstance();
		endDate = Calendar.getInstance();
		// A non-zero itemId means an existing row is being opened; zero means a new event.
		if (itemId != 0) {
			String sql;
			SQLiteOpenHelper dbHelper = new ItemDatabase.DatabaseHelper(this);
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			Cursor cursor = null;
			sql = EditorUtils.buildQuery("SELECT * FROM ", "annual_items", " WHERE _id=", itemId);
			// At most one row matches the _id; that row becomes the cursor used for all the reads
			// below.
			Cursor preCursor = db.rawQuery(sql, null);
			if (preCursor.moveToNext()) {
				cursor = preCursor;
			} else {
				// A row deleted meanwhile leaves nothing to edit, so the screen closes unsaved.
				preCursor.close();
				dbHelper.close();
				finish();
				return;
			}
			// In copy mode the stored row only pre-fills the form. Clearing itemId makes save
			// insert a new row with its own uid and leaves the original untouched.
			if (copyMode) {
				itemId = 0;
			}
			EditorUtils.bindColumnToEdit(cursor, "summary", summary);
			flagged.setChecked(cursor.getInt(cursor.getColumnIndex("flagged")) == 1);
			status.setSelection(findSpinnerPosition(status, cursor.getString(
					cursor.getColumnIndex("status_text"))));
			notes.setText(DateTimeUtils.htmlToText(cursor.getString(cursor.getColumnIndex("notes"))));
			// item_date_fixed of 1 selects the fixed-event position 0, and anything else selects
			// the annual position 1.
			if (cursor.getInt(cursor.getColumnIndex("item_date_fixed")) == 1) {
				frequency.setSelection(0);
			} else {
				frequency.setSelection(1);
			}
			useYear.setChecked(cursor.getInt(cursor.getColumnIndex("use_year")) == 1);
			startDate.setTimeInMillis(AppUtils.parseCompactDate(cursor.getLong(cursor
					.getColumnIndex("item_date2"))));
			endDate.setTimeInMillis(AppUtils.parseCompactDate(cursor.getLong(cursor
					.getColumnIndex("item_date2_end"))));
			// Save writes the start date into the end columns when the event is not multi-day.
			// Equal start and end therefore read back as a single-day event, and its
			// start/end-only flag is ignored.
			if (startDate.getTimeInMillis() == endDate.getTimeInMillis()) {
				multiDay.setChecked(false);
				showStartEndOnly.setChecked(false);
			} else {
				multiDay.setChecked(true);
				showStartEndOnly.setChecked(cursor.getInt(cursor
						.getColumnIndex("show_startend_only")) == 1);
			}
			// The stored all_day flag is the reverse of the checkbox. An all-day row leaves the
			// checkbox unchecked, clears the reminder and sets the duration to 0 hours and 0
			// minutes.
			if (cursor.getInt(cursor.getColumnIndex("all_day")) == 1) {
				allDay.setChecked(false);
				reminder.setSelection(0);
				hours.setText("0");
				minutes.setText("0");
			} else {
				allDay.setChecked(true);
				time.setTimeInMillis(AppUtils.fromCompactTime(cursor.getLong(cursor
						.getColumnIndex("item_time2"))));
				reminder.setSelection(cursor.getInt(cursor.getColumnIndex("reminder_enabled")));
				// Both duration fields are derived from the same stored total of minutes, the same
				// way addDurationMinutes splits its total.
				hours.setText(DateTimeUtils.formatHours(cursor.getInt(cursor
						.getColumnIndex("item_time2_duration"))));
				minutes.setText(DateTimeUtils.padMinutes(cursor.getInt(cursor
						.getColumnIndex("item_time2_duration"))));
			}
			contactName.setText(cursor.getString(cursor.getColumnIndex("contact_name")));
			EditorUtils.bindColumnToEdit(cursor, "contact_phone", contactPhone);
			EditorUtils.bindColumnToEdit(cursor, "contact_email", contactEmail);
			EditorUtils.bindColumnToEdit(cursor, "contact_website", contactWebsite);
			EditorUtils.bindColumnToEdit(cursor, "contact_address", contactAddress);
			EditorUtils.bindColumnToEdit(cursor, "contact_pos_lat", contactLat);
			contactLng.setText(cursor.getString(cursor.getColumnIndex("contact_pos_lng")));
			// tagsText and imagesText keep the raw stored text so save can write them back after
			// tag or image edits.
			tagsText = cursor.getString(cursor.getColumnIndex("item_tags"));
			addTagChips(cursor.getString(cursor.getColumnIndex("item_tags")));
			imagesText = cursor.getString(cursor.getColumnIndex("item_image"));
			addImagesFromText(imagesText);
			cursor.close();
			dbHelper.close();
		} else {
			// A new event starts on today with one day, a year shown, no time, and the status
			// preferred in settings, or else the status from the string resource.
			SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
			status.setSelection(findSpinnerPosition(status, defaultPrefs.getString(
					"events_newitems_status", getResources().getString(R.string.events_newitems_status))));
			startDate.setTimeInMillis(AppUtils.todayMillis());
			endDate.setTimeInMillis(startDate.getTimeInMillis());
			multiDay.setChecked(false);
			showStartEndOnly.setChecked(false);
			useYear.setChecked(true);
			allDay.setChecked(false);
			// In quick mode the shared subject and text seed the summary and notes.
			if (quickMode) {
				summary.setText(sharedSubject);
				notes.setText(sharedText);
			}
		}
		// Redraws both labels once the calendars are set, because a new event may never have
		// triggered any of the listeners.
		updateTimeDisplay(false, 0, 0);
		updateDateLabels();
		// Offers every distinct contact name already stored in the table, sorted, as autocomplete
		// suggestions.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line,
				ItemDatabase.queryColumnValues(getApplicationContext(),
						"select DISTINCT contact_name from annual_items ORDER BY contact_name",
						"contact_name"));
		contactName.setAdapter(adapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.item_edit, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		} else if (item.getItemId() == R.id.mnuItemEdit_Save) {
			ContentValues cv = new ContentValues();
			cv.put("summary", summary.getText().toString());
			cv.put("flagged", flagged.isChecked() ? "1" : "0");
			cv.put("status_text", status.getSelectedItem().toString());
			EditorUtils.putEditLines(notes, cv, "notes");
			// A fixed event stores its real year and the end day chosen by multiDay. A year is
			// never used, and such an event is never a birthday.
			if (frequency.getSelectedItemPosition() == 0) {
				cv.put("item_date_fixed", "1");
				cv.put("sort_order",
						AppUtils.toDayKey(startDate.getTimeInMillis()));
				cv.put("item_date2",
						AppUtils.toDateKey(startDate.getTimeInMillis()));
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(startDate.getTimeInMillis());
				cv.put("date_year", cal.get(Calendar.YEAR));
				cv.put("use_year", "0");
				cv.put("is_birthday", "0");
				if (showStartEndOnly.isChecked()) {
					cv.put("show_startend_only", "1");
				} else {
					cv.put("show_startend_only", "0");
				}
				// When multiDay is unchecked, the end columns repeat the start day, which is what
				// onCreate tests to decide if an event is multi-day.
				if (multiDay.isChecked()) {
					cal.setTimeInMillis(endDate.getTimeInMillis());
				} else {
					cal.setTimeInMillis(startDate.getTimeInMillis());
				}
				cv.put("sort_order_end",
						AppUtils.toDayKey(cal.getTimeInMillis()));
				cv.put("item_date2_end",
						AppUtils.toDateKey(cal.getTimeInMillis()));
				cv.put("date_year_end", cal.get(Calendar.YEAR));
			} else {
				// An annual event stores year 0 and uses its start day for both the start and end
				// columns. Only here do use_year and the birthday flag vary.
				cv.put("item_date_fixed", "0");
				cv.put("sort_order",
						AppUtils.toDayKey(startDate.getTimeInMillis()));
				cv.put("item_date2",
						AppUtils.toDateKey(startDate.getTimeInMillis()));
				cv.put("date_year", "0");
				cv.put("sort_order_end",
						AppUtils.toDayKey(startDate.getTimeInMillis()));
				cv.put("item_date2_end",
						AppUtils.toDateKey(startDate.getTimeInMillis()));
				cv.put("date_year_end", 0);
				if (useYear.isChecked()) {
					cv.put("use_year", "1");
				} else {
					cv.put("use_year", "0");
				}
				// Any summary containing "birthday" in any letter case counts; for example "Ann's
				// Birthday" stores is_birthday as 1.
				if (summary.getText().toString().toLowerCase().contains("birthday")) {
					cv.put("is_birthday", "1");
				} else {
					cv.put("is_birthday", "0");
				}
				cv.put("show_startend_only", "0");
			}
			// Checked means a timed event, stored as all_day 0. The duration is hours × 60 plus
			// minutes, so "1" and "30" give 90, and text that is not a number counts as 0.
			if (allDay.isChecked()) {
				cv.put("all_day", "0");
				int durationMinutes = AppUtils.parseIntOrDefault(hours.getText().toString(), 0) * 60 +
						AppUtils.parseIntOrDefault(minutes.getText().toString(), 0);
				cv.putAll(DateTimeUtils.buildItemTimeValues(
						new StringBuilder("").append(DateTimeUtils.getSentinelMillis(time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE))).toString(),
						"" + durationMinutes));
				// Only fixed events get a reminder built from the start date and time. Annual
				// events always store reminder values built with false, matching the disabled
				// spinner.
				if (frequency.getSelectedItemPosition() == 0) {
					cv.putAll(DateTimeUtils.buildReminderValues(true, reminder.getSelectedItemPosition(),
							new StringBuilder("").append(startDate.getTimeInMillis()).toString(),
							new StringBuilder("").append(DateTimeUtils.getSentinelMillis(time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE))).toString()));
				} else {
					cv.putAll(DateTimeUtils.buildReminderValues(false, 0, null, null));
				}
			} else {
				cv.put("all_day", "1");
				cv.putAll(DateTimeUtils.buildDefaultTimeValues());
				cv.putAll(DateTimeUtils.buildReminderValues(false, 0, null, null));
			}
			cv.put("contact_name", contactName.getText().toString());
			EditorUtils.putEditValue(contactPhone, cv, "contact_phone");
			EditorUtils.putEditValue(contactEmail, cv, "contact_email");
			cv.put("contact_website", DateTimeUtils.stripUrl(contactWebsite.getText().toString()));
			EditorUtils.putEditValue(contactAddress, cv, "contact_address");
			EditorUtils.putEditValue(contactLat, cv, "contact_pos_lat");
			cv.put("contact_pos_lng", contactLng.getText().toString());
			cv.put("is_travel", "0");
			cv.put("item_tags", DateTimeUtils.normalizeTags(tagsText));
			cv.put("item_image", DateTimeUtils.removeEmptyLines(imagesText));
			cv.put("last_updated", Calendar.getInstance().getTimeInMillis());
			// A uid is generated only when inserting, including copies, because it is the only way
			// to look up the new row's _id after the insert.
			String assignedUid = null;
			if (itemId == 0) {
				assignedUid = DateTimeUtils.generateUuid();
				cv.put("uid", assignedUid);
			}
			SQLiteOpenHelper dbHelper = new ItemDatabase.DatabaseHelper(this);
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			if (itemId == 0) {
				db.insert("annual_items", null, cv);
			} else {
				db.update("annual_items", cv, EditorUtils.buildIdWhere("_id=", itemId), null);
			}
			Intent result = new Intent();
			// When the lookup finds no row, the result intent is returned without item_id.
			if (assignedUid != null) {
				int assignedId = 0;
				Cursor assignedCursor = db.rawQuery(EditorUtils.buildSelectIdQuery("SELECT _id FROM ",
						"annual_items", " WHERE uid='",
						assignedUid, "'"), null);
				if (assignedCursor.moveToNext()) {
					assignedId = assignedCursor.getInt(0);
				}
				assignedCursor.close();
				if (assignedId > 0) {
					result.putExtra("item_id", assignedId);
				}
			}
			dbHelper.close();
			// An edited row first has its alert removed; scheduleNext then runs after every save.
			if (itemId != 0) {
				Main_Service.removeAlert(this, 2, itemId);
			}
			Main_Service.scheduleNext(this);
			setResult(RESULT_OK, result);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Adds minutesToAdd minutes to the current duration and splits the total back into both
	 * fields. For example, 1 hour 50 minutes + 15 gives a total of 125.
	 */
	public static void addDurationMinutes(Event_Edit activity, int minutesToAdd) {
		// Empty or non-numeric fields count as zero, so pressing the 60-minute chip on empty
		// fields gives a total of 60. The total is then split back into the hours and minutes
		// fields.
		int currentDuration = 60 * AppUtils.parseIntOrDefault(activity.hours.getText().toString(), 0) +
				AppUtils.parseIntOrDefault(activity.minutes.getText().toString(), 0) + minutesToAdd;
		activity.hours.setText(DateTimeUtils.formatHours(currentDuration));
		activity.minutes.setText(DateTimeUtils.padMinutes(currentDuration));
		activity.updateTimeDisplay(false, DEFAULT_INT, DEFAULT_INT);
	}

	/**
	 * Only the time picker passes setTime as true. Every other caller just redraws the label from
	 * the current time and duration fields.
	 */
	public final void updateTimeDisplay(boolean setTime, int hour, int minute) {
		if (setTime) {
			time.set(Calendar.HOUR_OF_DAY, hour);
			time.set(Calendar.MINUTE, minute);
			time.set(Calendar.SECOND, 0);
			time.set(Calendar.MILLISECOND, 0);
		}
		// An unchecked box hides the whole time row, whatever time or duration is still stored.
		if (!allDay.isChecked()) {
			allDay.setText("Time  ");
			timeLabel.setText("");
			timeLayout.setVisibility(View.GONE);
		} else {
			int durationMinutes = 60 * AppUtils.parseIntOrDefault(hours.getText().toString(), 0) +
					AppUtils.parseIntOrDefault(minutes.getText().toString(), 0);
			if (durationMinutes > 0) {
				// The end is worked out on a copy so that time itself is not moved. Calendar.add
				// carries past midnight, so a start of 23:30 with 90 minutes shows an end of hour
				// 1, minute 0.
				Calendar endTime = Calendar.getInstance();
				endTime.setTimeInMillis(time.getTimeInMillis());
				endTime.add(Calendar.MINUTE, durationMinutes);
				timeLabel.setText(AppUtils.formatHourMinute(time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE))
						+ " - " + AppUtils.formatHourMinute(endTime.get(Calendar.HOUR_OF_DAY), endTime.get(Calendar.MINUTE)) + "  ");
			} else {
				timeLabel.setText(AppUtils.formatHourMinute(time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE)) + "  ");
			}
			allDay.setText("Time:  ");
			timeLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Calendar.MONTH counts from 0, so the +1 means the month-name table is indexed from 1.
	 * DAY_OF_WEEK is already 1–7 and is used directly.
	 */
	public final void updateDateLabels() {
		if (frequency.getSelectedItemPosition() == 0) {
			dateLabel.setText(new StringBuilder("Date:  ").append(startDate.get(Calendar.DATE)).append(" ")
					.append(AppUtils.SHORT_MONTH_NAMES[startDate.get(Calendar.MONTH) + 1]).append(" ").append(startDate.get(Calendar.YEAR))
					.append(" (").append(AppUtils.SHORT_WEEKDAY_NAMES[startDate.get(Calendar.DAY_OF_WEEK)]).append(")  ").toString());
			// The end label is refreshed even while the end-date row is hidden, so it is already
			// current when multiDay is checked.
			endDateLabel.setText(new StringBuilder("End date:  ").append(endDate.get(Calendar.DATE)).append(" ")
					.append(AppUtils.SHORT_MONTH_NAMES[endDate.get(Calendar.MONTH) + 1]).append(" ").append(endDate.get(Calendar.YEAR))
					.append(" (").append(AppUtils.SHORT_WEEKDAY_NAMES[endDate.get(Calendar.DAY_OF_WEEK)]).append(")  ").toString());
		} else if (!useYear.isChecked()) {
			// An annual event with no year shows only the day and month, with no year and no
			// weekday.
			dateLabel.setText(new StringBuilder("Date:  ").append(startDate.get(Calendar.DATE)).append(" ")
					.append(AppUtils.SHORT_MONTH_NAMES[startDate.get(Calendar.MONTH) + 1]).append("  ").toString());
		} else {
			dateLabel.setText(new StringBuilder("Date:  ").append(startDate.get(Calendar.DATE)).append(" ")
					.append(AppUtils.SHORT_MONTH_NAMES[startDate.get(Calendar.MONTH) + 1]).append(" ").append(startDate.get(Calendar.YEAR))
					.append(" (").append(AppUtils.SHORT_WEEKDAY_NAMES[startDate.get(Calendar.DAY_OF_WEEK)]).append(")  ").toString());
		}
	}

	@Override
	public void onTimeSet(int requestCode, long timeInMillis) {
		if (requestCode == PICKER_TIME) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(timeInMillis);
			updateTimeDisplay(true, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
		}
	}

	@Override
	public void onDateConfirmed(int requestCode, long timeInMillis) {
		if (requestCode == PICKER_DATE_START) {
			startDate.setTimeInMillis(timeInMillis);
		} else if (requestCode == PICKER_DATE_END) {
			endDate.setTimeInMillis(timeInMillis);
		} else {
			return;
		}
		updateDateLabels();
	}

	@Override
	public void onDateCancelled(int requestCode) {
	}

	@Override
	public void onImagePicked(String imagePath) {
		addImage(imagePath);
	}

}
