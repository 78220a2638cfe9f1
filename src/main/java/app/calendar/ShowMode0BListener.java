package app.calendar;

import android.view.View;

import dc7.PM.Calendar_Main;

/**
 * Makes the same call as ShowMode0Listener: the stored row id with the fixed item type 0.
 */
public class ShowMode0BListener implements View.OnClickListener {
    public final Calendar_Main calendar;
    public final int rowId;

    public ShowMode0BListener(Calendar_Main calendar, int rowId) {
        this.calendar = calendar;
        this.rowId = rowId;
    }

    @Override
    public void onClick(View view) {
        Calendar_Main.showItemPreview(calendar, rowId, 0);
    }
}
