/*
 * Shows one stored item in a scrolling panel and offers the actions on it. onCreateView inflates
 * the layout, onViewCreated binds every view field and then calls updateView, which reads the row
 * named by itemType and itemId from the table ItemDatabase.getTableName gives and fills the icon,
 * status, dates, time, details, contacts, tags, images and toolbar menu according to the type.
 * Callers store the item with setItemArgs first, and then call updateView again if the view
 * already exists. Menu clicks check that the row still exists and then snooze, dismiss, flag, open
 * an editor through openEditor, or share through shareItem. shareItem reads the labels and
 * dateSummary that updateView filled, so it relies on updateView having just drawn the same item.
 */
package dc7.PM;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import app.calendar.AppUtils;
import app.calendar.DateTimeUtils;
import app.calendar.ItemDatabase;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import java.io.File;
import java.util.Calendar;

/**
 * Implements the ConfirmDialog.DialogCallback interface, which gives ConfirmDialog the onConfirmed
 * and onDialogCancelled methods, each with the request code the dialog was created with.
 */
public class Item_View_fragment extends Fragment implements ConfirmDialog.DialogCallback {

    /**
     * Root of the inflated layout. It is set in onCreateView and used for the view lookups in
     * updateView and as the context for several intents.
     */
    public View rootView;
    /**
     * Scrolled back to the top each time updateView runs, so a newly shown item always starts at
     * its summary.
     */
    public NestedScrollView scrollView;
    /**
     * Its menu is cleared and inflated again by updateView, so the menu entries always match the
     * item that was last drawn.
     */
    public Toolbar toolbar;
    /**
     * Its image is chosen by item type and then refined by sub-type once the row is read. Its
     * background is cleared on every update and set again only for travel sub-types.
     */
    public ImageView itemTypeIcon;
    public TextView summaryLabel;
    public TextView summary2Label;
    public ImageView completeIcon;
    public ImageView flaggedIcon;
    public LinearLayout statusLayout;
    public TextView statusLabel;
    public LinearLayout dateLayout;
    /**
     * Filled only for projects and recurring items. shareItem adds its text after the summary for
     * every type except projects.
     */
    public TextView startDateLabel;
    public TextView dueDateLabel;
    public LinearLayout timeLayout;
    public LinearLayout contactLayout;
    public LinearLayout currentFocusLayout;
    /**
     * shareItem reads this label's text back, so it must be cleared whenever the item has no
     * current focus, as updateView does.
     */
    public TextView currentFocusLabel;
    public LinearLayout detailsHeadingLayout;
    public LinearLayout detailsLayout;
    /**
     * shareItem reads this label's text back as the details section of the shared text.
     */
    public TextView detailsLabel;
    public LinearLayout tagsLayout;
    public ChipGroup tagsGroup;
    public LinearLayout imagesLayout;
    public FlexboxLayout imagesFlexbox;

    /**
     * Selects both the table queried and almost every display branch. The branches in this class
     * test the values 0, 1, 2, 3, 4, 5, 7 and 8. Any other value gets the default icon and no
     * editor in openEditor.
     */
    public int itemType;
    /**
     * Together with readOnly, decides what a tag chip opens and which placeholder text appears
     * when no item is shown.
     */
    public boolean searchMode;
    /**
     * When true, hides the reorder and copy menu entries, and also hides delete for travel events.
     */
    public boolean readOnly;
    /**
     * Derived by updateView from the row, and true only for a type 2 row with item_date_fixed and
     * is_travel both equal to 1. openEditor reads it to choose the travel event editor, so it must
     * be refreshed before the menu is used.
     */
    public boolean isTravel;
    /**
     * A positive value is a row id that updateView looks up. Zero and negative values are not
     * looked up; they only choose the "no item" or "N items selected" placeholder text.
     */
    public int itemId;
    /**
     * Long-form date text for the item, with parts joined by "<br>". updateView rebuilds it for
     * each item and shareItem appends it to the shared text.
     */
    public String dateSummary;

    //Fragment lifecycle methods
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager adds the returned view to
        // the container itself.
        rootView = inflater.inflate(R.layout.item_view_fragment, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Every view field below must be bound before updateView runs, because updateView
        // dereferences them without checking.
        super.onViewCreated(view, savedInstanceState);
        //Get controls
        scrollView = rootView.findViewById(R.id.main_preview_layMain);
        toolbar = rootView.findViewById(R.id.main_preview_toolbar);
        itemTypeIcon = rootView.findViewById(R.id.item_view_fragment_imgItemType);
        summaryLabel = rootView.findViewById(R.id.main_preview_lblSummary);
        summary2Label = rootView.findViewById(R.id.main_preview_lblSummary2);
        completeIcon = rootView.findViewById(R.id.main_preview_imgStatusComplete);
        flaggedIcon = rootView.findViewById(R.id.main_preview_imgFlagged);
        statusLayout = rootView.findViewById(R.id.item_view_fragment_layItemStatus);
        statusLabel = rootView.findViewById(R.id.main_preview_lblStatus);
        dateLayout = rootView.findViewById(R.id.main_preview_layDate);
        startDateLabel = rootView.findViewById(R.id.main_preview_lblStartDate);
        dueDateLabel = rootView.findViewById(R.id.main_preview_lblDueDate);
        timeLayout = rootView.findViewById(R.id.main_preview_layTime);
        contactLayout = rootView.findViewById(R.id.item_view_fragment_layContactDetails);
        currentFocusLayout = rootView.findViewById(R.id.main_preview_layCurrentFocus);
        currentFocusLabel = rootView.findViewById(R.id.main_preview_lblCurrentFocus);
        detailsHeadingLayout = rootView.findViewById(R.id.main_preview_layDetailsHeading);
        detailsLayout = rootView.findViewById(R.id.main_preview_layDetails);
        detailsLabel = rootView.findViewById(R.id.main_preview_lblDetails);
        tagsLayout = rootView.findViewById(R.id.main_preview_layTags);
        tagsGroup = rootView.findViewById(R.id.main_preview_layTags_Items);
        imagesLayout = rootView.findViewById(R.id.main_preview_layImages);
        imagesFlexbox = rootView.findViewById(R.id.main_preview_layImages_Items);
        // Draws whatever item setItemArgs stored before the view was created. With no arguments
        // stored, itemType and itemId are both 0, so the "(no item selected)" placeholder is
        // shown.
        updateView();
    }

    //Methods
    public void setItemArgs(int reqItemType, int reqItemId, boolean reqSearchMode, boolean reqReadOnly) {
        //Store arguments
        itemType = reqItemType;
        // Only stores the values. If the view already exists, updateView has to be called
        // afterwards for the new item to appear.
        itemId = reqItemId;
        searchMode = reqSearchMode;
        readOnly = reqReadOnly;
    }

    /**
     * Picks the editor activity for the item type and starts it for a result with the request code
     * 70, using the fragment's activity so that the result goes to the activity. Unknown types
     * return without starting anything.
     */
    public static void openEditor(Item_View_fragment fragment, Context context, int itemType, int itemId, boolean copy) {
        //Select the editor for the item type
        Class<?> editorClass;
        // The order of these tests does not matter because each branch matches exactly one type
        // value.
        if (itemType == 0) {
            editorClass = Task_Edit.class;
        } else if (itemType == 1) {
            editorClass = Project_Edit.class;
        } else if (itemType == 4) {
            editorClass = Note_Edit.class;
        } else if (itemType == 2) {
            // A type 2 item that updateView marked as travel opens Travel_Edit_S instead of
            // Event_Edit. A stale isTravel from a previous item would open the wrong editor.
            editorClass = fragment.isTravel ? Travel_Edit_S.class : Event_Edit.class;
        } else if (itemType == 3) {
            editorClass = Recurring_Edit.class;
        } else if (itemType == 5) {
            editorClass = Reminder_Edit.class;
        } else if (itemType == 7) {
            editorClass = Travel_Edit.class;
        } else if (itemType == 8) {
            editorClass = Dive_Edit.class;
        } else {
            // No editor exists for this type, so nothing is started and the menu click is still
            // reported as handled.
            return;
        }

        Intent intent = new Intent(context, editorClass);
        // The editor receives the row id under "_id" and loads the row itself.
        intent.putExtra("_id", itemId);

        //Travel items are never opened as a copy
        if (copy && itemType != 7) {
            // Copy mode is signalled with the string "Y" and not with a boolean, so the editor has
            // to read it as a string extra.
            intent.putExtra("copy", "Y");
        }
        // The call goes through getActivity, so onActivityResult is delivered to the hosting
        // activity with request code 70, the same code used by the travel reorder entry.
        fragment.getActivity().startActivityForResult(intent, 70);
    }

    /**
     * Builds a plain-text version of the item and either copies it to the clipboard or sends it
     * through the system share sheet. The summary and contact fields come from a fresh database
     * read. The dates, current focus and details are taken from the labels and dateSummary that
     * updateView filled, so updateView must have drawn this same item first.
     */
    public static void shareItem(Item_View_fragment fragment, Context context, int itemType, int itemId, boolean toClipboard) {
        //Get item from database
        SQLiteOpenHelper dbHelper = new ItemDatabase.DatabaseHelper(context);
        // The table name comes from the item type and the id is an int, so the query text holds
        // only a number in its WHERE clause.
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery("SELECT * FROM " + ItemDatabase.getTableName(itemType) + " WHERE _id=" + itemId, null);
        // moveToNext on a new cursor moves to the first row. It returns false when no row has this
        // id.
        if (!cursor.moveToNext()) {
            //Item has not been found, close cursor
            cursor.close();
            cursor = null;
        }
        // The summary serves both as the first line of the text and as the share subject.
        String summary = cursor.getString(cursor.getColumnIndex("summary"));

        //Build contact details (events, travel and dive items only)
        String contactDetails;
        // Only event, travel and dive items (types 2, 7 and 8) carry contact columns. Every other
        // type leaves contactDetails empty, so no contact block is added.
        if (itemType != 2 && itemType != 7 && itemType != 8) {
            contactDetails = "";
        } else {
            if (itemType == 8) {
                // Dive items use the dive centre as their only name line and skip the phone,
                // email, website and address columns.
                contactDetails = cursor.getString(cursor.getColumnIndex("dive_centre")) + "<br>";
            } else {
                // The name line is added even when contact_name is empty, which leaves a bare
                // "<br>" at the start of the block.
                contactDetails = cursor.getString(cursor.getColumnIndex("contact_name")) + "<br>";
                // Each optional field is added with a one-letter prefix only when it is not an
                // empty string. For example, a phone value of 555 1234 adds "P: 555 1234<br>".
                if (!cursor.getString(cursor.getColumnIndex("contact_phone")).equals("")) {
                    contactDetails = contactDetails + "P: " + cursor.getString(cursor.getColumnIndex("contact_phone")) + "<br>";
                }
                if (!cursor.getString(cursor.getColumnIndex("contact_email")).equals("")) {
                    contactDetails = contactDetails + "E: " + cursor.getString(cursor.getColumnIndex("contact_email")) + "<br>";
                }
                if (!cursor.getString(cursor.getColumnIndex("contact_website")).equals("")) {
                    contactDetails = contactDetails + "W: " + cursor.getString(cursor.getColumnIndex("contact_website")) + "<br>";
                }
                if (!cursor.getString(cursor.getColumnIndex("contact_address")).equals("")) {
                    contactDetails = contactDetails + "A: " + cursor.getString(cursor.getColumnIndex("contact_address")) + "<br>";
                }
            }
            // The coordinates line is added only when both latitude and longitude are non-empty,
            // for all three contact-bearing types, giving for example "L: 12.5,-3.25".
            if (!cursor.getString(cursor.getColumnIndex("contact_pos_lat")).equals("")
                    && !cursor.getString(cursor.getColumnIndex("contact_pos_lng")).equals("")) {
                contactDetails = contactDetails + "L: " + cursor.getString(cursor.getColumnIndex("contact_pos_lat")) + ","
                        + cursor.getString(cursor.getColumnIndex("contact_pos_lng")) + "<br>";
            }

            //Remove terminating line break
            if (contactDetails.endsWith("<br>")) {
                // Removes exactly one trailing "<br>" (4 characters), so the contact block does
                // not end in a blank line once the breaks become newlines. For example, "Harbour
                // office<br>P: 5551234<br>" becomes "Harbour office<br>P: 5551234".
                contactDetails = contactDetails.substring(0, contactDetails.length() - 4);
            }
        }
        // Both the cursor and the helper are closed here because everything after this point uses
        // the values already read or the on-screen labels.
        cursor.close();
        dbHelper.close();

        //Build the text from the displayed item
        String shareText;
        // Parts are joined with <br> here and converted to line breaks in one pass below.
        // A project's start date is already the first line of dateSummary.
        if (itemType != 1 && !fragment.startDateLabel.getText().toString().equals("")) {
            // For tasks and the other types without a start date, startDateLabel was set to "" by
            // updateView, so this falls through to the plain summary.
            shareText = summary + "<br>" + fragment.startDateLabel.getText().toString();
        } else {
            shareText = summary;
        }
        // dateSummary already uses "<br>" separators between its parts, for example between a
        // project's start line and its due line, so it joins the rest of the text without any
        // extra handling.
        if (!fragment.dateSummary.equals("")) {
            shareText = shareText + "<br>" + fragment.dateSummary;
        }
        if (!fragment.currentFocusLabel.getText().toString().equals("")) {
            // The bold heading is added as HTML and then stripped to plain capitals by the tag
            // removal below, leaving a blank line, the heading and the focus text.
            shareText = shareText + "<br><br><b>CURRENT FOCUS</b><br>" + fragment.currentFocusLabel.getText().toString();
        }
        if (!fragment.detailsLabel.getText().toString().equals("")) {
            shareText = shareText + "<br><br>";
            // The DETAILS heading follows the visibility that updateView chose. Notes show no
            // heading, so shared notes show none either.
            if (fragment.detailsHeadingLayout.getVisibility() == View.VISIBLE) {
                shareText = shareText + "<b>DETAILS</b><br>";
            }
            shareText = shareText + fragment.detailsLabel.getText().toString();
        }
        // The contact block comes last, after a blank line. The replace chain below then turns
        // every "<br>" into a newline and removes only the listed bold, italic, strike and
        // underline tags; any other markup stays in the text.
        if (!contactDetails.equals("")) {
            shareText = shareText + "<br><br>" + contactDetails;
        }

        //Convert line breaks and remove formatting tags
        shareText = shareText.replace("<br>", "\n").replace("<b>", "").replace("</b>", "").replace("<i>", "")
                .replace("</i>", "").replace("<s>", "").replace("</s>", "").replace("<u>", "").replace("</u>", "");

        // Both paths share the same text. Only the destination differs: the clipboard here, or the
        // share sheet in the else branch.
        if (toClipboard) {
            //Copy the text to the clipboard
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            // "item_content" is the clip label; the content itself is stored as plain text.
            clipboard.setPrimaryClip(ClipData.newPlainText("item_content", shareText));
            Toast.makeText(context, "Item copied", Toast.LENGTH_SHORT).show();
        } else {
            //Share the text
            Intent intent = new Intent(Intent.ACTION_SEND);
            // The subject carries the bare summary, which some receiving apps use as an email
            // subject or title.
            intent.putExtra(Intent.EXTRA_SUBJECT, summary);
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            intent.setType("text/plain");
            // createChooser with a null title always shows the system chooser and uses its default
            // heading.
            fragment.startActivity(Intent.createChooser(intent, null));
        }
    }

    /**
     * Redraws every section from the database row for itemType and itemId. It resets the scroll
     * position, icon and menu, reads the row, and then walks through the icon sub-type, menu
     * visibility, summary, flag, status, dates, time, current focus, details, contacts, tags and
     * images, each section showing or hiding its own layout. When no row is drawn, the block at
     * the end shows a placeholder summary and hides every detail row. It can be called repeatedly;
     * each section clears what the previous item left behind.
     */
    public void updateView() {
        // Set to true only after the whole row has been rendered. While it is false, the
        // placeholder block at the end hides the detail rows.
        boolean itemDisplayed = false;
        // Set only when a positive id was queried and returned no row. It selects the "(item not
        // found)" text instead of a selection count.
        boolean noItemFound = false;

        //Scroll view to top
        scrollView.scrollTo(0, 0);

        //Clear item type background icon
        itemTypeIcon.setBackgroundResource(0);

        //Clear item options menu (it is inflated again for a displayed item)
        toolbar.getMenu().clear();

        //Update item type icon
        if (itemType == 0) {
            //Task
            itemTypeIcon.setImageResource(R.drawable.ic_item_task);
        } else if (itemType == 1) {
            //Project
            itemTypeIcon.setImageResource(R.drawable.ic_item_goal);
        } else if (itemType == 4) {
            //Note
            itemTypeIcon.setImageResource(R.drawable.ic_item_note);
        } else if (itemType == 2) {
            //Event
            itemTypeIcon.setImageResource(R.drawable.ic_item_event_annual);
        } else if (itemType == 3) {
            //Recurring item
            itemTypeIcon.setImageResource(R.drawable.ic_item_event_recurring);
        } else if (itemType == 5) {
            //Reminder
            itemTypeIcon.setImageResource(R.drawable.ic_item_reminder);
        } else if (itemType == 8) {
            //Dive
            itemTypeIcon.setImageResource(R.drawable.ic_item_dive);
        } else {
            //Default icon (travel items get their icon once read from the database)
            itemTypeIcon.setImageResource(R.drawable.ic_menu_icon);
        }

        //Check if an item is ready to be displayed
        if (itemType >= 0 & itemId > 0) {
            //Get local variables
            Context context = getActivity().getApplicationContext();

            //Get database connection
            SQLiteOpenHelper dbHelper = new ItemDatabase.DatabaseHelper(context);
            // One readable connection serves the whole render. The helper is closed after the
            // cursor, whether or not a row was found.
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            //Get item from database
            Cursor cursor = db.rawQuery("SELECT * FROM " + ItemDatabase.getTableName(itemType) + " WHERE _id=" + itemId, null);
            // A missing row is turned into a null cursor, which the next test reports as
            // noItemFound.
            if (!cursor.moveToNext()) {
                //Item has not been found, close cursor
                cursor.close();
                cursor = null;
            }

            // A null cursor here means that a lookup was attempted and failed. That is different
            // from not looking anything up, which leaves both flags false.
            if (cursor == null) {
                // Every section update is skipped, so the view keeps only the cleared icon and
                // menu until the fallback block below sets the placeholder text.
                noItemFound = true;
            } else {
                //Reset variables to default state
                boolean showStatusRow;
                // Each type branch below assigns showDateRow, and the status branches assign
                // showStatusRow. Together they decide whether statusLayout is visible.
                boolean showDateRow;
                // Set only for tasks and projects, from the status name. The project date branch
                // reads it to drop the "Start:" label and show the completion range.
                boolean itemComplete = false;
                // Holds the notes text, and later the built dive or travel additions, before it is
                // rendered as HTML.
                String details;
                // Reset before being derived again, so that a travel event shown earlier does not
                // make the next item behave as travel in the menu or in openEditor.
                isTravel = false;

                //Update icon for item sub-types
                if (itemType == 0) {
                    //Recurring task
                    if (cursor.getInt(cursor.getColumnIndex("is_recurring")) == 1) {
                        // Replaces the plain task icon set above only when is_recurring is 1.
                        itemTypeIcon.setImageResource(R.drawable.ic_item_task_recurring);
                    }
                } else if (itemType == 2) {
                    // Fixed-date events that are not travel keep the generic event icon from the
                    // first pass. Only annual events pick the cake or egg variant.
                    if (cursor.getInt(cursor.getColumnIndex("item_date_fixed")) == 1) {
                        if (cursor.getInt(cursor.getColumnIndex("is_travel")) == 1) {
                            //Update icon (special behaviour for travel)
                            itemTypeIcon.setImageResource(R.drawable.ic_item_travel);
                            // Marks the row as a travel event. This later hides
                            // share-as-attachment, copy and the time row, and adds the trip length
                            // to the date.
                            isTravel = true;
                        }
                    } else if (cursor.getInt(cursor.getColumnIndex("is_birthday")) == 1) {
                        //Birthday
                        itemTypeIcon.setImageResource(R.drawable.ic_item_event_annual_cake);
                    } else {
                        //Annual event
                        itemTypeIcon.setImageResource(R.drawable.ic_item_event_annual_egg);
                    }
                } else if (itemType == 7) {
                    //Set travel sub-type icon
                    String travelType = cursor.getString(cursor.getColumnIndex("item_type"));
                    // An item_type letter outside these six keeps the default ic_menu_icon, with
                    // no background.
                    if (travelType.equals("H")) {
                        //Travel header
                        itemTypeIcon.setImageResource(R.drawable.ic_item_travel_header);
                        // Each travel sub-type also sets a background drawable. The reset at the
                        // start of updateView removes it again for the next item.
                        itemTypeIcon.setBackgroundResource(R.drawable.ic_item_travel_background);
                    } else if (travelType.equals("F")) {
                        //Flights
                        itemTypeIcon.setImageResource(R.drawable.ic_item_travel_flights);
                        itemTypeIcon.setBackgroundResource(R.drawable.ic_item_travel_background);
                    } else if (travelType.equals("T")) {
                        //Transport
                        itemTypeIcon.setImageResource(R.drawable.ic_item_travel_transport);
                        itemTypeIcon.setBackgroundResource(R.drawable.ic_item_travel_background);
                    } else if (travelType.equals("A")) {
                        //Accommodation
                        itemTypeIcon.setImageResource(R.drawable.ic_item_travel_accomodation);
                        itemTypeIcon.setBackgroundResource(R.drawable.ic_item_travel_background);
                    } else if (travelType.equals("M")) {
                        //Meals
                        itemTypeIcon.setImageResource(R.drawable.ic_item_travel_meals);
                        itemTypeIcon.setBackgroundResource(R.drawable.ic_item_travel_background);
                    } else if (travelType.equals("O")) {
                        //Other
                        itemTypeIcon.setImageResource(R.drawable.ic_item_travel_other);
                        itemTypeIcon.setBackgroundResource(R.drawable.ic_item_travel_background);
                    }
                }

                //Inflate item options menu
                toolbar.inflateMenu(R.menu.item_view_fragment);

                //Disable snooze option
                toolbar.getMenu().findItem(R.id.mnuItemView_Snooze).setVisible(false);

                //Disable share as attachment for reminders, travel events and travel items
                toolbar.getMenu().findItem(R.id.mnuItemView_ShareAsAttachment).setVisible(itemType != 5 && !isTravel && itemType != 7);
                // The menu was cleared at the start and inflated again just above, so every
                // visibility change here starts from the menu resource defaults. The snooze entry
                // starts hidden and is shown again only when the item's alert is active.
                if (readOnly) {
                    //Disable reorder and copy options
                    toolbar.getMenu().findItem(R.id.mnuItemView_Reorder).setVisible(false);
                    toolbar.getMenu().findItem(R.id.mnuItemView_Copy).setVisible(false);

                    //Travel events can not be deleted in read only mode
                    toolbar.getMenu().findItem(R.id.mnuItemView_Delete).setVisible(!isTravel);
                } else {
                    //Only travel items can be reordered
                    toolbar.getMenu().findItem(R.id.mnuItemView_Reorder).setVisible(itemType == 7);

                    //Travel events and travel items can not be copied; travel items can not be deleted
                    toolbar.getMenu().findItem(R.id.mnuItemView_Copy).setVisible(!isTravel && itemType != 7);
                    // Outside read-only mode, travel items (type 7) can be reordered but not
                    // copied or deleted. Travel events can be deleted but not copied.
                    toolbar.getMenu().findItem(R.id.mnuItemView_Delete).setVisible(itemType != 7);
                }

                //Setup toolbar on click listener
                toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                    // Each click re-checks that the row still exists, because the item may have
                    // been deleted elsewhere while it was on screen. Each branch then starts an
                    // activity or a service and returns true. Most branches request a refresh by
                    // starting Main_Blank for a result.
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        //Get local variables
                        Context context = getActivity().getApplicationContext();

                        //Get database connection
                        SQLiteOpenHelper dbHelper = new ItemDatabase.DatabaseHelper(context);
                        // A separate short-lived connection is opened for the existence check and
                        // is closed again before any action runs.
                        SQLiteDatabase db = dbHelper.getReadableDatabase();

                        //Check if item exists
                        Cursor cursor = db.rawQuery("SELECT _id FROM " + ItemDatabase.getTableName(itemType) + " WHERE _id=" + itemId, null);
                        // Only the row count matters here: zero rows means the item is gone.
                        boolean itemExists = (cursor.getCount() > 0);
                        cursor.close();

                        //Close database connection
                        dbHelper.close();

                        // Every action, including an unknown menu id, is skipped when the row is
                        // gone. Main_Blank is started with request code 50 and a not-found message
                        // for the host to show.
                        if (!itemExists) {
                            //Item has been removed while being viewed
                            Intent intent = new Intent(rootView.getContext(), Main_Blank.class);
                            intent.putExtra("Refresh_Message", getResources().getString(R.string.ACTION_ITEM_NOT_FOUND));
                            getActivity().startActivityForResult(intent, 50);

                            //Action completed
                            return true;
                        } else if (item.getItemId() == R.id.mnuItemView_Snooze_05) {
                            //Call the Main_Service snooze alert method
                            Main_Service.snoozeAlert(getActivity().getApplicationContext(), itemType, itemId, 5);

                            //Request a refresh
                            getActivity().startActivityForResult(new Intent(rootView.getContext(), Main_Blank.class), 40);

                            //Action completed
                            return true;
                        } else if (item.getItemId() == R.id.mnuItemView_Snooze_10) {
                            //Call the Main_Service snooze alert method
                            Main_Service.snoozeAlert(getActivity().getApplicationContext(), itemType, itemId, 10);

                            //Request a refresh
                            getActivity().startActivityForResult(new Intent(rootView.getContext(), Main_Blank.class), 40);

                            //Action completed
                            return true;
                        } else if (item.getItemId() == R.id.mnuItemView_Snooze_15) {
                            //Call the Main_Service snooze alert method
                            Main_Service.snoozeAlert(getActivity().getApplicationContext(), itemType, itemId, 15);

                            //Request a refresh
                            getActivity().startActivityForResult(new Intent(rootView.getContext(), Main_Blank.class), 40);

                            //Action completed
                            return true;
                        } else if (item.getItemId() == R.id.mnuItemView_Snooze_30) {
                            //Call the Main_Service snooze alert method
                            Main_Service.snoozeAlert(getActivity().getApplicationContext(), itemType, itemId, 30);

                            //Request a refresh
                            getActivity().startActivityForResult(new Intent(rootView.getContext(), Main_Blank.class), 40);

                            //Action completed
                            return true;
                        } else if (item.getItemId() == R.id.mnuItemView_Snooze_60) {
                            //Call the Main_Service snooze alert method
                            Main_Service.snoozeAlert(getActivity().getApplicationContext(), itemType, itemId, 60);

                            //Request a refresh
                            getActivity().startActivityForResult(new Intent(rootView.getContext(), Main_Blank.class), 40);

                            //Action completed
                            return true;
                        } else if (item.getItemId() == R.id.mnuItemView_Snooze_Dismiss) {
                            //Ask Main_Service to dismiss the alert
                            Context serviceContext = getActivity().getApplicationContext();
                            // The dismiss request is sent to Main_Service as an intent with this
                            // action string, along with the item type and id. ItemDelete false
                            // asks for the alert to be dismissed while the item is kept.
                            Intent serviceIntent = new Intent("dc7.PM.Alert_Dismiss.", null, serviceContext, Main_Service.class);
                            serviceIntent.putExtra("ItemType", itemType);
                            serviceIntent.putExtra("ItemID", itemId);
                            serviceIntent.putExtra("ItemDelete", false);
                            // From Android 8.0 (API 26) a service started from the background must
                            // be started as a foreground service. Older versions use a plain
                            // startService.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                serviceContext.startForegroundService(serviceIntent);
                            } else {
                                serviceContext.startService(serviceIntent);
                            }

                            //Request a refresh
                            getActivity().startActivityForResult(new Intent(rootView.getContext(), Main_Blank.class), 40);

                            //Action completed
                            return true;
                        } else if (item.getItemId() == R.id.mnuItemView_Snooze_DismissDelete) {
                            //Prompt the user to confirm the item deletion
                            ConfirmDialog.newInstance(10, R.string.DIALOG_DELETE_CONFIRM_Item).show(getActivity().getSupportFragmentManager(), null);

                            //Action completed
                            return true;
                        } else if (item.getItemId() == R.id.mnuItemView_Edit) {
                            //Open the item in edit mode
                            openEditor(Item_View_fragment.this, getActivity().getApplicationContext(), itemType, itemId, false);

                            //Action completed
                            return true;
                        } else if (item.getItemId() == R.id.mnuItemView_Flag) {
                            //Flag the item
                            SQLiteOpenHelper flagDbHelper = new ItemDatabase.DatabaseHelper(getActivity().getApplicationContext());
                            // A writable connection is needed for the UPDATE. It is closed
                            // straight after, before the refresh is requested.
                            SQLiteDatabase flagDb = flagDbHelper.getWritableDatabase();
                            // The "flagged=0" condition makes the statement a no-op for a row that
                            // is already flagged, so last_updated (epoch milliseconds) changes
                            // only when the flag really changes.
                            String sqlQueryFlag = "UPDATE " + ItemDatabase.getTableName(itemType) + " SET last_updated="
                                    + Calendar.getInstance().getTimeInMillis() + ", flagged=1 WHERE _id=" + itemId + " AND flagged=0;";
                            flagDb.execSQL(sqlQueryFlag);
                            flagDbHelper.close();

                            //Request a refresh
                            getActivity().startActivityForResult(new Intent(rootView.getContext(), Main_Blank.class), 40);

                            //Action completed
                            return true;
                        } else if (item.getItemId() == R.id.mnuItemView_Unflag) {
                            //Unflag the item
                            SQLiteOpenHelper flagDbHelper = new ItemDatabase.DatabaseHelper(getActivity().getApplicationContext());
                            SQLiteDatabase flagDb = flagDbHelper.getWritableDatabase();
                            // Mirror of the flag statement: the "flagged=1" condition touches
                            // last_updated only when the row was actually flagged.
                            String sqlQueryFlag = "UPDATE " + ItemDatabase.getTableName(itemType) + " SET last_updated="
                                    + Calendar.getInstance().getTimeInMillis() + ", flagged=0 WHERE _id=" + itemId + " AND flagged=1;";
                            flagDb.execSQL(sqlQueryFlag);
                            flagDbHelper.close();

                            //Request a refresh
                            getActivity().startActivityForResult(new Intent(rootView.getContext(), Main_Blank.class), 40);

                            //Action completed
                            return true;
                        } else if (item.getItemId() == R.id.mnuItemView_Delete) {
                            //Prompt the user to confirm the item deletion
                            ConfirmDialog.newInstance(10, R.string.DIALOG_DELETE_CONFIRM_Item).show(getActivity().getSupportFragmentManager(), null);

                            //Action completed
                            return true;
                        } else if (item.getItemId() == R.id.mnuItemView_Copy) {
                            //Open the item in copy mode
                            openEditor(Item_View_fragment.this, getActivity().getApplicationContext(), itemType, itemId, true);

                            //Action completed
                            return true;
                        } else if (item.getItemId() == R.id.mnuItemView_ShareToClipboard) {
                            //Copy the item to the clipboard
                            shareItem(Item_View_fragment.this, getActivity().getApplicationContext(), itemType, itemId, true);

                            //Action completed
                            return true;
                        } else if (item.getItemId() == R.id.mnuItemView_ShareAsText) {
                            //Share the item
                            shareItem(Item_View_fragment.this, getActivity().getApplicationContext(), itemType, itemId, false);

                            //Action completed
                            return true;
                        } else if (item.getItemId() == R.id.mnuItemView_ShareAsAttachment) {
                            //Get variables for item
                            int shareItemType = itemType;
                            // The type and id are copied into locals so that the export uses the
                            // values current at the time of the click.
                            int shareItemId = itemId;
                            SQLiteOpenHelper shareDbHelper = new ItemDatabase.DatabaseHelper(getActivity().getApplicationContext());
                            SQLiteDatabase shareDb = shareDbHelper.getReadableDatabase();
                            String sqlQuery = "SELECT * FROM " + ItemDatabase.getTableName(shareItemType) + " WHERE _id=" + shareItemId;
                            // Only the summary is read here. AppUtils.exportAndShare receives the
                            // type and the id as a string and builds the exported file itself.
                            Cursor itemCursor = shareDb.rawQuery(sqlQuery, null);

                            //Get table columns
                            if (!itemCursor.moveToNext()) {
                                //Item has not been found, close cursor
                                itemCursor.close();
                                itemCursor = null;
                            }
                            // The summary is passed to the export, which can use it to name or
                            // title what is shared.
                            String item_summary = itemCursor.getString(itemCursor.getColumnIndex("summary"));
                            itemCursor.close();
                            shareDbHelper.close();

                            //Export item for sharing
                            AppUtils.exportAndShare(getActivity(), item_summary, shareItemType, Integer.toString(shareItemId));

                            //Action completed
                            return true;
                        } else if (item.getItemId() == R.id.mnuItemView_Reorder) {
                            //Start the Travel_Edit_SortOrder activity with the required extras
                            Intent intent = new Intent(getActivity().getApplicationContext(), Travel_Edit_SortOrder.class);
                            // Travel_Edit_SortOrder gets the travel item's id and reports back
                            // with request code 70, the same code as the editors started by
                            // openEditor.
                            intent.putExtra("_id", itemId);
                            getActivity().startActivityForResult(intent, 70);

                            //Action completed
                            return true;
                        } else {
                            //Action not completed
                            return false;
                        }
                    }
                });

                //Show second summary label for travel headers
                if (itemType == 7 && cursor.getString(cursor.getColumnIndex("item_type")).equals("H")) {
                    // Only travel header rows (type 7 with item_type "H") have a second summary
                    // line. Every other row hides the label so that text from an earlier item is
                    // not left showing.
                    summary2Label.setVisibility(View.VISIBLE);
                    summary2Label.setText(cursor.getString(cursor.getColumnIndex("summary2")));
                } else {
                    summary2Label.setVisibility(View.GONE);
                }

                //Update summary
                summaryLabel.setText(cursor.getString(cursor.getColumnIndex("summary")));

                //Show flagged icon if required
                boolean is_flagged = cursor.getInt(cursor.getColumnIndex("flagged")) == 1;
                // The flag and unflag menu entries are swapped so that only the action that would
                // change the row is offered.
                if (is_flagged) {
                    flaggedIcon.setVisibility(View.VISIBLE);
                    toolbar.getMenu().findItem(R.id.mnuItemView_Flag).setVisible(false);
                    toolbar.getMenu().findItem(R.id.mnuItemView_Unflag).setVisible(true);
                } else {
                    flaggedIcon.setVisibility(View.GONE);
                    toolbar.getMenu().findItem(R.id.mnuItemView_Flag).setVisible(true);
                    toolbar.getMenu().findItem(R.id.mnuItemView_Unflag).setVisible(false);
                }

                //Update status label and completion icon
                if (itemType == 0 || itemType == 1) {
                    // The stored status code is mapped to a display name, and an item counts as
                    // complete when that name is exactly "Complete".
                    String item_status = AppUtils.taskStatusName(cursor.getString(cursor.getColumnIndex("status")));
                    itemComplete = item_status.equals("Complete");
                    if (itemComplete) {
                        completeIcon.setVisibility(View.VISIBLE);
                    } else {
                        completeIcon.setVisibility(View.GONE);
                    }
                    if (itemType == 1) {
                        // For projects with progress enabled, the percentage is appended in
                        // brackets after a status name, or stands alone when the name is empty.
                        // For example, a progress_percent of 40 with no status name gives "40%".
                        boolean progress_enabled = cursor.getInt(cursor.getColumnIndex("progress_enabled")) == 1;
                        if (progress_enabled) {
                            if (!item_status.equals("")) {
                                item_status += " (" + cursor.getString(cursor.getColumnIndex("progress_percent")) + "%)";
                            } else {
                                item_status += cursor.getString(cursor.getColumnIndex("progress_percent")) + "%";
                            }
                        }
                    }
                    // An empty status, once progress has been added, hides the label and does not
                    // by itself make the status row visible.
                    if (item_status.equals("")) {
                        //Hide status label
                        statusLabel.setText("");
                        statusLabel.setVisibility(View.GONE);
                        showStatusRow = false;
                    } else {
                        //Show status label
                        statusLabel.setText(item_status);
                        statusLabel.setVisibility(View.VISIBLE);
                        showStatusRow = true;
                    }
                } else if (itemType == 5) {
                    //Status is not applicable
                    statusLabel.setText("");
                    statusLabel.setVisibility(View.GONE);

                    //Reminders without a reminder date or snooze time are complete
                    if (cursor.isNull(cursor.getColumnIndex("reminder_date"))
                            && cursor.isNull(cursor.getColumnIndex("reminder_snooze_time"))) {
                        // A reminder with neither a reminder date nor a snooze time counts as
                        // complete and shows the complete icon, even though no status text is
                        // shown.
                        completeIcon.setVisibility(View.VISIBLE);
                    } else {
                        completeIcon.setVisibility(View.GONE);
                    }
                    // Reminders still show the status row through the date branch and the time row
                    // below.
                    showStatusRow = false;
                } else if (itemType == 2 || itemType == 7) {
                    String item_status = cursor.getString(cursor.getColumnIndex("status_text"));
                    // The literal "(none)" counts as no status, the same as an empty string.
                    showStatusRow = !(item_status.equals("") || item_status.equals("(none)"));

                    if (showStatusRow) {
                        //Show status label
                        statusLabel.setText(item_status);
                        statusLabel.setVisibility(View.VISIBLE);
                    } else {
                        //Hide status label
                        statusLabel.setText("");
                        statusLabel.setVisibility(View.GONE);
                    }
                    // Event and travel rows never show the complete icon.
                    completeIcon.setVisibility(View.GONE);
                } else {
                    // Notes, dives and any other type have no status.
                    statusLabel.setText("");
                    statusLabel.setVisibility(View.GONE);
                    completeIcon.setVisibility(View.GONE);
                    showStatusRow = false;
                }

                //Reset date row text views
                startDateLabel.setText("");
                // Both labels are cleared before the type branches, so that a branch that hides a
                // label does not leave old text behind for shareItem to read.
                dueDateLabel.setText("");

                //Reset item date summary
                dateSummary = "";

                //Update start and due date labels
                if (itemType == 0) {
                    //Task does not have a start date
                    startDateLabel.setVisibility(View.GONE);

                    // A task without a due date hides the whole date row. A task that has one
                    // shows only the due label, since tasks have no start date.
                    if (!cursor.isNull(cursor.getColumnIndex("date_due2"))) {
                        dueDateLabel.setVisibility(View.VISIBLE);
                        // The on-screen label uses formatDate with the relative day count added,
                        // while dateSummary holds the full date without it, for sharing.
                        String dueDateStr = "Due: " + formatDate(AppUtils.parseCompactDate(cursor.getLong(cursor.getColumnIndex("date_due2"))), true);
                        dateSummary = "Due: " + DateTimeUtils.formatFullDate(AppUtils.parseCompactDate(cursor.getLong(cursor.getColumnIndex("date_due2"))));
                        dateLayout.setVisibility(View.VISIBLE);
                        dueDateLabel.setText(dueDateStr);
                        showDateRow = true;
                    } else {
                        dueDateLabel.setVisibility(View.GONE);
                        dateLayout.setVisibility(View.GONE);
                        showDateRow = false;
                    }
                } else if (itemType == 1) {
                    //Projects always show the start date
                    startDateLabel.setVisibility(View.VISIBLE);

                    //Format the start date
                    long dateStartNum = AppUtils.parseCompactDate(cursor.getLong(cursor.getColumnIndex("date_start")));
                    // The screen label and the summary version are kept separate so the
                    // completed-range case can use the short range on screen and the range with
                    // years in the shared text.
                    String dateStartStr;
                    String dateStartStrSummary;
                    // For a complete project, the date shows without a "Start:" label. It becomes
                    // a range only when date_completed is set and differs from the start date.
                    if (itemComplete) {
                        //Show dates without a label for completed projects
                        dateStartStr = formatDate(dateStartNum, true);
                        dateStartStrSummary = formatDate(dateStartNum, true);

                        if (!cursor.isNull(cursor.getColumnIndex("date_completed"))) {
                            //Calculate the item date end
                            long itemEndNum = AppUtils.parseCompactDate(cursor.getLong(cursor.getColumnIndex("date_completed")));
                            // A project that started and was completed on the same date keeps the
                            // single date with its relative day count.
                            if (dateStartNum != itemEndNum) {
                                //Show date range for projects completed on another day
                                dateStartStr = DateTimeUtils.formatDateRange(dateStartNum, itemEndNum, true);
                                dateStartStrSummary = DateTimeUtils.formatDateRangeWithYear(dateStartNum, itemEndNum);
                            }
                        }
                    } else {
                        //Add a label to the date string only if project is not complete
                        dateStartStr = "Start: " + formatDate(dateStartNum, true);
                        // For a project that is not complete, both versions carry the "Start:"
                        // prefix. Both use formatDate with the relative day count.
                        dateStartStrSummary = "Start: " + formatDate(dateStartNum, true);
                    }

                    //Update labels and summary string
                    startDateLabel.setText(dateStartStr);
                    // dateSummary starts with the start date here, which is why shareItem does not
                    // add startDateLabel again for projects.
                    dateSummary = dateStartStrSummary;
                    dateLayout.setVisibility(View.VISIBLE);

                    // The due date is optional for projects and is added as a second line to both
                    // the label and dateSummary.
                    if (!cursor.isNull(cursor.getColumnIndex("date_due2"))) {
                        dueDateLabel.setVisibility(View.VISIBLE);
                        dueDateLabel.setText("Due: " + formatDate(AppUtils.parseCompactDate(cursor.getLong(cursor.getColumnIndex("date_due2"))), true));

                        //Append due date to the full summary string
                        if (!dateSummary.equals("")) {
                            // The "<br>" joins the start and due lines in dateSummary. shareItem
                            // turns it into a newline.
                            dateSummary += "<br>";
                        }
                        dateSummary += "Due: " + DateTimeUtils.formatFullDate(AppUtils.parseCompactDate(cursor.getLong(cursor.getColumnIndex("date_due2"))));
                    } else {
                        dueDateLabel.setVisibility(View.GONE);
                    }

                    //Date details are available
                    showDateRow = true;
                } else if (itemType == 2) {
                    //Event and all day event items
                    startDateLabel.setVisibility(View.GONE);
                    // Events show their whole date text, and any extra lines, in the due label.
                    // The start label stays hidden.
                    dueDateLabel.setVisibility(View.VISIBLE);
                    String dateStr;
                    // item_date2 supplies both the date and, through c, the year used in the
                    // labels below.
                    long dateStartNum = AppUtils.parseCompactDate(cursor.getLong(cursor.getColumnIndex("item_date2")));

                    Calendar c = Calendar.getInstance();
                    // For annual events, c's year is the year stored in item_date2, and it is
                    // compared with the current year to get the year count.
                    c.setTimeInMillis(dateStartNum);

                    // Fixed-date events show a single date or a range. Annual events show the day
                    // and month, and optionally how many years have passed.
                    if (cursor.getInt(cursor.getColumnIndex("item_date_fixed")) == 1) {
                        //Event with a fixed date
                        long itemEndNum = AppUtils.parseCompactDate(cursor.getLong(cursor.getColumnIndex("item_date2_end")));

                        // A multi-day event shows a range on screen and a range with years in
                        // dateSummary.
                        if (dateStartNum != itemEndNum) {
                            dateStr = "" + DateTimeUtils.formatDateRange(dateStartNum, itemEndNum, true);
                            dateSummary = DateTimeUtils.formatDateRangeWithYear(dateStartNum, itemEndNum);
                        } else {
                            // A single-day event passes its own year, which formatDate in
                            // DateTimeUtils uses for formatting.
                            dateStr = "" + DateTimeUtils.formatDate(dateStartNum, c.get(Calendar.YEAR), true);
                            dateSummary = DateTimeUtils.formatFullDate(dateStartNum);
                        }

                        if (isTravel) {
                            //Show the trip duration
                            int durationDays = AppUtils.daysBetween(dateStartNum, itemEndNum) + 1;
                            // One is added so that both the first and the last day are counted. If
                            // daysBetween gives 2 for a Friday-to-Sunday trip, the label reads "3
                            // days", and a same-day trip reads "1 day".
                            dateStr += "\n" + durationDays + (durationDays == 1 ? " day" : " days");
                        }
                    } else {
                        //Annual event
                        int itemYear = cursor.getInt(cursor.getColumnIndex("date_year"));
                        // date_year is passed as the year to format with, while dateSummary gets
                        // only the day and month plus the use_year setting.
                        dateStr = DateTimeUtils.formatDate(dateStartNum, itemYear, true);
                        dateSummary = DateTimeUtils.formatDayMonth(dateStartNum, cursor.getInt(cursor.getColumnIndex("use_year")));
                        // The year count is shown only when use_year is 1.
                        boolean useYear = cursor.getInt(cursor.getColumnIndex("use_year")) == 1;
                        if (useYear) {
                            Calendar today = Calendar.getInstance();
                            today.setTimeInMillis(AppUtils.todayMillis());
                            int todayMonthDay = Integer.parseInt(AppUtils.toDayKey(today.getTimeInMillis()));
                            int itemMonthDay = cursor.getInt(cursor.getColumnIndex("sort_order"));
                            // The raw difference between the current year and the year stored in
                            // item_date2. The test below can add one to it.
                            long yearsDifference = today.get(Calendar.YEAR) - c.get(Calendar.YEAR);
                            // sort_order is compared with today's month-day number from
                            // toDayKey. Unless sort_order lies between that number and 11231
                            // inclusive, one is added to the year difference.
                            if (!((itemMonthDay >= todayMonthDay) & (itemMonthDay <= 11231))) {
                                //Annual event has occurred this year
                                yearsDifference++;
                            }
                            // A difference of 1 uses the singular "year". A difference of 0 or
                            // less adds no line at all.
                            if (yearsDifference == 1) {
                                dateStr += "\n" + yearsDifference + " year (" + c.get(Calendar.YEAR) + ")";
                            } else if (yearsDifference > 1) {
                                dateStr += "\n" + yearsDifference + " years (" + c.get(Calendar.YEAR) + ")";
                            }
                        }
                    }
                    dueDateLabel.setText(dateStr);
                    dateLayout.setVisibility(View.VISIBLE);
                    showDateRow = true;
                } else if (itemType == 3) {
                    //Recurring items
                    long dateStartNum = AppUtils.parseCompactDate(cursor.getLong(cursor.getColumnIndex("start_date")));
                    boolean showSingleStartDate;
                    // Without an end date, the start date is shown only if it is still today or
                    // later. A start date already in the past is hidden.
                    if (cursor.isNull(cursor.getColumnIndex("end_date"))) {
                        if (dateStartNum < AppUtils.todayMillis()) {
                            //Start date has passed and there is no end date
                            startDateLabel.setVisibility(View.GONE);
                            // The start label is hidden, but the recurrence text below still shows
                            // in the due label.
                            showSingleStartDate = false;
                        } else {
                            showSingleStartDate = true;
                        }
                    } else {
                        long itemEndNum = AppUtils.parseCompactDate(cursor.getLong(cursor.getColumnIndex("end_date")));
                        // With an end date different from the start date, the range replaces the
                        // single start date. An end equal to the start shows just the one date.
                        if (dateStartNum != itemEndNum) {
                            //Show the date range
                            startDateLabel.setVisibility(View.VISIBLE);
                            startDateLabel.setText(DateTimeUtils.formatDateRange(dateStartNum, itemEndNum, true));
                            showSingleStartDate = false;
                        } else {
                            showSingleStartDate = true;
                        }
                    }
                    // The single-date case formats the start date with its own year, as fixed-date
                    // events do.
                    if (showSingleStartDate) {
                        Calendar c = Calendar.getInstance();
                        c.setTimeInMillis(dateStartNum);
                        startDateLabel.setVisibility(View.VISIBLE);
                        startDateLabel.setText(DateTimeUtils.formatDate(dateStartNum, c.get(Calendar.YEAR), true));
                    }

                    //Describe the recurrence
                    dueDateLabel.setVisibility(View.VISIBLE);
                    long recurrenceType = cursor.getLong(cursor.getColumnIndex("recurrence_type"));
                    long recurrenceDays = cursor.getLong(cursor.getColumnIndex("recurrence_days"));
                    String recurrenceStr;
                    // Type 0 repeats every recurrence_days days, so 1 reads "every day" and 3
                    // reads "every 3 days".
                    if (recurrenceType == 0) {
                        //Daily recurrence
                        if (recurrenceDays == 1) {
                            recurrenceStr = "every day";
                        } else {
                            recurrenceStr = "every " + recurrenceDays + " days";
                        }
                    } else if (recurrenceType != 1) {
                        // Recurrence types other than 0 and 1 get an empty description, which
                        // still makes the date row visible.
                        recurrenceStr = "";
                    } else {
                        //Weekly recurrence with the selected week days
                        long recurrenceWeeks = recurrenceDays / 7;
                        // recurrence_days holds the interval in days, so dividing by 7 gives
                        // weeks. For example, 14 gives "every 2 weeks on " and 7 gives "weekly on
                        // ".
                        if (recurrenceWeeks == 1) {
                            recurrenceStr = "weekly on ";
                        } else {
                            recurrenceStr = "every " + recurrenceWeeks + " weeks on ";
                        }
                        // Seven characters follow, Monday through Sunday, each a letter if that
                        // day is selected or "-" otherwise. For example, Monday, Wednesday and
                        // Friday give "M-W-F--".
                        recurrenceStr += cursor.getInt(cursor.getColumnIndex("day_mon")) == 1 ? "M" : "-";
                        recurrenceStr += cursor.getInt(cursor.getColumnIndex("day_tue")) == 1 ? "T" : "-";
                        recurrenceStr += cursor.getInt(cursor.getColumnIndex("day_wed")) == 1 ? "W" : "-";
                        recurrenceStr += cursor.getInt(cursor.getColumnIndex("day_thu")) == 1 ? "T" : "-";
                        recurrenceStr += cursor.getInt(cursor.getColumnIndex("day_fri")) == 1 ? "F" : "-";
                        recurrenceStr += cursor.getInt(cursor.getColumnIndex("day_sat")) == 1 ? "S" : "-";
                        recurrenceStr += cursor.getInt(cursor.getColumnIndex("day_sun")) == 1 ? "S" : "-";
                    }
                    dueDateLabel.setText(recurrenceStr);
                    // The recurrence text doubles as the date summary, so shared recurring items
                    // describe the pattern and not a date.
                    dateSummary = recurrenceStr;
                    dateLayout.setVisibility(View.VISIBLE);
                    showDateRow = true;
                } else if (itemType == 5 || itemType == 7 || itemType == 8) {
                    //Reminder, travel and dive items (date stored as yyyyMMdd)
                    startDateLabel.setVisibility(View.GONE);
                    dueDateLabel.setVisibility(View.VISIBLE);
                    // item_date is stored as an eight-digit number. Its text is cut into a
                    // four-digit year, a two-digit month and a two-digit day, and a shorter value
                    // would make substring throw.
                    String item_date = "" + cursor.getLong(cursor.getColumnIndex("item_date"));
                    Calendar c;
                    String yearStr;
                    String monthStr;
                    String dayStr;
                    c = Calendar.getInstance();
                    yearStr = item_date.substring(0,4);
                    monthStr = item_date.substring(4,6);
                    dayStr = item_date.substring(6,8);
                    // The month is reduced by one because Calendar months count from zero. The
                    // time is set to 00:00:00 local time.
                    c.set(Integer.parseInt(yearStr), Integer.parseInt(monthStr) - 1, Integer.parseInt(dayStr), 0, 0, 0);
                    // Calendar.set leaves the milliseconds of the current time in place, so they
                    // are cleared to get an exact local midnight.
                    c.set(Calendar.MILLISECOND, 0);

                    //Set the formatted date object
                    String dateStr = formatDate(c.getTimeInMillis(), itemType == 5 || itemType == 8);
                    // Reminders and dives get the relative day count in their label, while travel
                    // items get the date alone. The summary version has no relative count.
                    dateSummary = DateTimeUtils.formatFullDate(c.getTimeInMillis());
                    dueDateLabel.setText(dateStr);
                    dateLayout.setVisibility(View.VISIBLE);
                    showDateRow = true;
                } else {
                    //Hide date row
                    dateLayout.setVisibility(View.GONE);
                    // Notes and any other type hide the whole date row.
                    showDateRow = false;
                }

                //Update time label (not applicable for notes, travel events, travel items or all day items)
                if (itemType != 4 && !isTravel && itemType != 7
                        && (!(itemType != 5 && cursor.getInt(cursor.getColumnIndex("all_day")) == 1))) {
                    //Get time label
                    TextView labelTime = (TextView) rootView.findViewById(R.id.main_preview_lblTime);

                    //Only events and recurring items have a duration
                    int duration;
                    // Reaching here means the item is not a note, travel event or travel item.
                    // Reminders always reach this point, while other types reach it only when
                    // all_day is not 1. Only events and recurring items carry a duration column;
                    // every other type shows just a start time.
                    if (itemType == 2 || itemType == 3) {
                        duration = cursor.getInt(cursor.getColumnIndex("item_time2_duration"));
                    } else {
                        duration = 0;
                    }

                    //Show item start and end time
                    if (duration > 0) {
                        //Calculate the item end time
                        Calendar endTime = Calendar.getInstance();
                        // The compact item_time2 value, via fromCompactTime, is used as milliseconds
                        // so that Calendar can add the duration in minutes. The result goes back
                        // through toTimeKeyOf for formatting; for example, a duration of 90
                        // gives an end time 90 minutes after the start.
                        endTime.setTimeInMillis(AppUtils.fromCompactTime(cursor.getLong(cursor.getColumnIndex("item_time2"))));
                        // The duration is read as minutes, so a duration of 90 moves the end time
                        // 90 minutes past the start.
                        endTime.add(Calendar.MINUTE, duration);

                        //Set label text
                        labelTime.setText(AppUtils.formatTime(cursor.getLong(cursor.getColumnIndex("item_time2"))) + " - "
                                + AppUtils.formatTime(AppUtils.toTimeKeyOf(endTime.getTimeInMillis())) + " ");
                    } else {
                        //Set label text
                        labelTime.setText(AppUtils.formatTime(cursor.getLong(cursor.getColumnIndex("item_time2"))) + " ");
                    }

                    //Set notification icon
                    ImageView imgTime = (ImageView) rootView.findViewById(R.id.main_preview_imgTime);
                    // Dive rows have no reminder columns read here, so their notification icon is
                    // always hidden.
                    if (itemType == 8) {
                        //No notification icon for dive items
                        imgTime.setVisibility(View.GONE);
                    } else if (cursor.getInt(cursor.getColumnIndex("reminder_enabled")) > 0) {
                        //Show notification enabled icon
                        imgTime.setVisibility(View.VISIBLE);

                        // reminder_notified equal to 2 is the alerting state. It switches the icon
                        // and re-enables the snooze menu, which was hidden after inflation.
                        if (cursor.getInt(cursor.getColumnIndex("reminder_notified")) == 2) {
                            //Show alerting notification icon
                            imgTime.setImageResource(R.drawable.ic_notifications_active_white_24dp);

                            //Show snooze options
                            toolbar.getMenu().findItem(R.id.mnuItemView_Snooze).setVisible(true);

                            //Show delete option as well if item is a reminder
                            toolbar.getMenu().findItem(R.id.mnuItemView_Snooze_DismissDelete).setVisible(itemType == 5);
                        } else {
                            // A reminder_notified value of 1 shows the paused icon, and any other
                            // value shows the enabled icon.
                            if (cursor.getInt(cursor.getColumnIndex("reminder_notified")) == 1) {
                                //Show paused notification icon
                                imgTime.setImageResource(R.drawable.ic_notifications_paused_white_24dp);
                            } else {
                                //Show enabled notification icon
                                imgTime.setImageResource(R.drawable.ic_notifications_white_24dp);
                            }
                        }
                    } else {
                        // With reminders off, only the icon is hidden. The time text stays
                        // visible.
                        imgTime.setVisibility(View.GONE);
                    }

                    //Show time row
                    timeLayout.setVisibility(View.VISIBLE);
                    // A visible time row forces the status row on, even when the item has no
                    // status text or date.
                    showStatusRow = true;
                } else {
                    timeLayout.setVisibility(View.GONE);
                }

                //Show / Hide status row
                if (showStatusRow || showDateRow) {
                    // The status row is hidden only when the status, date and time sections are
                    // all empty.
                    statusLayout.setVisibility(View.VISIBLE);
                } else {
                    statusLayout.setVisibility(View.GONE);
                }

                //Update current focus
                currentFocusLabel.setText("");
                // Only tasks and projects have a current focus, stored in notes2.
                if (itemType == 0 || itemType == 1) {
                    String currentFocus = cursor.getString(cursor.getColumnIndex("notes2"));
                    // An empty notes2 hides the section, and the label was already cleared above,
                    // so shareItem adds nothing for it.
                    if (!currentFocus.equals("")) {
                        currentFocusLayout.setVisibility(View.VISIBLE);
                        if (itemType == 1) {
                            // Project focus text is rendered as HTML, while task focus text is
                            // shown as plain text.
                            currentFocusLabel.setText(DateTimeUtils.fromHtml(currentFocus));
                        } else {
                            currentFocusLabel.setText(currentFocus);
                        }
                    } else {
                        currentFocusLayout.setVisibility(View.GONE);
                    }
                } else {
                    currentFocusLayout.setVisibility(View.GONE);
                }

                //Update details
                detailsLabel.setText("");
                // notes is read for every type and can gain travel cost or dive statistics before
                // it is shown.
                details = cursor.getString(cursor.getColumnIndex("notes"));
                if (itemType == 7) {
                    // A travel item's cost follows its notes after a blank line, or stands alone
                    // when the notes are empty.
                    String cost = cursor.getString(cursor.getColumnIndex("cost"));
                    if (!cost.equals("")) {
                        if (details.equals("")) {
                            details = cost;
                        } else {
                            details += "<br><br>" + cost;
                        }
                    }
                }

                if (itemType == 8) {
                    //Build dive statistics with formatted label text
                    String maxDepth = cursor.getString(cursor.getColumnIndex("max_depth"));
                    String diveStats;
                    if (!maxDepth.equals("")) {
                        // Each statistic is added only when its column is not empty, and each ends
                        // in "<br>". For example, a max_depth of 18 gives "Depth: 18 m<br>".
                        diveStats = "Depth: " + maxDepth + " m<br>";
                    } else {
                        diveStats = "";
                    }
                    String bottomTime = cursor.getString(cursor.getColumnIndex("bottom_time"));
                    if (!bottomTime.equals("")) {
                        diveStats += "Time: " + bottomTime + " min<br>";
                    }
                    String diveTemp = cursor.getString(cursor.getColumnIndex("temperature"));
                    if (!diveTemp.equals("")) {
                        diveStats += "Temperature: " + diveTemp + "\u00b0<br>";
                    }

                    //Build dive type from the dive settings
                    String diveTypeSuffix;
                    // The int column is compared as text with "1", which is the same as testing
                    // for the value 1.
                    if (("" + cursor.getInt(cursor.getColumnIndex("boat_dive"))).equals("1")) {
                        diveTypeSuffix = "Boat dive";
                    } else {
                        diveTypeSuffix = "";
                    }
                    if (("" + cursor.getInt(cursor.getColumnIndex("deep_dive"))).equals("1")) {
                        if (!diveTypeSuffix.equals("")) {
                            diveTypeSuffix += " / ";
                        }
                        diveTypeSuffix += "Deep dive";
                    }
                    if (("" + cursor.getInt(cursor.getColumnIndex("night_dive"))).equals("1")) {
                        if (!diveTypeSuffix.equals("")) {
                            diveTypeSuffix += " / ";
                        }
                        diveTypeSuffix += "Night dive";
                    }
                    if (("" + cursor.getInt(cursor.getColumnIndex("nitrox_dive"))).equals("1")) {
                        if (!diveTypeSuffix.equals("")) {
                            diveTypeSuffix += " / ";
                        }
                        diveTypeSuffix += "Nitrox dive";
                    }
                    if (!diveTypeSuffix.equals("")) {
                        // The dive types are joined with " / ", for example "Type: Boat dive /
                        // Night dive<br>". With no types selected, this part stays empty.
                        diveTypeSuffix = "Type: " + diveTypeSuffix + "<br>";
                    }

                    //Build dive country
                    String divePlace = cursor.getString(cursor.getColumnIndex("summary_country"));
                    String diveCountry;
                    if (!divePlace.equals("")) {
                        // An empty summary_country leaves out the country line.
                        diveCountry = "Country: " + divePlace + "<br>";
                    } else {
                        diveCountry = "";
                    }

                    //Join statistics, dive type and country, then put them before the notes
                    String diveDetails = diveStats;
                    // A blank line separates the statistics from the type and country lines, but
                    // only when both groups are present.
                    if (!diveStats.equals("") && (!diveTypeSuffix.equals("") || !diveCountry.equals(""))) {
                        diveDetails += "<br>";
                    }
                    diveDetails += diveTypeSuffix + diveCountry;
                    // A further "<br>" separates the dive block from the notes, but only when both
                    // are non-empty.
                    if (!diveDetails.equals("") && !details.equals("")) {
                        diveDetails += "<br>";
                    }
                    // The dive block is placed before the notes and not after them.
                    details = diveDetails + details;

                    //Remove terminating line breaks
                    if (details.endsWith("<br>")) {
                        // Only one trailing "<br>" is removed. That is the one left by the last
                        // statistic, type or country line when no notes follow.
                        details = details.substring(0, details.length() - 4);
                    }
                }

                // Empty details hide both the heading and the body. The contact section below can
                // still show the heading again.
                if (details.equals("")) {
                    detailsHeadingLayout.setVisibility(View.GONE);
                    detailsLayout.setVisibility(View.GONE);
                } else {
                    // Notes show their body without a heading, which also keeps the DETAILS
                    // heading out of a shared note.
                    if (itemType == 4) {
                        //Do not show a details heading for notes
                        detailsHeadingLayout.setVisibility(View.GONE);
                    } else {
                        //Show details heading
                        detailsHeadingLayout.setVisibility(View.VISIBLE);
                    }
                    detailsLayout.setVisibility(View.VISIBLE);
                    // The details are rendered as HTML, so the "<br>" separators built above
                    // become line breaks on screen.
                    detailsLabel.setText(DateTimeUtils.fromHtml(details));
                }

                //Hide contact details linear layout by default
                boolean contactLayoutVisible = false;

                if (itemType == 2 || itemType == 7 || itemType == 8) {
                    //Get the contact name and set field visibility
                    LinearLayout layContactName = (LinearLayout) rootView.findViewById(R.id.item_view_fragment_layContactDetails_Name);
                    // Dive rows take the name from dive_centre and every other contact-bearing
                    // type from contact_name. Whichever applies, the row is shown only if it is
                    // non-empty.
                    String strValContactName = cursor.getString(cursor.getColumnIndex((itemType == 8) ? "dive_centre" : "contact_name"));
                    if (!strValContactName.equals("")) {
                        //Show contact name
                        layContactName.setVisibility(View.VISIBLE);
                        contactLayoutVisible = true;

                        //Set label text
                        TextView labelName = (TextView) rootView.findViewById(R.id.item_view_fragment_lblName);
                        labelName.setText(strValContactName);
                    } else {
                        //Hide contact name
                        layContactName.setVisibility(View.GONE);
                    }

                    //Get phone details and set field visibility
                    LinearLayout layContactPhone = (LinearLayout) rootView.findViewById(R.id.item_view_fragment_layContactDetails_Phone);
                    // Dives have no phone, email, website or address columns read, so those rows
                    // are forced empty and hidden.
                    String strValContactPhone = (itemType != 8) ? cursor.getString(cursor.getColumnIndex("contact_phone")) : "";
                    if (strValContactPhone.equals("")) {
                        //Hide contact phone
                        layContactPhone.setVisibility(View.GONE);
                    } else {
                        //Show contact phone
                        layContactPhone.setVisibility(View.VISIBLE);
                        contactLayoutVisible = true;

                        //Set phone details layout properties
                        layContactPhone.setBackgroundResource(R.drawable.list_highlight);

                        //Set label text
                        TextView lblPhone = (TextView) rootView.findViewById(R.id.item_view_fragment_lblPhone);
                        lblPhone.setText(strValContactPhone);

                        //Set phone details on click listener
                        final String strValContactPhoneUri = "tel:" + strValContactPhone.replace(" ", "");
                        // Spaces are removed from the number in the tel: URI. ACTION_DIAL opens
                        // the dialer with the number filled in but does not place the call.
                        layContactPhone.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                //Dial the phone number
                                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(strValContactPhoneUri));
                                startActivity(intent);
                            }
                        });
                    }

                    //Get email details and set field visibility
                    LinearLayout layContactEmail = (LinearLayout) rootView.findViewById(R.id.item_view_fragment_layContactDetails_Email);
                    // The email row follows the same pattern as the phone row: hidden when empty,
                    // highlighted and clickable otherwise.
                    String strValContactEmail = (itemType != 8) ? cursor.getString(cursor.getColumnIndex("contact_email")) : "";
                    if (strValContactEmail.equals("")) {
                        //Set layout visibility
                        layContactEmail.setVisibility(View.GONE);
                    } else {
                        //Show contact email
                        layContactEmail.setVisibility(View.VISIBLE);
                        contactLayoutVisible = true;

                        //Show email details layout with clickable highlighting
                        layContactEmail.setBackgroundResource(R.drawable.list_highlight);

                        //Set label/field text
                        TextView labelEmail = (TextView) rootView.findViewById(R.id.item_view_fragment_lblEmail);
                        labelEmail.setText(strValContactEmail);

                        //Add onClick event for email
                        final String[] strValContactEmailArray = {strValContactEmail};
                        // EXTRA_EMAIL expects a String array, which is why the address is wrapped
                        // in a one-element array.
                        layContactEmail.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                //Email using an intent
                                Intent intent = new Intent(Intent.ACTION_SEND);
                                // The plain-text type lets any app that can send text messages or
                                // email offer itself for the send intent.
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_EMAIL, strValContactEmailArray);
                                startActivity(intent);
                            }
                        });
                    }

                    //Get website details and set field visibility
                    LinearLayout layContactWebsite = (LinearLayout) rootView.findViewById(R.id.item_view_fragment_layContactDetails_Website);
                    // The website row is shown and made clickable only for a non-empty value on a
                    // non-dive item.
                    String strValContactWebsite = (itemType != 8) ? cursor.getString(cursor.getColumnIndex("contact_website")) : "";
                    if (strValContactWebsite.equals("")) {
                        //Set layout visibility
                        layContactWebsite.setVisibility(View.GONE);
                    } else {
                        //Show contact website
                        layContactWebsite.setVisibility(View.VISIBLE);
                        contactLayoutVisible = true;

                        //Show website details layout with clickable highlighting
                        layContactWebsite.setBackgroundResource(R.drawable.list_highlight);

                        //Set label/field text
                        TextView labelWebsite = (TextView) rootView.findViewById(R.id.item_view_fragment_lblWebsite);
                        labelWebsite.setText(strValContactWebsite);

                        //Add onClick event for website
                        final String strValContactWebsiteUrl;
                        if (!strValContactWebsite.startsWith("http")) {
                            strValContactWebsiteUrl = "http://" + strValContactWebsite;
                        } else {
                            strValContactWebsiteUrl = strValContactWebsite;
                        }
                        // The prepared URL is captured as a final local, so the listener opens the
                        // value shown when this row was drawn.
                        layContactWebsite.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                //Show the website url
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strValContactWebsiteUrl));
                                startActivity(intent);
                            }
                        });
                    }

                    //Get address details and set field visibility
                    LinearLayout layContactAddress = (LinearLayout) rootView.findViewById(R.id.item_view_fragment_layContactDetails_Address);
                    // The address row is shown only for a non-empty value on a non-dive item.
                    String strValContactAddress = (itemType != 8) ? cursor.getString(cursor.getColumnIndex("contact_address")) : "";
                    if (strValContactAddress.equals("")) {
                        //Set layout visibility
                        layContactAddress.setVisibility(View.GONE);
                    } else {
                        //Show contact address
                        layContactAddress.setVisibility(View.VISIBLE);
                        contactLayoutVisible = true;

                        //Show address details layout with clickable highlighting
                        layContactAddress.setBackgroundResource(R.drawable.list_highlight);

                        //Set label/field text
                        TextView labelAddress = (TextView) rootView.findViewById(R.id.item_view_fragment_lblAddress);
                        labelAddress.setText(strValContactAddress);

                        //Add onClick event for address
                        final String strValContactAddressUri = "geo:0,0?q=" + strValContactAddress.replace(" ", "+").replace("&", "%26");
                        // The address becomes a geo query. Spaces turn into "+" and "&" into "%26"
                        // so that the ampersand is not read as a parameter separator; for example,
                        // "Main St & 2nd" gives "Main+St+%26+2nd".
                        layContactAddress.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                //Show the address in a maps app
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strValContactAddressUri));
                                startActivity(intent);
                            }
                        });
                    }

                    //Get coordinate details and set field visibility
                    LinearLayout layContactCoordinates = (LinearLayout) rootView.findViewById(R.id.item_view_fragment_layContactDetails_Coordinates);
                    String strValContactCoordinates = "";
                    String strValContactLat = cursor.getString(cursor.getColumnIndex("contact_pos_lat"));
                    String strValContactLng = cursor.getString(cursor.getColumnIndex("contact_pos_lng"));
                    // Coordinates are shown only when both latitude and longitude are non-empty,
                    // including for dive items.
                    if (!strValContactLat.equals("") && !strValContactLng.equals("")) {
                        //Coordinates have been entered
                        strValContactCoordinates = "" + cursor.getString(cursor.getColumnIndex("contact_pos_lat")) + "," + cursor.getString(cursor.getColumnIndex("contact_pos_lng"));
                    }
                    if (strValContactCoordinates.equals("")) {
                        //Set layout visibility
                        layContactCoordinates.setVisibility(View.GONE);
                    } else {
                        //Show contact coordinates
                        layContactCoordinates.setVisibility(View.VISIBLE);

                        //Show coordinate details layout with clickable highlighting
                        layContactCoordinates.setBackgroundResource(R.drawable.list_highlight);

                        //Set label/field text
                        TextView labelCoordinates = (TextView) rootView.findViewById(R.id.item_view_fragment_lblCoordinates);
                        labelCoordinates.setText(strValContactCoordinates);

                        //Add onClick event for coordinates
                        final String strValContactCoordinatesUri = "geo:0,0?q=" + strValContactCoordinates;
                        // The coordinates are passed as the geo query text, for example
                        // "geo:0,0?q=12.5,-3.25".
                        layContactCoordinates.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                //Show the coordinates in a maps app
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strValContactCoordinatesUri));
                                startActivity(intent);
                            }
                        });

                        //Set map icon visibility (only for travel and dive items)
                        if (itemType == 7 || itemType == 8) {
                            ImageView imgContactCoordinatesMap = (ImageView) rootView.findViewById(R.id.item_view_fragment_imgMap);
                            // The map icon depends on show_on_map and is updated only for travel
                            // and dive rows. For event rows its visibility is left as it was.
                            imgContactCoordinatesMap.setVisibility((cursor.getInt(cursor.getColumnIndex("show_on_map")) == 1) ? View.VISIBLE : View.GONE);
                        }
                        // Coordinates alone are enough to show the contact section.
                        contactLayoutVisible = true;
                    }

                    //Show details heading when displaying contact details fields
                    if (contactLayoutVisible) {
                        // The DETAILS heading is shown above the contact rows even when the
                        // details body itself is empty and hidden.
                        detailsHeadingLayout.setVisibility(View.VISIBLE);
                    }
                }

                //Show / Hide contact details layout
                contactLayout.setVisibility((contactLayoutVisible) ? View.VISIBLE : View.GONE);

                //Delete existing tag chips
                tagsGroup.removeAllViews();

                //Populate tags
                String itemTags = cursor.getString(cursor.getColumnIndex("item_tags"));
                // Tags are stored joined by "#", so "#work#home" splits into "", "work" and
                // "home". The empty first part is skipped by the check below.
                String[] tags = itemTags.split("#");
                int tagCount = 0;

                for (String tag : tags) {
                    // Empty parts, from a leading "#" or from "##", produce no chip and are not
                    // counted.
                    if (!tag.equals("")) {
                        //Create a chip for the tag
                        CheckBox chip = new Chip(rootView.getContext());
                        chip.setText("#" + tag);
                        // In search or read-only mode a tag opens Main with the tag, the item type
                        // and the id as startup search extras. Otherwise it starts Main_Blank for
                        // a result with request code 160, passing only the tag.
                        chip.setOnClickListener((searchMode || readOnly) ? new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                //Create intent
                                Intent intent = new Intent(view.getContext(), Main.class);

                                //Update values for the search criteria
                                intent.putExtra("Startup_ItemsToShow", itemType);
                                // The loop variable is effectively final, so each listener keeps
                                // its own tag.
                                intent.putExtra("Startup_Search_Tag", tag);
                                intent.putExtra("Startup_Search_ItemID", itemId);

                                //Open the main activity
                                getActivity().startActivity(intent);
                            }
                        } : new View.OnClickListener() {
                            // Outside search and read-only mode, the tag search goes through
                            // Main_Blank, and the result arrives at the activity with request code
                            // 160.
                            @Override
                            public void onClick(View view) {
                                //Create intent
                                Intent intent = new Intent(view.getContext(), Main_Blank.class);

                                //Pass the selected tag
                                intent.putExtra("Fragment_Search_Tag", tag);

                                //Search for the tag and wait for a result
                                getActivity().startActivityForResult(intent, 160);
                            }
                        });

                        //Add the chip
                        tagsGroup.addView(chip);

                        //Increment the count
                        tagCount++;
                    }
                }

                //Set tags layout visibility
                tagsLayout.setVisibility((tagCount > 0) ? View.VISIBLE : View.GONE);

                //Delete images
                imagesFlexbox.removeAllViews();

                // Reminders never show images, and no item shows them while READ_STORAGE_PERMISSION.isGranted() is
                // false.
                int itemImageCount = 0;

                //Show images if this item is not a reminder and images can be shown
                if (itemType != 5 && AppUtils.READ_STORAGE_PERMISSION.isGranted()) {
                    //Split item image list
                    String[] images = cursor.getString(cursor.getColumnIndex("item_image")).split("\n");

                    //Add each image to the layout manager
                    for (String imagePath : images) {
                        // Declared final so that the click listener can capture the file for its
                        // content URI.
                        final File imageFile;
                        if (!imagePath.equals("")) {
                            //Create the file object
                            imageFile = new File(imagePath);

                            // Paths whose file no longer exists are skipped and not counted. An
                            // item whose every image is missing hides the images section.
                            if (imageFile.exists()) {
                                //Create the image view
                                ImageView imageView = new ImageView(getActivity().getApplicationContext());

                                //Add thumbnail to the image view
                                imageView.setImageBitmap(AppUtils.loadScaledBitmap(imagePath, AppUtils.dpToPx(getActivity().getApplicationContext(), 96)));

                                //Add onClickListener to the thumbnail
                                imageView.setOnClickListener(new View.OnClickListener() {
                                    // The file is opened through a content URI from FileProvider
                                    // because other apps cannot read it from its file path
                                    // directly.
                                    @Override
                                    public void onClick(View view) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        // The authority "dc7.PM.FileProvider" has to match the
                                        // provider declared by the app, or getUriForFile throws.
                                        intent.setDataAndType(FileProvider.getUriForFile(getActivity().getApplicationContext(), "dc7.PM.FileProvider", imageFile), "image/*");
                                        // FLAG_GRANT_READ_URI_PERMISSION lets the viewer app read
                                        // the content URI just for this intent.
                                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        getActivity().startActivityForResult(intent, 40);
                                    }
                                });
                                // Thumbnails are loaded scaled against 96 dp and added in the
                                // order the paths are stored, one per line of item_image.
                                imagesFlexbox.addView(imageView);

                                //Image has been added
                                itemImageCount++;
                            }
                        }
                    }
                }

                //Hide images linear layout if no images have been added to the flexbox
                imagesLayout.setVisibility((itemImageCount > 0) ? View.VISIBLE : View.GONE);

                //Close cursor
                cursor.close();
                // Set only after the cursor is closed and every section has been drawn. This skips
                // the placeholder block below.
                itemDisplayed = true;
            }

            //Close database connection
            dbHelper.close();
        }

        // Runs when no id was looked up or when the row was missing. It replaces the summary with
        // placeholder text and hides every detail section.
        if (!itemDisplayed) {
            // Any touch listener on the scroll view is removed while no item is shown.
            scrollView.setOnTouchListener(null);

            //Update label text
            if (!noItemFound) {
                // Search and read-only modes always say that no item is selected, and reset the
                // icon to the default.
                if (searchMode || readOnly) {
                    itemTypeIcon.setImageResource(R.drawable.ic_menu_icon);
                    summaryLabel.setText("(no item selected)");
                } else {
                    // Zero and negative ids encode a selection count: 0 gives "(no item
                    // selected)", -1 gives "(1 item selected)" and -3 gives "(3 items selected)".
                    if (itemId == 0) {
                        summaryLabel.setText("(no item selected)");
                    } else if (itemId == -1) {
                        summaryLabel.setText("(1 item selected)");
                    } else {
                        summaryLabel.setText("(" + Math.abs(itemId) + " items selected)");
                    }
                }
            } else {
                // A lookup that found no row shows "(item not found)" and keeps the type icon
                // chosen above.
                summaryLabel.setText("(item not found)");
            }

            //Hide icons
            summary2Label.setVisibility(View.GONE);
            // The flag and completion icons are hidden so that no marker from the previous item is
            // left on screen.
            completeIcon.setVisibility(View.GONE);
            flaggedIcon.setVisibility(View.GONE);

            //Hide all details rows
            statusLayout.setVisibility(View.GONE);
            detailsHeadingLayout.setVisibility(View.GONE);
            detailsLayout.setVisibility(View.GONE);
            contactLayout.setVisibility(View.GONE);
            currentFocusLayout.setVisibility(View.GONE);
            tagsLayout.setVisibility(View.GONE);
            imagesLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Formats a date as the short weekday name, the day of the month and the short month name. The
     * year is added when it differs from the current year, and when addDifference is true, a
     * relative day count in brackets from DateTimeUtils.formatRelativeDays.
     */
    public final String formatDate(long dateNum, boolean addDifference) {
        //Variables
        long currentTime;
        long difference;

        //Get system date
        currentTime = AppUtils.todayMillis();

        //Get the current year
        Calendar c;
        int currentYear;
        c = Calendar.getInstance();
        c.setTimeInMillis(currentTime);
        // The current year decides whether the year is added to the date text.
        currentYear = c.get(Calendar.YEAR);

        c.setTimeInMillis(dateNum);
        // Calendar.DAY_OF_WEEK counts from 1 for Sunday and Calendar.MONTH counts from 0, so the
        // weekday is used directly while the month gets one added. Both name arrays are therefore
        // indexed from 1.
        String dateStr = AppUtils.SHORT_WEEKDAY_NAMES[c.get(Calendar.DAY_OF_WEEK)] + " " + c.get(Calendar.DATE) + " " + AppUtils.SHORT_MONTH_NAMES[c.get(Calendar.MONTH) + 1];
        // A date in another year, past or future, gets its four-digit year after the month name.
        if (c.get(Calendar.YEAR) != currentYear) {
            dateStr += " " + c.get(Calendar.YEAR);
        }

        if (addDifference) {
            // The difference runs from today to the given date, so its sign and size depend on
            // AppUtils.daysBetween, and formatRelativeDays turns it into the bracketed text.
            difference = AppUtils.daysBetween(currentTime, c.getTimeInMillis());
            // The bracketed relative text is appended to dateStr and the combined string is
            // returned.
            return dateStr += " (" + DateTimeUtils.formatRelativeDays(difference) + ")";
        } else {
            return dateStr;
        }
    }

    @Override
    public void onConfirmed(int requestCode) {

    }

    @Override
    public void onDialogCancelled(int requestCode) {

    }
}
