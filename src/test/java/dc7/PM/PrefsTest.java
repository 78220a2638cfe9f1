/*
 * Opens Settings from Main's menu, changes one setting at a time by tapping its row and picking
 * from its dialog, then builds a new Main or Calendar_Main to check the effect. Settings are
 * stored in the default shared preferences, which the next activity reads at start. The night-mode
 * test also changes AppCompat's process-wide static state, so it restores that state in a finally
 * block.
 */
package dc7.PM;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import app.calendar.AppUtils;
import app.calendar.ItemDatabase;

import java.lang.reflect.Field;
import java.util.Collection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PrefsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Opens Settings from Main's menu, as the user does, and returns the settings screen. */
    private Prefs openSettings() {
        // Main opens Settings with request code 140; the settings screen is built from the exact
        // intent Main started.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.mnuMain_Settings);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(140, started.requestCode);
        return Robolectric.buildActivity(Prefs.class, started.intent).setup().get();
    }

    /** Taps the setting with this key in the settings list. */
    private void tap(Prefs prefs, String key) {
        // Walks the adapter to find the Preference with this key, then clicks its row the way the
        // list would. It throws an AssertionError if no row has the key.
        ListView list = prefs.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof Preference && key.equals(((Preference) adapter.getItem(i)).getKey())) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                // Clicking a preference posts its dialog or toggle, so the looper is drained
                // before the caller looks for the result.
                shadowOf(getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no setting " + key);
    }

    /** Picks an entry in the open list dialog. */
    private void choose(int index) {
        // Acts on the most recent alert dialog, so it must follow the tap that opened that dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        shadowOf(getMainLooper()).idle();
    }

    private static boolean shows(View view, String text) {
        // Searches the view tree depth first for any TextView whose text contains the string; a
        // partial match counts.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    @Test
    public void startScreenChosenInSettingsOpensMainOnThatList() {
        Prefs prefs = openSettings();
        // The startup screen defaults to Tasks. Choosing entry 4 stores "4", and a Main started
        // without extras then opens list 4 with the Notes title.
        assertEquals("Tasks", prefs.findPreference("main_startup_screen").getSummary().toString());
        tap(prefs, "main_startup_screen");
        choose(4);
        assertEquals("4", PreferenceManager.getDefaultSharedPreferences(app).getString("main_startup_screen", ""));

        Main main = Robolectric.buildActivity(Main.class).setup().get();
        assertEquals(4, main.listType);
        assertEquals(app.getString(R.string.ITEM_Notes), main.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void notesSwitchedOffInSettingsLeaveTheTypeMenu() {
        // Tapping a check-box setting flips it, here switching notes off. In the new Main's type
        // menu, notes and dives are hidden while tasks stay visible.
        tap(openSettings(), "main_showitems_notes");
        Menu types = Robolectric.buildActivity(Main.class).setup().get().popupMenu.getMenu();
        assertFalse(types.findItem(R.id.menu_main_items_notes).isVisible());
        assertTrue(types.findItem(R.id.menu_main_items_tasks).isVisible());
        assertFalse(types.findItem(R.id.menu_main_items_dives).isVisible());
    }

    @Test
    public void tasksSwitchedOffInSettingsLeaveTheCalendar() {
        ItemDatabase db = new ItemDatabase(app);
        db.openDatabase(false);
        // The task is dated today so the calendar shows it before tasks are switched off. The
        // database is closed before the calendar opens its own connection.
        db.saveTaskItem(null, null, "Report", null, null, null, "" + AppUtils.todayMillis(), null, "1", null, 0, null, null, null, null, null);
        db.close();
        Activity calendar = Robolectric.buildActivity(Calendar_Main.class).setup().get();
        assertTrue(shows(calendar.getWindow().getDecorView(), "Report"));

        tap(openSettings(), "calendar_show_tasks");
        calendar = Robolectric.buildActivity(Calendar_Main.class).setup().get();
        assertFalse(shows(calendar.getWindow().getDecorView(), "Report"));
    }

    @Test
    public void nightModeChosenInSettingsAppliesAtStart() throws Exception {
        // A new night mode recreates every live AppCompat screen, and screens that earlier tests
        // left open belong to databases that are gone: forget them first.
        Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        delegates.setAccessible(true);
        ((Collection<?>) delegates.get(null)).clear();
        try {
            tap(openSettings(), "main_night_mode");
            // Entry 1 is applied as MODE_NIGHT_YES by the time Main starts.
            choose(1);
            Robolectric.buildActivity(Main.class).setup();
            assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        } finally {
            // The default night mode is static and process-wide, so it is reset here even when an
            // assertion fails.
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        }
    }
}
