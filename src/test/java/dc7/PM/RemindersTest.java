/*
 * Drives the reminder pipeline by hand, because Robolectric records alarms and service starts but
 * runs neither. Saving an item or calling Main_Service.scheduleNext arms a setup alarm. Firing
 * that alarm runs Main_Service, which arms show alarms for the next reminders. Firing a show alarm
 * posts a notification tagged by item type: "5" for reminders, "0" tasks, "1" goals, "2" events
 * and "3" weekly items. The notification's actions and delete intent start the service again, and
 * the tests check the stored reminder columns after each step.
 */
package dc7.PM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;
import android.os.UserManager;
import android.preference.PreferenceManager;

import androidx.appcompat.widget.Toolbar;

import app.calendar.AppUtils;
import app.calendar.DateTimeUtils;
import app.calendar.ItemDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static android.os.Looper.getMainLooper;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarmManager = app.getSystemService(AlarmManager.class);
    /**
     * Shadows the real notification manager, so lookups by tag and id see what Main_Service
     * posted.
     */
    private final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));

    /** Saves a reminder through Reminder_Edit for tomorrow 15:00 (chips Tomorrow, Afternoon); returns its id. */
    private int saveReminder(String summary) {
        // The Tomorrow and Afternoon chips set the due time to 15:00 tomorrow, which the first
        // test asserts.
        Reminder_Edit editor = Robolectric.buildActivity(Reminder_Edit.class).setup().get();
        editor.txtSummary.setText(summary);
        editor.findViewById(R.id.item_edit_DueOptions_Tomorrow).performClick();
        editor.findViewById(R.id.item_edit_TimeOptions_Afternoon).performClick();
        shadowOf(editor).clickMenuItem(R.id.mnuItemEdit_Save);
        return shadowOf(editor).getResultIntent().getIntExtra("item_id", 0);
    }

    /** The alarms whose service intent action starts with the prefix. */
    private List<ScheduledAlarm> alarms(String actionPrefix) {
        List<ScheduledAlarm> found = new ArrayList<>();
        // Matches on the start of the action of the intent saved in each alarm's PendingIntent,
        // which tells setup alarms and show alarms apart.
        for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getAction().startsWith(actionPrefix)) found.add(alarm);
        }
        return found;
    }

    private ScheduledAlarm alarm(String actionPrefix) {
        List<ScheduledAlarm> found = alarms(actionPrefix);
        // Returns the first match, or null when there is none; fire(null) would fail, so callers
        // reach for an alarm only where one is expected.
        return found.isEmpty() ? null : found.get(0);
    }

    /** Starts Main_Service with an intent, as the system does when an alarm or notification action fires. */
    private void run(Intent intent) {
        // Creates a fresh service and delivers one start command with flags 0 and start id 1,
        // standing in for the system start that Robolectric only records.
        Robolectric.buildService(Main_Service.class, intent).create().startCommand(0, 1);
    }

    /** Sends a notification's pending intent and runs the service it starts. */
    private void fire(PendingIntent pending) throws PendingIntent.CanceledException {
        // Sending records a service start without running it, so the recorded intent is run
        // straight after.
        pending.send();
        run(shadowOf(app).getNextStartedService());
    }

    /** Lets an alarm go off and runs the service it starts. */
    private void fire(ScheduledAlarm alarm) {
        shadowOf(alarmManager).fireAlarm(alarm);
        run(shadowOf(app).getNextStartedService());
    }

    /** Runs the setup pass that scheduleNext arms. */
    private void setup() {
        // Fails unless a setup alarm is armed, since scheduleNext or a save must have armed it
        // first.
        fire(alarm(Main_Service.ACTION_ALERT_SETUP_NEXT));
    }

    private Notification showReminder(int id) {
        setup();
        fire(alarm(Main_Service.ACTION_ALERT_SHOW));
        // Returns null if the show alarm posted nothing under tag "5" for this id.
        return notifications.getNotification("5", id);
    }

    /** After setup, the reminder is armed the given minutes after the snooze, to the whole minute. */
    private void assertArmedMinutesAfter(long before, int minutes) {
        // The stored time is rounded to the whole minute, so the check allows a window. With
        // minutes 10, the alarm must land after before plus 9 minutes and no later than after plus
        // 10 minutes.
        long after = System.currentTimeMillis();
        setup();
        long due = alarm(Main_Service.ACTION_ALERT_SHOW).triggerAtTime;
        assertTrue(due > before + (minutes - 1) * 60000L && due <= after + minutes * 60000L);
    }

    private static long at(long day, int hour, int minute) {
        // Only the hour and minute are set; seconds and milliseconds come from the day passed in,
        // so callers pass a day start.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(day);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        return c.getTimeInMillis();
    }

    private Long column(String table, int id, String column) {
        ItemDatabase db = new ItemDatabase(app);
        // Opens read-only. The value comes back as null when the column is SQL NULL, and callers
        // that unbox it expect a value.
        db.openDatabase(true);
        Cursor c = db.findRowById(table, id);
        Long value = c.isNull(c.getColumnIndex(column)) ? null : c.getLong(c.getColumnIndex(column));
        c.close();
        db.close();
        return value;
    }

    @Test
    public void savedReminderGetsItsAlarmAndFiringPostsTheNotification() throws Exception {
        int id = saveReminder("Dentist");
        setup();
        ScheduledAlarm show = alarm(Main_Service.ACTION_ALERT_SHOW);
        // The reminder is armed for exactly 15:00 tomorrow, the time the chips chose.
        assertEquals(at(AppUtils.startOfTomorrow(), 15, 0), show.triggerAtTime);

        fire(show);
        Notification n = notifications.getNotification("5", id);
        assertEquals("Dentist", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("15:00", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("CHANNEL_ID_NOTIFICATIONS", n.getChannelId());
        // Posting moves reminder_notified to 2, and the content intent opens Item_View with type
        // 5.
        assertEquals(2L, (long) column("reminder_items", id, "reminder_notified"));
        // Tapping opens the item; the time is still ahead, so both snooze actions are offered.
        Intent view = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Item_View.class.getName(), view.getComponent().getClassName());
        assertEquals(id, view.getIntExtra("ItemID", 0));
        assertEquals(5, view.getIntExtra("ItemType", 0));
        // Both snooze actions appear because the item's time is still ahead: one snoozes forward,
        // one snoozes to before the item's time.
        assertEquals("SNOOZE 5", n.actions[0].title.toString());
        assertEquals("SNOOZE -5", n.actions[1].title.toString());

        // While it shows, setup does not arm it again; once its notification is gone (a restart), it does.
        setup();
        assertNull(alarm(Main_Service.ACTION_ALERT_SHOW));
        app.getSystemService(NotificationManager.class).cancelAll();
        // Cancelling the notifications alone does not rearm anything; scheduleNext must arm a new
        // setup pass first.
        Main_Service.scheduleNext(app);
        setup();
        assertEquals(show.triggerAtTime, alarm(Main_Service.ACTION_ALERT_SHOW).triggerAtTime);
    }

    @Test
    public void snoozeCountsFromNowAndSnoozeBeforeFromTheItemsTime() throws Exception {
        // snooze1 set to 10 makes the first action snooze 10 minutes from now. That action removes
        // the notification and sets reminder_notified to 1.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("reminders_snooze1", "10").apply();
        int id = saveReminder("Call");
        Notification n = showReminder(id);
        long before = System.currentTimeMillis();
        fire(n.actions[0].actionIntent);
        assertNull(notifications.getNotification("5", id));
        assertEquals(1L, (long) column("reminder_items", id, "reminder_notified"));
        assertArmedMinutesAfter(before, 10);

        fire(alarm(Main_Service.ACTION_ALERT_SHOW));
        // The second action counts back from the item's 15:00 rather than from now, so the next
        // show alarm lands at 14:55.
        fire(notifications.getNotification("5", id).actions[1].actionIntent);
        setup();
        assertEquals(at(AppUtils.startOfTomorrow(), 14, 55), alarm(Main_Service.ACTION_ALERT_SHOW).triggerAtTime);
    }

    @Test
    public void snoozeFromTheItemViewMenu() throws Exception {
        int id = saveReminder("Pills");
        showReminder(id);
        Intent open = new Intent(app, Item_View.class).putExtra("ItemType", 5).putExtra("ItemID", id);
        Item_View view = Robolectric.buildActivity(Item_View.class, open).setup().get();
        Toolbar toolbar = view.findViewById(R.id.main_preview_toolbar);
        // The Snooze entry is visible while the reminder's notification is shown. Its 30-minute
        // choice starts the service, which the test then runs.
        assertTrue(toolbar.getMenu().findItem(R.id.mnuItemView_Snooze).isVisible());
        long before = System.currentTimeMillis();
        toolbar.getMenu().performIdentifierAction(R.id.mnuItemView_Snooze_30, 0);
        run(shadowOf(app).getNextStartedService());
        assertNull(notifications.getNotification("5", id));
        assertArmedMinutesAfter(before, 30);
    }

    @Test
    public void dismissClearsTheNotificationAndTheReminderThenSetupWaitsForMidnight() throws Exception {
        int id = saveReminder("Bins");
        Notification n = showReminder(id);
        // The delete intent turns the reminder off and clears its notified flag, date and snooze
        // time.
        fire(n.deleteIntent);
        assertNull(notifications.getNotification("5", id));
        assertEquals(0L, (long) column("reminder_items", id, "reminder_enabled"));
        assertEquals(0L, (long) column("reminder_items", id, "reminder_notified"));
        assertNull(column("reminder_items", id, "reminder_date"));
        assertNull(column("reminder_items", id, "reminder_snooze_time"));

        setup();
        assertNull(alarm(Main_Service.ACTION_ALERT_SHOW));
        // With no reminder left, setup arms no show alarm, only the next setup pass at the start
        // of tomorrow.
        assertEquals(AppUtils.startOfTomorrow(), alarm(Main_Service.ACTION_ALERT_SETUP_NEXT).triggerAtTime);
    }

    @Test
    public void bootSetsTheAlarmsAgainAndWhileLockedAsksToUnlock() throws Exception {
        saveReminder("Boot");
        setup();
        // A restart clears the alarms.
        alarmManager.cancelAll();
        app.getSystemService(NotificationManager.class).cancelAll();

        // While the user is locked, the locked-boot broadcast posts an unlock request under tag
        // "9999" with id 9999. The later boot-completed broadcast removes it and rearms the setup
        // pass.
        shadowOf(app.getSystemService(UserManager.class)).setUserUnlocked(false);
        app.sendBroadcast(new Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED));
        shadowOf(getMainLooper()).idle();
        assertEquals("Unlock to activate notifications",
                notifications.getNotification("9999", 9999).extras.getString(Notification.EXTRA_TEXT));

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(getMainLooper()).idle();
        assertNull(notifications.getNotification("9999", 9999));
        setup();
        assertEquals(at(AppUtils.startOfTomorrow(), 15, 0), alarm(Main_Service.ACTION_ALERT_SHOW).triggerAtTime);
    }

    @Test
    public void onlyTheEarliestRemindersOfTasksProjectsAndEventsAreArmedTogether() throws Exception {
        ItemDatabase db = new ItemDatabase(app);
        db.openDatabase(false);
        String tomorrow = "" + AppUtils.startOfTomorrow();
        // The task at 9:00 with code 1, the goal at 9:15 with code 4 and the event at 9:10 with
        // code 3 all reach the same trigger, 9:00. The 11:00 task is later, so only three show
        // alarms are armed.
        long taskId = db.saveTaskItem(null, null, "Task", null, null, null, tomorrow, null, "0",
                "" + DateTimeUtils.getSentinelMillis(9, 0), 1, null, null, null, null, null);
        long goalId = db.saveGoalItem(null, null, "Goal", null, tomorrow, null, "0",
                "" + DateTimeUtils.getSentinelMillis(9, 15), 4, null, null, null, null, null, null, null, null, null);
        long eventId = db.saveAnnualItem(null, null, "Event", null, null, null, null, null, null, null, null, null,
                tomorrow, null, null, null, "0", "" + DateTimeUtils.getSentinelMillis(9, 10), "50", 3, true, null, null);
        db.saveTaskItem(null, null, "Later", null, null, null, tomorrow, null, "0",
                "" + DateTimeUtils.getSentinelMillis(11, 0), 1, null, null, null, null, null);
        db.close();

        Main_Service.scheduleNext(app);
        setup();
        List<ScheduledAlarm> shows = alarms(Main_Service.ACTION_ALERT_SHOW);
        assertEquals(3, shows.size());
        for (ScheduledAlarm show : shows) {
            assertEquals(at(AppUtils.startOfTomorrow(), 9, 0), show.triggerAtTime);
            fire(show);
        }
        assertEquals("Task", notifications.getNotification("0", (int) taskId).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("9:15", notifications.getNotification("1", (int) goalId).extras.getString(Notification.EXTRA_TEXT));
        assertEquals("9:10 - 10:00", notifications.getNotification("2", (int) eventId).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void weeklyItemIsArmedOnItsNextDayAndStaysOnWhenDismissed() throws Exception {
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.setTimeInMillis(AppUtils.startOfTomorrow());
        String[] days = new String[8];
        // days is indexed by Calendar.DAY_OF_WEEK (1 is Sunday) and passed Monday first, so
        // days[1] goes last; only tomorrow's weekday is set.
        for (int d = 1; d <= 7; d++) days[d] = d == tomorrow.get(Calendar.DAY_OF_WEEK) ? "1" : "0";
        ItemDatabase db = new ItemDatabase(app);
        db.openDatabase(false);
        int id = (int) db.saveWeeklyItem(null, "Swim", null, null, "0", "" + DateTimeUtils.getSentinelMillis(10, 0), "45", 4,
                days[2], days[3], days[4], days[5], days[6], days[7], days[1], null, null, "1", "7", null, null);
        db.close();

        Main_Service.scheduleNext(app);
        setup();
        // Code 4 arms the 10:00 item 15 minutes early, at 9:45, and stores tomorrow's date key as
        // both reminder_date and reminder_last_date.
        assertEquals(at(AppUtils.startOfTomorrow(), 9, 45), alarm(Main_Service.ACTION_ALERT_SHOW).triggerAtTime);
        long tomorrowKey = AppUtils.toDateKey(AppUtils.startOfTomorrow());
        assertEquals(tomorrowKey, (long) column("weekly_items", id, "reminder_date"));
        assertEquals(tomorrowKey, (long) column("weekly_items", id, "reminder_last_date"));

        fire(alarm(Main_Service.ACTION_ALERT_SHOW));
        Notification n = notifications.getNotification("3", id);
        assertEquals("10:00 - 10:45", n.extras.getString(Notification.EXTRA_TEXT));
        // Dismissing a weekly reminder leaves reminder_enabled at 4 and only clears
        // reminder_last_date.
        fire(n.deleteIntent);
        assertEquals(4L, (long) column("weekly_items", id, "reminder_enabled"));
        assertNull(column("weekly_items", id, "reminder_last_date"));
    }

    @Test
    public void channelsAreCreatedAndPostingAskedForWhenMainStarts() throws Exception {
        // Starting Main asks for POST_NOTIFICATIONS and creates both notification channels.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        assertTrue(Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.POST_NOTIFICATIONS));
        List<String> ids = new ArrayList<>();
        for (Object channel : notifications.getNotificationChannels()) ids.add(((NotificationChannel) channel).getId());
        assertTrue(ids.contains("CHANNEL_ID_NOTIFICATIONS"));
        assertTrue(ids.contains("CHANNEL_ID_SERVICE_V2"));
    }

    @Test
    public void everyFewDaysAndEveryOtherWeekItemsAreArmedOnlyOnTheirDays() throws Exception {
        long tomorrow = AppUtils.startOfTomorrow();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(tomorrow);
        String[] days = new String[8];
        for (int d = 1; d <= 7; d++) days[d] = d == c.get(Calendar.DAY_OF_WEEK) ? "1" : "0";
        ItemDatabase db = new ItemDatabase(app);
        db.openDatabase(false);
        // start, recurrence type, recurrence days: every 2 days from yesterday hits tomorrow, every 3 does not;
        // every other week from a week ago skips tomorrow's week, from two weeks ago hits it.
        long[][] items = {{AppUtils.dayOffsetMillis(-1), 0, 2}, {AppUtils.dayOffsetMillis(-1), 0, 3},
                {AppUtils.dayOffsetMillis(-6), 1, 14}, {AppUtils.dayOffsetMillis(-13), 1, 14}};
        List<Long> ids = new ArrayList<>();
        for (long[] item : items) {
            ids.add(db.saveWeeklyItem(null, "Item", null, null, "0", "" + DateTimeUtils.getSentinelMillis(10, 0), "0", 1,
                    days[2], days[3], days[4], days[5], days[6], days[7], days[1], "" + item[0], null, "" + item[1], "" + item[2], null, null));
        }
        db.close();

        Main_Service.scheduleNext(app);
        setup();
        List<ScheduledAlarm> shows = alarms(Main_Service.ACTION_ALERT_SHOW);
        assertEquals(2, shows.size());
        for (ScheduledAlarm show : shows) assertEquals(at(tomorrow, 10, 0), show.triggerAtTime);
        // Only the armed items get tomorrow's key in reminder_last_date; the every-3-days item
        // keeps null.
        assertEquals(AppUtils.toDateKey(tomorrow), (long) column("weekly_items", (int) (long) ids.get(0), "reminder_last_date"));
        assertEquals(AppUtils.toDateKey(tomorrow), (long) column("weekly_items", (int) (long) ids.get(3), "reminder_last_date"));
        assertNull(column("weekly_items", (int) (long) ids.get(1), "reminder_last_date"));
    }
}
