package dc7.PM;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import app.calendar.AppUtils;
import app.calendar.DateTimeUtils;
import app.calendar.ItemDatabase;
import app.calendar.ItemEditActivity;

import java.util.Calendar;

/**
 * Edit screen for one row of note_items. An itemId of 0 opens a blank form and saving inserts; any
 * other id loads that row and saving updates it. The group is the sort_order 1 to 9 under which
 * Main lists the note ("Group n").
 */
public class Note_Edit extends ItemEditActivity
{
    public EditText summaryText;
    public CheckBox flaggedBox;
    public TextView groupLabel;
    public EditText notesText;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.item_edit_note);

        // Extract the data
        readExtras(getIntent().getExtras());

        // Initialize
        summaryText = (EditText) findViewById(R.id.note_edit_txtSummary);
        flaggedBox = (CheckBox) findViewById(R.id.note_edit_chkFlagged);
        groupLabel = (TextView) findViewById(R.id.note_edit_lblSortOrder);
        notesText = (EditText) findViewById(R.id.note_edit_txtNotes);

        // Set group increase/decrease buttons. The group stays within 1 to 9, and text that
        // cannot be parsed counts as 5, the default group.
        ImageButton cmdGroupIncrease = (ImageButton) findViewById(R.id.note_edit_cmdSortIncrease);
        ImageButton cmdGroupDecrease = (ImageButton) findViewById(R.id.note_edit_cmdSortDecrease);
        cmdGroupIncrease.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                int group = AppUtils.parseIntOrDefault(groupLabel.getText().toString(), 5);
                if (group < 9) { group++; }
                groupLabel.setText(String.valueOf(group));
            }
        });
        cmdGroupDecrease.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                int group = AppUtils.parseIntOrDefault(groupLabel.getText().toString(), 5);
                if (group > 1) { group--; }
                groupLabel.setText(String.valueOf(group));
            }
        });

        initTagInput(4);
        initImagePicker();

        applySoftInputMode(R.string.ITEM_Note_Add, R.string.ITEM_Note_Edit);

        // Load the data
        if(this.itemId != 0)
        {
            ItemDatabase.DatabaseHelper dbHelper = new ItemDatabase.DatabaseHelper(Note_Edit.this);
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor c = db.rawQuery("SELECT * FROM note_items WHERE _id=?", new String[]{String.valueOf(this.itemId)});
            // A row deleted meanwhile leaves nothing to edit, so the screen closes unsaved.
            if (!c.moveToNext()) { c.close(); dbHelper.close(); finish(); return; }

            // In copy mode, reset the id so that saving inserts a new record
            if(this.copyMode) { this.itemId = 0; }

            // Set values in the form
            summaryText.setText(c.getString(c.getColumnIndex("summary")));
            flaggedBox.setChecked((c.getInt(c.getColumnIndex("flagged")) == 1));
            groupLabel.setText(String.valueOf(c.getInt(c.getColumnIndex("sort_order"))));
            // Notes are stored as HTML and shown as plain text.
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
            flaggedBox.setChecked(false);
            groupLabel.setText("5");
            // Quick mode fills the blank summary and notes with the shared subject and text.
            if(this.quickMode)
            {
                summaryText.setText(this.sharedSubject);
                notesText.setText(this.sharedText);
            }
        }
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
            // Prepare values to insert
            ContentValues values = new ContentValues();
            values.put("summary", summaryText.getText().toString());
            values.put("flagged", flaggedBox.isChecked() ? "1" : "0");
            values.put("notes", DateTimeUtils.textToHtml(notesText.getText().toString()));
            values.put("sort_order", AppUtils.parseIntOrDefault(groupLabel.getText().toString(), 5));
            values.put("item_tags", DateTimeUtils.normalizeTags(tagsText));
            values.put("item_image", DateTimeUtils.removeEmptyLines(imagesText));
            values.put("last_updated", Calendar.getInstance().getTimeInMillis());

            // Write the item. Notes have no alerts, so there is nothing to reschedule.
            setResult(RESULT_OK, writeItem("note_items", values));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onImagePicked(String imagePath) {
        addImage(imagePath);
    }
}
