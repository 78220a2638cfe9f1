/*
 * Lets the user choose what one countdown widget shows and how, and stores those choices for
 * Widget_Countdown to read. onCreate takes the widget id from the launching intent, loads the
 * saved settings into the form and checks that the saved item still exists. The item button lists
 * goals or upcoming annual events in a ChoiceDialog, and the color button opens a
 * ColourPickerDialog; both report back through the listener methods. Saving from the menu writes
 * every setting under keys ending in the widget id and returns RESULT_OK. Closing the screen,
 * saved or not, broadcasts a refresh.
 */
package dc7.PM;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import app.calendar.AppUtils;
import app.calendar.ItemDatabase;

import java.util.ArrayList;
import java.util.Calendar;

public class Widget_Countdown_Configure extends AppCompatActivity implements ColourPickerDialog.ColourPickerListener, ChoiceDialog.ChoiceListener {
    /**
     * Stays INVALID_APPWIDGET_ID when the launching intent has no id, and in that case save stores
     * nothing.
     */
    public int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * The current pick: onColourSelected updates it and save writes it.
     */
    public int widget_color = 0xe6333333;
    public TextView colorButton;
    public Spinner itemTypeSpinner;
    /**
     * Holds the chosen item as "id|summary"; save parses the id from it.
     */
    public EditText itemPickEdit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set first, so leaving without saving reports a cancelled configuration to the widget
        // host.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.widget_countdown_configure);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The widget's edit-mode click passes its id under this same key, so both the host and
            // the widget can open this screen.
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }

        SharedPreferences prefs_data = getSharedPreferences("Widget_Countdown", MODE_PRIVATE);
        // Defaults to 0 (goals) here, while the widget defaults to -1. An unsaved widget therefore
        // opens with the goals position selected.
        int itemType = prefs_data.getInt("W_ItemType_" + widgetId, 0);
        int itemID   = prefs_data.getInt("W_ItemID_" + widgetId, 0);
        widget_color = prefs_data.getInt("W_Color_" + widgetId, 0xe6333333);
        int image_only = prefs_data.getInt("W_ImageOnly_" + widgetId, 0);
        int image_on_top = prefs_data.getInt("W_ImageOnTop_" + widgetId, 0);
        int date_style = prefs_data.getInt("W_DateStyle_" + widgetId, 0);
        int progressEnabled = prefs_data.getInt("W_ProgressEnabled_" + widgetId, 0);

        // Make sure selected item still exists...
        String strSQL;
        Cursor itemCursor = null;
        SQLiteDatabase appDatabase;
        itemPickEdit = findViewById(R.id.widget_countdown_configure_txtItemPick);

        // With no saved item, the field keeps its layout text and no database is opened.
        if (itemID > 0) {
            // Open item database:
            ItemDatabase.DatabaseHelper appDatabaseHelper = new ItemDatabase.DatabaseHelper(this);
            appDatabase = appDatabaseHelper.getReadableDatabase();

            // The stored value is a spinner position: 1 means events and 0 means goals. Any other
            // value leaves the cursor null, and the not-found text is shown.
            switch (itemType) {
                case 1:
                    strSQL = "SELECT * FROM annual_items WHERE _id=" + itemID;
                    itemCursor = appDatabase.rawQuery(strSQL, null);
                    if (!itemCursor.moveToNext()) {
                        itemCursor.close();
                        itemCursor = null;
                    }
                    break;

                case 0:
                    strSQL = "SELECT * FROM goal_items WHERE _id=" + itemID;
                    itemCursor = appDatabase.rawQuery(strSQL, null);
                    if (!itemCursor.moveToNext()) {
                        itemCursor.close();
                        itemCursor = null;
                    }
                    break;
            }

            if (itemCursor != null) {
                itemPickEdit.setText(itemID + "|" + itemCursor.getString(itemCursor.getColumnIndex("summary")));
            } else {
                // The leading 0 is what save would store as the item id.
                itemPickEdit.setText("0|Item not found");
            }

            // Close connection:
            if (itemCursor != null) {itemCursor.close();}
            appDatabaseHelper.close();
        }

        ImageButton itemButton = findViewById(R.id.widget_countdown_configure_cmdItemPick);
        itemButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                DialogFragment itemDialog;
                Calendar query_calendar;
                ArrayList<String> options = new ArrayList<>();
                ItemDatabase.DatabaseHelper appDatabaseHelper;
                SQLiteDatabase appDatabase;
                String strSQL;

                // The list follows the spinner position at click time, not the saved type.
                if (itemTypeSpinner.getSelectedItemPosition() == 0) {
                    // GOALS
                    appDatabaseHelper = new ItemDatabase.DatabaseHelper(getApplicationContext());
                    appDatabase = appDatabaseHelper.getReadableDatabase();
                    Cursor optionsCursor = appDatabase.rawQuery("select _id, summary from goal_items ORDER BY summary", null);
                    while (optionsCursor.moveToNext()) {
                        // Each option starts with the id and a bar, the form that save parses
                        // back.
                        options.add(optionsCursor.getInt(optionsCursor.getColumnIndex("_id")) + "| "
                                + optionsCursor.getString(optionsCursor.getColumnIndex("summary")));
                    }
                    optionsCursor.close();

                    // Close connection:
                    appDatabaseHelper.close();

                    // Request code 10 is the one onChoiceSelected accepts, so both dialogs must use
                    // it.
                    itemDialog = ChoiceDialog.newInstance(
                            10,
                            R.string.DIALOG_TITLE_ChooseGoal,
                            options,
                            R.string.DIALOG_MESSAGE_NoItemsFound);
                } else {
                    // Any position other than 0 or 1 shows no dialog.
                    if (itemTypeSpinner.getSelectedItemPosition() != 1) { return; }

                    // ANNUAL EVENTS
                    long now = AppUtils.todayMillis();
                    String date_key;
                    query_calendar = Calendar.getInstance();
                    query_calendar.setTimeInMillis(now);
                    // date_key splits recurring events at today. In the query that follows, rows
                    // before today get next year in sort_year and sort_order+10000 in the last
                    // column, so they list after this year's rows. Fixed-date rows use their own
                    // date_year as sort_year. Rows are ordered by sort_year, then plain
                    // sort_order, then summary; the first select names the columns.
                    date_key = AppUtils.toDayKey(query_calendar.getTimeInMillis());

                    // Upcoming events, in three parts:
                    // 1. Recurring events from today up to the end of the year
                    // 2. Recurring events from the start of the year up to today, sorted into next year
                    // 3. Fixed date events from today on

                    strSQL = "select _id, summary, item_date_fixed, use_year, item_date2, item_time, date_year, "
                            + query_calendar.get(Calendar.YEAR) + " as sort_year, sort_order as sort_order2, sort_order "
                            + "from annual_items WHERE item_date_fixed=0 AND sort_order>=" + date_key + " AND sort_order<=11231 "

                            + "UNION ALL "
                            + "select _id, summary, item_date_fixed, use_year, item_date2, item_time, date_year, "
                            + (query_calendar.get(Calendar.YEAR) + 1) + ", sort_order, (sort_order+10000) "
                            + "from annual_items WHERE item_date_fixed=0 AND sort_order>=10101 AND sort_order<" + date_key + " "

                            + "UNION ALL "
                            + "select _id, summary, item_date_fixed, use_year, item_date2, item_time, date_year, date_year, sort_order, sort_order "
                            + "from annual_items WHERE item_date_fixed=1 AND item_date2>=" + AppUtils.toDateKey(now) + " "

                            + "ORDER BY sort_year, sort_order2, summary";

                    // A fresh Calendar is reused for each row to read its month.
                    query_calendar = Calendar.getInstance();
                    // Open item database:
                    appDatabaseHelper = new ItemDatabase.DatabaseHelper(getApplicationContext());
                    appDatabase = appDatabaseHelper.getReadableDatabase();
                    Cursor eventsCursor = appDatabase.rawQuery(strSQL, null);
                    while (eventsCursor.moveToNext()) {
                        // parseCompactDate turns the numeric value stored in item_date2 into
                        // milliseconds.
                        long date_row = AppUtils.parseCompactDate(eventsCursor.getLong(eventsCursor.getColumnIndex("item_date2")));
                        query_calendar.setTimeInMillis(date_row);
                        // Calendar.MONTH counts from 0, so +1 indexes SHORT_MONTH_NAMES from 1.
                        // For example, March is month 2 and reads index 3.
                        options.add(eventsCursor.getInt(eventsCursor.getColumnIndex("_id")) + "| "
                                + AppUtils.SHORT_MONTH_NAMES[query_calendar.get(Calendar.MONTH) + 1]
                                + " | "
                                + eventsCursor.getString(eventsCursor.getColumnIndex("summary")));
                    }
                    eventsCursor.close();

                    // Close connection:
                    appDatabaseHelper.close();

                    itemDialog = ChoiceDialog.newInstance(
                            10,
                            R.string.DIALOG_TITLE_ChooseEvent,
                            options,
                            R.string.DIALOG_MESSAGE_NoItemsFound);
                }
                // Both branches reach here with a dialog, and the choice comes back through
                // onChoiceSelected.
                itemDialog.show(getSupportFragmentManager(), null);
            }
        });

        // Set up button for starter color selector
        colorButton = findViewById(R.id.widget_countdown_configure_objBGColor);
        // Shows the saved or default color before any pick is made.
        colorButton.setBackgroundColor(widget_color);
        colorButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Request code 3 is passed, but onColourSelected applies the color whatever its
                // code.
                DialogFragment cpPicker = ColourPickerDialog.newInstance(
                        3, // Request code
                        widget_color);
                cpPicker.show(getSupportFragmentManager(), null);

            }
        });

        CheckBox objImageOnly = findViewById(R.id.widget_countdown_configure_ImageOnly);
        objImageOnly.setChecked(image_only == 1);

        CheckBox objImageOnTop = findViewById(R.id.widget_countdown_configure_ImageOnTop);
        objImageOnTop.setChecked(image_on_top == 1);

        RadioButton objStartDate = (RadioButton) findViewById(R.id.widget_countdown_configure_DateStyle_StartDate);
        RadioButton objDueDate = (RadioButton) findViewById(R.id.widget_countdown_configure_DateStyle_DueDate);
        // Any style other than 1 checks the due-date button.
        if (date_style==1) {
            objStartDate.setChecked(true);
        } else {
            objDueDate.setChecked(true);
        }

        CheckBox objProgressEnabled = findViewById(R.id.widget_countdown_configure_ProgressEnabled);
        objProgressEnabled.setChecked(progressEnabled == 1);

        // Fill spinner with item type options
        ArrayAdapter<CharSequence> objAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
        objAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        objAdapter.add(getResources().getString(R.string.ITEM_Projects));
        objAdapter.add(getResources().getString(R.string.ITEM_Events));
        itemTypeSpinner = (Spinner) findViewById(R.id.widget_countdown_configure_cboItemType);
        itemTypeSpinner.setAdapter(objAdapter);
        // The stored position restores the selection. The adapter's order, projects then events,
        // must match the 0 and 1 used in both classes.
        itemTypeSpinner.setSelection(itemType);

        // The listeners do nothing; the spinner is only read when the item button is pressed or on
        // save.
        itemTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // On show, set soft keyboard so it doesn't open automatically
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.item_edit, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.mnuItemEdit_Save) {
            // Without a valid id nothing is stored, but the menu item still counts as handled.
            if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                SharedPreferences prefs_data = getSharedPreferences("Widget_Countdown", MODE_PRIVATE);
                SharedPreferences.Editor widget_data_edit;
                widget_data_edit = prefs_data.edit();
                // The spinner position is stored as is; Widget_Countdown maps 0 to goals and 1 to
                // annual events.
                widget_data_edit.putInt("W_ItemType_" + widgetId, itemTypeSpinner.getSelectedItemPosition());
                // The id is the text before the first "|". For example, "12| Dentist" stores 12.
                // With no item picked yet the field is empty, and 0 is stored.
                widget_data_edit.putInt("W_ItemID_" + widgetId, AppUtils.parseIntOrDefault(itemPickEdit.getText().toString().split("\\|")[0], 0));
                widget_data_edit.putInt("W_Color_" + widgetId, widget_color);

                // Store image options
                CheckBox objImageOnly = findViewById(R.id.widget_countdown_configure_ImageOnly);
                int chkValue = objImageOnly.isChecked() ? 1 : 0;
                widget_data_edit.putInt("W_ImageOnly_" + widgetId, chkValue);
                CheckBox objImageOnTop = findViewById(R.id.widget_countdown_configure_ImageOnTop);
                chkValue = objImageOnTop.isChecked() ? 1 : 0;
                widget_data_edit.putInt("W_ImageOnTop_" + widgetId, chkValue);

                RadioGroup rGroup = findViewById(R.id.widget_countdown_configure_DateStyle);
                RadioButton objCheckedDateStyle = (RadioButton) findViewById(rGroup.getCheckedRadioButtonId());
                // Start-date style is kept only for goals. It is detected by comparing the checked
                // button's text with "Start date  ", two trailing spaces included, so changing
                // that label changes what is stored.
                chkValue = (itemTypeSpinner.getSelectedItemPosition() == 0 &&
                        objCheckedDateStyle.getText().toString().equals("Start date  "))
                            ? 1 : 0;

                widget_data_edit.putInt("W_DateStyle_" + widgetId, chkValue);

                // Store Progress Bar enabled option
                CheckBox objProgressEnabled = findViewById(R.id.widget_countdown_configure_ProgressEnabled);
                // Progress is stored as 1 only for goals, so event widgets never reach the
                // progress columns.
                chkValue = (itemTypeSpinner.getSelectedItemPosition() == 0 &&
                        objProgressEnabled.isChecked())
                            ? 1 : 0;
                widget_data_edit.putInt("W_ProgressEnabled_" + widgetId, chkValue);

                // apply writes to disk in the background but updates the in-memory values at once,
                // so the refresh sent from onDestroy reads the new settings.
                widget_data_edit.apply();

                // Prepare widget:
                Intent resultValue = new Intent();
                // The widget id in the result tells the host which widget finished configuring.
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                setResult(RESULT_OK, resultValue);
                finish();
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onColourSelected(int requestCode, int color) {
        // The request code is not checked, so any colour dialog result is applied.
        widget_color = color;
        colorButton.setBackgroundColor(color);

    }

    @Override
    public void onChoiceCancelled(int request_code) {
        // Do nothing
    }

    @Override
    public void onChoiceSelected(int request_code, int option_id, String result) {
        // Only code 10, which both item lists use, fills the field; the result becomes the text
        // that save parses.
        if (request_code == 10) {
            itemPickEdit.setText(result);
        }
    }

    @Override
    public void onDestroy() {
        // Runs on every destroy, whether saved or cancelled, so the widget redraws from whatever
        // is stored; Widget_Countdown's onReceive handles this action.
        Intent intent = new Intent(this, Widget_Countdown.class);
        intent.setAction("dc7.PM.Widget_Refresh");
        this.sendBroadcast(intent);
        super.onDestroy();
    }
}
