package app.calendar;

import android.view.View;

import dc7.PM.Calendar_Main;

/**
 * On click, passes the stored row id and the fixed item type 7 to Calendar_Main.showItemPreview.
 */
public class ShowTravelPreviewListener implements View.OnClickListener {
    public final Calendar_Main calendar;
    public final int rowId;

    public ShowTravelPreviewListener(Calendar_Main calendar, int rowId) {
        this.calendar = calendar;
        this.rowId = rowId;
    }

    @Override
    public void onClick(View view) {
        Calendar_Main.showItemPreview(calendar, rowId, 7);
    }
}
