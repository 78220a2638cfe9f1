/*
 * Lets the user drag the items of one day into a new order and saves that order as sort_order2.
 * onCreate finds the uid_header of the row passed as _id and loads every travel_items row with
 * that header, except the one whose uid equals the header, into SortOrderAdapter as "id|..."
 * strings. Dragging reorders adapter.items, and save numbers that list from 1 in its final order.
 */
package dc7.PM;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.calendar.ItemDatabase;

import base.BaseActivity;

import java.util.ArrayList;
import java.util.Calendar;

public class Travel_Edit_SortOrder extends BaseActivity {
    /**
     * adapter.items is the list that drags reorder and save reads.
     */
    public SortOrderAdapter adapter;
    public ItemTouchHelper itemTouchHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.item_edit__sortorder);

        // Get Extras
        Bundle extras = getIntent().getExtras();
        int itemId = 0;
        // Without an _id extra, itemId stays 0.
        if (extras != null && extras.containsKey("_id")) itemId = extras.getInt("_id", 0);

        RecyclerView listItems = findViewById(R.id.item_edit__sortorder__list_items);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        listItems.setLayoutManager(layoutManager);
        DividerItemDecoration dividerItemDecorationListItems = new DividerItemDecoration(listItems.getContext(), layoutManager.getOrientation());
        listItems.addItemDecoration(dividerItemDecorationListItems);
        listItems.setHasFixedSize(true);

        //Get Day Items
        ArrayList<String> rows = new ArrayList<>();
        Context ctx = Travel_Edit_SortOrder.this;
        ItemDatabase.DatabaseHelper openHelper = new ItemDatabase.DatabaseHelper(ctx);
        SQLiteDatabase db = openHelper.getReadableDatabase();

        String sql =  "SELECT uid_header FROM travel_items WHERE _id=" + Integer.toString(itemId);
        Cursor c = db.rawQuery(sql, null);
        String uidHeader = "";
        if (c.moveToNext()){
            // If no row has that _id, uidHeader stays "" and the query below uses it as is.
            uidHeader = c.getString(0);
        }
        c.close();

        // The header is bound twice: once to select the day's rows, once to leave out the row
        // whose uid is the header itself.
        sql =  "SELECT _id, item_type, summary FROM travel_items " +
                "WHERE uid_header=? " +
                "AND uid<>? " +
                "ORDER BY sort_order2, _id;";
        c = db.rawQuery(sql, new String[]{uidHeader, uidHeader});
        String row = "";
        while(c.moveToNext()) {
            // Example: _id 15, item_type X and summary Museum give "15|XMuseum"; save reads back
            // only the text before the first '|'.
            row = c.getString(c.getColumnIndex("_id")) + "|" +
                    c.getString(c.getColumnIndex("item_type")) +
                    c.getString(c.getColumnIndex("summary"));
            rows.add(row);
        }
        c.close();
        openHelper.close();
        adapter = new SortOrderAdapter(rows, new SortOrderAdapter.Listener() {
        });

        //Attach item touch helper
        ItemTouchHelper.Callback callback = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
                final int fromPos = source.getAdapterPosition();
                final int toPos = target.getAdapterPosition();
                // Moves the entry, as notifyItemMoved moves the row, so the rows in between shift
                // by one in the data as on screen.
                adapter.items.add(toPos, adapter.items.remove(fromPos));
                adapter.notifyItemMoved(fromPos, toPos);
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
            }
        };

        itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(listItems);

        //Attach adapter to list
        listItems.setAdapter(adapter);
    }

    @Override // Menu Stuff
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.item_edit, menu);
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.mnuItemEdit_Save) {
            ItemDatabase.DatabaseHelper openHelper = new ItemDatabase.DatabaseHelper(Travel_Edit_SortOrder.this);
            SQLiteDatabase db = openHelper.getWritableDatabase();
            // Positions start at 1: three rows get sort_order2 1, 2 and 3 in list order.
            int counter = 1;
            for (String s : adapter.items) {
                String itemId = s.substring(0, s.indexOf("|"));
                // The sort_order2<>counter condition skips rows already at that position, so their
                // last_updated is left alone.
                String sql = "UPDATE travel_items SET sort_order2=" + Integer.toString(counter)
                        + ", last_updated=" + Calendar.getInstance().getTimeInMillis()
                        + " WHERE _id=" + itemId + " AND sort_order2<>" + counter + ";";
                db.execSQL(sql);
                counter++;
            }
            openHelper.close();
            // RESULT_OK is set even when no row changed.
            setResult(RESULT_OK);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
