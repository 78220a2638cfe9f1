package app.calendar;

import android.view.View;

import dc7.PM.Calendar_Main;

/**
 * On click, passes the stored mode and the fixed value 8 to Calendar_Main.showItemPreview.
 */
public class ShowMode8Listener implements View.OnClickListener {
    public final Calendar_Main calendar;
    public final int mode;

    public ShowMode8Listener(Calendar_Main calendar, int showMode) {
        this.calendar = calendar;
        this.mode = showMode;
    }

    @Override
    public void onClick(View view) {
        Calendar_Main.showItemPreview(calendar, mode, 8);
    }
}
