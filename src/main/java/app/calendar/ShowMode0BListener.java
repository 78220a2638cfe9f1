package app.calendar;

import android.view.View;

import dc7.PM.Calendar_Main;

/**
 * Makes the same call as ShowMode0Listener: the stored mode with the fixed value 0.
 */
public class ShowMode0BListener implements View.OnClickListener {
    public final Calendar_Main calendar;
    public final int mode;

    public ShowMode0BListener(Calendar_Main calendar, int showMode) {
        this.calendar = calendar;
        this.mode = showMode;
    }

    @Override
    public void onClick(View view) {
        Calendar_Main.showItemPreview(calendar, mode, 0);
    }
}
