package dc7.PM;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.calendar.AppUtils;
import app.calendar.ItemDatabase;

import base.BaseActivity;

/**
 * Detail screen for a single item.
 *
 * <p>Reads the item type and ID from the incoming intent and passes them to
 * {@link Item_View_fragment}.
 */

public class Item_View extends BaseActivity implements ConfirmDialog.DialogCallback {


    /**
     * -1 and 0 mean no item type or id was supplied.
     */
    public int     itemType    = -1;
    public int     itemId      = 0;
    public boolean setReturnResult  = false;

    // ── ConfirmDialog callbacks ───────────────────────────────────────────────────

    /**
     * An empty implementation that does nothing.
     * @param requestCode The request code provided when showing the dialog.
     */

    @Override
    public void onDialogCancelled(int requestCode) {}

    /**
     * On confirmation of request 10, cancels the item's alerts, deletes the item
     * from the database and closes the screen.
     *
     * @param requestCode The request code provided when showing the dialog.
     */

    @Override
    public void onConfirmed(int requestCode) {
        // Request 10 is the delete confirmation; other codes are ignored.
        if (requestCode==10) {

            // Only these item types have alerts to remove
            switch (itemType) {
                // Alerts are removed before the row is deleted. Types 4 and any others have none
                // to remove.
                case 0:    Main_Service.removeAlert(this, 0, itemId); break;
                case 1:    Main_Service.removeAlert(this, 1, itemId); break;
                case 2:    Main_Service.removeAlert(this, 2, itemId); break;
                case 3:    Main_Service.removeAlert(this, 3, itemId); break;
                case 5:    Main_Service.removeAlert(this, 5, itemId); break;
            }

            SQLiteOpenHelper databaseHelper = new  ItemDatabase.DatabaseHelper(getApplicationContext());
            SQLiteDatabase sqLiteDatabase = databaseHelper.getWritableDatabase();
            // The table is chosen by itemType, so the same screen deletes any item kind.
            sqLiteDatabase.delete(ItemDatabase.getTableName(itemType), "_id=" + itemId, null);
            databaseHelper.close();

            if (setReturnResult) setResult(RESULT_OK);
            finish();
        }

    }

    // ── Activity result ───────────────────────────────────────────────────────────

    /**
     * Refreshes the shown item after returning from another screen, and passes
     * a successful edit result on to the caller when asked to.
     * @param requestCode The integer request code originally supplied to
     *                    startActivityForResult(), allowing you to identify who this
     *                    result came from.
     * @param resultCode The integer result code returned by the child activity
     *                   through its setResult().
     * @param data An Intent, which can return result data to the caller
     *               (various data can be attached to Intent "extras").
     */

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 40 refreshes whatever the result. Request 70 refreshes only on RESULT_OK and
        // passes the success on to the caller when set_return_result was requested.
        // Request 50 (the item is gone) refreshes too, so the fragment shows it as not found.
        if (requestCode == 40 || requestCode == 50) {
            showItemFragment(false);
        } else if (requestCode == 70) {
            if (resultCode==RESULT_OK) {
                showItemFragment(false);
                if (setReturnResult) setResult(RESULT_OK);
            }
        }
    }

    // ── Fragment setup ────────────────────────────────────────────────────────────

    /**
     * <p>Also called from {@link #onNewIntent(Intent)} to swap in a new item;
     * any previous {@code Item_View_fragment} is replaced.
     * @param bSetItemArguments Indicates to update the item arguments (itemType and itemId) from the intent extras.
     */

    public final void showItemFragment(boolean bSetItemArguments) {

        // False keeps the current itemType and itemId and simply rebuilds the preview.
        if (bSetItemArguments) {  // if supposed to update arguments, then do so
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // Missing extras fall back to the same defaults as a missing bundle.
                itemType = extras.getInt("ItemType", -1);
                itemId = extras.getInt("ItemID", 0);
                setReturnResult = extras.getBoolean("set_return_result", false);
            } else {
                itemType = -1;
                itemId = 0;
                setReturnResult = false;
            }
        }
        Item_View_fragment fragment = new Item_View_fragment();
        fragment.setItemArgs(itemType, itemId, false, true);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction t = fm.beginTransaction();
        // replace ensures only one preview fragment occupies main_preview.
        t.replace(R.id.main_preview, fragment); // Add or replace preview
        t.commit();
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────────────
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.item_view);
        Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        this.setToolbar(toolbar);
        AppUtils.READ_STORAGE_PERMISSION.refresh(getApplicationContext());
        showItemFragment(true);
    }

    /**
     * Schedules a widget refresh so they stay synced with changes made
     * while the detail screen was open.
     */

    @Override
    public void onDestroy() {
        // Both widgets are refreshed on leaving, since the item may have been edited or deleted
        // here.
        AppUtils.scheduleWidgetRefresh(getApplicationContext(), Widget_Items.class, AppUtils.nextSecondTick());
        AppUtils.scheduleWidgetRefresh(getApplicationContext(), Widget_Countdown.class, AppUtils.nextSecondTick());
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Must precede showItemFragment(true), which reads its extras from getIntent().
        setIntent(intent);
        showItemFragment(true);
    }


}
