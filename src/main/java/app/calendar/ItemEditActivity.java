/*
 * Shared base for screens that add or edit a stored item, keeping its tags and image paths as text
 * and mirroring them in chips and image rows. Subclasses read launch extras with readExtras, then
 * call initTagInput and initImagePicker to bind views before addTag, addImage and
 * addImagesFromText run, because those use tagInput, tagChips and imageLayout. Tags live in
 * tagsText as "#tag#" runs and image paths in imagesText one per line; the remove buttons edit
 * those strings directly. writeItem inserts or updates a row depending on itemId, and quick mode
 * refreshes the items widget when the screen is destroyed.
 */
package app.calendar;

import androidx.appcompat.app.AppCompatActivity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import dc7.PM.R;
import dc7.PM.Widget_Items;

import java.io.File;

/**
 * Base activity for adding and editing items
 */
public abstract class ItemEditActivity extends AppCompatActivity {

    /**
     * 0 means a new item, which writeItem inserts with a fresh uid instead of updating.
     */
    public int itemId = 0;
    public boolean copyMode = false;
    public boolean quickMode = false;
    public String sharedText = "";
    public String sharedSubject = "";

    public FlexboxLayout imageLayout;
    public AutoCompleteTextView tagInput;
    public ChipGroup tagChips;

    /**
     * Tags are concatenated as "#a##b#", each wrapped in its own pair of #, so a lookup for "#a#"
     * cannot match inside "#ab#".
     */
    public String tagsText = "";
    /**
     * Image paths, each preceded by a newline, so the text begins with a newline once the first
     * path is added.
     */
    public String imagesText = "";

    /**
     * Empty tags are ignored without clearing the input. A duplicate is not added again but still
     * clears the input and hides the keyboard. With save set, the tag is upserted into item_tags
     * for itemType: an update by summary and type runs first, and a row is inserted only when that
     * changed nothing, so a tag is stored once per type.
     */
    public static void addTag(ItemEditActivity activity, String tag, boolean save, int itemType) {
        if (!tag.equals("")) {
            if (!activity.tagsText.contains("#" + tag + "#")) {
                activity.tagsText += "#" + tag + "#";
                activity.addTagChips("#" + tag + "#");
                if (save) {
                    final Context context = activity.getApplicationContext();
                    final ContentValues values = new ContentValues();
                    values.put("summary", tag);
                    values.put("item_type", itemType);
                    final SQLiteOpenHelper openHelper =
                            new ItemDatabase.DatabaseHelper(context);
                    final SQLiteDatabase db =
                            openHelper.getWritableDatabase();
                    final long result =
                            db.update("item_tags", values, "summary=?" +
                                    " AND item_type=" + itemType, new String[]{tag});
                    if (result == 0) {
                        db.insert("item_tags", null, values);
                    }
                    openHelper.close();
                }
            }
            activity.tagInput.setText("");
            InputMethodManager inputManager = (InputMethodManager)
                    activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(activity.tagInput.getWindowToken(), 0);
        }
    }

    public void addTagChips(String tagsText) {
        // Splitting "#a##b#" on # gives "", "a", "", "b"; the empty pieces are skipped, leaving
        // one chip per tag.
        for (final String tag : tagsText.split("#")) {
            if (!tag.equals("")) {
                final Chip chip = new Chip(this, null);
                chip.setText("#" + tag);
                chip.setCloseIconVisible(true);
                chip.setOnCloseIconClickListener(new Chip.OnClickListener() {
                    public void onClick(View view) {
                        // Removing a chip also cuts its "#tag#" run out of tagsText so the text
                        // and the chips stay in step.
                        ItemEditActivity.this.tagsText =
                                ItemEditActivity.this.tagsText.replace("#" + tag + "#", "");
                        ItemEditActivity.this.tagChips.removeView(view);
                    }
                });
                tagChips.addView(chip);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // 170 is the request code the picker button in initImagePicker starts with.
        if (requestCode == 170 && resultCode == RESULT_OK) {
            final Context context = getApplicationContext();
            Uri imageFileUri = intent.getData();
            final String[] fileColumn = {MediaStore.Images.Media.DATA};
            Cursor cursor = context.getContentResolver()
                    .query(imageFileUri, fileColumn, null, null, null);
            String filePath = "";
            // With no row, filePath stays empty and fails the extension check below.
            if (cursor.moveToNext()) {
                final int columnIndex = cursor.getColumnIndex(fileColumn[0]);
                filePath = cursor.getString(columnIndex);
            }
            cursor.close();
            // Only image files are accepted
            final int dotIndex = filePath == null ? -1 : filePath.lastIndexOf(".");
            final String extension = dotIndex < 0 ? "" : filePath.substring(dotIndex);
            // The extension keeps its dot and is compared ignoring case, so "IMG.JPG" passes.
            if (extension.equalsIgnoreCase(".bmp") || extension.equalsIgnoreCase(".gif")
                    || extension.equalsIgnoreCase(".jpg") || extension.equalsIgnoreCase(".jpeg")
                    || extension.equalsIgnoreCase(".png")) {
                onImagePicked(filePath);
            }
        }
    }

    public abstract void onImagePicked(String path);

    public void addImage(String filePath) {
        // Empty paths and paths already in imagesText are skipped. Whole lines are compared, so a
        // path that ends another stored path is still added.
        if (!filePath.equals("") && !("\n" + imagesText + "\n").contains("\n" + filePath + "\n")) {
            addImageView(filePath);
            // Concatenating a newline before the path keeps the one-path-per-line form the remove
            // listener and addImagesFromText rely on.
            imagesText = imagesText.concat("\n").concat(filePath);
        }
    }

    /**
     * Builds one removable preview row whose view tag holds the path; it does not change
     * imagesText itself, so addImage appends the path separately.
     */
    public final void addImageView(final String filePath) {
        final File imageFile = new File(filePath);
        final View imageView = LayoutInflater
                .from(this).inflate(R.layout.list_item__image, null, false);
        imageView.setTag(filePath);
        // A missing file still gets a row with its remove button, only without a preview; the
        // bitmap is loaded with 96 dp converted to pixels as its size argument.
        if (imageFile.exists()) {
            final ImageView image = imageView
                    .findViewById(R.id.list_item_image__image);
            image.setImageBitmap(AppUtils
                    .loadScaledBitmap(filePath, AppUtils.dpToPx(this, 96)));
        }
        final ImageView remove = imageView
                .findViewById(R.id.list_item_image__remove);
        remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only this path's whole line is removed, leaving a newline; empty lines are
                // skipped when the text is read back.
                imagesText = ("\n" + imagesText + "\n")
                        .replace("\n" + imageView.getTag().toString() + "\n", "\n");
                imageLayout.removeView(imageView);
            }
        });
        imageLayout.addView(imageView);
    }

    public void addImagesFromText(String pathsText) {
        // Without the read permission no rows are built at all; empty lines from removed paths are
        // skipped.
        if (AppUtils.READ_STORAGE_PERMISSION.isGranted()) {
            for (final String filePath : pathsText.split("\n")) {
                if (!filePath.equals("")) {
                    addImageView(filePath);
                }
            }
        }
    }

    public void initImagePicker() {
        imageLayout = findViewById(R.id.lay_image_layCurrent);
        ImageButton imagePickButton = findViewById(R.id.lay_image_cmdImagePick);
        // Picking works only with the read permission; otherwise the button is disabled and gets
        // no listener.
        if (AppUtils.READ_STORAGE_PERMISSION.isGranted()) {
            imagePickButton.setEnabled(true);
            imagePickButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivityForResult(new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 170);
                }
            });
        } else {
            imagePickButton.setEnabled(false);
        }
    }

    public void initTagInput(final int itemType) {
        // Setup tag input field
        tagInput = findViewById(R.id.item_edit_tags_txtNew);
        // Suggestions are the stored tags for this item type, sorted by summary and read once when
        // the input is set up.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_dropdown_item_1line,
                ItemDatabase.queryColumnValues(getApplicationContext(),

                        "SELECT summary FROM item_tags" +
                                " WHERE item_type=" + itemType +
                                " ORDER BY summary", "summary"));
        tagInput.setAdapter(adapter);
        tagInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                final String item = adapterView.getItemAtPosition(position).toString();
                // Suggestions come from item_tags already, so they are added without saving.
                addTag(ItemEditActivity.this, item, false, itemType);
            }
        });
        // Setup chip group
        tagChips = findViewById(R.id.item_edit_tags_layCurrent);
        // Setup tag add button
        ImageButton tagAddButton = findViewById(R.id.item_edit_tags_cmdAdd);
        tagAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String text = tagInput.getText().toString()
                        .replaceAll("[\\p{Punct}\\p{Blank}]", "");
                addTag(ItemEditActivity.this, text, true, itemType);
            }
        });
    }

    /**
     * Each field keeps its default unless its key is present; "copy" must be "Y" and "mode" must
     * be "Q" for the flags to be set.
     */
    public void readExtras(Bundle extras) {
        if (extras != null) {
            if (extras.containsKey("_id")) {
                itemId = extras.getInt("_id", 0);
            }
            if (extras.containsKey("copy")) {
                copyMode = extras.getString("copy").equals("Y");
            }
            if (extras.containsKey("mode")) {
                quickMode = extras.getString("mode").equals("Q");
            }
            if (extras.containsKey("shared_text")) {
                sharedText = extras.getString("shared_text");
            }
            if (extras.containsKey("shared_subject")) {
                sharedSubject = extras.getString("shared_subject");
            }
        }
    }

    public void applySoftInputMode(int addTitleRes, int editTitleRes) {
        // New items and copies show the add title with the default keyboard behavior; editing an
        // existing item shows the edit title with the keyboard hidden at start.
        if (itemId == 0 || copyMode) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
            getSupportActionBar().setTitle(addTitleRes);
        } else {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            getSupportActionBar().setTitle(editTitleRes);
        }
    }

    /**
     * Saves values to table: a new row with a new uid when itemId is 0, else an update of row
     * itemId. Returns the result intent, which holds a new row's _id as "item_id".
     */
    public Intent writeItem(String table, ContentValues values) {
        final Intent result = new Intent();
        final SQLiteOpenHelper openHelper = new ItemDatabase.DatabaseHelper(this);
        final SQLiteDatabase db = openHelper.getWritableDatabase();
        if (itemId == 0) {
            values.put("uid", DateTimeUtils.generateUuid());
            final long rowId = db.insert(table, null, values);
            // insert returns -1 on failure, and then the intent carries no item_id.
            if (rowId > 0) {
                result.putExtra("item_id", (int) rowId);
            }
        } else {
            db.update(table, values, "_id=?", new String[]{String.valueOf(itemId)});
        }
        openHelper.close();
        return result;
    }

    /**
     * Scans every entry and returns the last one equal to value, or 0 when none matches, so an
     * unknown value selects the first entry.
     */
    public int findSpinnerPosition(Spinner spinner, String value) {
        int selectedItem = 0;
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).equals(value)) {
                selectedItem = i;
            }
        }
        return selectedItem;
    }

    @Override
    public void onDestroy() {
        // Quick mode schedules an items widget refresh at the next second tick as this screen
        // closes.
        if (quickMode) {
            AppUtils.scheduleWidgetRefresh(this, Widget_Items.class,
                    AppUtils.nextSecondTick());
        }
        super.onDestroy();
    }
}
