/*
 * Drives the home-screen widgets through Robolectric's widget host: an items list widget, a
 * countdown widget and a next-alarm widget. Tests seed ItemDatabase directly, create widgets
 * through the shadow AppWidgetManager and open a configure screen with the host's
 * ACTION_APPWIDGET_CONFIGURE intent. They change its views, save through the menu and read the
 * widget's inflated views back from the host. Widget updates run on the main looper, so the
 * readers drain it first. Taps use performClick and read the started activity from the
 * application's shadow; refresh alarms are found in the shadow AlarmManager by provider class and
 * the refresh action.
 */
package dc7.PM;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.AlarmClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import app.calendar.AppUtils;
import app.calendar.DateTimeUtils;
import app.calendar.ItemDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * JUnit builds a new instance for each test, so these fields follow that test's application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow of the app's AppWidgetManager acts as the launcher: it creates widgets and
     * inflates their current RemoteViews for reading.
     */
    private final ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(app));

    /**
     * Each call opens a fresh ItemDatabase that the caller closes after writing, before any widget
     * reads the data.
     */
    private ItemDatabase open() {
        ItemDatabase db = new ItemDatabase(app);
        db.openDatabase(false);
        return db;
    }

    /** Adds a widget as the launcher does: created, then sized (the items widget counts rows from its height). */
    private int addWidget(Class<? extends android.appwidget.AppWidgetProvider> provider, int layout) {
        int id = host.createWidget(provider, layout);
        size(id);
        return id;
    }

    /**
     * Reports a max height of 200 through updateAppWidgetOptions, which delivers an
     * options-changed update to the provider as a launcher resize would.
     */
    private void size(int id) {
        Bundle size = new Bundle();
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 200);
        AppWidgetManager.getInstance(app).updateAppWidgetOptions(id, size);
    }

    /** Starts a configure screen for the widget as the host does. */
    private <T extends Activity> ActivityController<T> configure(Class<T> screen, int widgetId) {
        // The widget id travels in EXTRA_APPWIDGET_ID; the items screen returns the same id in its
        // result intent, as the first items test checks.
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, screen)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** Opens the countdown setup and picks the first goal (type 0) or event (type 1) that the item dialog offers. */
    private Widget_Countdown_Configure pickCountdownItem(ActivityController<Widget_Countdown_Configure> controller, int type) {
        // The type spinner decides which list the pick dialog offers; the looper is drained so the
        // dialog is up before its first entry is clicked.
        controller.get().itemTypeSpinner.setSelection(type);
        controller.get().findViewById(R.id.widget_countdown_configure_cmdItemPick).performClick();
        shadowOf(getMainLooper()).idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        return controller.get();
    }

    /** Saves the countdown setup; the system then destroys the finished screen, which refreshes the widget. */
    private void save(ActivityController<Widget_Countdown_Configure> controller) {
        shadowOf(controller.get()).clickMenuItem(R.id.mnuItemEdit_Save);
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
        // Runs the rest of the lifecycle for the finishing screen, after its result has been
        // checked.
        controller.pause().stop().destroy();
    }

    /** The labels of the widget's rows. */
    private List<String> rows(int widgetId) {
        // Posted widget updates run on the main looper, so it is drained before the host's view is
        // read.
        shadowOf(getMainLooper()).idle();
        ViewGroup list = host.getViewFor(widgetId).findViewById(R.id.widget_items_button);
        List<String> labels = new ArrayList<>();
        // The rows are the direct children of the widget_items_button view, so the labels come
        // back in display order.
        for (int i = 0; i < list.getChildCount(); i++) {
            labels.add(((TextView) list.getChildAt(i).findViewById(R.id.widget_items_item_lblItem)).getText().toString());
        }
        return labels;
    }

    private String text(int widgetId, int viewId) {
        shadowOf(getMainLooper()).idle();
        return ((TextView) host.getViewFor(widgetId).findViewById(viewId)).getText().toString();
    }

    /** Taps the view and returns the activity it starts. */
    private Intent tap(int widgetId, int viewId) {
        // getNextStartedActivity removes the oldest recorded start, so this returns the activity
        // the tap started only if no earlier start was left unread.
        host.getViewFor(widgetId).findViewById(viewId).performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    /** The time of the pending refresh alarm of a widget provider. */
    private long refreshAlarm(Class<?> provider) {
        // Every scheduled alarm is checked against its saved intent's target class and the
        // dc7.PM.Widget_Refresh action; the first match is returned and 0 means none matched.
        for (ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent().getClassName().equals(provider.getName())
                    && intent.getAction().equals("dc7.PM.Widget_Refresh")) return alarm.triggerAtTime;
        }
        return 0;
    }

    /** The provider's refresh alarm is at the time read before the update or the one read after (a boundary may pass between). */
    private void assertRefreshAt(long before, long after, Class<?> provider) {
        long alarm = refreshAlarm(provider);
        // For example, if nextHalfHour is 10:30 before the save and the clock passes 10:30 during
        // it, 11:00 is read after; either value passes.
        assertTrue(alarm + " is neither " + before + " nor " + after, alarm == before || alarm == after);
    }

    /** Opens the items widget's configure screen and ticks the given boxes. */
    private Widget_Items_Configure tick(int widgetId, int... boxes) {
        Widget_Items_Configure screen = configure(Widget_Items_Configure.class, widgetId).get();
        // performClick toggles a checkbox, so a box the saved setup had ticked would be cleared
        // again; with no ids the screen is only opened.
        for (int box : boxes) screen.findViewById(box).performClick();
        return screen;
    }

    /** Saves the items widget's setup; the screen refreshes the widget. */
    private void save(Widget_Items_Configure screen) {
        shadowOf(screen).clickMenuItem(R.id.mnuItemEdit_Save);
        // Runs the refresh the save posted before the caller asserts anything.
        shadowOf(getMainLooper()).idle();
    }

    /** Saves all-day tasks due today with the given tags ("" for none), as an import does. */
    private void saveTasksDueToday(String... summaryAndTags) {
        ItemDatabase db = open();
        for (int i = 0; i < summaryAndTags.length; i += 2) {
            // Only the summary, today's millis as a string in the due-date position, "1" in the
            // all-day position and the tags are given; every other argument is null or 0.
            db.saveTaskItem(null, null, summaryAndTags[i], null, null, null, "" + AppUtils.todayMillis(), null, "1", null, 0,
                    null, null, null, summaryAndTags[i + 1], null);
        }
        // Rebuilds the tag table from the saved items, as an import does, so the configure
        // screen's tag suggestions can offer these tags.
        db.rebuildItemTags();
        db.close();
    }

    @Test
    public void itemsWidgetConfiguredShowsTaggedTasksAndOpensTheList() {
        saveTasksDueToday("Report", "#work#", "Garden", "#home#");
        int id = addWidget(Widget_Items.class, R.layout.widget_items);
        // Before any setup the widget shows a single "(no items)" row.
        assertEquals(List.of("(no items)"), rows(id));

        ActivityController<Widget_Items_Configure> controller = configure(Widget_Items_Configure.class, id);
        Widget_Items_Configure screen = controller.get();
        screen.findViewById(R.id.widget_items_configure_Tasks).performClick();
        // "wo rk" is matched to the stored "work", so spaces are dropped from typed tags; only
        // Report, tagged #work#, is then listed.
        screen.includeTagInput.setText("wo rk");
        screen.findViewById(R.id.widget_items_configure_cmdIncludeTag).performClick();
        // Read just before saving so the refresh alarm can be compared with the value on either
        // side of the save.
        long halfHour = AppUtils.nextHalfHour();
        shadowOf(screen).clickMenuItem(R.id.mnuItemEdit_Save);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(id, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

        assertEquals(List.of("Report"), rows(id));
        Intent opened = tap(id, R.id.widget_items_button);
        assertEquals(Main.class.getName(), opened.getComponent().getClassName());
        // This setup leaves the tab choice at its default, which reaches Main as
        // Startup_ItemsToShow 0; eachItemsWidgetOpensItsListTheCalendarOrItsOwnSettings sets 4 and
        // sees 4.
        assertEquals(0, opened.getIntExtra("Startup_ItemsToShow", -1));
        assertRefreshAt(halfHour, AppUtils.nextHalfHour(), Widget_Items.class);
    }

    @Test
    public void countdownWidgetConfiguredShowsTheDaysToAProjectAndOpensIt() {
        ItemDatabase db = open();
        // A goal due ten days ahead; the values "1", "3" and "8" passed further on are what the
        // 37% progress shown later is computed from.
        long projectId = db.saveGoalItem(null, null, "Launch", null, "" + AppUtils.dayOffsetMillis(10), null, "1", null, 0,
                null, null, null, "1", "3", "8", null, null, null);
        db.close();
        int id = addWidget(Widget_Countdown.class, R.layout.widget_countdown);
        // The widget has no item picked yet, so it shows "item not found".
        assertEquals("item not found", text(id, R.id.widget_countdown_txtSummary));

        ActivityController<Widget_Countdown_Configure> controller = configure(Widget_Countdown_Configure.class, id);
        // Type 0 lists goals, and the first entry is the Launch goal saved above.
        Widget_Countdown_Configure screen = pickCountdownItem(controller, 0);
        screen.findViewById(R.id.widget_countdown_configure_ProgressEnabled).performClick();
        // The colour button opens a ColourPickerDialog fragment; the looper is drained so it is
        // attached before its blue bar is set to 255 and OK is pressed.
        screen.findViewById(R.id.widget_countdown_configure_objBGColor).performClick();
        shadowOf(getMainLooper()).idle();
        View picker = ((ColourPickerDialog) screen.getSupportFragmentManager().getFragments().get(0)).getView();
        ((SeekBar) picker.findViewById(R.id.CColourPicker_sbColorB)).setProgress(255);
        picker.findViewById(R.id.Dialog_cmdOK).performClick();
        // The countdown's refresh is due at the start of tomorrow, read on both sides of the save
        // in case midnight passes during it.
        long tomorrow = AppUtils.startOfTomorrow();
        save(controller);

        assertEquals("10", text(id, R.id.widget_countdown_txtNumberDays));
        assertEquals(" days ", text(id, R.id.widget_countdown_txtDays2));
        assertEquals("37%", text(id, R.id.widget_countdown_Percentage));
        assertEquals("Launch", text(id, R.id.widget_countdown_txtSummary));
        Intent opened = tap(id, R.id.widget_countdown_button);
        assertEquals(Item_View.class.getName(), opened.getComponent().getClassName());
        // ItemType 1 and the goal's id are the extras Item_View receives to show this goal.
        assertEquals(1, opened.getIntExtra("ItemType", 0));
        assertEquals(projectId, opened.getIntExtra("ItemID", 0));
        assertRefreshAt(tomorrow, AppUtils.startOfTomorrow(), Widget_Countdown.class);
        // The chosen colour is kept per widget in the Widget_Countdown preferences under
        // "W_Color_" plus the widget id, and is painted as the button's background.
        assertEquals(0xE63333FF, app.getSharedPreferences("Widget_Countdown", 0).getInt("W_Color_" + id, 0));
        shadowOf(getMainLooper()).idle();
        View button = host.getViewFor(id).findViewById(R.id.widget_countdown_button);
        assertEquals(0xE63333FF, ((ColorDrawable) button.getBackground()).getColor());
    }

    @Test
    public void nextAlarmWidgetFollowsTheAlarmClock() {
        // Created without sizing or setup; with no alarm clock set the time view is hidden.
        int id = host.createWidget(Widget_Next_Alarm.class, R.layout.widget_next_alarm);
        assertEquals(View.GONE, host.getViewFor(id).findViewById(R.id.AlarmTime).getVisibility());

        Calendar alarm = Calendar.getInstance();
        alarm.setTimeInMillis(AppUtils.startOfTomorrow());
        alarm.set(Calendar.HOUR_OF_DAY, 7);
        alarm.set(Calendar.MINUTE, 5);
        AlarmManager alarmManager = app.getSystemService(AlarmManager.class);
        PendingIntent show = PendingIntent.getActivity(app, 0, new Intent(app, Main.class), PendingIntent.FLAG_IMMUTABLE);
        // Sets a 7:05 alarm for tomorrow through setAlarmClock and then sends the
        // next-alarm-changed broadcast by hand so the widget redraws.
        alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(alarm.getTimeInMillis(), show), show);
        app.sendBroadcast(new Intent(AlarmManager.ACTION_NEXT_ALARM_CLOCK_CHANGED));
        shadowOf(getMainLooper()).idle();

        assertEquals("7:05", text(id, R.id.AlarmTime));
        // SHORT_WEEKDAY_NAMES is indexed directly by Calendar.DAY_OF_WEEK, which runs from 1 for
        // Sunday to 7 for Saturday.
        assertEquals(AppUtils.SHORT_WEEKDAY_NAMES[alarm.get(Calendar.DAY_OF_WEEK)], text(id, R.id.AlarmDay));
        // Tapping the widget opens the system's alarm list.
        assertEquals(AlarmClock.ACTION_SHOW_ALARMS, tap(id, R.id.WidgetButton).getAction());
    }

    @Test
    public void itemsWidgetTagFiltersAllAnyAndExcludedSuggestion() {
        // Four tasks due today: one per tag, one with both, and one whose tag string is empty.
        saveTasksDueToday("Report", "#work#", "Garden", "#home#", "Both", "#home##work#", "Untagged", "");
        int id = addWidget(Widget_Items.class, R.layout.widget_items);

        Widget_Items_Configure screen = configure(Widget_Items_Configure.class, id).get();
        screen.findViewById(R.id.widget_items_configure_Tasks).performClick();
        for (String tag : new String[] {"work", "home"}) {
            screen.includeTagInput.setText(tag);
            screen.findViewById(R.id.widget_items_configure_cmdIncludeTag).performClick();
        }
        // With both tags included, Both is the only row after this click, so the filter then needs
        // every included tag.
        screen.findViewById(R.id.widget_items_configure_TagsFilter_Any).performClick();
        shadowOf(screen).clickMenuItem(R.id.mnuItemEdit_Save);
        assertEquals(List.of("Both"), rows(id));

        // Opened again, the screen shows the saved tags; any of them, but not a suggested "home".
        screen = configure(Widget_Items_Configure.class, id).get();
        // The two saved include tags come back as two child views.
        assertEquals(2, ((ViewGroup) screen.findViewById(R.id.widget_items_configure_layIncludeTags)).getChildCount());
        // A second click on the reopened screen switches the include filter back to any one of the
        // tags.
        screen.findViewById(R.id.widget_items_configure_TagsFilter_Any).performClick();
        screen.excludeTagInput.setText("ho");
        // Draining the looper lets the autocomplete adapter filter on "ho"; the click handler is
        // then called at position 0 with a ListView built only to carry that adapter, which picks
        // the stored "home" tag.
        shadowOf(getMainLooper()).idle();
        ListView suggestions = new ListView(screen);
        suggestions.setAdapter(screen.excludeTagInput.getAdapter());
        screen.excludeTagInput.getOnItemClickListener().onItemClick(suggestions, null, 0, 0);
        shadowOf(screen).clickMenuItem(R.id.mnuItemEdit_Save);
        // Any of work or home, less anything tagged home, leaves Report alone; the untagged task
        // matches no include tag.
        assertEquals(List.of("Report"), rows(id));
    }

    @Test
    public void itemsWidgetOverdueFlaggedAndCompletedTasks() {
        ItemDatabase db = open();
        // Done differs from the other tasks by the "4" in its later arguments, and its row is the
        // one showing the completed image.
        db.saveTaskItem(null, null, "Done", null, null, null, "" + AppUtils.todayMillis(), null, "1", null, 0, null, null, "4", null, null);
        db.saveTaskItem(null, null, "Late", null, null, null, "" + AppUtils.dayOffsetMillis(-1), null, "1", null, 0, null, null, null, null, null);
        db.saveTaskItem(null, null, "Older", null, null, null, "" + AppUtils.dayOffsetMillis(-3), null, "1", null, 0, null, null, null, null, null);
        // Someday has no due date but a "1" in its second argument; with IncludeFlaggedNoDueDate
        // ticked it is listed first and shows the flag.
        db.saveTaskItem(null, "1", "Someday", null, null, null, null, null, "1", null, 0, null, null, null, null, null);
        // Friday passes "0" where the others pass "1" plus a 9:30 time, three days ahead, so its
        // row starts with its weekday and time.
        db.saveTaskItem(null, null, "Friday", null, null, null, "" + AppUtils.dayOffsetMillis(3), null, "0",
                "" + DateTimeUtils.getSentinelMillis(9, 30), 0, null, null, null, null, null);
        db.close();
        int id = addWidget(Widget_Items.class, R.layout.widget_items);
        // Overdue limited to yesterday lists Late, one day back, but not Older, three days back.
        save(tick(id, R.id.widget_items_configure_Tasks, R.id.widget_items_configure_ShowOverdue_Yesterday,
                R.id.widget_items_configure_IncludeFlaggedNoDueDate));
        Calendar friday = Calendar.getInstance();
        friday.setTimeInMillis(AppUtils.dayOffsetMillis(3));
        String due = AppUtils.SHORT_WEEKDAY_NAMES[friday.get(Calendar.DAY_OF_WEEK)] + " 9:30 Friday";
        // Order: the flagged undated task, then overdue, then today, then later days.
        assertEquals(List.of("Someday", "Late", "Done", due), rows(id));
        ViewGroup list = host.getViewFor(id).findViewById(R.id.widget_items_button);
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.widget_items_item_imgFlag).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.widget_items_item_imgCompleted).getVisibility());

        // Reopened with the saved setup, ShowOverdue_All widens overdue to every past day, so
        // Older appears ahead of Late.
        save(tick(id, R.id.widget_items_configure_ShowOverdue_All));
        assertEquals(List.of("Someday", "Older", "Late", "Done", due), rows(id));
    }

    /**
     * Short weekday name of the day holding the given millis, in the default time zone.
     */
    private static String weekday(long day) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(day);
        return AppUtils.SHORT_WEEKDAY_NAMES[c.get(Calendar.DAY_OF_WEEK)];
    }

    @Test
    public void itemsWidgetEventsRecurringAndDivesWithinTheDaysAhead() {
        long inThreeDays = AppUtils.dayOffsetMillis(3);
        Calendar born = Calendar.getInstance();
        born.setTimeInMillis(inThreeDays);
        // The birth date is 28 years before the day three days ahead, so that day's row ends with
        // "(28)".
        born.add(Calendar.YEAR, -28);
        ItemDatabase db = open();
        db.saveAnnualItem(null, null, "Mum's birthday", null, null, null, null, null, null, null, null, null,
                "" + born.getTimeInMillis(), null, null, "1", "1", null, null, 0, false, null, null);
        // A timed event on a later day is listed whatever the time of day now.
        db.saveAnnualItem(null, null, "Night shift", null, null, null, null, null, null, null, null, null,
                "" + inThreeDays, null, null, null, "0", "" + DateTimeUtils.getSentinelMillis(0, 0), "1", 0, true, null, null);
        db.saveAnnualItem(null, null, "Trip", null, null, null, null, null, null, null, null, null,
                "" + AppUtils.dayOffsetMillis(9), null, null, null, "1", null, null, 0, true, null, null);
        db.saveWeeklyItem(null, "Walk", null, null, "1", null, null, 0, null, null, null, null, null, null, null,
                null, null, "0", "1", null, null);
        // A dive today, listed as "Reef".
        db.saveDiveItem("dive-1", "Reef", null, "" + AppUtils.todayMillis(), null, null, null, null, null, null, null, null,
                null, null, null, null, null, null, null);
        db.close();
        int id = addWidget(Widget_Items.class, R.layout.widget_items);
        Widget_Items_Configure screen = tick(id, R.id.widget_items_configure_Events, R.id.widget_items_configure_Recurring,
                R.id.widget_items_configure_Dives);
        ((EditText) screen.findViewById(R.id.widget_items_configure_txtMaxDays)).setText("4");
        save(screen);

        List<String> rows = rows(id);
        assertTrue(rows.contains("Reef"));
        assertTrue(rows.contains(weekday(inThreeDays) + " 0:00 Night shift"));
        assertTrue(rows.contains(weekday(inThreeDays) + " Mum's birthday (28)"));
        // The every-day item on each of the four days ahead; the trip in nine days is beyond them.
        int walks = 0;
        for (String row : rows) walks += row.endsWith("Walk") ? 1 : 0;
        assertEquals(4, walks);
        // Seven rows in all: the dive, the night shift, the birthday and four walks.
        assertEquals(7, rows.size());
    }

    @Test
    public void countdownFromTheStartDateAndSavingWithNothingPicked() {
        ItemDatabase db = open();
        // Diet's only date is three days in the past, given one argument earlier than Launch's due
        // date.
        db.saveGoalItem(null, null, "Diet", "" + AppUtils.dayOffsetMillis(-3), null, null, "1", null, 0,
                null, null, null, null, null, null, null, null, null);
        db.close();
        int first = host.createWidget(Widget_Countdown.class, R.layout.widget_countdown);
        // Saving with nothing picked leaves the widget at "item not found".
        save(configure(Widget_Countdown_Configure.class, first));
        assertEquals("item not found", text(first, R.id.widget_countdown_txtSummary));

        int second = host.createWidget(Widget_Countdown.class, R.layout.widget_countdown);
        ActivityController<Widget_Countdown_Configure> controller = configure(Widget_Countdown_Configure.class, second);
        // Counting from a start three days back shows "Day 4", as the start day is day 1.
        pickCountdownItem(controller, 0).findViewById(R.id.widget_countdown_configure_DateStyle_StartDate).performClick();
        save(controller);
        assertEquals(" Day ", text(second, R.id.widget_countdown_txtDays1));
        assertEquals("4", text(second, R.id.widget_countdown_txtNumberDays));
        assertEquals("Diet", text(second, R.id.widget_countdown_txtSummary));

        // In widget edit mode each widget's tap opens its own configure screen, also for two not set up yet.
        int[] added = host.createWidgets(Widget_Countdown.class, R.layout.widget_countdown, 2);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("widget_edit_mode", true).apply();
        // Edit mode is a default shared preference; the refresh broadcast goes to the provider by
        // class so its widgets redraw with the new setting.
        app.sendBroadcast(new Intent("dc7.PM.Widget_Refresh", null, app, Widget_Countdown.class));
        shadowOf(getMainLooper()).idle();
        // Each widget's tap opens the configure screen with its own id, so every widget's click
        // intent carries a different id.
        for (int widget : new int[] {second, added[0], added[1]}) {
            Intent opened = tap(widget, R.id.widget_countdown_button);
            assertEquals(Widget_Countdown_Configure.class.getName(), opened.getComponent().getClassName());
            assertEquals(widget, opened.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        }
    }

    @Test
    public void countdownToAYearlessEventPassedThisYearCountsToNextYear() {
        long yesterday = AppUtils.dayOffsetMillis(-1);
        ItemDatabase db = open();
        db.saveAnnualItem(null, null, "Anniversary", null, null, null, null, null, null, null, null, null,
                "" + yesterday, null, null, "0", "1", null, null, 0, false, null, null);
        db.close();
        int id = host.createWidget(Widget_Countdown.class, R.layout.widget_countdown);
        ActivityController<Widget_Countdown_Configure> controller = configure(Widget_Countdown_Configure.class, id);
        // Type 1 lists events, and Anniversary is the first.
        pickCountdownItem(controller, 1);
        save(controller);
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(yesterday);
        next.set(Calendar.YEAR, next.get(Calendar.YEAR) + 1);
        // Yesterday a year on, minus today, rounded in case a daylight-saving hour lies between:
        // 364 days, or 365 when a 29 February falls in that span.
        long days = Math.round((next.getTimeInMillis() - AppUtils.todayMillis()) / 86400000.0);
        assertEquals("" + days, text(id, R.id.widget_countdown_txtNumberDays));
        assertEquals(" days ", text(id, R.id.widget_countdown_txtDays2));
    }

    @Test
    public void eachItemsWidgetOpensItsListTheCalendarOrItsOwnSettings() {
        // Two widgets created together, not sized.
        int[] ids = host.createWidgets(Widget_Items.class, R.layout.widget_items, 2);
        Widget_Items_Configure screen = tick(ids[0]);
        ((Spinner) screen.findViewById(R.id.widget_items_configure_cboItemsTabToShow)).setSelection(4);
        save(screen);
        screen = tick(ids[1]);
        ((Spinner) screen.findViewById(R.id.widget_items_configure_cboStartup)).setSelection(1);
        save(screen);
        assertEquals(4, tap(ids[0], R.id.widget_items_button).getIntExtra("Startup_ItemsToShow", -1));
        assertEquals(Calendar_Main.class.getName(), tap(ids[1], R.id.widget_items_button).getComponent().getClassName());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("widget_edit_mode", true).apply();
        app.sendBroadcast(new Intent("dc7.PM.Widget_Refresh", null, app, Widget_Items.class));
        shadowOf(getMainLooper()).idle();
        // In edit mode both widgets open the configure screen, each with its own id.
        for (int id : ids) {
            Intent opened = tap(id, R.id.widget_items_button);
            assertEquals(Widget_Items_Configure.class.getName(), opened.getComponent().getClassName());
            assertEquals(id, opened.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        }
    }

    @Test
    public void countdownShowsTheProjectsFirstImageWhenReadingIsAllowed() throws Exception {
        // Only the first of the two image paths, cover.png, is created as a file; plan.png is only
        // named in the image field.
        File image = ItemViewTest.photo(new File(app.getFilesDir(), "cover.png"));
        ItemDatabase db = open();
        // The image field holds the two paths separated by a newline.
        db.saveGoalItem(null, null, "House", null, null, null, "1", null, 0, null, null, null, null, null, null, null,
                image.getPath() + "\n" + new File(app.getFilesDir(), "plan.png").getPath(), null);
        db.close();
        int id = host.createWidget(Widget_Countdown.class, R.layout.widget_countdown);
        ActivityController<Widget_Countdown_Configure> controller = configure(Widget_Countdown_Configure.class, id);
        // ImageOnly leaves only the image on the widget, hiding the summary and the day count.
        pickCountdownItem(controller, 0).findViewById(R.id.widget_countdown_configure_ImageOnly).performClick();
        save(controller);

        // Drains the redraw posted by the save before the host's view is read.
        shadowOf(getMainLooper()).idle();
        View widget = host.getViewFor(id);
        assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_countdown_img).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.widget_countdown_txtSummary).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.widget_countdown_txtNumberDays).getVisibility());
    }
}
