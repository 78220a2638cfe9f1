/*
 * Edits one row of travel_items: onCreate loads the row when itemId is non-zero, and the save menu
 * writes the form back with an insert or an update. A non-header item can be moved to another day
 * of the same parent. The pick button lists that parent's 'H' rows in a ChoiceDialog, and
 * onChoiceSelected stores the chosen row's uid_header in uidHeader and its text in dayLabel. Save
 * compares uidHeader with originalUidHeader and, only when they differ, places the item after the
 * last item of the new day. A second button fills the latitude and longitude fields from a
 * "lat,lng" pair on the clipboard.
 */
package dc7.PM;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.calendar.AppUtils;
import app.calendar.DateTimeUtils;
import app.calendar.EditorUtils;
import app.calendar.ItemDatabase;
import app.calendar.ItemEditActivity;

import java.util.ArrayList;
import java.util.Calendar;

public class Travel_Edit extends ItemEditActivity implements ChoiceDialog.ChoiceListener {
    public static final int NO_VALUE = 0;

    /**
     * Taken from uid_parent of the loaded row and used to list the days to pick from; while it is
     * null the pick button does nothing.
     */
    public String parentUid = null;
    /**
     * Compared with uidHeader on save to tell whether the user picked a different day. Both stay
     * "" for a new item.
     */
    public String originalUidHeader = "";
    /**
     * Day key the item is saved under: loaded from uid_header, replaced by onChoiceSelected, and
     * written on save only if it differs from originalUidHeader.
     */
    public String uidHeader = "";

    //Views
    public TextView dayLabel;
    public ImageButton pickButton;
    public EditText summary;
    public CheckBox flagged;
    public Spinner statusSpinner;
    public EditText notes;
    public AutoCompleteTextView contactName;
    public EditText contactPhone;
    public EditText contactEmail;
    public EditText contactWebsite;
    public EditText contactAddress;
    public EditText contactLat;
    public EditText contactLng;
    public CheckBox showOnMap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.item_edit_travel);

        Bundle extras = getIntent().getExtras();
        readExtras(extras);

        dayLabel= findViewById(R.id.item_edit_travel_lblItemDay);

        pickButton = findViewById(R.id.item_edit_travel_cmdItemPick);
        pickButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each option is built as "id|summary2". onChoiceSelected splits it at the first
                // '|'.
                if (parentUid != null) {
                    Context ctx = getApplicationContext();
                    ArrayList<String> result = new ArrayList<>();
                    ItemDatabase.DatabaseHelper openHelper = new ItemDatabase.DatabaseHelper(ctx);
                    SQLiteDatabase db = openHelper.getReadableDatabase();
                    String sql =  "SELECT _id, summary2 " +
                            "FROM travel_items WHERE item_type='H' " +
                            "AND uid_parent=? " +
                            "ORDER BY sort_order, sort_order2, _id";
                    // parentUid is bound as a parameter; only the day header rows ('H') of that
                    // parent are listed, ordered by sort_order, then sort_order2, then _id.
                    Cursor c = db.rawQuery(sql, new String[]{parentUid});
                    while (c.moveToNext()) {
                        String id = c.getString(c.getColumnIndex("_id"));
                        String summary = c.getString(c.getColumnIndex("summary2"));
                        // Example: _id 12 with summary2 "Day 2" gives the option "12|Day 2".
                        result.add(id + "|" + summary);
                    }
                    c.close();
                    // The helper is closed before the dialog opens, since the options are already
                    // copied into result.
                    openHelper.close();

                    // Request code 10 must match the check in onChoiceSelected.
                    ChoiceDialog dayDialog = ChoiceDialog.newInstance(10, R.string.DIALOG_TITLE_ChooseDay, result, R.string.DIALOG_MESSAGE_NoItemsFound);
                    dayDialog.show(getSupportFragmentManager(), null);
                }
            }
        });

        //Inputs
        summary = findViewById(R.id.travel_edit_txtSummary);
        flagged = findViewById(R.id.item_edit_flagged);
        statusSpinner = findViewById(R.id.travel_edit_cboStatus);
        notes = findViewById(R.id.travel_edit_txtNotes);
        contactName = findViewById(R.id.item_edit_contact_details_txtName);
        contactPhone = findViewById(R.id.item_edit_contact_details_txtPhone);
        contactEmail = findViewById(R.id.item_edit_contact_details_txtEmail);
        contactWebsite = findViewById(R.id.item_edit_contact_details_txtWebsite);
        contactAddress = findViewById(R.id.item_edit_contact_details_txtAddress);
        contactLat = findViewById(R.id.item_edit_contact_details_txtPosLat);
        contactLng = findViewById(R.id.item_edit_contact_details_txtPosLng);
        showOnMap = findViewById(R.id.dive_edit_chkShowOnMap);

        ImageButton coordinateUtilities = findViewById(R.id.item_edit_contact_details_coordinate_options);
        coordinateUtilities.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ok turns true only after both coordinates parse; every other path, including a
                // caught exception, ends in the toast below.
                boolean ok = false;
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                try {
                    // Throws, and is caught below, when the clipboard has no clip or its first
                    // item has no text, so those cases also show the toast.
                    String copiedText = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
                    // Exactly one comma is needed: "48.85, 2.35" splits into two parts that trim
                    // to "48.85" and "2.35", while "1,2,3" or a single number is rejected.
                    String[] parts = copiedText.split(",");
                    if (parts.length == 2) {
                        String lat = parts[0].trim();
                        String lng = parts[1].trim();
                        double latitude = AppUtils.parseDoubleOrDefault(lat, 999.9);
                        double longitude = AppUtils.parseDoubleOrDefault(lng, 999.9);
                        // Each value is checked by its text form against 999.9, the default given
                        // to parseDoubleOrDefault, so a clipboard that itself holds 999.9 is
                        // rejected as well.
                        if (!(latitude + "").equals("999.9") && !(longitude + "").equals("999.9")) {
                            // The fields get the parsed doubles as text, not the clipboard
                            // strings, so "2.350" is written as "2.35".
                            contactLat.setText(latitude + "");
                            contactLng.setText(longitude + "");
                            ok = true;
                        }
                    }
                }
                catch (Exception ex) {
                    //Do nothing
                }
                if (!ok) {
                    Toast.makeText(getApplicationContext(), "Clipboard contents not in correct format", Toast.LENGTH_SHORT).show();
                }
            }
        });

        initTagInput(7);
        initImagePicker();

        applySoftInputMode(R.string.ITEM_Travel_Add, R.string.ITEM_Travel_Edit);

        // itemId comes from readExtras; 0 means a new item, so the form starts empty and save
        // inserts.
        if (itemId != 0) {
            ItemDatabase.DatabaseHelper openHelper = new ItemDatabase.DatabaseHelper(this);
            SQLiteDatabase db = openHelper.getReadableDatabase();
            String sql = "SELECT * FROM travel_items WHERE _id=" + itemId;
            Cursor c = db.rawQuery(sql, null);
            // A row deleted meanwhile leaves nothing to edit, so the screen closes unsaved.
            if (!c.moveToNext()) {
                c.close();
                openHelper.close();
                finish();
                return;
            }

            // Day header rows cannot be moved to another day, so they lose the pick button; other
            // rows keep it.
            if (c.getString(c.getColumnIndex("item_type")).equals("H")) {
                pickButton.setVisibility(View.GONE);
            }
            else {
                pickButton.setVisibility(View.VISIBLE);
            }

            parentUid = c.getString(c.getColumnIndex("uid_parent"));
            // Both take the same value so save sees no change of day until onChoiceSelected
            // replaces uidHeader.
            uidHeader = originalUidHeader = c.getString(c.getColumnIndex("uid_header"));
            dayLabel.setText(c.getString(c.getColumnIndex("summary2")));
            summary.setText(c.getString(c.getColumnIndex("summary")));
            flagged.setChecked(c.getInt(c.getColumnIndex("flagged")) == 1);
            // status_text is matched back to a spinner entry by findSpinnerPosition; save stores
            // the text of the selected entry.
            statusSpinner.setSelection(findSpinnerPosition(statusSpinner, c.getString(c.getColumnIndex("status_text"))));
            // The notes column is turned to plain text for editing; save writes it back through
            // putEditLines.
            notes.setText(DateTimeUtils.htmlToText(c.getString(c.getColumnIndex("notes"))));
            contactName.setText(c.getString(c.getColumnIndex("contact_name")));
            contactPhone.setText(c.getString(c.getColumnIndex("contact_phone")));
            contactEmail.setText(c.getString(c.getColumnIndex("contact_email")));
            contactWebsite.setText(c.getString(c.getColumnIndex("contact_website")));
            contactAddress.setText(c.getString(c.getColumnIndex("contact_address")));
            contactLat.setText(c.getString(c.getColumnIndex("contact_pos_lat")));
            contactLng.setText(c.getString(c.getColumnIndex("contact_pos_lng")));
            showOnMap.setChecked(c.getInt(c.getColumnIndex("show_on_map")) == 1);

            // tagsText and imagesText hold the raw column values that save normalizes and writes
            // back; the chips and images shown are built from the same strings.
            tagsText = c.getString(c.getColumnIndex("item_tags"));
            addTagChips(c.getString(c.getColumnIndex("item_tags")));
            String itemImages = c.getString(c.getColumnIndex("item_image"));
            imagesText = itemImages;
            addImagesFromText(itemImages);

            c.close();
            openHelper.close();
        }
    }

    @Override // Menu Stuff
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.item_edit, menu);
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //Back Button
        if (item.getItemId() == android.R.id.home) {
            // Leaves without saving and without setting a result.
            finish();
            return true;
        }
        else if (item.getItemId() == R.id.mnuItemEdit_Save) {
            ContentValues values = new ContentValues();

            // Runs only after a different day was picked; uid_header is put first so it is written
            // even if the lookups below find nothing.
            if (!originalUidHeader.equals(uidHeader)) {
                //Reset values to last sort order in case uid_header has changed
                values.put("uid_header", uidHeader);
                int lastItemId = 0;
                ItemDatabase.DatabaseHelper openHelper = new ItemDatabase.DatabaseHelper(this);
                SQLiteDatabase db = openHelper.getReadableDatabase();
                // Finds the item of the new day with the highest sort_order2; with none,
                // lastItemId stays 0 and the second query looks for _id 0.
                String sql = "SELECT _id " +
                        "FROM travel_items WHERE uid_header=? " +
                        "ORDER BY sort_order2 DESC LIMIT 1";
                Cursor cursor = db.rawQuery(sql, new String[]{uidHeader});
                if (cursor.moveToNext()) {
                    lastItemId = cursor.getInt(0);
                }
                cursor.close();
                sql = "SELECT * FROM travel_items WHERE _id=" + lastItemId;
                cursor = db.rawQuery(sql, null);
                // If no row matches, only uid_header joins the other form values, and the row
                // keeps its old summary2, item_date and ordering columns.
                if (cursor.moveToNext()) {
                    int colIndex = cursor.getColumnIndex("summary2");
                    values.put("summary2", cursor.getString(colIndex));
                    colIndex = cursor.getColumnIndex("item_date");
                    values.put("item_date", cursor.getLong(colIndex));
                    colIndex = cursor.getColumnIndex("sort_order");
                    values.put("sort_order", cursor.getLong(colIndex));
                    colIndex = cursor.getColumnIndex("sort_order2");
                    // The item copies that row's summary2, item_date and sort_order so it sorts
                    // with the new day, and lands right after it: a last sort_order2 of 5 gives 6.
                    values.put("sort_order2", cursor.getLong(colIndex) + 1);
                }
                cursor.close();
                openHelper.close();
            }

            values.put("summary", summary.getText().toString());
            // Stored as "1" or "0"; onCreate reads it back with getInt(...) == 1.
            values.put("flagged", flagged.isChecked() ? "1" : "0");
            values.put("status_text", statusSpinner.getSelectedItem().toString());
            EditorUtils.putEditLines(notes, values, "notes");
            values.put("contact_name", contactName.getText().toString());
            values.put("contact_phone", contactPhone.getText().toString());
            values.put("contact_email", contactEmail.getText().toString());
            // The website goes through stripUrl before storing, while onCreate shows the stored
            // value unchanged.
            values.put("contact_website", DateTimeUtils.stripUrl(contactWebsite.getText().toString()));
            values.put("contact_address", contactAddress.getText().toString());
            values.put("contact_pos_lat", contactLat.getText().toString());
            values.put("contact_pos_lng", contactLng.getText().toString());
            // show_on_map is 1 only when the box is checked and both coordinate fields are
            // non-empty; a checked box with a blank field stores 0.
            values.put("show_on_map", (showOnMap.isChecked()
                    && !contactLat.getText().toString().equals("")
                    && !contactLng.getText().toString().equals(""))
                    ? "1" : "0");
            // Tags and image lines are cleaned by normalizeTags and removeEmptyLines before
            // storing.
            values.put("item_tags", DateTimeUtils.normalizeTags(tagsText));
            // Epoch milliseconds of this save.
            values.put("last_updated", Calendar.getInstance().getTimeInMillis());
            values.put("item_image", DateTimeUtils.removeEmptyLines(imagesText));

            ItemDatabase.DatabaseHelper openHelper = new ItemDatabase.DatabaseHelper(this);
            SQLiteDatabase db = openHelper.getWritableDatabase();
            // itemId 0 inserts a new row; otherwise the row with that _id is updated with just the
            // columns in values.
            if (itemId == 0) {
                //Add New
                db.insert("travel_items", null, values);
            } else {
                //Update Single
                db.update("travel_items", values, "_id=" + itemId, null);
            }
            openHelper.close();

            // RESULT_OK tells the caller the row was written.
            setResult(RESULT_OK);
            finish();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onChoiceCancelled(int requestCode) {
        //Do Nothing
    }
    @Override
    public void onChoiceSelected(int requestCode, int optionCode, String value) {
        // Only request code 10, the day picker opened by pickButton, is handled; other codes are
        // ignored.
        if (requestCode == 10) {
            // Splits at the first '|': "12|Day 2" gives headerId "12" and the label "Day 2", and
            // any '|' inside the label stays in it.
            String headerId = value.substring(0, value.indexOf("|"));
            Context ctx = getApplicationContext();
            ItemDatabase.DatabaseHelper openHelper = new ItemDatabase.DatabaseHelper(ctx);
            SQLiteDatabase db = openHelper.getReadableDatabase();
            String sql =  "SELECT uid_header FROM travel_items WHERE _id=" + headerId;
            Cursor c = db.rawQuery(sql, null);
            // If the chosen header row is gone, uidHeader becomes "".
            String uidHeader = "";
            if (c.moveToNext()){
                uidHeader = c.getString(0);
            }
            c.close();
            openHelper.close();
            // Only the field and the label change here; nothing reaches the database until save.
            this.uidHeader = uidHeader;
            dayLabel.setText(value.substring(value.indexOf("|") + 1));
        }
    }

    @Override
    public void onImagePicked(String imagePath) {
        addImage(imagePath);
    }
}
