/*
 * Drives the main list screen, which shows one item list at a time (tasks, projects, events,
 * recurring items, notes, reminders, travel or dives), picked through listType. For that list it
 * builds a SQL query, turns the cursor rows into ItemRow objects for the RecyclerView adapter, and
 * shows the chosen row in a preview fragment inside a bottom sheet. Menu, filter, search and
 * spinner handlers change shared fields such as listType, the filter flags, searchText,
 * searchScope and selectedCategory, then call refreshList. refreshList rebuilds the title, the
 * trip spinner, the filter icon and the rows, then reselects selectedItemId or clears the preview.
 * Long presses open an action mode whose actions work on the comma list in selectedItemIds, and
 * ConfirmDialog and DatePickerDialog callbacks finish what that mode and the extra toolbar start.
 * In every list, headers are query rows with _id 0 and ItemHeader 1 that the ORDER BY places just
 * above the rows they introduce.
 */
package dc7.PM;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.PopupMenu;
import android.widget.Spinner;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.snackbar.Snackbar;

import app.calendar.AdapterListener;
import app.calendar.AppUtils;
import app.calendar.BottomSheetActivity;
import app.calendar.DateTimeUtils;
import app.calendar.ItemAdapter;
import app.calendar.ItemDatabase;
import app.calendar.ItemRow;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The class is its own listener for the filter and search-option popups (onMenuItemClick), for
 * ConfirmDialog results (onConfirmed, onDialogCancelled) and for DatePickerDialog results
 * (onDateConfirmed, onDateCancelled). Its own onQueryTextSubmit and onQueryTextChange only return
 * false; the search view gets a separate anonymous listener in onCreateOptionsMenu.
 */
public class Main extends BottomSheetActivity implements SearchView.OnQueryTextListener, PopupMenu.OnMenuItemClickListener, ConfirmDialog.DialogCallback, DatePickerDialog.DatePickerListener {

    /**
     * Value of selectedItemId when no item is previewed; refreshList falls back to it when the
     * previous selection is no longer among the loaded rows.
     */
    public static final int noItemSelected = 0;

    /**
     * Database wrapper shared by every handler here. Each use opens it (true is passed before
     * reads and false before writes in this class) and closes it through dbHelper.helper as soon
     * as its cursor or statement is done.
     */
    public final ItemDatabase dbHelper = new ItemDatabase(this);
    /**
     * Assigned in onCreateOptionsMenu; applySearchTag expands this item and fills the search view,
     * so it can only run once the options menu exists.
     */
    public MenuItem searchItem;
    public SearchView searchView;

    /**
     * List view fed by adapter; refreshList scrolls it to the top when the title changes, and the
     * sheet callbacks move its bottom margin.
     */
    public RecyclerView recyclerView;
    /**
     * Holds the rows built by loadItems in items, the multi-select positions in selectedItems and
     * the single highlighted row in selectedPosition; the handlers here read and change all three
     * directly.
     */
    public ItemAdapter adapter;

    /**
     * List-type chooser anchored to the main toolbar and opened from its navigation icon; each of
     * its entries sets listType and reloads.
     */
    public PopupMenu popupMenu;
    /**
     * Which list is shown: 0 tasks, 1 projects, 2 events, 3 recurring, 4 notes, 5 reminders, 7
     * travel, 8 dives, as the list popup assigns them. restoreState can also take it from saved
     * state or from the main_startup_screen preference, and every query builder, menu rule and
     * title branch switches on it.
     */
    public int listType = 0;
    /**
     * Id of the previewed row. A positive value is an item _id, 0 means none, and during
     * multi-select toggleSelection stores minus the selected count here through showPreview.
     */
    public int selectedItemId = noItemSelected;
    /**
     * Comma-separated _id list of the multi-selected rows, for example "17,40", built by
     * onActionItemClicked and read by the delete and due-date callbacks. showPreview resets it to
     * "", so it must be read before the action mode is finished.
     */
    public String selectedItemIds = "";
    /**
     * Non-null only while multi-select is active: set by the long-press handler and set back to
     * null in onDestroyActionMode.
     */
    public ActionMode actionMode = null;
    /**
     * Single callback instance reused for each action mode this activity starts.
     */
    public final ActionCallback actionModeCallback = new ActionCallback();

    /**
     * Search tag and item id read by restoreState from the launch bundle; applySearchTag uses them
     * once and then resets both.
     */
    public String startupSearchTag = "";
    public int startupSearchItemId = 0;

    public Toolbar extraToolbar;
    /**
     * uid_parent value of the trip picked in the travel spinner; null lets refreshList pick a
     * default trip the next time it builds the spinner.
     */
    public String selectedCategory = null;
    /**
     * Spinner entries in the form uid|label followed by one status digit, for example "u7|Trip A
     * (2031)1"; onItemSelected and refreshList cut these strings apart by the bar and the last
     * character.
     */
    public ArrayList<String> categories;
    /**
     * Trip chooser on the extra toolbar; it is populated only while the travel list is shown.
     */
    public Spinner categorySpinner;

    /**
     * Current search text with single quotes already doubled, pasted directly into the LIKE
     * clauses by buildSearchClause; an empty string means no search.
     */
    public String searchText = "";
    /**
     * Set only inside applySearchTag, so that the query change it causes reloads the list without
     * dropping the selection it has just set.
     */
    public boolean keepSelection = false;
    /**
     * Fields matched by a search: 0 all, 1 summary only, 2 notes only, 3 tags only, as set by the
     * search-options popup.
     */
    public int searchScope = 0;

    /**
     * Per-list filter flags toggled from the filter popup. In each query builder a non-empty
     * searchText overrides them, and a flagged filter overrides that list's type filters.
     */
    public boolean taskFlagged = false;
    public boolean taskRecurring = false;
    public boolean projectFlagged = false;
    public boolean eventFlagged = false;
    public boolean eventBirthdays = false;
    public boolean eventTravel = false;
    public boolean recurringFlagged = false;
    public boolean noteFlagged = false;
    public boolean reminderFlagged = false;

    /**
     * Travel filters; accommodation and flights combine into one IN clause when both are set.
     */
    public boolean travelFlagged = false;
    public boolean travelAccommodation = false;
    public boolean travelFlights = false;

    /**
     * Dive filters; the four type flags are joined with AND, so a dive must match every flag that
     * is set.
     */
    public boolean diveFlagged = false;
    public boolean diveBoat = false;
    public boolean diveDeep = false;
    public boolean diveNight = false;
    public boolean diveNitrox = false;

    /**
     * Flips one row's multi-select state and keeps the action mode in step with it. It expects
     * main.actionMode to be running: the long-press handler starts the mode before calling, and a
     * plain press calls it only while rows are already selected.
     */
    public static void toggleSelection(Main main, int position) {
        ItemAdapter itemAdapter = main.adapter;
        // A ticked position is removed rather than stored as false, so a second tap on the same
        // row unticks it.
        if (itemAdapter.selectedItems.get(position, false)) {
            itemAdapter.selectedItems.delete(position);
        } else {
            itemAdapter.selectedItems.put(position, true);
        }

        // Redraws just this row so its selection background changes.
        itemAdapter.notifyItemChanged(position);

        int selectedCount = itemAdapter.getSelectedItemCount();
        // Deselecting the last row ends the mode; onDestroyActionMode then clears the selection
        // and the preview.
        if (selectedCount == 0) {
            main.actionMode.finish();
        }
        else {
            // The mode title shows the count. invalidate reruns onPrepareActionMode, and the
            // negative id makes showPreview skip scrolling and sheet expansion: with 3 rows ticked
            // it becomes showPreview(-3, 0).
            main.actionMode.setTitle("" + selectedCount);
            main.actionMode.invalidate();
            main.showPreview(-selectedCount, 0);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Night mode is applied before the layout is inflated by setContentView.
        applyNightMode();
        setContentView(R.layout.main);

        // Prepares the bottom sheet that showPreview, refreshList and the sheet callbacks later
        // use through bottomSheet.
        setupBottomSheet();

        recyclerView = (RecyclerView) findViewById(R.id.main_list_items);

        // Vertical, non-reversed layout, with a divider drawn between rows by the decoration added
        // next.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        // Item presses reach this listener with the adapter position and, for a plain press, the
        // row's item id.
        adapter = new ItemAdapter(getApplicationContext(), new AdapterListener() {
            @Override
            public boolean onItemLongPress(int position) {
                // The mode is started before the toggle because toggleSelection finishes or
                // retitles main.actionMode and needs it to be non-null.
                if (actionMode == null) {
                    actionMode = startActionMode(actionModeCallback);
                }
                toggleSelection(Main.this, position);
                return true;
            }

            @Override
            public void onItemPress(int position, int itemId) {
                // While any row is ticked, a plain tap extends or shrinks the multi-selection
                // instead of opening a preview.
                if (adapter.getSelectedItemCount() > 0) {
                    toggleSelection(Main.this, position);
                } else {
                    selectItem(position, itemId);
                }
            }
        });
        // The adapter is attached before the first refreshList, which fills adapter.items.
        recyclerView.setAdapter(adapter);

        Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);

        // Anchored to the main toolbar so that it opens from the navigation icon.
        popupMenu = new PopupMenu(getApplicationContext(), findViewById(R.id.main_toolbar));
        this.popupMenu.getMenuInflater().inflate(R.menu.menu_main_items, this.popupMenu.getMenu());
        this.popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Maps each popup entry to its listType code; an entry not listed leaves listType
                // unchanged but still reloads.
                if (item.getItemId() == R.id.menu_main_items_reminders) {
                    listType = 5;
                } else if (item.getItemId() == R.id.menu_main_items_tasks) {
                    listType = 0;
                } else if (item.getItemId() == R.id.menu_main_items_projects) {
                    listType = 1;
                } else if (item.getItemId() == R.id.menu_main_items_events) {
                    listType = 2;
                } else if (item.getItemId() == R.id.menu_main_items_recurring) {
                    listType = 3;
                } else if (item.getItemId() == R.id.menu_main_items_notes) {
                    listType = 4;
                } else if (item.getItemId() == R.id.menu_main_items_travel) {
                    listType = 7;
                } else if (item.getItemId() == R.id.menu_main_items_dives) {
                    listType = 8;
                }

                // Add is hidden for travel because the Add handler opens no editor for list 7. The
                // reload then sets a new title and filter icon and drops the current selection.
                Main.this.menu.findItem(R.id.mnuMain_Add).setVisible(listType != 7);
                refreshList(false, true, true);
                return true;
            }
        });
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupMenu.show();
            }
        });

        // Read once at creation; preference changes made later take effect through the refresh
        // after the settings screen returns, and in the popup only when the activity is built
        // again.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        //Show the item types that the user wants to see
        if (prefs.getBoolean("main_showitems_tasks", true)) {
            // These checks only switch entries on; when a preference is false, the entry keeps
            // whatever visibility the menu resource gives it.
            popupMenu.getMenu().findItem(R.id.menu_main_items_tasks).setVisible(true);
        }
        if (prefs.getBoolean("main_showitems_goals", true)) {
            popupMenu.getMenu().findItem(R.id.menu_main_items_projects).setVisible(true);
        }
        if (prefs.getBoolean("main_showitems_events", true)) {
            popupMenu.getMenu().findItem(R.id.menu_main_items_events).setVisible(true);
        }
        if (prefs.getBoolean("main_showitems_recurring", true)) {
            popupMenu.getMenu().findItem(R.id.menu_main_items_recurring).setVisible(true);
        }
        if (prefs.getBoolean("main_showitems_notes", true)) {
            popupMenu.getMenu().findItem(R.id.menu_main_items_notes).setVisible(true);
        }
        if (prefs.getBoolean("main_showitems_reminders", true)) {
            popupMenu.getMenu().findItem(R.id.menu_main_items_reminders).setVisible(true);
        }

        // Travel and dive entries are considered only when the main_app_name preference holds one
        // particular literal value; without a stored preference, travel is shown and dives are
        // hidden.
        if (prefs.getString("main_app_name", "").equals("PM plus+")) {
            if (prefs.getBoolean("main_showitems_travel", true)) {
                popupMenu.getMenu().findItem(R.id.menu_main_items_travel).setVisible(true);
            }
            if (prefs.getBoolean("main_showitems_dives", false)) {
                popupMenu.getMenu().findItem(R.id.menu_main_items_dives).setVisible(true);
            }
        }

        extraToolbar = (Toolbar) findViewById(R.id.main_toolbar_extra);
        // Handles the View and Delete buttons that refreshList shows on the extra toolbar for the
        // travel list.
        extraToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.menu_main_extra_View) {
                    // The trip uid chosen in the spinner is looked up in annual_items, so View
                    // opens the event the trip belongs to.
                    dbHelper.openDatabase(true);
                    int itemId = dbHelper.getIdByUid("annual_items", selectedCategory);
                    dbHelper.helper.close();

                    // getIdByUid results of 0 or less are treated as no matching event and only
                    // produce a snackbar.
                    if (itemId > 0) {
                        Intent viewIntent = new Intent(getApplicationContext(), Item_View.class);
                        // Item type 2 is the events list code; request 125 brings back to
                        // onActivityResult, which reloads the title and spinner when the viewer
                        // returns RESULT_OK.
                        viewIntent.putExtra("ItemType", 2);
                        viewIntent.putExtra("ItemID", itemId);
                        viewIntent.putExtra("set_return_result", true);
                        startActivityForResult(viewIntent, 125);
                    } else {
                        Snackbar.make(findViewById(R.id.layCoordinatorLayout), R.string.ACTION_ITEM_NOT_FOUND, Snackbar.LENGTH_SHORT).show();
                    }

                    return true;
                } else if (item.getItemId() == R.id.menu_main_extra_Delete) {
                    // Dialog code 15 returns to onConfirmed, which deletes the category's travel
                    // items.
                    ConfirmDialog.newInstance(15, R.string.DIALOG_DELETE_CONFIRM_Item).show(getSupportFragmentManager(), null);
                    return true;
                }
                return false;
            }
        });
        categorySpinner = (Spinner) findViewById(R.id.main_toolbar_ItemCategory);
        // Called when the trip spinner reports a selection, including after refreshList sets a new
        // adapter and selection.
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Selections reported while another list is shown are ignored.
                if (listType != 7) {
                    return;
                }

                // The stored entry "uid|label digit" is cut back to the uid before the bar, for
                // example "u7|Trip A (2031)1" gives "u7".
                selectedCategory = categories.get(pos);
                selectedCategory = selectedCategory.substring(0, selectedCategory.indexOf("|"));
                recyclerView.scrollToPosition(0);
                // skipTitle is true so the spinner is not rebuilt again (which would report
                // another selection), and the travel branch of refreshList loads the trip's items.
                refreshList(true, true, false);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        //Look for any startup configuration settings
        Bundle extras = savedInstanceState;
        // A saved state takes priority over the launch intent, and an empty bundle is used when
        // neither exists, so restoreState always receives a non-null bundle.
        if (extras == null) {
            if (getIntent().getExtras() != null) {
                extras = getIntent().getExtras();
            }
            else {
                extras = new Bundle();
            }
        }
        // Sets listType and the startup search fields before the first load.
        restoreState(extras);

        //Create Notification channels
        // This also reads the storage permission, which the first list's project images need.
        AppUtils.READ_STORAGE_PERMISSION.createNotificationChannels(this);

        // First load: sets the title and trip spinner and starts with no selection; the filter
        // icon is left alone because the options menu is created later, in onCreateOptionsMenu.
        refreshList(false, true, false);

        //Ensure there's an alert schedule set
        Main_Service.scheduleNext(getApplicationContext());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Startup_ItemsToShow", listType);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 125 comes from the extra toolbar's View button; the list is reloaded with its
        // title only when the viewer returns RESULT_OK.
        if (requestCode == 125) {
            if (resultCode == android.app.Activity.RESULT_OK) {
                refreshList(false, false, false);
            }
            return;
        } else if (requestCode == 120 || requestCode == 70) {
            if (resultCode == android.app.Activity.RESULT_OK) {
                //If we've been passed a new item ID, then make sure it stays selected
                if (data != null) {
                    Bundle extras = data.getExtras();
                    if (extras != null && extras.containsKey("item_id")) {
                        int itemId = extras.getInt("item_id");
                        if (itemId > 0) {
                            selectedItemId = itemId;
                        }
                    }
                }
            } else {
                // A cancelled edit leaves the list as it is.
                return;
            }
        } else if (requestCode == 140 || requestCode == 150) {
            refreshList(false, true, false);
            return;
        } else if (requestCode == 160) {
            // The result's data string is treated as a tag and searched through applySearchTag;
            // this branch reads data without a null check.
            applySearchTag(data.getDataString());
            return;
        } else if (requestCode == 50) {
            // Request 50 returns a message as its data string. The not-found message also drops
            // the selection, and any non-empty message is shown as a snackbar.
            String resultText = data.getDataString();
            if (resultText.equals(getResources().getString(R.string.ACTION_ITEM_NOT_FOUND))) {
                refreshList(true, true, false);
            } else {
                refreshList(true, false, false);
            }

            if (!resultText.equals("")) {
                Snackbar.make(findViewById(R.id.layCoordinatorLayout), resultText, Snackbar.LENGTH_SHORT).show();
            }
            return;
        } else if (requestCode == 90) {
            collapseBottomSheet();
            return;
        } else if (requestCode != 40) {
            return;
        }

        // Keeps the title and the (possibly updated) selection.
        refreshList(true, false, false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu toolbarMenu) {
        getMenuInflater().inflate(R.menu.menu_main, toolbarMenu);
        // Stored before the listeners below and updateMenuItems use it; refreshList skips the
        // filter-icon update while it is still null.
        this.menu = toolbarMenu;

        searchItem = toolbarMenu.findItem(R.id.mnuMain_Search);
        searchView = (SearchView) searchItem.getActionView();

        // Typing reloads the list at once, and submitting only hides the keyboard.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                //Dismiss the keyboard
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Submitting does not reload again, because each text change has already done so.
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                //Update search text (quotes are doubled for the SQL statements)
                searchText = newText.replace("'", "''");
                // During applySearchTag keepSelection is set, so the selection survives this
                // query change.
                refreshList(false, !keepSelection, false);
                return true;
            }
        });
        // Expanding search replaces the normal toolbar actions with the search-options button, and
        // collapsing it puts them back.
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing clears the search and reloads with the title reset and no selection,
                // so the list's filter flags apply again.
                menu.findItem(R.id.mnuMain_SearchOptions).setVisible(false);
                updateMenuItems(true);
                searchText = "";
                refreshList(false, true, false);
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Search options are hidden for recurring items and reminders; Filter, Add and the
                // other group are hidden while the search is open.
                menu.findItem(R.id.mnuMain_SearchOptions).setVisible(listType != 3 && listType != 5);
                menu.findItem(R.id.mnuMain_Filter).setVisible(false);
                menu.findItem(R.id.mnuMain_Add).setVisible(false);
                menu.setGroupVisible(R.id.mnuMain_GroupOther, false);
                return true;
            }
        });

        // With the search view still collapsed, this takes the branch that shows Filter, the other
        // group and, except for travel, Add.
        updateMenuItems(false);

        //Apply the search tag (if one exists)
        applySearchTag(startupSearchTag);

        // Returning the superclass result keeps the default display behaviour for the menu.
        return super.onCreateOptionsMenu(toolbarMenu);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.menu_main_filter_task_reset_filters) {
            // A reset item clears only the flags of its own list type.
            taskFlagged = false;
            taskRecurring = false;
        } else if (item.getItemId() == R.id.menu_main_filter_task_flagged) {
            taskFlagged = !taskFlagged;
        } else if (item.getItemId() == R.id.menu_main_filter_task_type_recurring) {
            taskRecurring = !taskRecurring;
        } else if (item.getItemId() == R.id.menu_main_filter_project_reset_filters) {
            projectFlagged = false;
        } else if (item.getItemId() == R.id.menu_main_filter_project_flagged) {
            projectFlagged = !projectFlagged;
        } else if (item.getItemId() == R.id.menu_main_filter_event_reset_filters) {
            eventFlagged = false;
            eventBirthdays = false;
            eventTravel = false;
        } else if (item.getItemId() == R.id.menu_main_filter_event_flagged) {
            eventFlagged = !eventFlagged;
        } else if (item.getItemId() == R.id.menu_main_filter_event_type_birthdays) {
            // Birthdays and travel exclude each other, so turning one on turns the other off;
            // flagged stays as it is.
            eventBirthdays = !eventBirthdays;
            eventTravel = false;
        } else if (item.getItemId() == R.id.menu_main_filter_event_type_travel) {
            eventBirthdays = false;
            eventTravel = !eventTravel;
        } else if (item.getItemId() == R.id.menu_main_filter_recurring_reset_filters) {
            recurringFlagged = false;
        } else if (item.getItemId() == R.id.menu_main_filter_recurring_flagged) {
            recurringFlagged = !recurringFlagged;
        } else if (item.getItemId() == R.id.menu_main_filter_note_reset_filters) {
            noteFlagged = false;
        } else if (item.getItemId() == R.id.menu_main_filter_note_flagged) {
            noteFlagged = !noteFlagged;
        } else if (item.getItemId() == R.id.menu_main_filter_reminder_reset_filters) {
            reminderFlagged = false;
        } else if (item.getItemId() == R.id.menu_main_filter_reminder_flagged) {
            reminderFlagged = !reminderFlagged;
        } else if (item.getItemId() == R.id.menu_main_filter_travel_reset_filters) {
            travelFlagged = false;
            travelAccommodation = false;
            travelFlights = false;
        } else if (item.getItemId() == R.id.menu_main_filter_travel_flagged) {
            travelFlagged = !travelFlagged;
        } else if (item.getItemId() == R.id.menu_main_filter_travel_type_accommodation) {
            travelAccommodation = !travelAccommodation;
        } else if (item.getItemId() == R.id.menu_main_filter_travel_type_flights) {
            travelFlights = !travelFlights;
        } else if (item.getItemId() == R.id.menu_main_filter_dive_reset_filters) {
            diveFlagged = false;
            diveBoat = false;
            diveDeep = false;
            diveNight = false;
            diveNitrox = false;
        } else if (item.getItemId() == R.id.menu_main_filter_dive_flagged) {
            diveFlagged = !diveFlagged;
        } else if (item.getItemId() == R.id.menu_main_filter_dive_type_boat) {
            diveBoat = !diveBoat;
        } else if (item.getItemId() == R.id.menu_main_filter_dive_type_deep) {
            diveDeep = !diveDeep;
        } else if (item.getItemId() == R.id.menu_main_filter_dive_type_night) {
            diveNight = !diveNight;
        } else if (item.getItemId() == R.id.menu_main_filter_dive_type_nitrox) {
            diveNitrox = !diveNitrox;
        } else if (item.getItemId() == R.id.menu_main_search_options_summary) {
            searchScope = 1;
        } else if (item.getItemId() == R.id.menu_main_search_options_notes) {
            searchScope = 2;
        } else if (item.getItemId() == R.id.menu_main_search_options_tags) {
            searchScope = 3;
        } else if (item.getItemId() == R.id.menu_main_search_options_all) {
            searchScope = 0;
        } else {
            // Not a filter or scope item, so there is no reload.
            return false;
        }

        //Reload the list and the filter icon
        refreshList(true, true, true);
        // Reports the click as handled.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //Don't do anything for the search menu
        if (item.getItemId() == R.id.mnuMain_Search) {
            // The search item expands by itself; nothing else is needed here.
            return true;
        }

        //Show filter options menu
        if (item.getItemId() == R.id.mnuMain_Filter) {
            // A new popup is built on each tap, anchored to the filter button, so its checks
            // always mirror the current flags.
            PopupMenu filterPopup = new PopupMenu(getApplicationContext(), findViewById(R.id.mnuMain_Filter));
            if (listType == 0) {
                filterPopup.getMenuInflater().inflate(R.menu.menu_main_filter_task, filterPopup.getMenu());

                // Reset is enabled only while some task filter is on.
                filterPopup.getMenu().findItem(R.id.menu_main_filter_task_reset_filters).setEnabled(taskFlagged || taskRecurring);

                // The type group is greyed out while flagged is on, because the task query ignores
                // the recurring filter when flagged is set.
                filterPopup.getMenu().setGroupEnabled(R.id.menu_main_filter_task_type, !taskFlagged);

                filterPopup.getMenu().findItem(R.id.menu_main_filter_task_flagged).setChecked(taskFlagged);
                filterPopup.getMenu().findItem(R.id.menu_main_filter_task_type_recurring).setChecked(taskRecurring);
            } else if (listType == 1) {
                filterPopup.getMenuInflater().inflate(R.menu.menu_main_filter_project, filterPopup.getMenu());

                filterPopup.getMenu().findItem(R.id.menu_main_filter_project_reset_filters).setEnabled(projectFlagged);

                filterPopup.getMenu().findItem(R.id.menu_main_filter_project_flagged).setChecked(projectFlagged);
            } else if (listType == 2) {
                filterPopup.getMenuInflater().inflate(R.menu.menu_main_filter_event, filterPopup.getMenu());

                filterPopup.getMenu().findItem(R.id.menu_main_filter_event_reset_filters).setEnabled(eventFlagged || eventBirthdays || eventTravel);

                filterPopup.getMenu().setGroupEnabled(R.id.menu_main_filter_event_type, !eventFlagged);

                filterPopup.getMenu().findItem(R.id.menu_main_filter_event_flagged).setChecked(eventFlagged);
                filterPopup.getMenu().findItem(R.id.menu_main_filter_event_type_birthdays).setChecked(eventBirthdays);
                filterPopup.getMenu().findItem(R.id.menu_main_filter_event_type_travel).setChecked(eventTravel);
            } else if (listType == 3) {
                filterPopup.getMenuInflater().inflate(R.menu.menu_main_filter_recurring, filterPopup.getMenu());

                filterPopup.getMenu().findItem(R.id.menu_main_filter_recurring_reset_filters).setEnabled(recurringFlagged);

                filterPopup.getMenu().findItem(R.id.menu_main_filter_recurring_flagged).setChecked(recurringFlagged);
            } else if (listType == 4) {
                filterPopup.getMenuInflater().inflate(R.menu.menu_main_filter_note, filterPopup.getMenu());

                filterPopup.getMenu().findItem(R.id.menu_main_filter_note_reset_filters).setEnabled(noteFlagged);

                filterPopup.getMenu().findItem(R.id.menu_main_filter_note_flagged).setChecked(noteFlagged);
            } else if (listType == 5) {
                filterPopup.getMenuInflater().inflate(R.menu.menu_main_filter_reminder, filterPopup.getMenu());

                filterPopup.getMenu().findItem(R.id.menu_main_filter_reminder_reset_filters).setEnabled(reminderFlagged);

                filterPopup.getMenu().findItem(R.id.menu_main_filter_reminder_flagged).setChecked(reminderFlagged);
            } else if (listType == 7) {
                filterPopup.getMenuInflater().inflate(R.menu.menu_main_filter_travel, filterPopup.getMenu());

                filterPopup.getMenu().findItem(R.id.menu_main_filter_travel_reset_filters).setEnabled(travelFlagged || travelAccommodation || travelFlights);

                filterPopup.getMenu().setGroupEnabled(R.id.menu_main_filter_travel_type, !travelFlagged);

                filterPopup.getMenu().findItem(R.id.menu_main_filter_travel_flagged).setChecked(travelFlagged);
                filterPopup.getMenu().findItem(R.id.menu_main_filter_travel_type_accommodation).setChecked(travelAccommodation);
                filterPopup.getMenu().findItem(R.id.menu_main_filter_travel_type_flights).setChecked(travelFlights);
            } else if (listType == 8) {
                filterPopup.getMenuInflater().inflate(R.menu.menu_main_filter_dive, filterPopup.getMenu());

                filterPopup.getMenu().findItem(R.id.menu_main_filter_dive_reset_filters).setEnabled(diveFlagged || diveBoat || diveDeep || diveNight || diveNitrox);

                filterPopup.getMenu().setGroupEnabled(R.id.menu_main_filter_dive_type, !diveFlagged);

                filterPopup.getMenu().findItem(R.id.menu_main_filter_dive_flagged).setChecked(diveFlagged);
                filterPopup.getMenu().findItem(R.id.menu_main_filter_dive_type_boat).setChecked(diveBoat);
                filterPopup.getMenu().findItem(R.id.menu_main_filter_dive_type_deep).setChecked(diveDeep);
                filterPopup.getMenu().findItem(R.id.menu_main_filter_dive_type_night).setChecked(diveNight);
                filterPopup.getMenu().findItem(R.id.menu_main_filter_dive_type_nitrox).setChecked(diveNitrox);
            } else {
                // List types without a filter menu get an empty popup with the listener attached.
                filterPopup.setOnMenuItemClickListener(this);
                filterPopup.show();
                return true;
            }

            filterPopup.setOnMenuItemClickListener(this);
            filterPopup.show();
            return true;
        }

        //Show search options menu
        if (item.getItemId() == R.id.mnuMain_SearchOptions) {
            // Built on each tap, anchored to the search-options button.
            PopupMenu searchOptionsPopup = new PopupMenu(getApplicationContext(), findViewById(R.id.mnuMain_SearchOptions));
            searchOptionsPopup.getMenuInflater().inflate(R.menu.menu_main_search_options, searchOptionsPopup.getMenu());

            //Check the current search scope
            if (searchScope == 1) {
                // Only the item that matches the current searchScope is checked; the other items
                // keep the menu resource's state.
                searchOptionsPopup.getMenu().findItem(R.id.menu_main_search_options_summary).setChecked(searchScope == 1);
            }
            if (searchScope == 2) {
                searchOptionsPopup.getMenu().findItem(R.id.menu_main_search_options_notes).setChecked(searchScope == 2);
            }
            if (searchScope == 3) {
                searchOptionsPopup.getMenu().findItem(R.id.menu_main_search_options_tags).setChecked(searchScope == 3);
            }
            if (searchScope == 0) {
                searchOptionsPopup.getMenu().findItem(R.id.menu_main_search_options_all).setChecked(searchScope == 0);
            }

            searchOptionsPopup.setOnMenuItemClickListener(this);
            searchOptionsPopup.show();
            return true;
        }

        //Add new items
        if (item.getItemId() == R.id.mnuMain_Add) {
            // Picks the editor class that matches the current list.
            Intent intent;

            if (listType == 0) {
                intent = new Intent(getApplicationContext(), Task_Edit.class);
            } else if (listType == 1) {
                intent = new Intent(getApplicationContext(), Project_Edit.class);
            } else if (listType == 2) {
                intent = new Intent(getApplicationContext(), Event_Edit.class);
            } else if (listType == 3) {
                intent = new Intent(getApplicationContext(), Recurring_Edit.class);
            } else if (listType == 4) {
                intent = new Intent(getApplicationContext(), Note_Edit.class);
            } else if (listType == 5) {
                intent = new Intent(getApplicationContext(), Reminder_Edit.class);
            } else if (listType == 8) {
                intent = new Intent(getApplicationContext(), Dive_Edit.class);
            } else {
                return true;
            }

            // Request 120 lets onActivityResult select the new item through the item_id the editor
            // returns.
            startActivityForResult(intent, 120);
            return true;
        }

        //Show the settings page
        if (item.getItemId() == R.id.mnuMain_Settings) {
            // Request 140 makes onActivityResult reload the list after the settings screen closes.
            startActivityForResult(new Intent(getApplicationContext(), Prefs.class), 140);
            return true;
        }

        //Toggle the widget config mode
        if (item.getItemId() == R.id.mnuMain_ToggleWidgetConfigMode) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
            // Flips the widget_edit_mode preference. The snackbar is chosen from the old value, so
            // switching from on to off shows the OFF message.
            boolean widgetEditMode = prefs.getBoolean("widget_edit_mode", false);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("widget_edit_mode", !widgetEditMode);
            editor.apply();

            Snackbar.make(findViewById(R.id.layCoordinatorLayout),  (widgetEditMode ? R.string.ACTION_WIDGET_CONFIG_MODE_OFF : R.string.ACTION_WIDGET_CONFIG_MODE_ON), Snackbar.LENGTH_SHORT).show();
            return true;
        }

        //Run the import process
        if (item.getItemId() == R.id.mnuMain_ImportItems) {
            // Request 150 reloads the list after the import finishes.
            startActivityForResult(new Intent(getApplicationContext(), Tools_Import.class), 150);
            return true;
        }

        //Run the export process
        if (item.getItemId() == R.id.mnuMain_ExportItems) {
            // Export changes no rows, so no result is awaited.
            startActivity(new Intent(getApplicationContext(), Tools_Export.class));
            return true;
        }

        //Action unknown
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    /**
     * Multi-select mode for the list: builds the action menu, shows or hides its buttons by
     * selection count and list type, and runs the chosen action on selectedItemIds.
     */
    public class ActionCallback implements ActionMode.Callback {

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            //Update the selected Item Ids
            // Header rows have id 0 and are skipped. For example, selected rows with ids 17 and 40
            // give "17,40". A lone id contains no comma, which the branches below use to detect a
            // single item.
            StringBuilder sb = new StringBuilder();
            // idx counts the ids appended so far; the first one gets no leading comma.
            int idx = 1;
            for (int i = 0; i < adapter.selectedItems.size(); i++) {
                int pos = adapter.selectedItems.keyAt(i);
                ItemRow row = adapter.items.get(pos);

                if (row.id > 0) {
                    if (idx == 1) {
                        sb.append(row.id);
                    } else {
                        sb.append("," + row.id);
                    }
                    idx++;
                }
            }
            selectedItemIds = sb.toString();

            // Sharing one item also passes its summary as the name; for several items the name
            // stays empty.
            if (item.getItemId() == R.id.menu_item_actions__share_as_attachment) {
                String itemName = "";

                // No comma means a single id; parseIntOrDefault gives 0 for text that does not
                // parse as a number.
                if (!selectedItemIds.contains(",")) {
                    int itemId = AppUtils.parseIntOrDefault(selectedItemIds, 0);

                    //Get the item name
                    dbHelper.openDatabase(true);
                    // The table comes from the current listType, so the id is looked up in the
                    // list the user is viewing.
                    Cursor objCursor = dbHelper.findRowById(ItemDatabase.getTableName(listType), itemId);
                    itemName = objCursor.getString(objCursor.getColumnIndex("summary"));
                    objCursor.close();
                    dbHelper.helper.close();
                }

                //Export and share the selected item(s)
                AppUtils.exportAndShare(Main.this, itemName, listType, selectedItemIds);

                // Ends the mode once the share is under way, which clears the selection.
                mode.finish();
                return true;
            }
            else if (item.getItemId() == R.id.menu_item_actions__duedate) {
                //Display date selector dialog box
                Calendar objCalendar = Calendar.getInstance();

                // A single item opens the picker at its current due date, while several items open
                // it at today.
                if (!selectedItemIds.contains(",")) {
                    int itemId = AppUtils.parseIntOrDefault(selectedItemIds, 0);

                    //Get the current date for the selected item
                    dbHelper.openDatabase(true);
                    Cursor objCursor = dbHelper.findRowById(ItemDatabase.getTableName(listType), itemId);
                    // A row with a null date_due2 falls back to today.
                    objCalendar.setTimeInMillis(!objCursor.isNull(objCursor.getColumnIndex("date_due2")) ?  AppUtils.parseCompactDate(objCursor.getLong(objCursor.getColumnIndex("date_due2"))) : AppUtils.todayMillis());
                    objCursor.close();
                    dbHelper.helper.close();
                } else {
                    objCalendar.setTimeInMillis(AppUtils.todayMillis());
                }

                // Code 8 routes the picked date to onDateConfirmed. The mode stays open until
                // then, so selectedItemIds still holds the ids.
                DatePickerDialog.newInstance(8, objCalendar.getTimeInMillis()).show(getSupportFragmentManager(), null);
                return true;
            }
            else if (item.getItemId() == R.id.menu_item_actions__complete) {
                // Opened for writing because the update below changes the rows.
                dbHelper.openDatabase(false);

                //Update status in the relevant table
                String strSQL = "UPDATE " + ItemDatabase.getTableName(listType) + " SET last_updated=" + Calendar.getInstance().getTimeInMillis() + ",status=" + 4 + ",date_completed=" + AppUtils.toDateKey(AppUtils.todayMillis()) + " WHERE _id IN (" + selectedItemIds + ")";
                // Sets status 4, today's completion key and the update time on every selected id;
                // the task and project queries put status 4 rows under the Complete header.
                dbHelper.db.execSQL(strSQL);
                dbHelper.helper.close();

                // The id is parsed before finishing, because finishing runs onDestroyActionMode,
                // whose showPreview(0, 0) clears both selectedItemIds and selectedItemId.
                if (!selectedItemIds.contains(",")) {
                    int itemId = AppUtils.parseIntOrDefault(selectedItemIds, 0);

                    mode.finish();
                    // Set after finish so that the clear does not wipe it, letting refreshList
                    // move the preview to the completed item.
                    selectedItemId = itemId;
                    refreshList(true, false, false);
                } else {
                    mode.finish();
                    // With several items there is nothing to reselect, so the selection is reset.
                    refreshList(true, true, false);
                }
                return true;
            }
            else if (item.getItemId() == R.id.menu_item_actions__delete) {
                // Dialog code 1 returns to onConfirmed, which deletes every id in
                // selectedItemIds.
                ConfirmDialog.newInstance(1, !selectedItemIds.contains(",") ? R.string.DIALOG_DELETE_CONFIRM_Item : R.string.DIALOG_DELETE_CONFIRM_Items_Selected).show(getSupportFragmentManager(), null);
                // The mode stays open until the dialog answers: onConfirmed finishes it after
                // deleting, and onDialogCancelled finishes it on cancel.
                return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            actionMode = null;
            adapter.clearSelections();
            showPreview(0, 0);
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            //Show/hide actionmode buttons depending on the number of selected items
            int selectedCount = adapter.getSelectedItemCount();
            // With nothing ticked, every action is hidden.
            if (selectedCount <= 0) {
                MenuItem objMenuItem = menu.findItem(R.id.menu_item_actions__share);
                objMenuItem.setVisible(false);
                objMenuItem = menu.findItem(R.id.menu_item_actions__duedate);
                objMenuItem.setVisible(false);
                objMenuItem = menu.findItem(R.id.menu_item_actions__complete);
                objMenuItem.setVisible(false);

                objMenuItem = menu.findItem(R.id.menu_item_actions__delete);
                objMenuItem.setVisible(false);
                return true;
            }
            else if (selectedCount == 1) {
                MenuItem objMenuItem = menu.findItem(R.id.menu_item_actions__share);
                objMenuItem.setVisible(listType != 5 && listType != 7);

                objMenuItem = menu.findItem(R.id.menu_item_actions__duedate);
                objMenuItem.setVisible(listType == 0 || listType == 1);

                objMenuItem = menu.findItem(R.id.menu_item_actions__complete);
                objMenuItem.setVisible(listType == 0 || listType == 1);

                objMenuItem = menu.findItem(R.id.menu_item_actions__delete);
                objMenuItem.setVisible(true);
                return true;
            }
            else {
                MenuItem objMenuItem = menu.findItem(R.id.menu_item_actions__share);
                objMenuItem.setVisible(listType != 5 && listType != 7);

                objMenuItem = menu.findItem(R.id.menu_item_actions__duedate);
                objMenuItem.setVisible(listType == 0 || listType == 1);

                objMenuItem = menu.findItem(R.id.menu_item_actions__complete);
                objMenuItem.setVisible(listType == 0 || listType == 1);

                objMenuItem = menu.findItem(R.id.menu_item_actions__delete);
                objMenuItem.setVisible(true);
                return true;
            }
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            //Collapse the bottom sheet if it's expanded
            collapseBottomSheet();

            getMenuInflater().inflate(R.menu.item_actions, menu);

            //Set which icons should be visible when items are selected
            menu.findItem(R.id.menu_item_actions__duedate).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            // Complete and share stay in the bar beside due date, while delete goes into the
            // overflow below.
            menu.findItem(R.id.menu_item_actions__complete).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.findItem(R.id.menu_item_actions__share).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            menu.findItem(R.id.menu_item_actions__delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            return true;
        }
    }

    /**
     * Sets listType and the one-shot startup search from a bundle, which may be the saved state,
     * the launch extras or an empty bundle.
     */
    public final void restoreState(Bundle inState) {
        //Get the default startup selection
        int defaultItemsToShow = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("main_startup_screen", "0"));
        // The stored list type wins when the key is present; otherwise the main_startup_screen
        // preference (default "0", tasks) is parsed, and a non-numeric preference value makes
        // Integer.parseInt throw.
        listType = inState.containsKey("Startup_ItemsToShow") ? inState.getInt("Startup_ItemsToShow", defaultItemsToShow) : defaultItemsToShow;

        // Keys that are absent leave the fields at their existing values.
        if (inState.containsKey("Startup_Search_Tag")) {
            startupSearchTag = inState.getString("Startup_Search_Tag", "");
        }

        if (inState.containsKey("Startup_Search_ItemID")) {
            startupSearchItemId = inState.getInt("Startup_Search_ItemID", 0);
        }
    }

    /**
     * Rebuilds the screen for listType. With skipTitle false it scrolls to the top, sets the title
     * and rebuilds the trip spinner; refreshMenu updates the filter icon; the rows are then
     * reloaded. With resetSelection false the selectedItemId row is reselected if it is still
     * present, and otherwise the selection and preview are cleared.
     */
    public final void refreshList(boolean skipTitle, boolean resetSelection, boolean refreshMenu) {

        //Update the list title depending on what's being displayed
        if (!skipTitle) {

            //Ensure we're displaying the top of the list
            recyclerView.scrollToPosition(0);

            // The action bar can be absent, in which case the title, the spinner and the extra
            // toolbar are not touched at all.
            androidx.appcompat.app.ActionBar actionbar = getSupportActionBar();
            if (actionbar != null) {
                int titleId = 0;
                if (listType == 0) {
                    titleId = R.string.ITEM_Tasks;
                } else if (listType == 1) {
                    titleId = R.string.ITEM_Projects;
                } else if (listType == 2) {
                    titleId = R.string.ITEM_Events;
                } else if (listType == 3) {
                    titleId = R.string.ITEM_Recurring;
                } else if (listType == 4) {
                    titleId = R.string.ITEM_Notes;
                } else if (listType == 5) {
                    titleId = R.string.ITEM_Reminders;
                } else if (listType == 7) {
                    titleId = R.string.ITEM_Travel;
                } else if (listType == 8) {
                    titleId = R.string.ITEM_Dives;
                }
                // An unmapped list type keeps the existing title.
                if (titleId != 0) {
                    actionbar.setTitle(getResources().getString(titleId));
                }

                // Stays 0 for every list except travel, which hides the extra toolbar.
                int numCategories = 0;

                // Builds one spinner entry per trip found in travel_items, labelled with its
                // event's summary and start year and ranked by today's date.
                if (listType == 7) {
                    //Display travel category dropdown
                    long currentDate = AppUtils.toDateKey(AppUtils.todayMillis());

                    // Replaced rather than cleared, so a new list is built on each call.
                    categories = new ArrayList<>();

                    // A separate helper is used here; it is closed after the loop and does not
                    // touch dbHelper.
                    SQLiteOpenHelper openHelper = new ItemDatabase.DatabaseHelper(this);

                    // LEFT JOIN keeps trips whose event row is missing, with a null summary and
                    // null dates; trips come out newest start date first.
                    Cursor cursor = openHelper.getReadableDatabase().rawQuery("SELECT DISTINCT ti.uid_parent, ai.summary, ai.item_date2, ai.item_date2_end FROM travel_items ti LEFT JOIN annual_items ai ON ai.uid=ti.uid_parent ORDER BY ai.item_date2 DESC", null);

                    Calendar tripStart = Calendar.getInstance();
                    while (cursor.moveToNext()) {
                        // The uid comes first, before the bar, so the spinner listener and the
                        // matching code below can cut it back out.
                        String category = cursor.getString(cursor.getColumnIndex("uid_parent")) + "|";
                        if (cursor.isNull(cursor.getColumnIndex("summary"))) {
                            category += "Trip event not found";
                        } else {
                            category += cursor.getString(cursor.getColumnIndex("summary"));
                        }

                        // A trip needs both dates to get a year and a rank; a missing date gets
                        // rank 0, the same as a past trip.
                        if (!cursor.isNull(cursor.getColumnIndex("item_date2")) && !cursor.isNull(cursor.getColumnIndex("item_date2_end"))) {
                            long startDate = cursor.getLong(cursor.getColumnIndex("item_date2"));
                            long endDate = cursor.getLong(cursor.getColumnIndex("item_date2_end"));

                            // Only the start date's year is shown, for example " (2031)".
                            tripStart.setTimeInMillis(AppUtils.parseCompactDate(cursor.getLong(cursor.getColumnIndex("item_date2"))));
                            category += " (" + tripStart.get(Calendar.YEAR) + ")";

                            //Order is: current (1), upcoming (2), past (0)
                            if (currentDate >= startDate && currentDate <= endDate) {
                                // Today falls within the trip's dates, ends included.
                                category += "1";
                            } else if (currentDate <= startDate) {
                                // The trip starts later than today.
                                category += "2";
                            } else {
                                category += "0";
                            }
                        } else {
                            category += "0";
                        }
                        categories.add(category);
                    }
                    cursor.close();
                    openHelper.close();

                    //Bind values using spinnerAdapter
                    boolean showDefaultEvent = false;
                    // defaultIdx marks a current trip or the remembered one; selectedIdx marks the
                    // fallback used when neither is found.
                    int defaultIdx = 0;
                    int selectedIdx = 0;
                    int idx = 0;

                    ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
                    spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                    // With no remembered trip, the first current trip (digit 1) wins. Without one,
                    // each upcoming trip (digit 2) overwrites selectedIdx, so under the
                    // newest-first order the last one kept is the nearest upcoming trip; if there
                    // is none, index 0 is used.
                    for (String item: categories) {

                        //If the user has selected a different event, then select that one again
                        if (!showDefaultEvent) {
                            if (selectedCategory == null) {
                                if (item.endsWith("1")) {
                                    showDefaultEvent = true;
                                    defaultIdx = idx;
                                } else if (item.endsWith("2")) {
                                    selectedIdx = idx;
                                }
                            } else {
                                // A remembered uid is matched against the text before the bar; if
                                // it is not found, selectedIdx is still 0.
                                if (selectedCategory.equals(item.substring(0, item.indexOf("|")))) {
                                    showDefaultEvent = true;
                                    defaultIdx = idx;
                                }
                            }
                        }

                        //Add the name of the event as the category
                        spinnerAdapter.add(item.substring(0, item.length() - 1).substring(item.indexOf("|") + 1));
                        // idx tracks the position that the added label gets in the spinner.
                        idx++;
                    }

                    // Setting the adapter and selection makes the spinner report a selection, and
                    // onItemSelected then loads the trip's items with skipTitle true.
                    categorySpinner.setAdapter(spinnerAdapter);

                    //Select the correct category
                    if (!showDefaultEvent) {
                        // showDefaultEvent is false when no current or remembered trip was found,
                        // so the fallback index is used.
                        categorySpinner.setSelection(selectedIdx);
                    } else {
                        categorySpinner.setSelection(defaultIdx);
                    }

                    // Zero trips leaves the extra toolbar hidden in the next step.
                    numCategories = categories.size();
                }

                //Show/hide the extra toolbar
                if (numCategories > 0) {
                    // The toolbar is visible only when trips exist, which in practice means the
                    // travel list.
                    extraToolbar.setVisibility(View.VISIBLE);

                    //Display menu items depending on the selected item in the spinner
                    if (listType == 7) {
                        extraToolbar.getMenu().findItem(R.id.menu_main_extra_View).setVisible(true);
                        extraToolbar.getMenu().findItem(R.id.menu_main_extra_Delete).setVisible(true);
                    }
                } else {
                    // Hiding the toolbar also removes the spinner adapter, which lets the travel
                    // branch below load its items directly instead of waiting for a spinner
                    // selection.
                    extraToolbar.setVisibility(View.GONE);
                    categorySpinner.setAdapter(null);

                    extraToolbar.getMenu().findItem(R.id.menu_main_extra_View).setVisible(false);
                    extraToolbar.getMenu().findItem(R.id.menu_main_extra_Delete).setVisible(false);
                }
            }
        }

        //Display filter option highlight
        if (refreshMenu && this.menu != null) {
            // Checks only the flags of the current list.
            boolean filtersApplied = false;

            if (listType == 0) {
                filtersApplied = (taskFlagged || taskRecurring);
            } else if (listType == 1) {
                filtersApplied = projectFlagged;
            } else if (listType == 2) {
                filtersApplied = (eventFlagged || eventBirthdays || eventTravel);
            } else if (listType == 3) {
                filtersApplied = recurringFlagged;
            } else if (listType == 4) {
                filtersApplied = noteFlagged;
            } else if (listType == 5) {
                filtersApplied = reminderFlagged;
            } else if (listType == 7) {
                filtersApplied = (travelFlagged || travelAccommodation || travelFlights);
            } else if (listType == 8) {
                filtersApplied = (diveFlagged || diveBoat || diveDeep || diveNight || diveNitrox);
            }

            // The active filter icon is shown while any of this list's flags is set; searches do
            // not change it.
            this.menu.findItem(R.id.mnuMain_Filter).setIcon(filtersApplied ? R.drawable.ic_menu_filter_list_active : R.drawable.ic_menu_filter_list);
        }

        //Update list of items to be displayed depending on what's selected
        boolean hidePreview = true;

        // Tasks: open rows and completed rows are merged in a CTE, then date-group headers are
        // added only when at least one open row falls in their range. Each header sits at the
        // start of its range in date_enabled and date_due2, so the ORDER BY puts it just above its
        // rows, and ItemHeader DESC puts it first among rows on the same date.
        if (listType == 0) {
            // Today's start as used by the header ranges below; AppUtils.toDateKey turns it into
            // the compact key that date_due2 is compared with.
            long todayMillis = AppUtils.todayMillis();

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

            // The CTE named items lets each header's EXISTS test run against the filtered rows
            // without repeating the filters.
            StringBuilder queryBuilder = new StringBuilder("WITH items AS (");
            // Open tasks get status_completed_order 0 and keep their real completion date.
            queryBuilder.append("SELECT _id, 0 as 'ItemHeader', flagged, is_recurring, summary, notes2, status, 0 as 'status_completed_order', date_completed, priority, date_enabled, date_due2, all_day, reminder_enabled, item_time2 FROM task_items WHERE status<>4");
            // A search replaces the flag filters; with no search, flagged beats recurring.
            if (!searchText.equals("")) {
                queryBuilder.append(buildSearchClause());
            } else if (taskFlagged) {
                queryBuilder.append(" AND flagged=1");
            } else if (taskRecurring) {
                queryBuilder.append(" AND is_recurring=1");
            }
            // Completed tasks get order 1. A null completion date takes the same constant as the
            // Complete header row, so under date_completed DESC they sort beside that header.
            queryBuilder.append(" UNION ALL select _id, 0, flagged, is_recurring, summary, notes2, status, 1, CASE WHEN date_completed IS NULL THEN 90001231 ELSE date_completed END, priority, date_enabled, date_due2, all_day, reminder_enabled, item_time2 FROM task_items WHERE status=4");
            if (!searchText.equals("")) {
                queryBuilder.append(buildSearchClause());
            } else if (taskFlagged) {
                queryBuilder.append(" AND flagged=1");
            } else if (taskRecurring) {
                queryBuilder.append(" AND is_recurring=1");
            }
            queryBuilder.append(") ");

            // Selects the rows in the same column order that the header rows below fill
            // positionally.
            queryBuilder.append("SELECT _id, ItemHeader, flagged, is_recurring, summary, notes2, status, status_completed_order, date_completed, priority, date_enabled, date_due2, all_day, reminder_enabled, item_time2 FROM items");

            // When flagged items go on top, they get their own header and are left out of the date
            // headers' EXISTS tests.
            boolean showFlaggedAtTop = prefs.getBoolean("tasks_list_flaggedontop", false);
            String baseWhereClause;

            if (showFlaggedAtTop) {
                // Header columns in order: _id 0, ItemHeader 1, flagged, is_recurring, summary as
                // the header text, notes2, status, status_completed_order, date_completed,
                // priority, date_enabled, date_due2, all_day, reminder_enabled, item_time2. This
                // one has flagged 1, so ORDER BY flagged DESC lifts it to the top with the flagged
                // rows.
                queryBuilder.append(" UNION ALL select 0, 1, 1, 0, 'Flagged', '', 0, 0, null, 0, 0, null, 1, 0, 0 WHERE EXISTS (SELECT * from items WHERE flagged=1)");
                baseWhereClause = "status_completed_order=0 AND flagged=0";
            } else {
                baseWhereClause = "status_completed_order=0";
            }

            // Both calendars start at the current moment and are moved to each range's bounds in
            // turn; fromDate supplies the header's sort key.
            Calendar fromDate = Calendar.getInstance();
            Calendar toDate = Calendar.getInstance();

            //No due date
            queryBuilder.append(" UNION ALL select 0, 1, 0, 0, 'No due date', '', 0, 0, null, 0, 0, null, 1, 0, 0 WHERE EXISTS (SELECT * from items WHERE " + baseWhereClause + " AND date_due2 IS NULL)");

            //Overdue items
            fromDate.setTimeInMillis(todayMillis);
            // The Overdue header's key lies 1000 years back, so it sorts ahead of every overdue
            // row.
            fromDate.add(Calendar.YEAR, -1000);
            // Overdue means a due key earlier than today's key.
            queryBuilder.append(" UNION ALL select 0, 1, 0, 0, 'Overdue', '', 0, 0, null, 0, 1, " + AppUtils.toDateKey(fromDate.getTimeInMillis()) + ", 1, 0, 0 WHERE EXISTS (SELECT * from items WHERE " + baseWhereClause + " AND (date_due2<" + AppUtils.toDateKey(todayMillis) + "))");

            //Today's items
            fromDate.setTimeInMillis(todayMillis);
            // The Today header is the one with reminder_enabled 1, which loadItems turns into a
            // highlighted header for tasks, projects and events.
            queryBuilder.append(" UNION ALL select 0, 1, 0, 0, 'Today', '', 0, 0, null, 0, 1, " + AppUtils.toDateKey(fromDate.getTimeInMillis()) + ", 1, 1, 0 WHERE EXISTS (SELECT * from items WHERE " + baseWhereClause + " AND (date_due2=" + AppUtils.toDateKey(fromDate.getTimeInMillis()) + "))");

            //Work out which day is being used for week boundaries
            boolean withinFullWeek = (fromDate.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY && fromDate.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY);

            // fromDate now points at tomorrow for the Tomorrow header.
            fromDate.add(Calendar.DATE, 1);

            //Tomorrow's items
            queryBuilder.append(" UNION ALL select 0, 1, 0, 0, 'Tomorrow', '', 0, 0, null, 0, 1, " + AppUtils.toDateKey(fromDate.getTimeInMillis()) + ", 1, 0, 0 WHERE EXISTS (SELECT * from items WHERE " + baseWhereClause + " AND (date_due2=" + AppUtils.toDateKey(fromDate.getTimeInMillis()) + "))");

            //Check if should show this week's items or not
            if (withinFullWeek && fromDate.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
                // Runs when today is Monday to Thursday: This Week covers the day after tomorrow
                // through Sunday. For a Wednesday, the range is Friday to Sunday, and Next week is
                // then the following Monday to Sunday.
                fromDate.add(Calendar.DATE, 1);
                toDate.setTimeInMillis(fromDate.getTimeInMillis());
                // The offsets bring toDate to Sunday. When fromDate is already Sunday (today is
                // Friday), no branch matches and the range is that Sunday alone.
                if (toDate.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
                    toDate.add(Calendar.DAY_OF_MONTH, 6);
                } else if (toDate.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY) {
                    toDate.add(Calendar.DAY_OF_MONTH, 5);
                } else if (toDate.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY) {
                    toDate.add(Calendar.DAY_OF_MONTH, 4);
                } else if (toDate.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY) {
                    toDate.add(Calendar.DAY_OF_MONTH, 3);
                } else if (toDate.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) {
                    toDate.add(Calendar.DAY_OF_MONTH, 2);
                } else if (toDate.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
                    toDate.add(Calendar.DAY_OF_MONTH, 1);
                }

                // The header's key is the range's first day.
                queryBuilder.append(" UNION ALL select 0, 1, 0, 0, 'This Week', '', 0, 0, null, 0, 1, " + AppUtils.toDateKey(fromDate.getTimeInMillis()) + ", 1, 0, 0 WHERE EXISTS (SELECT * from items WHERE " + baseWhereClause + " AND (date_due2>=" + AppUtils.toDateKey(fromDate.getTimeInMillis()) + " AND date_due2<=" + AppUtils.toDateKey(toDate.getTimeInMillis()) + "))");

                //Move to the start of next week
                if (fromDate.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
                    // The offsets move fromDate to the Monday after the This Week range, and
                    // toDate becomes the Sunday six days later.
                    fromDate.add(Calendar.DAY_OF_MONTH, 7);
                } else if (fromDate.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY) {
                    fromDate.add(Calendar.DAY_OF_MONTH, 6);
                } else if (fromDate.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY) {
                    fromDate.add(Calendar.DAY_OF_MONTH, 5);
                } else if (fromDate.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY) {
                    fromDate.add(Calendar.DAY_OF_MONTH, 4);
                } else if (fromDate.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) {
                    fromDate.add(Calendar.DAY_OF_MONTH, 3);
                } else if (fromDate.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
                    fromDate.add(Calendar.DAY_OF_MONTH, 2);
                } else if (fromDate.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                    fromDate.add(Calendar.DAY_OF_MONTH, 1);
                }
                toDate.setTimeInMillis(fromDate.getTimeInMillis());
                toDate.add(Calendar.DAY_OF_MONTH, 6);
            } else {
                // Today is Friday, Saturday or Sunday, so there is no This Week header. Tomorrow
                // being Sunday (today Saturday) gives Next week Monday to Sunday; tomorrow being
                // Monday (today Sunday) gives Tuesday to Sunday, since Monday is already under
                // Tomorrow.
                if (fromDate.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                    fromDate.add(Calendar.DAY_OF_MONTH, 1);
                    toDate.setTimeInMillis(fromDate.getTimeInMillis());
                    toDate.add(Calendar.DAY_OF_MONTH, 6);
                } else if (fromDate.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
                    fromDate.add(Calendar.DAY_OF_MONTH, 1);
                    toDate.setTimeInMillis(fromDate.getTimeInMillis());
                    toDate.add(Calendar.DAY_OF_MONTH, 5);
                }
            }

            //Show next week's items
            queryBuilder.append(" UNION ALL select 0, 1, 0, 0, 'Next week', '', 0, 0, null, 0, 1, " + AppUtils.toDateKey(fromDate.getTimeInMillis()) + ", 1, 0, 0 WHERE EXISTS (SELECT * from items WHERE " + baseWhereClause + " AND (date_due2>=" + AppUtils.toDateKey(fromDate.getTimeInMillis()) + " AND date_due2<=" + AppUtils.toDateKey(toDate.getTimeInMillis()) + "))");

            //Within 2 weeks
            fromDate.setTimeInMillis(toDate.getTimeInMillis());
            // Within 2 weeks starts the day after Next week ends and runs to today + 14 days; for
            // a Wednesday that is the second Monday ahead through the Wednesday two weeks on.
            fromDate.add(Calendar.DATE, 1);
            toDate.setTimeInMillis(todayMillis);
            toDate.add(Calendar.DATE, 14);
            queryBuilder.append(" UNION ALL select 0, 1, 0, 0, 'Within 2 weeks', '', 0, 0, null, 0, 1, " + AppUtils.toDateKey(fromDate.getTimeInMillis()) + ", 1, 0, 0 WHERE EXISTS (SELECT * from items WHERE " + baseWhereClause + " AND (date_due2>=" + AppUtils.toDateKey(fromDate.getTimeInMillis()) + " AND date_due2<=" + AppUtils.toDateKey(toDate.getTimeInMillis()) + "))");

            //Older than 2 weeks
            fromDate.setTimeInMillis(toDate.getTimeInMillis());
            // Each later range starts the day after the previous end: after 14 days comes 28 days,
            // then 2, 3 and 6 months from today.
            fromDate.add(Calendar.DATE, 1);
            toDate.setTimeInMillis(todayMillis);
            toDate.add(Calendar.DATE, 28);
            queryBuilder.append(" UNION ALL select 0, 1, 0, 0, 'Older than 2 weeks', '', 0, 0, null, 0, 1, " + AppUtils.toDateKey(fromDate.getTimeInMillis()) + ", 1, 0, 0 WHERE EXISTS (SELECT * from items WHERE " + baseWhereClause + " AND (date_due2>=" + AppUtils.toDateKey(fromDate.getTimeInMillis()) + " AND date_due2<=" + AppUtils.toDateKey(toDate.getTimeInMillis()) + "))");

            //Older than 4 weeks
            fromDate.setTimeInMillis(toDate.getTimeInMillis());
            fromDate.add(Calendar.DATE, 1);
            toDate.setTimeInMillis(todayMillis);
            toDate.add(Calendar.MONTH, 2);
            queryBuilder.append(" UNION ALL select 0, 1, 0, 0, 'Older than 4 weeks', '', 0, 0, null, 0, 1, " + AppUtils.toDateKey(fromDate.getTimeInMillis()) + ", 1, 0, 0 WHERE EXISTS (SELECT * from items WHERE " + baseWhereClause + " AND (date_due2>=" + AppUtils.toDateKey(fromDate.getTimeInMillis()) + " AND date_due2<=" + AppUtils.toDateKey(toDate.getTimeInMillis()) + "))");

            //Older than 2 months
            fromDate.setTimeInMillis(toDate.getTimeInMillis());
            fromDate.add(Calendar.DATE, 1);
            toDate.setTimeInMillis(todayMillis);
            toDate.add(Calendar.MONTH, 3);
            queryBuilder.append(" UNION ALL select 0, 1, 0, 0, 'Older than 2 months', '', 0, 0, null, 0, 1, " + AppUtils.toDateKey(fromDate.getTimeInMillis()) + ", 1, 0, 0 WHERE EXISTS (SELECT * from items WHERE " + baseWhereClause + " AND (date_due2>=" + AppUtils.toDateKey(fromDate.getTimeInMillis()) + " AND date_due2<=" + AppUtils.toDateKey(toDate.getTimeInMillis()) + "))");

            //Older than 3 months
            fromDate.setTimeInMillis(toDate.getTimeInMillis());
            fromDate.add(Calendar.DATE, 1);
            toDate.setTimeInMillis(todayMillis);
            toDate.add(Calendar.MONTH, 6);
            queryBuilder.append(" UNION ALL select 0, 1, 0, 0, 'Older than 3 months', '', 0, 0, null, 0, 1, " + AppUtils.toDateKey(fromDate.getTimeInMillis()) + ", 1, 0, 0 WHERE EXISTS (SELECT * from items WHERE " + baseWhereClause + " AND (date_due2>=" + AppUtils.toDateKey(fromDate.getTimeInMillis()) + " AND date_due2<=" + AppUtils.toDateKey(toDate.getTimeInMillis()) + "))");

            //Older than 6 months
            toDate.add(Calendar.DATE, 1);
            // The final open range begins the day after today + 6 months and has no upper bound.
            queryBuilder.append(" UNION ALL select 0, 1, 0, 0, 'Older than 6 months', '', 0, 0, null, 0, 1, " + AppUtils.toDateKey(toDate.getTimeInMillis()) + ", 1, 0, 0 WHERE EXISTS (SELECT * from items WHERE " + baseWhereClause + " AND (date_due2>=" + AppUtils.toDateKey(toDate.getTimeInMillis()) + "))");

            // Shown when any completed row exists; it takes order 1 and the shared completion
            // constant so that it heads the completed block.
            queryBuilder.append(" UNION ALL select 0, 1, 0, 0, 'Complete', '', 0, 1, 90001231, 0, 0, null, 1, 0, 0 WHERE EXISTS (SELECT * from items WHERE status_completed_order=1)");

            if (showFlaggedAtTop) {
                // Flagged-on-top puts flagged DESC before everything else; otherwise open rows
                // come before completed ones, then date_enabled, due key, header first, time,
                // priority and summary ignoring case.
                queryBuilder.append(" ORDER BY flagged DESC, status_completed_order, date_completed DESC, date_enabled, date_due2, ItemHeader DESC, item_time2, priority, summary COLLATE NOCASE");
            } else {
                queryBuilder.append(" ORDER BY status_completed_order, date_completed DESC, date_enabled, date_due2, ItemHeader DESC, item_time2, priority, summary COLLATE NOCASE");
            }

            // listType 0 is passed on to loadItems, which picks the task icons and columns.
            loadItems(0, queryBuilder.toString());

        } else if (listType == 1) {

            // Projects reuse the task layout on goal_items with one extra item_image column; the
            // recurring filter is replaced by a constant 0 for is_recurring.
            long todayMillis = AppUtils.todayMillis();

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

            StringBuilder queryBuilder = new StringBuilder("WITH items AS (");
            // item_image is carried through so loadItems can show a project's first image.
            queryBuilder.append("SELECT _id, 0 as 'ItemHeader', flagged, 0 AS is_recurring, summary, notes2, status, 0 as 'status_completed_order', date_completed, priority, date_enabled, date_due2, all_day, reminder_enabled, item_time2, item_image FROM goal_items WHERE status<>4");
            if (!searchText.equals("")) {
                queryBuilder.append(buildSearchClause());
            } else if (projectFlagged) {
                queryBuilder.append(" AND flagged=1");
            }
            queryBuilder.append(" UNION ALL SELECT _id, 0, flagged, 0, summary, notes2, status, 1, CASE WHEN date_completed IS NULL THEN 90001231 ELSE date_completed END, priority, date_enabled, date_due2, all_day, reminder_enabled, item_time2, item_image FROM goal_items WHERE status=4");
            if (!searchText.equals("")) {
                queryBuilder.append(buildSearchClause());
            } else if (projectFlagged) {
                queryBuilder.append(" AND flagged=1");
            }
            queryBuilder.append(") ");

            queryBuilder.append("SELECT _id, ItemHeader, flagged, is_recurring, summary, notes2, status, status_completed_order, date_completed, priority, date_enabled, date_due2, all_day, reminder_enabled, item_time2, item_image from items");

            boolean showFlaggedAtTop = prefs.getBoolean("projects_list_flaggedontop", false);
            String baseWhereClause;

            if (showFlaggedAtTop) {
                // Project headers put '' in the extra item_image column, so they line up with the
                // CTE's 16 columns.
                queryBuilder.append(" UNION ALL SELECT 0, 1, 1, 0, 'Flagged', '', 0, 0, null, 0, 0, null, 1, 0, 0, '' WHERE EXISTS (SELECT * from items WHERE flagged=1)");
                baseWhereClause = "status_completed_order=0 AND flagged=0";
            } else {
                baseWhereClause = "status_completed_order=0";
            }

            Calendar fromDate = Calendar.getInstance();
            Calendar toDate = Calendar.getInstance();

            //No due date
            queryBuilder.append(" UNION ALL SELECT 0, 1, 0, 0, 'No due date', '', 0, 0, null, 0, 0, null, 1, 0, 0, '' WHERE EXISTS (SELECT * from items WHERE " + baseWhereClause + " AND date_due2 IS NULL)");

            //Overdue items
            fromDate.setTimeInMillis(todayMillis);
            fromDate.add(Calendar.YEAR, -1000);
            queryBuilder.append(" UNION ALL SELECT 0, 1, 0, 0, 'Overdue', '', 0, 0, null, 0, 1, " + AppUtils.toDateKey(fromDate.getTimeInMillis()) + ", 1, 0, 0, '' WHERE EXISTS (SELECT * from items WHERE " + baseWhereClause + " AND (date_due2<" + AppUtils.toDateKey(todayMillis) + "))");

            //Today's items
            fromDate.setTimeInMillis(todayMillis);
            queryBuilder.append(" UNION ALL SELECT 0, 1, 0, 0, 'Today', '', 0, 0, null, 0, 1, " + AppUtils.toDateKey(fromDate.getTimeInMillis()) + ", 1, 1, 0, '' WHERE EXISTS (SELECT * from items WHERE " + baseWhereClause + " AND (date_due2=" + AppUtils.toDateKey(fromDate.getTimeInMillis()) + "))");

            //Work out which day is being used for week boundaries
            boolean withinFullWeek = (fromDate.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY && fromDate.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY);

            fromDate.add(Calendar.DATE, 1);

            //Tomorrow's items
            queryBuilder.append(" UNION ALL SELECT 0, 1, 0, 0, 'Tomorrow', '', 0, 0, null, 0, 1, " + AppUtils.toDateKey(fromDate.getTimeInMillis()) + ", 1, 0, 0, '' WHERE EXISTS (SELECT * from items WHERE " + baseWhereClause + " AND (date_due2=" + AppUtils.toDateKey(fromDate.getTimeInMillis()) + "))");

            //Check if should show this week's items or not
            if (withinFullWeek && fromDate.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
                fromDate.add(Calendar.DATE, 1);
                toDate.setTimeInMillis(fromDate.getTimeInMillis());
                if (toDate.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
                    toDate.add(Calendar.DAY_OF_MONTH, 6);
                } else if (toDate.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY) {
                    toDate.add(Calendar.DAY_OF_MONTH, 5);
                } else if (toDate.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY) {
                    toDate.add(Calendar.DAY_OF_MONTH, 4);
                } else if (toDate.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY) {
                    toDate.add(Calendar.DAY_OF_MONTH, 3);
                } else if (toDate.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) {
                    toDate.add(Calendar.DAY_OF_MONTH, 2);
                } else if (toDate.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
                    toDate.add(Calendar.DAY_OF_MONTH, 1);
                }

                queryBuilder.append(" UNION ALL SELECT 0, 1, 0, 0, 'This week', '', 0, 0, null, 0, 1, " + AppUtils.toDateKey(fromDate.getTimeInMillis()) + ", 1, 0, 0, '' WHERE EXISTS (SELECT * from items WHERE " + baseWhereClause + " AND (date_due2>=" + AppUtils.toDateKey(fromDate.getTimeInMillis()) + " AND date_due2<=" + AppUtils.toDateKey(toDate.getTimeInMillis()) + "))");

                //Move to the start of next week
                if (fromDate.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
                    fromDate.add(Calendar.DAY_OF_MONTH, 7);
                } else if (fromDate.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY) {
                    fromDate.add(Calendar.DAY_OF_MONTH, 6);
                } else if (fromDate.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY) {
                    fromDate.add(Calendar.DAY_OF_MONTH, 5);
                } else if (fromDate.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY) {
                    fromDate.add(Calendar.DAY_OF_MONTH, 4);
                } else if (fromDate.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) {
                    fromDate.add(Calendar.DAY_OF_MONTH, 3);
                } else if (fromDate.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
                    fromDate.add(Calendar.DAY_OF_MONTH, 2);
                } else if (fromDate.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                    fromDate.add(Calendar.DAY_OF_MONTH, 1);
                }
                toDate.setTimeInMillis(fromDate.getTimeInMillis());
                toDate.add(Calendar.DAY_OF_MONTH, 6);
            } else {
                if (fromDate.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                    fromDate.add(Calendar.DAY_OF_MONTH, 1);
                    toDate.setTimeInMillis(fromDate.getTimeInMillis());
                    toDate.add(Calendar.DAY_OF_MONTH, 6);
                } else if (fromDate.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
                    fromDate.add(Calendar.DAY_OF_MONTH, 1);
                    toDate.setTimeInMillis(fromDate.getTimeInMillis());
                    toDate.add(Calendar.DAY_OF_MONTH, 5);
                }
            }

            //Show next week's items
            queryBuilder.append(" UNION ALL SELECT 0, 1, 0, 0, 'Next week', '', 0, 0, null, 0, 1, " + AppUtils.toDateKey(fromDate.getTimeInMillis()) + ", 1, 0, 0, '' WHERE EXISTS (SELECT * from items WHERE " + baseWhereClause + " AND (date_due2>=" + AppUtils.toDateKey(fromDate.getTimeInMillis()) + " AND date_due2<=" + AppUtils.toDateKey(toDate.getTimeInMillis()) + "))");

            //Within 2 weeks
            fromDate.setTimeInMillis(toDate.getTimeInMillis());
            fromDate.add(Calendar.DATE, 1);
            toDate.setTimeInMillis(todayMillis);
            toDate.add(Calendar.DATE, 14);
            queryBuilder.append(" UNION ALL SELECT 0, 1, 0, 0, 'Within 2 weeks', '', 0, 0, null, 0, 1, " + AppUtils.toDateKey(fromDate.getTimeInMillis()) + ", 1, 0, 0, '' WHERE EXISTS (SELECT * from items WHERE " + baseWhereClause + " AND (date_due2>=" + AppUtils.toDateKey(fromDate.getTimeInMillis()) + " AND date_due2<=" + AppUtils.toDateKey(toDate.getTimeInMillis()) + "))");

            //Older than 2 weeks
            fromDate.setTimeInMillis(toDate.getTimeInMillis());
            fromDate.add(Calendar.DATE, 1);
            toDate.setTimeInMillis(todayMillis);
            toDate.add(Calendar.DATE, 28);
            queryBuilder.append(" UNION ALL SELECT 0, 1, 0, 0, 'Older than 2 weeks', '', 0, 0, null, 0, 1, " + AppUtils.toDateKey(fromDate.getTimeInMillis()) + ", 1, 0, 0, '' WHERE EXISTS (SELECT * from items WHERE " + baseWhereClause + " AND (date_due2>=" + AppUtils.toDateKey(fromDate.getTimeInMillis()) + " AND date_due2<=" + AppUtils.toDateKey(toDate.getTimeInMillis()) + "))");

            //Older than 4 weeks
            fromDate.setTimeInMillis(toDate.getTimeInMillis());
            fromDate.add(Calendar.DATE, 1);
            toDate.setTimeInMillis(todayMillis);
            toDate.add(Calendar.MONTH, 2);
            queryBuilder.append(" UNION ALL SELECT 0, 1, 0, 0, 'Older than 4 weeks', '', 0, 0, null, 0, 1, " + AppUtils.toDateKey(fromDate.getTimeInMillis()) + ", 1, 0, 0, '' WHERE EXISTS (SELECT * from items WHERE " + baseWhereClause + " AND (date_due2>=" + AppUtils.toDateKey(fromDate.getTimeInMillis()) + " AND date_due2<=" + AppUtils.toDateKey(toDate.getTimeInMillis()) + "))");

            //Older than 2 months
            fromDate.setTimeInMillis(toDate.getTimeInMillis());
            fromDate.add(Calendar.DATE, 1);
            toDate.setTimeInMillis(todayMillis);
            toDate.add(Calendar.MONTH, 3);
            queryBuilder.append(" UNION ALL SELECT 0, 1, 0, 0, 'Older than 2 months', '', 0, 0, null, 0, 1, " + AppUtils.toDateKey(fromDate.getTimeInMillis()) + ", 1, 0, 0, '' WHERE EXISTS (SELECT * from items WHERE " + baseWhereClause + " AND (date_due2>=" + AppUtils.toDateKey(fromDate.getTimeInMillis()) + " AND date_due2<=" + AppUtils.toDateKey(toDate.getTimeInMillis()) + "))");

            //Older than 3 months
            fromDate.setTimeInMillis(toDate.getTimeInMillis());
            fromDate.add(Calendar.DATE, 1);
            toDate.setTimeInMillis(todayMillis);
            toDate.add(Calendar.MONTH, 6);
            queryBuilder.append(" UNION ALL SELECT 0, 1, 0, 0, 'Older than 3 months', '', 0, 0, null, 0, 1, " + AppUtils.toDateKey(fromDate.getTimeInMillis()) + ", 1, 0, 0, '' WHERE EXISTS (SELECT * from items WHERE " + baseWhereClause + " AND (date_due2>=" + AppUtils.toDateKey(fromDate.getTimeInMillis()) + " AND date_due2<=" + AppUtils.toDateKey(toDate.getTimeInMillis()) + "))");

            //Older than 6 months
            toDate.add(Calendar.DATE, 1);
            queryBuilder.append(" UNION ALL SELECT 0, 1, 0, 0, 'Older than 6 months', '', 0, 0, null, 0, 1, " + AppUtils.toDateKey(toDate.getTimeInMillis()) + ", 1, 0, 0, '' WHERE EXISTS (SELECT * from items WHERE " + baseWhereClause + " AND (date_due2>=" + AppUtils.toDateKey(toDate.getTimeInMillis()) + "))");

            // Completed projects get the same header and ordering scheme as completed tasks.
            queryBuilder.append(" UNION ALL SELECT 0, 1, 0, 0, 'Complete', '', 0, 1, 90001231, 0, 0, null, 1, 0, 0, '' WHERE EXISTS (SELECT * from items WHERE status_completed_order=1)");

            if (showFlaggedAtTop) {
                queryBuilder.append(" ORDER BY flagged DESC, status_completed_order, date_completed DESC, date_enabled, date_due2, ItemHeader DESC, item_time2, priority, summary COLLATE NOCASE");
            } else {
                queryBuilder.append(" ORDER BY status_completed_order, date_completed DESC, date_enabled, date_due2, ItemHeader DESC, item_time2, priority, summary COLLATE NOCASE");
            }

            // listType 1 is passed on; loadItems reads item_image only for this list and only when
            // images are enabled.
            loadItems(1, queryBuilder.toString());

        } else if (listType == 2) {
            // Events have their own builder because annual and fixed-date items are keyed
            // differently.
            loadItems(2, buildEventQuery());

        } else if (listType == 3) {
            // Recurring items are grouped as Current, Upcoming or Completed by comparing
            // start_date and end_date with today's key.
            long todayDate = AppUtils.toDateKey(AppUtils.todayMillis());

            StringBuilder sbQuery = new StringBuilder();

            sbQuery.append("WITH items AS (");
            // IsActive: started on or before today, not yet ended or open-ended, and either
            // recurrence_type 0 or type 1 with at least one weekday set. A type 1 row with no
            // weekday fails both tests and goes under Completed.
            sbQuery.append("SELECT 0 as 'ItemHeader', ((start_date<=" + todayDate + " AND (end_date>=" + todayDate);
            sbQuery.append(" OR end_date IS NULL)) AND (recurrence_type=0 OR (recurrence_type=1 AND (day_mon OR day_tue OR day_wed OR day_thu OR day_fri OR day_sat OR day_sun)))) as 'IsActive', ((start_date>" + todayDate + " AND (end_date>" + todayDate);
            // IsUpcoming: starts after today and is open-ended or ends after today, with the same
            // recurrence test; rows that are neither active nor upcoming form the Completed group.
            sbQuery.append(" OR end_date IS NULL)) AND (recurrence_type=0 OR (recurrence_type=1 AND (day_mon OR day_tue OR day_wed OR day_thu OR day_fri OR day_sat OR day_sun)))) as 'IsUpcoming', _id, summary, flagged, item_time, item_time2, all_day, reminder_enabled, start_date, end_date, day_mon, day_tue, day_wed, day_thu, day_fri, day_sat, day_sun, recurrence_type, recurrence_days FROM weekly_items WHERE 1=1");
            if (!searchText.equals("")) {
                sbQuery.append(buildSearchClause());
            } else {
                if (recurringFlagged) {
                    sbQuery.append(" AND flagged=1");
                }
            }
            sbQuery.append(") ");

            // sort_date_1 is the start date for upcoming rows and sort_date_2 the end date for
            // finished rows; both are null elsewhere, so they only order rows inside their own
            // group.
            sbQuery.append("SELECT ItemHeader, IsActive, IsUpcoming, _id, summary, flagged, item_time, item_time2, all_day, reminder_enabled, start_date, end_date, day_mon, day_tue, day_wed, day_thu, day_fri, day_sat, day_sun, recurrence_type, recurrence_days, CASE WHEN IsActive=0 AND IsUpcoming=1 THEN start_date ELSE null END AS 'sort_date_1', CASE WHEN IsActive=0 AND IsUpcoming=0 THEN end_date ELSE null END AS 'sort_date_2' FROM items");
            // Header flags copy their group's IsActive and IsUpcoming values, so the group
            // ordering places each header beside its rows; the nulls fill the remaining columns
            // positionally.
            sbQuery.append(" UNION ALL SELECT 1, 1, 0, 0, 'Current', 0, null, null, 1, 0, null, null, 0, 0, 0, 0, 0, 0, 0, null, null, null, null WHERE EXISTS (SELECT * FROM items WHERE IsActive=1)");
            sbQuery.append(" UNION ALL SELECT 1, 0, 1, 0, 'Upcoming', 0, null, null, 1, 0, null, null, 0, 0, 0, 0, 0, 0, 0, null, null, null, null WHERE EXISTS (SELECT * FROM items WHERE IsActive=0 AND IsUpcoming=1)");
            sbQuery.append(" UNION ALL SELECT 1, 0, 0, 0, 'Completed', 0, null, null, 1, 0, null, null, 0, 0, 0, 0, 0, 0, 0, null, null, null, null WHERE EXISTS (SELECT * FROM items WHERE IsActive=0 AND IsUpcoming=0)");

            // Current before Upcoming before Completed, header first, upcoming rows by soonest
            // start and finished rows by latest end, then summary.
            sbQuery.append(" ORDER BY IsActive DESC, IsUpcoming DESC, ItemHeader DESC, sort_date_1 ASC, sort_date_2 DESC, summary COLLATE NOCASE, all_day DESC, item_time");

            loadItems(3, sbQuery.toString());

        } else if (listType == 4) {
            StringBuilder queryBuilder = new StringBuilder("WITH items AS (");
            // Notes are grouped by sort_order, with one header per value from 1 to 9 that has
            // rows; rows with other values appear without a header.
            queryBuilder.append("SELECT 0 as 'ItemHeader', _id, sort_order, summary, flagged FROM note_items WHERE 1=1");
            if (!searchText.equals("")) {
                queryBuilder.append(buildSearchClause());
            } else {
                if (noteFlagged) {
                    queryBuilder.append(" AND flagged=1");
                }
            }
            queryBuilder.append(") ");

            queryBuilder.append("SELECT ItemHeader, _id, sort_order, summary, flagged FROM items");
            // Header columns: ItemHeader 1, _id 0, the group's sort_order, the label, and flagged
            // 0.
            queryBuilder.append(" UNION ALL SELECT 1, 0, 1, 'Group 1', 0 WHERE EXISTS (SELECT * FROM items WHERE sort_order=1)");
            queryBuilder.append(" UNION ALL SELECT 1, 0, 2, 'Group 2', 0 WHERE EXISTS (SELECT * FROM items WHERE sort_order=2)");
            queryBuilder.append(" UNION ALL SELECT 1, 0, 3, 'Group 3', 0 WHERE EXISTS (SELECT * FROM items WHERE sort_order=3)");
            queryBuilder.append(" UNION ALL SELECT 1, 0, 4, 'Group 4', 0 WHERE EXISTS (SELECT * FROM items WHERE sort_order=4)");
            queryBuilder.append(" UNION ALL SELECT 1, 0, 5, 'Group 5', 0 WHERE EXISTS (SELECT * FROM items WHERE sort_order=5)");
            queryBuilder.append(" UNION ALL SELECT 1, 0, 6, 'Group 6', 0 WHERE EXISTS (SELECT * FROM items WHERE sort_order=6)");
            queryBuilder.append(" UNION ALL SELECT 1, 0, 7, 'Group 7', 0 WHERE EXISTS (SELECT * FROM items WHERE sort_order=7)");
            queryBuilder.append(" UNION ALL SELECT 1, 0, 8, 'Group 8', 0 WHERE EXISTS (SELECT * FROM items WHERE sort_order=8)");
            queryBuilder.append(" UNION ALL SELECT 1, 0, 9, 'Group 9', 0 WHERE EXISTS (SELECT * FROM items WHERE sort_order=9)");
            // The header comes first within its sort_order, then notes by summary ignoring case.
            queryBuilder.append(" ORDER BY sort_order, ItemHeader DESC, summary COLLATE NOCASE");

            loadItems(4, queryBuilder.toString());

        } else if (listType == 5) {
            // Reminders split into a Current group and a Completed group by their reminder
            // columns.
            loadItems(5, buildReminderQuery());

        } else if (listType == 7 && (skipTitle || categorySpinner.getAdapter() == null)) {
            // Travel rows load here only when called from the spinner (skipTitle true) or when no
            // spinner adapter exists. A title refresh with trips present leaves loading to the
            // spinner's selection callback.
            loadItems(7, buildTravelQuery());

        } else if (listType == 8) {
            // Dives are numbered and grouped by date in their builder.
            loadItems(8, buildDiveQuery());
        }

        //Reselect the previously selected item (if it's still in the list)
        if (!resetSelection) {
            // Looks for the previous selection among the new rows; the last matching non-header
            // position is kept.
            long itemId = selectedItemId;
            int itemPos = -1;
            // Header rows (id 0) are skipped. If several rows share the id, the last one wins.
            for (int i = 0; i < adapter.items.size(); i++) {
                if (adapter.items.get(i).id == itemId && !adapter.items.get(i).isHeader) {
                    itemPos = i;
                }
            }
            // A match reselects and previews the item, so the preview is not cleared.
            if (itemPos >= 0) {
                selectItem(itemPos, selectedItemId);
                hidePreview = false;
            }
        }

        // Reached when the selection was reset or the item has gone: clears the ticked rows and
        // the id, and replaces the preview.
        if (hidePreview) {
            adapter.clearSelections();
            selectedItemId = noItemSelected;

            //Hide the item on the screen
            if (!getResources().getBoolean(R.bool.is_landscape)) {
                // The sheet is hidden only in portrait; landscape keeps its preview pane.
                bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
            }

            Item_View_fragment itemPreview = new Item_View_fragment();
            // List type -1 with id 0 gives a preview that refers to no item.
            itemPreview.setItemArgs(-1, 0, false, false);

            FragmentManager fm = getSupportFragmentManager();
            androidx.fragment.app.FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.replace(R.id.main_preview, itemPreview);
            fragmentTransaction.commit();
        }
    }

    /**
     * Runs a tag search, wrapping the tag in # on each side, and previews startupSearchItemId if
     * one was given. searchItem and searchView must already exist, and the tag must be non-null.
     */
    public final void applySearchTag(String searchTag) {
        // An empty tag only clears the startup values below.
        if (!searchTag.equals("")) {
            // setQuery fires onQueryTextChange, whose reload keeps the selection while this flag
            // is true.
            keepSelection = true;

            //Set the selected item (so that it's focused on the search screen)
            if (startupSearchItemId != 0) {
                // Set before the query so that the reload started by setQuery can find and preview
                // this id.
                selectedItemId = startupSearchItemId;
            }

            searchItem.expandActionView();
            // Passing true also submits, which hides the keyboard through onQueryTextSubmit.
            searchView.setQuery("#" + searchTag + "#", true);

            keepSelection = false;
        }

        // Cleared so the startup search runs only once, even when the options menu is rebuilt.
        startupSearchTag = "";
        startupSearchItemId = 0;
    }

    /**
     * Single-select highlight: moves selectedPosition, redraws the old and new rows, then previews
     * the item.
     */
    public final void selectItem(int position, int itemId) {
        int oldPos = adapter.selectedPosition;
        adapter.selectedPosition = position;
        adapter.notifyItemChanged(position);
        // The old position is redrawn too, so its highlight disappears.
        adapter.notifyItemChanged(oldPos);

        showPreview(itemId, position);
    }

    /**
     * Records itemId as the selection and shows it in the preview fragment; ids of 0 or below give
     * an empty or multi-select preview with no scroll and no sheet change.
     */
    public final void showPreview(int itemId, int itemPos) {
        // Clearing here is why the action callbacks read selectedItemIds before they finish the
        // mode.
        selectedItemIds = "";
        this.selectedItemId = itemId;

        // Only a real item scrolls into view; negative counts and 0 leave the scroll position
        // alone.
        if (itemId > 0) {
            recyclerView.scrollToPosition(itemPos);
        }

        Item_View_fragment itemPreview = new Item_View_fragment();
        // The fragment gets listType and the id, which is negative during multi-select.
        itemPreview.setItemArgs(listType, selectedItemId, false, false);

        FragmentManager fm = getSupportFragmentManager();
        androidx.fragment.app.FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.replace(R.id.main_preview, itemPreview);
        fragmentTransaction.commit();

        //Reveal the preview if it isn't already shown
        if (selectedItemId > 0 && !getResources().getBoolean(R.bool.is_landscape)) {
            // In portrait, a real item opens the sheet to half height unless it is already half or
            // fully open, so a larger sheet is not shrunk.
            int sheetState = bottomSheet.getState();
            if (sheetState != BottomSheetBehavior.STATE_HALF_EXPANDED &&
                sheetState != BottomSheetBehavior.STATE_EXPANDED) {
                bottomSheet.setState(BottomSheetBehavior.STATE_HALF_EXPANDED);
            }
        }
    }

    /**
     * Sets the toolbar actions for the search state. While search is expanded, and the caller is
     * not collapsing it, only the search-options button is updated; otherwise Filter, the other
     * group and Add (except for travel) are shown again.
     */
    public final void updateMenuItems(boolean collapseSubMenu) {
        // collapseSubMenu forces the restore branch even though the view may not yet report itself
        // iconified inside the collapse callback.
        if (searchText != null && !searchView.isIconified() && !collapseSubMenu) {
            menu.findItem(R.id.mnuMain_SearchOptions).setVisible(listType != 5);
            return;
        }

        // menu can still be null if this is called before onCreateOptionsMenu.
        if (menu != null) {
            menu.findItem(R.id.mnuMain_Filter).setVisible(true);

            menu.findItem(R.id.mnuMain_Add).setVisible(listType != 7);
            menu.setGroupVisible(R.id.mnuMain_GroupOther, true);
        }
    }

    @Override
    public void onDialogCancelled(int action) {
        if (action == 1) {
            if (actionMode != null) {
                actionMode.finish();
            }
        }
    }

    @Override
    public void onConfirmed(int action) {
        int actionTextId = R.string.ACTION_ITEM_DELETED;

        if (action == 1) {
            //Delete the selected items
            String[] selectedItemArray = selectedItemIds.split(",");

            // Each id's alert is removed before the rows are deleted; ids that parse to 0 or below
            // are skipped.
            for (String selectedId: selectedItemArray) {
                int itemId = AppUtils.parseIntOrDefault(selectedId, 0);
                if (itemId > 0) {
                    // Alerts are removed for reminders, tasks, projects, events and recurring
                    // items, each passing its own list code; notes, travel and dives have none to
                    // remove.
                    if (listType == 5) {
                        Main_Service.removeAlert(this, 5, itemId);
                    } else if (listType == 0) {
                        Main_Service.removeAlert(this, 0, itemId);
                    } else if (listType == 1) {
                        Main_Service.removeAlert(this, 1, itemId);
                    } else if (listType == 2) {
                        Main_Service.removeAlert(this, 2, itemId);
                    } else if (listType == 3) {
                        Main_Service.removeAlert(this, 3, itemId);
                    }
                }
            }

            dbHelper.openDatabase(false);

            // The comma list goes straight into an IN clause, for example "(17,40)".
            String idList = "(" + selectedItemIds + ")";
            String table = ItemDatabase.getTableName(listType);

            // Deletes from the table of the current list type.
            dbHelper.db.delete(table, "_id IN " + idList, null);
            dbHelper.helper.close();

            // Reloads without the deleted rows and drops the selection before the mode is
            // finished.
            refreshList(true, true, false);
            // Tested before finishing the mode, whose showPreview(0, 0) empties selectedItemIds.
            if (selectedItemIds.contains(",")) {
                actionTextId = R.string.ACTION_ITEMS_DELETED;
            }
            if (actionMode != null) {
                actionMode.finish();
            }
        }
        else if (action == 10) {
            // Single-item delete of the previewed item, with its alert removed first for the list
            // types that have alerts.
            if (listType == 5) {
                Main_Service.removeAlert(this, 5, selectedItemId);
            } else if (listType == 0) {
                Main_Service.removeAlert(this, 0, selectedItemId);
            } else if (listType == 1) {
                Main_Service.removeAlert(this, 1, selectedItemId);
            } else if (listType == 2) {
                Main_Service.removeAlert(this, 2, selectedItemId);
            } else if (listType == 3) {
                Main_Service.removeAlert(this, 3, selectedItemId);
            }

            dbHelper.openDatabase(false);
            // Deletes the row from the current list's table by its id.
            dbHelper.deleteRowById(selectedItemId, ItemDatabase.getTableName(listType));
            dbHelper.helper.close();

            // The deleted item cannot be reselected, so the selection is reset.
            refreshList(true, true, false);
        }
        else if (action == 15 && listType == 7) {
            // Removes all travel rows whose uid_parent is the current trip; the linked event row
            // is kept.
            dbHelper.openDatabase(false);

            //Delete the travel category
            String table = ItemDatabase.getTableName(7);
            String whereClause = "uid_parent=?";

            // String.valueOf turns a null category into the text "null", and the value is bound as
            // a parameter.
            dbHelper.db.delete(table, whereClause, new String[] { String.valueOf(selectedCategory) });
            dbHelper.helper.close();

            // Forgetting the trip lets the spinner rebuild pick its default again.
            selectedCategory = null;

            // A title refresh rebuilds the spinner without the deleted trip.
            refreshList(false, true, false);
        }
        else {
            // No delete happened, so no snackbar.
            return;
        }

        // Singular or plural message, as chosen above.
        Snackbar.make(findViewById(R.id.layCoordinatorLayout), actionTextId, Snackbar.LENGTH_SHORT).show();
    }

    @Override
    public void onDateConfirmed(int dateType, long milliseconds) {
        if (dateType == 8) {
            //Update table
            dbHelper.openDatabase(false);

            //Update due date in the relevant table
            String strSQL = "UPDATE " + ItemDatabase.getTableName(listType) + " SET last_updated=" + Calendar.getInstance().getTimeInMillis() + ",date_enabled=1, date_due2=" + AppUtils.toDateKey(milliseconds) + " WHERE _id IN (" + selectedItemIds + ")";
            // Also sets date_enabled to 1, so rows that had no due date move out of the No due
            // date group.
            dbHelper.db.execSQL(strSQL);
            dbHelper.helper.close();

            // As with Complete, the id is parsed before finish and stored after it, because
            // finishing clears selectedItemIds and selectedItemId.
            if (!selectedItemIds.contains(",")) {
                int itemId = AppUtils.parseIntOrDefault(selectedItemIds, 0);
                if (actionMode != null) {
                    actionMode.finish();
                }

                selectedItemId = itemId;
                refreshList(true, false, false);

            } else {
                if (actionMode != null) {
                    actionMode.finish();
                }
                // With several ids the selection is reset.
                refreshList(true, true, false);
            }

        }
    }

    @Override
    public void onDateCancelled(int dateType) {
        if (dateType == 8) {
            if (actionMode != null) {
                actionMode.finish();
            }
        }
    }

    @Override
    public void onSheetExpanded(int state, int offset) {
        //Slide the list up along with the bottom sheet
        ViewGroup.MarginLayoutParams params = (CoordinatorLayout.LayoutParams) recyclerView.getLayoutParams();
        params.bottomMargin = (int) (offset * bottomSheet.getHalfExpandedRatio());
        recyclerView.setLayoutParams(params);

        //Keep the selected item in view unless the sheet is fully expanded
        if (state != BottomSheetBehavior.STATE_EXPANDED) {
            // The selected row is kept in view unless the sheet covers the whole screen.
            recyclerView.scrollToPosition(adapter.selectedPosition);
        }
    }

    @Override
    public void onSheetHidden(int state) {
        ViewGroup.MarginLayoutParams params = (CoordinatorLayout.LayoutParams) recyclerView.getLayoutParams();
        params.bottomMargin = 0;
        recyclerView.setLayoutParams(params);

        // While an action mode is running, hiding the sheet keeps the ticked rows.
        if (actionMode == null) {
            adapter.clearSelections();
            showPreview(0, 0);
        }
    }

    /**
     * Runs queryStatement and converts each row into an ItemRow, choosing columns by the given
     * listType, which shadows the field. The adapter's list is replaced at the end, so every
     * column read here must exist in that list's query.
     */
    public final void loadItems(int listType, String queryStatement) {
        long todayMillis = AppUtils.todayMillis();
        ArrayList<ItemRow> list = new ArrayList<>();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean showProjectImage;
        // Project images need both the storage permission and the preference, whose default comes
        // from a resource.
        if (AppUtils.READ_STORAGE_PERMISSION.isGranted() && listType == 1) {
            showProjectImage = prefs.getBoolean("projects_list_showimages", getResources().getBoolean(R.bool.projects_list_showimages));
        } else {
            showProjectImage = false;
        }

        // Read-only open; the cursor and the helper are closed after the loop.
        dbHelper.openDatabase(true);
        Cursor objCursor = dbHelper.db.rawQuery(queryStatement, null);

        while (objCursor.moveToNext()) {
            ItemRow row = new ItemRow();

            //Read the main record details
            row.isHeader = (objCursor.getLong(objCursor.getColumnIndex("ItemHeader")) == 1L);
            // Headers read 0 here; the ItemHeader column, not the id, decides header handling.
            row.id = objCursor.getInt(objCursor.getColumnIndex("_id"));
            row.itemType = listType;

            // Headers only get a summary and a highlight; icons, details, notes, status and flags
            // stay at their defaults.
            if (row.isHeader) {
                //Highlight headers that have their reminder flag set
                row.highlighted = (listType == 0 || listType == 1 || listType == 2) && objCursor.getInt(objCursor.getColumnIndex("reminder_enabled")) == 1;

                String summaryText;
                // Travel headers are labelled with their day and get highlighted on today.
                if (listType == 7) {
                    //Travel headers show the day they refer to
                    String itemDate = "" + objCursor.getLong(objCursor.getColumnIndex("item_date"));

                    Calendar objCalendar = Calendar.getInstance();
                    // The item_date digits are read as year (first 4), month (next 2, converted to
                    // 0-based) and day (next 2), at midnight.
                    objCalendar.set(Integer.parseInt(itemDate.substring(0, 4)), Integer.parseInt(itemDate.substring(4, 6)) - 1, Integer.parseInt(itemDate.substring(6, 8)), 0, 0, 0);
                    objCalendar.set(Calendar.MILLISECOND, 0);

                    // Equals todayMillis only when the header's day is today.
                    row.highlighted = objCalendar.getTimeInMillis() == todayMillis;

                    // Weekday name, day of month and short month name come from AppUtils lookup
                    // tables.
                    row.summary = AppUtils.SHORT_WEEKDAY_NAMES[objCalendar.get(Calendar.DAY_OF_WEEK)] + " " + objCalendar.get(Calendar.DAY_OF_MONTH) + " " + AppUtils.SHORT_MONTH_NAMES[objCalendar.get(Calendar.MONTH) + 1];
                    summaryText = row.summary + " | " + objCursor.getString(objCursor.getColumnIndex("summary2"));
                } else {
                    summaryText = objCursor.getString(objCursor.getColumnIndex("summary"));
                }
                // For travel this overwrites the date-only summary with the date plus the summary2
                // text.
                row.summary = summaryText;
            } else {
                //Pick the icon for the item
                int iconId;
                // Icon by list type: tasks show a recurring mark, events a type icon, travel an
                // icon per item_type letter, and other lists a none icon.
                if (listType == 0) {
                    if (objCursor.getInt(objCursor.getColumnIndex("is_recurring")) == 1) {
                        iconId = R.drawable.ic_menu_exchange_24dp;
                    } else {
                        iconId = R.drawable.ic_blank_24dp;
                    }
                } else if (listType == 2) {
                    // Non-fixed (annual) events show a birthday or calendar icon, fixed travel
                    // events an airplane, and other fixed events a blank icon.
                    if (objCursor.getInt(objCursor.getColumnIndex("item_date_fixed")) != 1) {
                        iconId = objCursor.getInt(objCursor.getColumnIndex("is_birthday")) == 1 ? R.drawable.ic_people_24dp : R.drawable.ic_calendar_filter_24dp;
                    } else if (objCursor.getInt(objCursor.getColumnIndex("is_travel")) == 1) {
                        iconId = R.drawable.ic_calendar_filter_airplane;
                    } else {
                        iconId = R.drawable.ic_blank_24dp;
                    }
                } else if (listType == 7) {
                    String itemType = objCursor.getString(objCursor.getColumnIndex("item_type"));
                    // Letters H, F, T, A and M each map to their own icon, and any other letter to
                    // the completed icon.
                    iconId = itemType.equals("H") ? R.drawable.ic_item_travel_header :
                            (itemType.equals("F") ? R.drawable.ic_item_travel_flights :
                                (itemType.equals("T") ? R.drawable.ic_item_travel_transport :
                                    (itemType.equals("A") ? R.drawable.ic_item_travel_accomodation :
                                        (itemType.equals("M") ? R.drawable.ic_item_travel_meals : R.drawable.ic_action_completed_on))));
                } else {
                    //Display image for no item
                    iconId = R.drawable.ic_none_24dp;
                }
                row.iconRes = iconId;

                //Display the first image of the item (if this feature has been enabled)
                if (showProjectImage) {
                    // Takes the first non-empty line of item_image; when every line is empty,
                    // imageId keeps the original string, so "\n\nimg1\nimg2" gives "img1" and ""
                    // gives "".
                    String imageId = objCursor.getString(objCursor.getColumnIndex("item_image"));
                    String[] imageIds = imageId.split("\n");
                    boolean imageFound = false;

                    for (String id: imageIds) {
                        if (!id.equals("") && !imageFound) {
                            imageId = id;
                            imageFound = true;
                        }
                    }

                    row.image = imageId;
                } else {
                    row.image = null;
                }

                //Display normal record details
                row.highlighted = false;
                // Plain rows never highlight.
                row.summary = objCursor.getString(objCursor.getColumnIndex("summary"));

                // Dives show their chronological number first, for example "12 | Reef".
                if (listType == 8) {
                    //Add dive item number to summary
                    row.summary = objCursor.getString(objCursor.getColumnIndex("item_number")) + " | " + row.summary;
                }

                // Reminders, notes and travel keep empty details.
                row.details = "";

                // Tasks and projects fall to the due-date branch below; other lists build their
                // own details.
                if (listType != 0 && listType != 1) {
                    if (listType == 2) {
                        String dateText;

                        // Event dates are stored compact and parsed to milliseconds before
                        // formatting.
                        long itemDateMillis = AppUtils.parseCompactDate(objCursor.getLong(objCursor.getColumnIndex("item_date2")));
                        Calendar objCalendar = Calendar.getInstance();
                        objCalendar.setTimeInMillis(itemDateMillis);

                        // Fixed events show a range when start and end differ, or a single date
                        // with its own year.
                        if (objCursor.getInt(objCursor.getColumnIndex("item_date_fixed")) == 1) {
                            long endDateMillis = AppUtils.parseCompactDate(objCursor.getLong(objCursor.getColumnIndex("item_date2_end")));

                            if (itemDateMillis != endDateMillis) {
                                dateText = DateTimeUtils.formatDateRange(itemDateMillis, endDateMillis, false);
                            } else {
                                dateText = DateTimeUtils.formatDate(itemDateMillis, objCalendar.get(Calendar.YEAR), false);
                            }
                        } else {
                            // Annual events format their date with the date_year column.
                            int recurringYear = objCursor.getInt(objCursor.getColumnIndex("date_year"));
                            dateText = DateTimeUtils.formatDate(itemDateMillis, recurringYear, false);
                        }

                        row.details = dateText;
                    } else if (listType == 3) {
                        //Describe the recurrence
                        String recurringText;

                        // Type 0 repeats every N days, type 1 every N/7 weeks on the marked
                        // weekdays, and other types get no text.
                        long recurrenceType = objCursor.getLong(objCursor.getColumnIndex("recurrence_type"));
                        long recurrenceDays = objCursor.getLong(objCursor.getColumnIndex("recurrence_days"));

                        if (recurrenceType == 0L) {
                            if (recurrenceDays == 1L) {
                                recurringText = " every day";
                            } else {
                                recurringText = " every " + recurrenceDays + " days";
                            }
                        } else if (recurrenceType != 1L) {
                            recurringText = "";
                        } else {
                            // For example, recurrence_days 14 gives weeks 2 and " every 2 weeks on
                            // ".
                            long weeks = recurrenceDays / 7L;
                            if (weeks == 1L) {
                                recurringText = " weekly on ";
                            } else {
                                recurringText = " every " + weeks + " weeks on ";
                            }

                            // One letter or dash per weekday from Monday to Sunday, so Monday and
                            // Wednesday give "M-W----".
                            recurringText += objCursor.getInt(objCursor.getColumnIndex("day_mon")) == 1 ? "M" : "-";
                            recurringText += objCursor.getInt(objCursor.getColumnIndex("day_tue")) == 1 ? "T" : "-";
                            recurringText += objCursor.getInt(objCursor.getColumnIndex("day_wed")) == 1 ? "W" : "-";
                            recurringText += objCursor.getInt(objCursor.getColumnIndex("day_thu")) == 1 ? "T" : "-";
                            recurringText += objCursor.getInt(objCursor.getColumnIndex("day_fri")) == 1 ? "F" : "-";
                            recurringText += objCursor.getInt(objCursor.getColumnIndex("day_sat")) == 1 ? "S" : "-";
                            recurringText += objCursor.getInt(objCursor.getColumnIndex("day_sun")) == 1 ? "S" : "-";
                        }
                        row.details = recurringText;
                    } else if (listType == 8) {
                        // Dive dates are shown relative to today.
                        long diveDate = AppUtils.parseCompactDate(objCursor.getLong(objCursor.getColumnIndex("item_date")));
                        row.details = DateTimeUtils.formatRelativeDate(diveDate, false, true);
                    }
                } else if (!objCursor.isNull(objCursor.getColumnIndex("date_due2"))) {
                    // A task or project without a due date keeps empty details.
                    long dueDate = AppUtils.parseCompactDate(objCursor.getLong(objCursor.getColumnIndex("date_due2")));
                    row.details = DateTimeUtils.formatRelativeDate(dueDate, false, true);
                }

                // Only tasks and projects carry notes text.
                if (listType != 0 && listType != 1) {
                    row.notes = "";
                } else {
                    row.notes = objCursor.getString(objCursor.getColumnIndex("notes2"));
                }

                if (listType != 0 && listType != 1) {
                    // Other lists get status -1, except reminders whose reminder is off, which get
                    // 4.
                    row.status = listType == 5 && objCursor.getInt(objCursor.getColumnIndex("reminder_enabled")) == 0 ? 4 : -1;
                } else {
                    row.status = objCursor.getInt(objCursor.getColumnIndex("status"));
                }

                // Every plain-row query here selects flagged, so this read works for each list
                // type.
                row.flagged = (objCursor.getInt(objCursor.getColumnIndex("flagged")) == 1);
            }

            list.add(row);
        }
        objCursor.close();
        dbHelper.helper.close();

        //Update the list
        adapter.items = list;
        // Rebinds every row, since the list may have changed entirely.
        adapter.notifyDataSetChanged();
    }

    /**
     * Reminder query. The Current group holds reminders with both reminder_date and
     * reminder_snooze_time set, or with both null but updated at or after todayMillis; the
     * Completed group holds both-null rows updated before it. Rows with only one of the two set
     * match neither group and are not listed.
     */
    public final String buildReminderQuery() {
        long todayMillis = AppUtils.todayMillis();

        StringBuilder queryBuilder = new StringBuilder("WITH items AS (");

        // reminder_enabled is 1 only when both columns are set; loadItems uses it to give status 4
        // to the others.
        queryBuilder.append("SELECT 0 AS 'ItemHeader', _id, summary, flagged, item_date, CASE WHEN (reminder_date IS NOT NULL AND reminder_snooze_time IS NOT NULL) THEN 1 ELSE 0 END AS reminder_enabled, 1 AS 'reminder_enabled_sort' from reminder_items WHERE ((reminder_date IS NOT NULL AND reminder_snooze_time IS NOT NULL) OR ((reminder_date IS NULL AND reminder_snooze_time IS NULL) AND last_updated>=" + todayMillis + "))");
        if (!searchText.equals("")) {
            queryBuilder.append(buildSearchClause());
        } else if (reminderFlagged) {
            queryBuilder.append(" AND flagged=1");
        }
        // The second part repeats the search or flag filter so that both groups honour it.
        queryBuilder.append(" UNION ALL SELECT 0, _id, summary, flagged, item_date, CASE WHEN (reminder_date IS NOT NULL AND reminder_snooze_time IS NOT NULL) THEN 1 ELSE 0 END AS reminder_enabled, 0 from reminder_items WHERE ((reminder_date IS NULL AND reminder_snooze_time IS NULL) AND last_updated<" + todayMillis + ")");
        if (!searchText.equals("")) {
            queryBuilder.append(buildSearchClause());
        } else if (reminderFlagged) {
            queryBuilder.append(" AND flagged=1");
        }

        queryBuilder.append(") ");

        queryBuilder.append("SELECT ItemHeader, _id, summary, flagged, item_date, reminder_enabled, reminder_enabled_sort FROM items");
        // Header columns: ItemHeader 1, _id 0, label, flagged 0, item_date 0, reminder_enabled and
        // the sort key of its group.
        queryBuilder.append(" UNION ALL SELECT 1, 0, 'Current', 0, 0, 1, 1 WHERE EXISTS (SELECT * FROM items WHERE reminder_enabled_sort=1)");
        queryBuilder.append(" UNION ALL SELECT 1, 0, 'Completed', 0, 0, 0, 0 WHERE EXISTS (SELECT * FROM items WHERE reminder_enabled_sort=0)");
        // Current before Completed, header first, then by item_date.
        queryBuilder.append(" ORDER BY reminder_enabled_sort DESC, ItemHeader DESC, item_date");

        return queryBuilder.toString();
    }

    /**
     * Event query. Annual items (item_date_fixed 0) are matched by a day key in sort_order, and
     * fixed items (1) by date keys in item_date2 and item_date2_end. Rows get sort_year and
     * sort_order2 so that one ORDER BY interleaves both kinds with the date headers.
     */
    public final String buildEventQuery() {
        long todayMillis = AppUtils.todayMillis();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        Calendar todayNoTime = Calendar.getInstance();
        todayNoTime.setTimeInMillis(todayMillis);
        // Day keys for today and yesterday, compared against the annual items' sort_order.
        String strCurrentDate = AppUtils.toDayKey(todayNoTime.getTimeInMillis());

        Calendar yesterdayNoTime = Calendar.getInstance();
        yesterdayNoTime.setTimeInMillis(todayMillis);
        yesterdayNoTime.add(Calendar.DATE, -1);
        String strYesterdaysDate = AppUtils.toDayKey(yesterdayNoTime.getTimeInMillis());

        //Event filters
        String filter;
        // Search overrides the filters, and flagged overrides birthdays, which overrides travel.
        if (!searchText.equals("")) {
            filter = buildSearchClause();
        } else if (eventFlagged) {
            filter = " AND flagged=1";
        } else if (eventBirthdays) {
            filter = " AND is_birthday=1";
        } else if (!eventTravel) {
            filter = "";
        } else {
            filter = " AND is_travel=1";
        }

        //Build query statement
        StringBuilder queryBuilder = new StringBuilder("WITH items AS (");

        // Annual items from today's key up to the fixed upper bound sort in the current year.
        queryBuilder.append("SELECT _id, 0 as 'ItemHeader', flagged, summary, item_date_fixed, use_year, item_date2, item_date2_end, show_startend_only, item_time, all_day, reminder_enabled, date_year, " + todayNoTime.get(Calendar.YEAR) + " as sort_year, sort_order as sort_order2, sort_order, is_birthday, is_travel from annual_items WHERE item_date_fixed=0 AND sort_order>=" + strCurrentDate + " AND sort_order<=11231");
        queryBuilder.append(filter);

        //Annual items that fall later in the year are sorted into next year
        queryBuilder.append(" UNION ALL SELECT _id, 0, flagged, summary, item_date_fixed, use_year, item_date2, item_date2_end, show_startend_only, item_time, all_day, reminder_enabled, date_year, " + (todayNoTime.get(Calendar.YEAR) + 1) + ", sort_order, (sort_order+10000), is_birthday, is_travel from annual_items WHERE item_date_fixed=0 AND sort_order>=10101 AND sort_order<" + strCurrentDate);
        // Annual items earlier in the year than today move to next year, with 10000 added to their
        // sort_order2 so they sort after this year's keys.
        queryBuilder.append(filter);

        //Add query to list items that happened yesterday
        queryBuilder.append(" UNION ALL SELECT _id, 0, flagged, summary, item_date_fixed, use_year, item_date2, item_date2_end, show_startend_only, item_time, all_day, reminder_enabled, date_year, " + yesterdayNoTime.get(Calendar.YEAR) + ", sort_order, sort_order, is_birthday, is_travel from annual_items WHERE item_date_fixed=0 AND sort_order=" + strYesterdaysDate);
        // Yesterday's annual items are also listed once more under yesterday's year, so they
        // appear in Past events as well as in next year's place.
        queryBuilder.append(filter);

        // Fixed items sort by their own year. When shown across their whole span
        // (show_startend_only 0) and covering today, they take today's key so they sit under
        // Today.
        queryBuilder.append(" UNION ALL SELECT _id, 0, flagged, summary, item_date_fixed, use_year, item_date2, item_date2_end, show_startend_only, item_time, all_day, reminder_enabled, date_year, date_year, case when show_startend_only=0 AND item_date2_end>=" + AppUtils.toDateKey(todayMillis) + " AND item_date2<=" + AppUtils.toDateKey(todayMillis) + " then " + strCurrentDate + " else sort_order end, sort_order, is_birthday, is_travel from annual_items WHERE item_date_fixed=1");
        queryBuilder.append(filter);

        //Limit how many past events are shown
        int pastItemsToShow = Integer.parseInt(prefs.getString("events_list_pastitemstoshow", getResources().getString(R.string.events_list_pastitemstoshow)));
        // The past limit applies only while no search runs, and it attaches to the fixed-item part
        // only, because it is appended after that part's filter.
        if (pastItemsToShow != 0 && searchText.equals("")) {
            Calendar pastCutoff = Calendar.getInstance();
            // Settings 1 and 2 move the cutoff back by fixed spans from today; another non-zero
            // value leaves it at the current moment, which drops fixed events that ended before
            // today.
            if (pastItemsToShow == 1) {
                pastCutoff.setTimeInMillis(todayNoTime.getTimeInMillis() - 259200000L);
            } else if (pastItemsToShow == 2) {
                pastCutoff.setTimeInMillis(todayNoTime.getTimeInMillis() - 604800000L);
            }

            // With the travel filter on, travel rows stay regardless of their end date.
            if (eventTravel) {
                queryBuilder.append(" AND (item_date2_end>=" + AppUtils.toDateKey(pastCutoff.getTimeInMillis()) + " OR is_travel=1)");
            } else {
                queryBuilder.append(" AND ((show_startend_only=0 AND item_date2_end>=" + AppUtils.toDateKey(pastCutoff.getTimeInMillis()) + ") OR (show_startend_only=1 AND item_date2>=" + AppUtils.toDateKey(pastCutoff.getTimeInMillis()) + "))");
            }
        }
        // Closes the CTE.
        queryBuilder.append(") ");

        // Omits show_startend_only, which is used only inside the CTE and the header tests.
        queryBuilder.append("SELECT _id, ItemHeader, flagged, summary, item_date_fixed, use_year, item_date2, item_date2_end, item_time, all_day, reminder_enabled, date_year, sort_year, sort_order2, sort_order, is_birthday, is_travel FROM items");

        // Past events sorts first through a sort_year 1000 years back, and it appears when a fixed
        // event has ended, or (shown by start only) started, before today, or when an annual item
        // was yesterday.
        queryBuilder.append(" UNION ALL select 0, 1, 0, 'Past events', 1, 1, 0, 0, 0, 0, 0, 0, " + (todayNoTime.get(Calendar.YEAR) - 1000) + ", " + strCurrentDate + ", 0, 0, 0 WHERE EXISTS (SELECT * from items WHERE ((item_date_fixed=1 AND show_startend_only=0 AND item_date2_end<" + AppUtils.toDateKey(todayNoTime.getTimeInMillis()) + ") OR (item_date_fixed=1 AND show_startend_only=1 AND item_date2<" + AppUtils.toDateKey(todayNoTime.getTimeInMillis()) + ")) OR (item_date_fixed=0 AND sort_order=" + strYesterdaysDate + "))");

        //Today
        Calendar fromDate = Calendar.getInstance();
        Calendar toDate = Calendar.getInstance();
        fromDate.setTimeInMillis(todayMillis);
        toDate.setTimeInMillis(fromDate.getTimeInMillis());

        // Today's header key is the same day key that the annual items use.
        String dayKey = AppUtils.toDayKey(fromDate.getTimeInMillis());
        // Today counts fixed events covering today, fixed start-only events starting today, and
        // annual items keyed today; reminder_enabled 1 makes loadItems highlight this header.
        queryBuilder.append(" UNION ALL select 0, 1, 0, 'Today', 1, 1, 0, 0, 0, 0, 1, 0, " + fromDate.get(Calendar.YEAR) + ", " + dayKey + ", 0, 0, 0 WHERE EXISTS (SELECT * from items WHERE (item_date_fixed=1 AND show_startend_only=0 AND (item_date2_end>=" + AppUtils.toDateKey(toDate.getTimeInMillis()) + " AND item_date2<=" + AppUtils.toDateKey(fromDate.getTimeInMillis()) + ")) OR (item_date_fixed=1 AND show_startend_only=1 AND item_date2=" + AppUtils.toDateKey(fromDate.getTimeInMillis()) + ") OR (item_date_fixed=0 AND sort_order=" + dayKey + "))");

        //Keep track of the current day of the week
        boolean withinFullWeek = fromDate.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY && fromDate.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY;

        // Both bounds move to tomorrow.
        fromDate.add(Calendar.DATE, 1);
        toDate.add(Calendar.DATE, 1);
        // From Tomorrow on, each header's key comes from monthDayKey with the flag false, and the
        // boundaries move as in the task list.
        dayKey = AppUtils.monthDayKey(fromDate.getTimeInMillis(), false);

        //Tomorrow
        queryBuilder.append(" UNION ALL select 0, 1, 0, 'Tomorrow', 1, 1, 0, 0, 0, 0, 0, 0, " + fromDate.get(Calendar.YEAR) + ", " + dayKey + ", 0, 0, 0 WHERE EXISTS (SELECT * from items WHERE ((item_date_fixed=1 AND (item_date2=" + AppUtils.toDateKey(fromDate.getTimeInMillis()) + "))");
        // Fixed events match only by their start date. For annual items the flag tells monthDayKey
        // whether tomorrow falls in a later calendar year than today.
        queryBuilder.append(" OR (item_date_fixed=0 AND sort_order=" + AppUtils.monthDayKey(fromDate.getTimeInMillis(), fromDate.get(Calendar.YEAR) > todayNoTime.get(Calendar.YEAR)) + ")))");

        // Same week stepping as the task list: This week runs from the day after tomorrow through
        // Sunday, and Next week is the following Monday to Sunday.
        if (withinFullWeek && fromDate.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
            fromDate.add(Calendar.DATE, 1);
            toDate.setTimeInMillis(fromDate.getTimeInMillis());

            if (toDate.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
                toDate.add(Calendar.DAY_OF_MONTH, 6);
            } else if (toDate.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY) {
                toDate.add(Calendar.DAY_OF_MONTH, 5);
            } else if (toDate.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY) {
                toDate.add(Calendar.DAY_OF_MONTH, 4);
            } else if (toDate.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY) {
                toDate.add(Calendar.DAY_OF_MONTH, 3);
            } else if (toDate.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) {
                toDate.add(Calendar.DAY_OF_MONTH, 2);
            } else if (toDate.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
                toDate.add(Calendar.DAY_OF_MONTH, 1);
            }
            // Header key for the This week range start.
            dayKey = AppUtils.monthDayKey(fromDate.getTimeInMillis(), false);

            //This week
            queryBuilder.append(" UNION ALL select 0, 1, 0, 'This week', 1, 1, 0, 0, 0, 0, 0, 0, " + fromDate.get(Calendar.YEAR) + ", " + dayKey + ", 0, 0, 0 WHERE EXISTS (SELECT * from items WHERE ((item_date_fixed=1 AND (item_date2>=" + AppUtils.toDateKey(fromDate.getTimeInMillis()) + " AND item_date2<=" + AppUtils.toDateKey(toDate.getTimeInMillis()) + "))");
            // Annual bounds each get the later-year flag for their own date, so a range that
            // crosses the year end keys its end in the next year.
            queryBuilder.append(" OR (item_date_fixed=0 AND (sort_order>=" + AppUtils.monthDayKey(fromDate.getTimeInMillis(), fromDate.get(Calendar.YEAR) > todayNoTime.get(Calendar.YEAR)) + " AND sort_order<=" + AppUtils.monthDayKey(toDate.getTimeInMillis(), toDate.get(Calendar.YEAR) > todayNoTime.get(Calendar.YEAR)) + "))))");

            //Calculate next week's value
            if (fromDate.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
                fromDate.add(Calendar.DAY_OF_MONTH, 7);
            } else if (fromDate.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY) {
                fromDate.add(Calendar.DAY_OF_MONTH, 6);
            } else if (fromDate.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY) {
                fromDate.add(Calendar.DAY_OF_MONTH, 5);
            } else if (fromDate.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY) {
                fromDate.add(Calendar.DAY_OF_MONTH, 4);
            } else if (fromDate.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) {
                fromDate.add(Calendar.DAY_OF_MONTH, 3);
            } else if (fromDate.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
                fromDate.add(Calendar.DAY_OF_MONTH, 2);
            } else if (fromDate.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                fromDate.add(Calendar.DAY_OF_MONTH, 1);
            }
            toDate.setTimeInMillis(fromDate.getTimeInMillis());
            toDate.add(Calendar.DAY_OF_MONTH, 6);
        } else if (fromDate.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
            fromDate.add(Calendar.DAY_OF_MONTH, 1);
            toDate.setTimeInMillis(fromDate.getTimeInMillis());
            toDate.add(Calendar.DAY_OF_MONTH, 6);
        } else if (fromDate.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
            fromDate.add(Calendar.DAY_OF_MONTH, 1);
            toDate.setTimeInMillis(fromDate.getTimeInMillis());
            toDate.add(Calendar.DAY_OF_MONTH, 5);
        }

        // Key of the Next week header's first day.
        dayKey = AppUtils.monthDayKey(fromDate.getTimeInMillis(), false);

        //Next week
        queryBuilder.append(" UNION ALL select 0, 1, 0, 'Next week', 1, 1, 0, 0, 0, 0, 0, 0, " + fromDate.get(Calendar.YEAR) + ", " + dayKey + ", 0, 0, 0 WHERE EXISTS (SELECT * from items WHERE ((item_date_fixed=1 AND (item_date2>=" + AppUtils.toDateKey(fromDate.getTimeInMillis()) + " AND item_date2<=" + AppUtils.toDateKey(toDate.getTimeInMillis()) + "))");
        queryBuilder.append(" OR (item_date_fixed=0 AND (sort_order>=" + AppUtils.monthDayKey(fromDate.getTimeInMillis(), fromDate.get(Calendar.YEAR) > todayNoTime.get(Calendar.YEAR)) + " AND sort_order<=" + AppUtils.monthDayKey(toDate.getTimeInMillis(), toDate.get(Calendar.YEAR) > todayNoTime.get(Calendar.YEAR)) + "))))");

        //Within 2 weeks
        fromDate.setTimeInMillis(toDate.getTimeInMillis());
        // Later ranges follow the task list's steps, with one more at 12 months.
        fromDate.add(Calendar.DATE, 1);
        toDate.setTimeInMillis(todayMillis);
        toDate.add(Calendar.DATE, 14);
        dayKey = AppUtils.monthDayKey(fromDate.getTimeInMillis(), false);

        queryBuilder.append(" UNION ALL select 0, 1, 0, 'Within 2 weeks', 1, 1, 0, 0, 0, 0, 0, 0, " + fromDate.get(Calendar.YEAR) + ", " + dayKey + ", 0, 0, 0 WHERE EXISTS (SELECT * from items WHERE ((item_date_fixed=1 AND (item_date2>=" + AppUtils.toDateKey(fromDate.getTimeInMillis()) + " AND item_date2<=" + AppUtils.toDateKey(toDate.getTimeInMillis()) + "))");
        queryBuilder.append(" OR (item_date_fixed=0 AND (sort_order>=" + AppUtils.monthDayKey(fromDate.getTimeInMillis(), fromDate.get(Calendar.YEAR) > todayNoTime.get(Calendar.YEAR)) + " AND sort_order<=" + AppUtils.monthDayKey(toDate.getTimeInMillis(), toDate.get(Calendar.YEAR) > todayNoTime.get(Calendar.YEAR)) + "))))");

        //Older than 2 weeks
        fromDate.setTimeInMillis(toDate.getTimeInMillis());
        fromDate.add(Calendar.DATE, 1);
        toDate.setTimeInMillis(todayMillis);
        toDate.add(Calendar.DATE, 28);
        dayKey = AppUtils.monthDayKey(fromDate.getTimeInMillis(), false);

        queryBuilder.append(" UNION ALL select 0, 1, 0, 'Older than 2 weeks', 1, 1, 0, 0, 0, 0, 0, 0, " + fromDate.get(Calendar.YEAR) + ", " + dayKey + ", 0, 0, 0 WHERE EXISTS (SELECT * from items WHERE ((item_date_fixed=1 AND (item_date2>=" + AppUtils.toDateKey(fromDate.getTimeInMillis()) + " AND item_date2<=" + AppUtils.toDateKey(toDate.getTimeInMillis()) + "))");
        queryBuilder.append(" OR (item_date_fixed=0 AND (sort_order>=" + AppUtils.monthDayKey(fromDate.getTimeInMillis(), fromDate.get(Calendar.YEAR) > todayNoTime.get(Calendar.YEAR)) + " AND sort_order<=" + AppUtils.monthDayKey(toDate.getTimeInMillis(), toDate.get(Calendar.YEAR) > todayNoTime.get(Calendar.YEAR)) + "))))");

        //Older than 4 weeks
        fromDate.setTimeInMillis(toDate.getTimeInMillis());
        fromDate.add(Calendar.DATE, 1);
        toDate.setTimeInMillis(todayMillis);
        toDate.add(Calendar.MONTH, 2);
        dayKey = AppUtils.monthDayKey(fromDate.getTimeInMillis(), false);

        queryBuilder.append(" UNION ALL select 0, 1, 0, 'Older than 4 weeks', 1, 1, 0, 0, 0, 0, 0, 0, " + fromDate.get(Calendar.YEAR) + ", " + dayKey + ", 0, 0, 0 WHERE EXISTS (SELECT * from items WHERE ((item_date_fixed=1 AND (item_date2>=" + AppUtils.toDateKey(fromDate.getTimeInMillis()) + " AND item_date2<=" + AppUtils.toDateKey(toDate.getTimeInMillis()) + "))");
        queryBuilder.append(" OR (item_date_fixed=0 AND (sort_order>=" + AppUtils.monthDayKey(fromDate.getTimeInMillis(), fromDate.get(Calendar.YEAR) > todayNoTime.get(Calendar.YEAR)) + " AND sort_order<=" + AppUtils.monthDayKey(toDate.getTimeInMillis(), toDate.get(Calendar.YEAR) > todayNoTime.get(Calendar.YEAR)) + "))))");

        //Older than 2 months
        fromDate.setTimeInMillis(toDate.getTimeInMillis());
        fromDate.add(Calendar.DATE, 1);
        toDate.setTimeInMillis(todayMillis);
        toDate.add(Calendar.MONTH, 3);
        dayKey = AppUtils.monthDayKey(fromDate.getTimeInMillis(), false);

        queryBuilder.append(" UNION ALL select 0, 1, 0, 'Older than 2 months', 1, 1, 0, 0, 0, 0, 0, 0, " + fromDate.get(Calendar.YEAR) + ", " + dayKey + ", 0, 0, 0 WHERE EXISTS (SELECT * from items WHERE ((item_date_fixed=1 AND (item_date2>=" + AppUtils.toDateKey(fromDate.getTimeInMillis()) + " AND item_date2<=" + AppUtils.toDateKey(toDate.getTimeInMillis()) + "))");
        queryBuilder.append(" OR (item_date_fixed=0 AND (sort_order>=" + AppUtils.monthDayKey(fromDate.getTimeInMillis(), fromDate.get(Calendar.YEAR) > todayNoTime.get(Calendar.YEAR)) + " AND sort_order<=" + AppUtils.monthDayKey(toDate.getTimeInMillis(), toDate.get(Calendar.YEAR) > todayNoTime.get(Calendar.YEAR)) + "))))");

        //Older than 3 months
        fromDate.setTimeInMillis(toDate.getTimeInMillis());
        fromDate.add(Calendar.DATE, 1);
        toDate.setTimeInMillis(todayMillis);
        toDate.add(Calendar.MONTH, 6);
        dayKey = AppUtils.monthDayKey(fromDate.getTimeInMillis(), false);

        queryBuilder.append(" UNION ALL select 0, 1, 0, 'Older than 3 months', 1, 1, 0, 0, 0, 0, 0, 0, " + fromDate.get(Calendar.YEAR) + ", " + dayKey + ", 0, 0, 0 WHERE EXISTS (SELECT * from items WHERE ((item_date_fixed=1 AND (item_date2>=" + AppUtils.toDateKey(fromDate.getTimeInMillis()) + " AND item_date2<=" + AppUtils.toDateKey(toDate.getTimeInMillis()) + "))");
        queryBuilder.append(" OR (item_date_fixed=0 AND (sort_order>=" + AppUtils.monthDayKey(fromDate.getTimeInMillis(), fromDate.get(Calendar.YEAR) > todayNoTime.get(Calendar.YEAR)) + " AND sort_order<=" + AppUtils.monthDayKey(toDate.getTimeInMillis(), toDate.get(Calendar.YEAR) > todayNoTime.get(Calendar.YEAR)) + "))))");

        //Older than 6 months
        fromDate.setTimeInMillis(toDate.getTimeInMillis());
        fromDate.add(Calendar.DATE, 1);
        toDate.setTimeInMillis(todayMillis);
        // Older than 6 months runs to today + 1 year; the final header below is open-ended.
        toDate.add(Calendar.YEAR, 1);
        dayKey = AppUtils.monthDayKey(fromDate.getTimeInMillis(), false);

        queryBuilder.append(" UNION ALL select 0, 1, 0, 'Older than 6 months', 1, 1, 0, 0, 0, 0, 0, 0, " + fromDate.get(Calendar.YEAR) + ", " + dayKey + ", 0, 0, 0 WHERE EXISTS (SELECT * from items WHERE ((item_date_fixed=1 AND (item_date2>=" + AppUtils.toDateKey(fromDate.getTimeInMillis()) + " AND item_date2<=" + AppUtils.toDateKey(toDate.getTimeInMillis()) + "))");
        queryBuilder.append(" OR (item_date_fixed=0 AND (sort_order>=" + AppUtils.monthDayKey(fromDate.getTimeInMillis(), fromDate.get(Calendar.YEAR) > todayNoTime.get(Calendar.YEAR)) + " AND sort_order<=" + AppUtils.monthDayKey(toDate.getTimeInMillis(), toDate.get(Calendar.YEAR) > todayNoTime.get(Calendar.YEAR)) + "))))");

        //Older than 12 months
        fromDate.setTimeInMillis(toDate.getTimeInMillis());
        // Older than 12 months starts the day after today + 1 year, with no upper bound.
        fromDate.add(Calendar.DATE, 1);
        dayKey = AppUtils.monthDayKey(fromDate.getTimeInMillis(), false);

        // Fixed events in the last range match by start date alone.
        queryBuilder.append(" UNION ALL select 0, 1, 0, 'Older than 12 months', 1, 1, 0, 0, 0, 0, 0, 0, " + fromDate.get(Calendar.YEAR) + ", " + dayKey + ", 0, 0, 0 WHERE EXISTS (SELECT * from items WHERE ((item_date_fixed=1 AND item_date2>=" + AppUtils.toDateKey(fromDate.getTimeInMillis()) + ")");
        queryBuilder.append(" OR (item_date_fixed=0 AND  (sort_order>=" + AppUtils.monthDayKey(fromDate.getTimeInMillis(), fromDate.get(Calendar.YEAR) > todayNoTime.get(Calendar.YEAR)) + "))))");

        // Sorted by year, then key, header first, then time and summary ignoring case.
        queryBuilder.append(" ORDER BY sort_year, sort_order2, ItemHeader DESC, item_time, summary COLLATE NOCASE");

        return queryBuilder.toString();
    }

    /**
     * Dive query. Each dive is numbered in date order before filtering, then date-group headers
     * are added for past ranges and upcoming dives, and everything is sorted newest first.
     */
    public final String buildDiveQuery() {
        StringBuilder queryBuilder = new StringBuilder();

        //Dives are numbered in date order
        queryBuilder.append("WITH all_items AS (");
        // The number is 1 plus the count of dives earlier by date, then time, then _id. For dive A
        // on one day and dives B (id 5) and C (id 8) at the same later time, A is 1, B 2 and C 3.
        queryBuilder.append("SELECT _id, (SELECT COUNT(*)+1 FROM dive_items AS dive_count WHERE (dive_count.item_date < dive_items.item_date OR (dive_count.item_date = dive_items.item_date AND (dive_count.item_time2 < dive_items.item_time2 OR (dive_count.item_time2 = dive_items.item_time2 AND dive_count._id < dive_items._id))))) AS item_number, flagged, summary, notes, item_tags, item_date, item_time2, all_day, boat_dive, deep_dive, night_dive, nitrox_dive, bottom_time, max_depth FROM dive_items");
        queryBuilder.append(") ");

        queryBuilder.append(", items AS (");
        // Filtering happens on the numbered rows, so a filtered list keeps the original numbers.
        queryBuilder.append("SELECT _id, item_number, flagged, summary, item_date, item_time2, all_day, boat_dive, deep_dive, night_dive, nitrox_dive, bottom_time, max_depth FROM all_items WHERE 1=1");
        if (!searchText.equals("")) {
            queryBuilder.append(buildSearchClause());
        } else {
            if (diveFlagged) {
                queryBuilder.append(" AND flagged=1");
            } else {
                // Type flags add one AND each; flagged replaces them all.
                if (diveBoat) {
                    queryBuilder.append(" AND boat_dive=1");
                }
                if (diveDeep) {
                    queryBuilder.append(" AND deep_dive=1");
                }
                if (diveNight) {
                    queryBuilder.append(" AND night_dive=1");
                }
                if (diveNitrox) {
                    queryBuilder.append(" AND nitrox_dive=1");
                }
            }
        }
        queryBuilder.append(") ");

        // ItemHeader 0 marks the dive rows.
        queryBuilder.append("SELECT 0 as 'ItemHeader', _id, item_number, flagged, summary, item_date, item_time2, all_day, boat_dive, deep_dive, night_dive, nitrox_dive, bottom_time, max_depth FROM items");

        long todayMillis = AppUtils.todayMillis();

        Calendar fromDate = Calendar.getInstance();
        Calendar toDate = Calendar.getInstance();
        fromDate.setTimeInMillis(todayMillis);

        //Upcoming
        fromDate.add(Calendar.YEAR, 1000);
        // The Upcoming header is keyed 1000 years ahead so it tops the DESC order; it covers dives
        // dated today or later.
        toDate.setTimeInMillis(todayMillis);
        queryBuilder.append(" UNION ALL SELECT 1, 0, '', 0, 'Upcoming', " + AppUtils.toDateKey(fromDate.getTimeInMillis()) + ", 0, 1, 0, 0, 0, 0, '', '' WHERE EXISTS (SELECT * FROM items WHERE item_date>=" + AppUtils.toDateKey(toDate.getTimeInMillis()) + ")");

        //Last 3 months
        fromDate.setTimeInMillis(todayMillis);
        // Within last 3 months covers dives after today − 3 months up to yesterday, and its header
        // is keyed yesterday.
        fromDate.add(Calendar.DATE, -1);
        toDate.setTimeInMillis(todayMillis);
        toDate.add(Calendar.MONTH, -3);
        queryBuilder.append(" UNION ALL SELECT 1, 0, '', 0, 'Within last 3 months', " + AppUtils.toDateKey(fromDate.getTimeInMillis()) + ", 0, 1, 0, 0, 0, 0, '', '' WHERE EXISTS (SELECT * FROM items WHERE item_date<=" + AppUtils.toDateKey(fromDate.getTimeInMillis()) + " AND item_date>" + AppUtils.toDateKey(toDate.getTimeInMillis()) + ")");

        //Older than 3 months
        fromDate.setTimeInMillis(toDate.getTimeInMillis());
        // Each older range runs from the previous lower bound back by the step shown: 3 to 6
        // months, 6 to 12, then one year per header up to 5 years.
        toDate.add(Calendar.MONTH, -3);
        queryBuilder.append(" UNION ALL SELECT 1, 0, '', 0, 'Older than 3 months', " + AppUtils.toDateKey(fromDate.getTimeInMillis()) + ", 0, 1, 0, 0, 0, 0, '', '' WHERE EXISTS (SELECT * FROM items WHERE item_date<=" + AppUtils.toDateKey(fromDate.getTimeInMillis()) + " AND item_date>" + AppUtils.toDateKey(toDate.getTimeInMillis()) + ")");

        //Older than 6 months
        fromDate.setTimeInMillis(toDate.getTimeInMillis());
        // Older than 6 months covers today − 12 months to today − 6 months.
        toDate.add(Calendar.MONTH, -6);
        queryBuilder.append(" UNION ALL SELECT 1, 0, '', 0, 'Older than 6 months', " + AppUtils.toDateKey(fromDate.getTimeInMillis()) + ", 0, 1, 0, 0, 0, 0, '', '' WHERE EXISTS (SELECT * FROM items WHERE item_date<=" + AppUtils.toDateKey(fromDate.getTimeInMillis()) + " AND item_date>" + AppUtils.toDateKey(toDate.getTimeInMillis()) + ")");

        //Older than 1 year
        fromDate.setTimeInMillis(toDate.getTimeInMillis());
        // Older than 1 year covers today − 24 months to today − 12 months.
        toDate.add(Calendar.YEAR, -1);
        queryBuilder.append(" UNION ALL SELECT 1, 0, '', 0, 'Older than 1 year', " + AppUtils.toDateKey(fromDate.getTimeInMillis()) + ", 0, 1, 0, 0, 0, 0, '', '' WHERE EXISTS (SELECT * FROM items WHERE item_date<=" + AppUtils.toDateKey(fromDate.getTimeInMillis()) + " AND item_date>" + AppUtils.toDateKey(toDate.getTimeInMillis()) + ")");

        //Older than 2 years
        fromDate.setTimeInMillis(toDate.getTimeInMillis());
        toDate.add(Calendar.YEAR, -1);
        queryBuilder.append(" UNION ALL SELECT 1, 0, '', 0, 'Older than 2 years', " + AppUtils.toDateKey(fromDate.getTimeInMillis()) + ", 0, 1, 0, 0, 0, 0, '', '' WHERE EXISTS (SELECT * FROM items WHERE item_date<=" + AppUtils.toDateKey(fromDate.getTimeInMillis()) + " AND item_date>" + AppUtils.toDateKey(toDate.getTimeInMillis()) + ")");

        //Older than 3 years
        fromDate.setTimeInMillis(toDate.getTimeInMillis());
        toDate.add(Calendar.YEAR, -1);
        queryBuilder.append(" UNION ALL SELECT 1, 0, '', 0, 'Older than 3 years', " + AppUtils.toDateKey(fromDate.getTimeInMillis()) + ", 0, 1, 0, 0, 0, 0, '', '' WHERE EXISTS (SELECT * FROM items WHERE item_date<=" + AppUtils.toDateKey(fromDate.getTimeInMillis()) + " AND item_date>" + AppUtils.toDateKey(toDate.getTimeInMillis()) + ")");

        //Older than 4 years
        fromDate.setTimeInMillis(toDate.getTimeInMillis());
        toDate.add(Calendar.YEAR, -1);
        queryBuilder.append(" UNION ALL SELECT 1, 0, '', 0, 'Older than 4 years', " + AppUtils.toDateKey(fromDate.getTimeInMillis()) + ", 0, 1, 0, 0, 0, 0, '', '' WHERE EXISTS (SELECT * FROM items WHERE item_date<=" + AppUtils.toDateKey(fromDate.getTimeInMillis()) + " AND item_date>" + AppUtils.toDateKey(toDate.getTimeInMillis()) + ")");

        //Everything older
        queryBuilder.append(" UNION ALL SELECT 1, 0, '', 0, 'Older than 5 years', " + AppUtils.toDateKey(toDate.getTimeInMillis()) + ", 0, 1, 0, 0, 0, 0, '', '' WHERE EXISTS (SELECT * FROM items WHERE item_date<=" + AppUtils.toDateKey(toDate.getTimeInMillis()) + ")");

        // Newest first; a header keyed to a range's upper bound sorts above that range's dives,
        // and ItemHeader DESC puts it first on a shared date.
        queryBuilder.append(" ORDER BY item_date DESC, ItemHeader DESC, item_time2 DESC, _id DESC");

        return queryBuilder.toString();
    }

    /**
     * Travel query for the current trip: filtered travel rows plus one header per uid_header
     * group, ordered by day and position.
     */
    public final String buildTravelQuery() {
        StringBuilder queryBuilder = new StringBuilder("WITH items AS (");

        // Reads travel_items directly; the trip restriction is appended after the filters.
        queryBuilder.append("SELECT 0 as 'ItemHeader', _id, uid_header, sort_order, sort_order2, summary, summary2, flagged, item_type, item_date FROM travel_items WHERE 1=1");
        if (!searchText.equals("")) {
            queryBuilder.append(buildSearchClause());
        } else {
            if (travelFlagged) {
                queryBuilder.append(" AND flagged=1");
            } else {
                // Accommodation and flights together use IN; either one alone uses equality.
                if (travelAccommodation && travelFlights) {
                    queryBuilder.append(" AND item_type IN ('A','F')");
                } else if (travelAccommodation) {
                    queryBuilder.append(" AND item_type='A'");
                } else if (travelFlights) {
                    queryBuilder.append(" AND item_type='F'");
                }
            }
        }
        // sqlEscapeString quotes the uid; a null selectedCategory becomes the text "null".
        queryBuilder.append(" AND uid_parent=" + DatabaseUtils.sqlEscapeString(String.valueOf(selectedCategory)));
        queryBuilder.append(") ");

        queryBuilder.append("SELECT ItemHeader, _id, uid_header, sort_order, sort_order2, summary, summary2, flagged, item_type, item_date FROM items");
        // Headers are the type H rows of groups that have at least one listed row. They are taken
        // from the whole table and given ItemHeader 1 and _id 0, so an H row can also appear as a
        // plain row if it passes the filters.
        queryBuilder.append(" UNION ALL SELECT DISTINCT 1, 0, uid_header, sort_order, 0, '', summary2, 0, '', item_date FROM travel_items WHERE uid_header IN (SELECT uid_header FROM items) AND item_type='H'");
        // Group sort order, header first, then position inside the group, then id.
        queryBuilder.append(" ORDER BY sort_order, ItemHeader DESC, sort_order2, _id");

        return queryBuilder.toString();
    }

    /**
     * Returns an AND clause of LIKE tests for searchText, which the callers append to their WHERE.
     * Scope 0 for a note gives " AND (summary like '%abc%' OR notes like '%abc%' OR item_tags like
     * '%abc%')"; tasks and projects also test notes2.
     */
    public final String buildSearchClause() {
        StringBuilder sbStatement = new StringBuilder();
        if (searchScope == 1) {
            sbStatement.append(" AND (summary like '%");
        } else if (searchScope == 2) {
            // Notes scope covers notes and notes2 for tasks and projects, and notes alone
            // elsewhere.
            if (listType == 0 || listType == 1) {
                sbStatement.append(" AND (notes like '%");
                sbStatement.append(searchText);
                sbStatement.append("%' OR notes2 like '%");
            } else {
                sbStatement.append(" AND (notes like '%");
            }
        } else if (searchScope == 3) {
            sbStatement.append(" AND (item_tags like '%");
        } else {
            //Tasks and projects also have a second notes field
            if (listType == 0 || listType == 1) {
                sbStatement.append(" AND (summary like '%");
                sbStatement.append(searchText);
                sbStatement.append("%' OR notes like '%");
                sbStatement.append(searchText);
                sbStatement.append("%' OR notes2 like '%");
            } else {
                sbStatement.append(" AND (summary like '%");
                sbStatement.append(searchText);
                sbStatement.append("%' OR notes like '%");
            }
            sbStatement.append(searchText);
            sbStatement.append("%' OR item_tags like '%");
        }
        // Every branch leaves an open LIKE pattern, which this final text closes.
        sbStatement.append(searchText);
        sbStatement.append("%')");

        return sbStatement.toString();
    }
}
