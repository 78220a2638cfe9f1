/*
 * Loads every option of one widget into the form, keeps the include and exclude tag filters both
 * as "#tag#" strings and as chips, and writes everything back when the save menu item is chosen.
 * The widget id from the launching intent is the suffix of each preference key, so onCreate reads
 * it before touching any view, and an invalid id ends the screen at once. The background colour
 * lives in a field that the colour dialog updates through onColourSelected and that reaches the
 * preferences only on save. Saving applies the preferences, broadcasts a refresh to Widget_Items,
 * and returns RESULT_OK with the id.
 */
package dc7.PM;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import app.calendar.AppUtils;
import app.calendar.ConfigureAddClickListener;
import app.calendar.ConfigureItemClickListener;
import app.calendar.ConfigureTagClickListener;
import app.calendar.ItemDatabase;

import java.util.ArrayList;

/**
 * Configuration screen for one upcoming-items widget. It saves the options under the widget id in
 * the "Widget_Items" preferences, then triggers a redraw when it closes.
 */
public class Widget_Items_Configure extends AppCompatActivity implements ColourPickerDialog.ColourPickerListener {
    /**
     * Stays INVALID_APPWIDGET_ID until onCreate reads the launching intent; every preference key
     * read or written here ends with it.
     */
    public int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * Current background colour; it starts at the same value onCreate uses as the preference
     * default, then follows the stored value and each pick from the colour dialog.
     */
    public int widget_color = 0xE6333333;
    /**
     * Shows the current colour as its background and opens the colour dialog when tapped;
     * onColourSelected repaints it.
     */
    public TextView colorButton;
    /**
     * The two inputs and the two chip groups are looked up in onCreate and must be set before
     * addTag runs, since addTag adds chips to the groups and clears the inputs.
     */
    public AutoCompleteTextView includeTagInput;
    public AutoCompleteTextView excludeTagInput;
    public ChipGroup includeTagChips;
    public ChipGroup excludeTagChips;

    /**
     * Tags are kept back to back as "#tag#", e.g. "#work##home#", the form the widget splits.
     */
    public String includeTags = "";
    public String excludeTags = "";

    /**
     * Static entry points that take the screen as an argument and forward to addTag with the
     * include flag set or cleared.
     */
    public static void addIncludeTag(Widget_Items_Configure configure, String tag) {
        configure.addTag(tag, true);
    }

    public static void addExcludeTag(Widget_Items_Configure configure, String tag) {
        configure.addTag(tag, false);
    }

    /**
     * An empty tag is ignored. A duplicate is not added again, but the input is still cleared.
     */
    public void addTag(final String tag, final boolean include) {
        // Needed because splitting a stored "#a##b#" string yields empty pieces, and an empty
        // stored string yields one empty piece; returning here also leaves the input and keyboard
        // untouched.
        if (tag.equals("")) return;
        // Matching with both delimiters keeps a tag from matching inside a longer one: with
        // includeTags "#homework#", adding "work" checks for "#work#", finds none, and adds it.
        if (!(include ? includeTags : excludeTags).contains("#" + tag + "#")) {
            if (include) includeTags += "#" + tag + "#";
            else excludeTags += "#" + tag + "#";
            final ChipGroup chips = include ? includeTagChips : excludeTagChips;
            // The chip shows the tag with one leading '#' and a close icon; the close handler
            // captures tag, include, chips and chip, which is why the parameters are final.
            final Chip chip = new Chip(this, null);
            chip.setText("#" + tag);
            chip.setCloseIconVisible(true);
            chip.setOnCloseIconClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // The chip and its "#tag#" entry are removed together.
                    if (include) includeTags = includeTags.replace("#" + tag + "#", "");
                    else excludeTags = excludeTags.replace("#" + tag + "#", "");
                    chips.removeView(chip);
                }
            });
            chips.addView(chip);
        }
        // The input is cleared and the keyboard hidden whether the tag was new or a duplicate;
        // this also runs for each non-empty stored tag loaded in onCreate.
        AutoCompleteTextView input = include ? includeTagInput : excludeTagInput;
        input.setText("");
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Leaving without saving tells the host not to add the widget.
        setResult(RESULT_CANCELED);
        // The layout must be set before any findViewById below, or each lookup returns null.
        setContentView(R.layout.widget_items_configure);

        // The host passes the widget id as an extra; without it there is no key suffix, so the
        // screen closes with the RESULT_CANCELED set above and returns before any view is filled.
        widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        // The keys and defaults are the ones Widget_Items reads.
        SharedPreferences prefs = getSharedPreferences("Widget_Items", MODE_PRIVATE);
        ((Spinner) findViewById(R.id.widget_items_configure_cboStartup)).setSelection(prefs.getInt("W_Startup_" + widgetId, 0));
        ((Spinner) findViewById(R.id.widget_items_configure_cboItemsTabToShow)).setSelection(AppUtils.parseIntOrDefault(prefs.getString("W_Startup_ItemsTabToShow_" + widgetId, "0"), 0));
        ((CheckBox) findViewById(R.id.widget_items_configure_ShowTypeIcon)).setChecked(prefs.getBoolean("W_ShowTypeIcon_" + widgetId, true));
        ((CheckBox) findViewById(R.id.widget_items_configure_ShowTime)).setChecked(prefs.getBoolean("W_ShowTime_" + widgetId, true));
        ((CheckBox) findViewById(R.id.widget_items_configure_ShowFlaggedOnTop)).setChecked(prefs.getBoolean("W_ShowFlaggedOnTop_" + widgetId, false));
        // The colour key has no underscore before the id, unlike the other keys; the save writes
        // the same spelling, and the two must stay identical.
        widget_color = prefs.getInt("Widget_Upcoming_Color" + widgetId, 0xE6333333);
        ((EditText) findViewById(R.id.widget_items_configure_txtMaxDays)).setText(String.valueOf(prefs.getInt("W_MaxDays_" + widgetId, 8)));
        ((CheckBox) findViewById(R.id.widget_items_configure_ShowFlaggedOnly)).setChecked(prefs.getBoolean("W_ShowFlaggedOnly_" + widgetId, false));
        ((CheckBox) findViewById(R.id.widget_items_configure_ShowOverdue_Yesterday)).setChecked(prefs.getBoolean("W_ShowOverdue_Yesterday_" + widgetId, false));
        ((CheckBox) findViewById(R.id.widget_items_configure_ShowOverdue_All)).setChecked(prefs.getBoolean("W_ShowOverdue_All_" + widgetId, false));
        ((CheckBox) findViewById(R.id.widget_items_configure_IncludeFlaggedNoDueDate)).setChecked(prefs.getBoolean("W_IncludeFlaggedNoDueDate_" + widgetId, false));
        ((CheckBox) findViewById(R.id.widget_items_configure_TagsFilter_Any)).setChecked(prefs.getBoolean("W_TagsFilter_Any_" + widgetId, true));
        ((CheckBox) findViewById(R.id.widget_items_configure_TagsFilter_Any_Exclude)).setChecked(prefs.getBoolean("W_TagsFilter_Any_Exclude_" + widgetId, true));
        ((CheckBox) findViewById(R.id.widget_items_configure_Tasks)).setChecked(prefs.getBoolean("W_ItemTypes_Tasks_" + widgetId, false));
        ((CheckBox) findViewById(R.id.widget_items_configure_Projects)).setChecked(prefs.getBoolean("W_ItemTypes_Projects_" + widgetId, false));
        ((CheckBox) findViewById(R.id.widget_items_configure_Events)).setChecked(prefs.getBoolean("W_ItemTypes_Events_" + widgetId, false));
        ((CheckBox) findViewById(R.id.widget_items_configure_Recurring)).setChecked(prefs.getBoolean("W_ItemTypes_Recurring_" + widgetId, false));
        ((CheckBox) findViewById(R.id.widget_items_configure_Notes)).setChecked(prefs.getBoolean("W_ItemTypes_Notes_" + widgetId, false));
        ((CheckBox) findViewById(R.id.widget_items_configure_Reminders)).setChecked(prefs.getBoolean("W_ItemTypes_Reminders_" + widgetId, false));
        ((CheckBox) findViewById(R.id.widget_items_configure_Dives)).setChecked(prefs.getBoolean("W_ItemTypes_Dives_" + widgetId, false));

        colorButton = findViewById(R.id.widget_items_configure_objBGColor);
        colorButton.setBackgroundColor(widget_color);
        colorButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // onColourSelected ignores its request code, so any colour picked in this dialog
                // becomes the widget colour.
                ColourPickerDialog.newInstance(3, widget_color).show(getSupportFragmentManager(), null);
            }
        });

        // Tag suggestions are the tags of all item types. A picked include suggestion fills the
        // input for the add button; a picked exclude suggestion is added at once.
        ArrayList<String> tags = ItemDatabase.queryColumnValues(getApplicationContext(),
                "SELECT DISTINCT summary FROM item_tags ORDER BY summary", "summary");
        // Both inputs share one suggestion list, taken without duplicates from item_tags and
        // sorted by summary.
        includeTagInput = findViewById(R.id.widget_items_configure_txtIncludeTag);
        includeTagInput.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, tags));
        excludeTagInput = findViewById(R.id.widget_items_configure_txtExcludeTag);
        excludeTagInput.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, tags));
        excludeTagInput.setOnItemClickListener(new ConfigureItemClickListener(this));
        ((ImageButton) findViewById(R.id.widget_items_configure_cmdIncludeTag)).setOnClickListener(new ConfigureAddClickListener(this));
        ((ImageButton) findViewById(R.id.widget_items_configure_cmdExcludeTag)).setOnClickListener(new ConfigureTagClickListener(this));

        // The chip groups are found before the loading loops below, because addTag adds chips to
        // them.
        includeTagChips = findViewById(R.id.widget_items_configure_layIncludeTags);
        excludeTagChips = findViewById(R.id.widget_items_configure_layExcludeTags);
        // Example: a stored "#work##home#" splits into "", "work", "", "home"; addTag skips the
        // empty pieces and rebuilds includeTags as "#work##home#" with one chip per tag.
        for (String tag : prefs.getString("W_TagsFilter_" + widgetId, "").split("#")) {
            addIncludeTag(this, tag);
        }
        for (String tag : prefs.getString("W_TagsFilter_Exclude_" + widgetId, "").split("#")) {
            addExcludeTag(this, tag);
        }

        // On show, set soft keyboard so it doesn't open automatically
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The screen reuses the item editor's menu; only its save item is handled below.
        getMenuInflater().inflate(R.menu.item_edit, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.mnuItemEdit_Save) {
            SharedPreferences.Editor edit = getSharedPreferences("Widget_Items", MODE_PRIVATE).edit();
            // Each value goes under the same key and type that onCreate reads; a key read back
            // with a different type getter fails, so the tab choice stays a string and the start
            // screen an int.
            edit.putInt("W_Startup_" + widgetId, ((Spinner) findViewById(R.id.widget_items_configure_cboStartup)).getSelectedItemPosition());
            edit.putString("W_Startup_ItemsTabToShow_" + widgetId, String.valueOf(((Spinner) findViewById(R.id.widget_items_configure_cboItemsTabToShow)).getSelectedItemPosition()));
            edit.putBoolean("W_ShowTypeIcon_" + widgetId, ((CheckBox) findViewById(R.id.widget_items_configure_ShowTypeIcon)).isChecked());
            edit.putBoolean("W_ShowTime_" + widgetId, ((CheckBox) findViewById(R.id.widget_items_configure_ShowTime)).isChecked());
            edit.putBoolean("W_ShowFlaggedOnTop_" + widgetId, ((CheckBox) findViewById(R.id.widget_items_configure_ShowFlaggedOnTop)).isChecked());
            edit.putInt("Widget_Upcoming_Color" + widgetId, widget_color);
            // 8 is passed as the fallback value, matching the default onCreate shows when nothing
            // is stored.
            edit.putInt("W_MaxDays_" + widgetId, AppUtils.parseIntOrDefault(((EditText) findViewById(R.id.widget_items_configure_txtMaxDays)).getText().toString(), 8));
            edit.putBoolean("W_ShowFlaggedOnly_" + widgetId, ((CheckBox) findViewById(R.id.widget_items_configure_ShowFlaggedOnly)).isChecked());
            edit.putBoolean("W_ShowOverdue_Yesterday_" + widgetId, ((CheckBox) findViewById(R.id.widget_items_configure_ShowOverdue_Yesterday)).isChecked());
            edit.putBoolean("W_ShowOverdue_All_" + widgetId, ((CheckBox) findViewById(R.id.widget_items_configure_ShowOverdue_All)).isChecked());
            edit.putBoolean("W_IncludeFlaggedNoDueDate_" + widgetId, ((CheckBox) findViewById(R.id.widget_items_configure_IncludeFlaggedNoDueDate)).isChecked());
            // The tag strings are stored in the "#tag#" form that onCreate splits back into chips.
            edit.putString("W_TagsFilter_" + widgetId, includeTags);
            edit.putString("W_TagsFilter_Exclude_" + widgetId, excludeTags);
            edit.putBoolean("W_TagsFilter_Any_" + widgetId, ((CheckBox) findViewById(R.id.widget_items_configure_TagsFilter_Any)).isChecked());
            edit.putBoolean("W_TagsFilter_Any_Exclude_" + widgetId, ((CheckBox) findViewById(R.id.widget_items_configure_TagsFilter_Any_Exclude)).isChecked());
            edit.putBoolean("W_ItemTypes_Tasks_" + widgetId, ((CheckBox) findViewById(R.id.widget_items_configure_Tasks)).isChecked());
            edit.putBoolean("W_ItemTypes_Projects_" + widgetId, ((CheckBox) findViewById(R.id.widget_items_configure_Projects)).isChecked());
            edit.putBoolean("W_ItemTypes_Events_" + widgetId, ((CheckBox) findViewById(R.id.widget_items_configure_Events)).isChecked());
            edit.putBoolean("W_ItemTypes_Recurring_" + widgetId, ((CheckBox) findViewById(R.id.widget_items_configure_Recurring)).isChecked());
            edit.putBoolean("W_ItemTypes_Notes_" + widgetId, ((CheckBox) findViewById(R.id.widget_items_configure_Notes)).isChecked());
            edit.putBoolean("W_ItemTypes_Reminders_" + widgetId, ((CheckBox) findViewById(R.id.widget_items_configure_Reminders)).isChecked());
            edit.putBoolean("W_ItemTypes_Dives_" + widgetId, ((CheckBox) findViewById(R.id.widget_items_configure_Dives)).isChecked());
            // apply() updates the in-memory preferences at once, so the refresh below already
            // sees the new values. The host sends no update of its own after a configure screen.
            edit.apply();
            // The intent names Widget_Items directly, so only that receiver gets the refresh
            // action.
            sendBroadcast(new Intent("dc7.PM.Widget_Refresh", null, this, Widget_Items.class));

            // RESULT_OK with the widget id tells the host to keep the new widget; it replaces the
            // cancel result set in onCreate.
            setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
            finish();
            return true;
        }

        // Other menu items of the shared menu go to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onColourSelected(int requestCode, int color) {
        // The colour is kept only in the field and on the button; it reaches the preferences when
        // the save item is chosen.
        widget_color = color;
        colorButton.setBackgroundColor(color);
    }
}
