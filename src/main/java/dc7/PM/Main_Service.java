/*
 * Keeps the reminder alarms running: a setup pass reads pending reminders from five item tables,
 * adds computed reminders for recurring weekly items due today or tomorrow, and sets exact alarms
 * for the earliest batch that share one time. When an alarm fires, the service posts a
 * notification with view, dismiss and snooze intents that come back to it, and the snooze, dismiss
 * and remove actions edit or cancel that item's reminder. Every path except remove writes to the
 * database, closes it, then calls scheduleNext, so a fresh setup pass always follows. The service
 * runs in the foreground and holds a partial wake lock from creation until it is destroyed, and
 * after each command it stops itself with START_NOT_STICKY.
 */
package dc7.PM;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.calendar.AppUtils;
import app.calendar.DateTimeUtils;
import app.calendar.ItemDatabase;

import java.util.Calendar;

public class Main_Service extends Service
{
	/* Member Variables */
	public final ItemDatabase database = new ItemDatabase(Main_Service.this);
	
	/**
	 * Acquired in onCreate and released in onDestroy, so the CPU stays awake for the whole life of
	 * the service.
	 */
	public PowerManager.WakeLock wakeLock;
	
	// Constants
	public static final int REQUEST_CODE_NONE = 0;

	@Override
	public IBinder onBind(Intent intent)
	{
		// Binding is not supported; the service is driven only by start intents.
		return null;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();

		// The partial wake lock keeps the CPU running while the screen is off, so queries and
		// alarm setup can finish.
		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "dc7.PM:newServiceWakeLock");
		wakeLock.acquire();

		// The channels must exist before the foreground notification below is built on one of
		// them.
		AppUtils.createNotificationChannels(Main_Service.this);
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "CHANNEL_ID_SERVICE_V2");
		builder.setSmallIcon(R.drawable.ic_stat_notify);
		builder.setShowWhen(false);
		builder.setOnlyAlertOnce(true);
		// Puts the service in the foreground with a quiet, timeless notification, which is needed
		// because callers use startForegroundService on Oreo and later.
		startForeground(4650, builder.build());
	}

	@Override
	public void onDestroy()
	{
		// Release happens only if the lock is held, since releasing a lock that is not held
		// throws.
		if (wakeLock != null && wakeLock.isHeld())
			wakeLock.release();

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent skips all handling and goes straight to stopSelf.
		if (intent != null)
		{
			String action = "";
			if (intent.getAction() != null) {
				action = intent.getAction();
			}
			
			// The setup action is matched in full; the other actions carry an item-code suffix and
			// are matched by prefix further down.
			if (action.equals(ACTION_ALERT_SETUP_NEXT))
			{
				// Get all pending reminders
				database.openDatabase(false);
				
				// Initialize variables
				Calendar calNow = Calendar.getInstance();
				Calendar calWork = Calendar.getInstance();
				long nowTimeMills = calNow.getTimeInMillis();

				// Day-of-week conditions for today and tomorrow
				String dayNow = "";
				String dayNext = "";
				// Maps today to its weekday column fragment and tomorrow to the next one, wrapping
				// Saturday to Sunday; these fragments are spliced straight into the weekly query
				// below.
				int currDayValue = calNow.get(Calendar.DAY_OF_WEEK);
				switch (currDayValue)
				{
					case Calendar.SUNDAY:
						dayNow = DAY_SUN;
						dayNext = DAY_MON;
						break;
					case Calendar.MONDAY:
						dayNow = DAY_MON;
						dayNext = DAY_TUE;
						break;
					case Calendar.TUESDAY:
						dayNow = DAY_TUE;
						dayNext = DAY_WED;
						break;
					case Calendar.WEDNESDAY:
						dayNow = DAY_WED;
						dayNext = DAY_THU;
						break;
					case Calendar.THURSDAY:
						dayNow = DAY_THU;
						dayNext = DAY_FRI;
						break;
					case Calendar.FRIDAY:
						dayNow = DAY_FRI;
						dayNext = DAY_SAT;
						break;
					case Calendar.SATURDAY:
						dayNow = DAY_SAT;
						dayNext = DAY_SUN;
						break;
				}
				
				// Get today's date minus time portion
				Calendar calToday = Calendar.getInstance();
				calToday.setTimeInMillis(AppUtils.todayMillis());
				
				// Get tomorrow's date minus time portion
				Calendar calTomorrow = Calendar.getInstance();
				calTomorrow.setTimeInMillis(calToday.getTimeInMillis());
				calTomorrow.add(Calendar.DATE, 1);
				
				// Date keys for today and tomorrow bound the query: each table contributes only
				// rows whose reminder_date is on or before tomorrow.
				long todayInt = AppUtils.toDateKey(calToday.getTimeInMillis());
				long tomorrowInt = AppUtils.toDateKey(calTomorrow.getTimeInMillis());
				
				// These stay null below Marshmallow, where active notifications cannot be read,
				// and then the plain reminder_notified<2 filter is used for every table.
				String alertActiveIDs = null;
				String taskActiveIDs = null;
				String goalActiveIDs = null;
				String annualActiveIDs = null;
				String weeklyActiveIDs = null;
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				{
					NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
					StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
					
					alertActiveIDs = "";
					taskActiveIDs = "";
					goalActiveIDs = "";
					annualActiveIDs = "";
					weeklyActiveIDs = "";
					String currTag, currID;
					
					// Each notification is posted with its item type as the tag and the item ID as
					// the id, so grouping by tag gives comma-separated ID lists for tasks (0),
					// goals (1), annuals (2), weeklies (3) and alerts (5).
					for (StatusBarNotification activeNotification : activeNotifications)
					{
						currTag = activeNotification.getTag();
                        // Notifications posted without a tag, such as this service's own
                        // foreground one, get an empty tag so they match no group.
                        if (currTag == null)
                            currTag = "";

						currID = String.valueOf(activeNotification.getId());	
						
						// Tasks
						if (currTag.equals(String.valueOf(0)))
						{
							if (taskActiveIDs.equals(""))
								taskActiveIDs += currID;
							else
								taskActiveIDs += "," + currID;
						}
						
						// Goals
						if (currTag.equals(String.valueOf(1)))
						{
							if (goalActiveIDs.equals(""))
								goalActiveIDs += currID;
							else
								goalActiveIDs += "," + currID;
						}
						
						// Annuals
						if (currTag.equals(String.valueOf(2)))
						{
							if (annualActiveIDs.equals(""))
								annualActiveIDs += currID;
							else
								annualActiveIDs += "," + currID;
						}
						
						// Weeklies
						if (currTag.equals(String.valueOf(3)))
						{
							if (weeklyActiveIDs.equals(""))
								weeklyActiveIDs += currID;
							else
								weeklyActiveIDs += "," + currID;
						}
						
						// Alerts
						if (currTag.equals(String.valueOf(5)))
						{
							if (alertActiveIDs.equals(""))
								alertActiveIDs += currID;
							else
								alertActiveIDs += "," + currID;
						}
					}
				}
				
				// Every branch of the union returns the same five columns (type, id, date, time,
				// item date); the alias names come from the first SELECT and are used when sorting
				// and reading rows.
				String unions = "";
				
				// Reminders
				String subWhere = " AND reminder_notified<2";
				
				// Alerts
				unions = "SELECT 5 AS item_type, _id, reminder_date AS r_date, reminder_snooze_time AS r_time, null AS item_date FROM reminder_items WHERE reminder_enabled>0 AND reminder_date<=" + tomorrowInt + " AND reminder_snooze_time IS NOT NULL";
				// Null means the notification state is unknown, so only unnotified rows (notified
				// below 2) are taken. A non-empty list also takes notified rows whose notification
				// is no longer showing. An empty list adds no filter, since nothing of this kind
				// is showing.
				if (alertActiveIDs == null)
					unions += subWhere;
				else if (!alertActiveIDs.equals(""))
					unions += " AND (reminder_notified<2 OR (reminder_notified=2 AND _id NOT IN (" + alertActiveIDs + ")))";
				
				// Tasks
				unions += " UNION ALL select 0, _id, reminder_date, reminder_snooze_time, null FROM " +
                    "task_items WHERE reminder_enabled>0 AND reminder_date<=" + tomorrowInt + " AND reminder_snooze_time IS NOT NULL";
				if (taskActiveIDs == null)
					unions += subWhere;
				else if (!taskActiveIDs.equals(""))
					unions += " AND (reminder_notified<2 OR (reminder_notified=2 AND _id NOT IN (" + taskActiveIDs + ")))";

				// Goals
				unions += " UNION ALL select 1, _id, reminder_date, reminder_snooze_time, null FROM " +
                    "goal_items WHERE reminder_enabled>0 AND reminder_date<=" + tomorrowInt + " AND reminder_snooze_time IS NOT NULL";
				if (goalActiveIDs == null)
					unions += subWhere;
				else if (!goalActiveIDs.equals(""))
					unions += " AND (reminder_notified<2 OR (reminder_notified=2 AND _id NOT IN (" + goalActiveIDs + ")))";
				
				// Annuals
				unions += " UNION ALL select 2, _id, reminder_date, reminder_snooze_time, null FROM " +
                    "annual_items WHERE item_date_fixed=1 AND reminder_enabled>0 AND reminder_date<=" + tomorrowInt + " AND reminder_snooze_time IS NOT NULL";
				if (annualActiveIDs == null)
					unions += subWhere;
				else if (!annualActiveIDs.equals(""))
					unions += " AND (reminder_notified<2 OR (reminder_notified=2 AND _id NOT IN (" + annualActiveIDs + ")))";
				
				// Weeklies
				unions += " UNION ALL select 3, _id, reminder_date, reminder_snooze_time, reminder_last_date FROM " +
                    "weekly_items WHERE reminder_enabled>0 AND reminder_date<=" + tomorrowInt + " AND reminder_snooze_time IS NOT NULL";
				if (weeklyActiveIDs == null)
					unions += subWhere;
				else if (!weeklyActiveIDs.equals(""))
					unions += " AND (reminder_notified<2 OR (reminder_notified=2 AND _id NOT IN (" + weeklyActiveIDs + ")))";
				
				// Reminders for recurring weekly items due today or tomorrow
				Calendar calReminder = Calendar.getInstance();
				Calendar calItemTime = Calendar.getInstance();
				Calendar calWeeklyStart = Calendar.getInstance();
				Calendar calWeeklyStop = Calendar.getInstance();
				String unionUpdates = "";
				boolean runWeeklyLoop;
				long reminderTimeOfDay;
				int interval;
				
				// Finds weekly items with no pending reminder that fall on today or tomorrow: type
				// 0 items for any date inside their start/end range, and type 1 items only when
				// that day's weekday column is set. Each half stamps its own date key as
				// item_date. Example: on a Friday, dayNow is day_fri=1 and dayNext is day_sat=1.
				Cursor curWeekly = database.rawQuery("SELECT summary, recurrence_type, recurrence_days, _id, " + todayInt + " AS item_date, reminder_time, item_time, start_date, end_date FROM weekly_items WHERE recurrence_days>0 AND (recurrence_type=0 OR (recurrence_type=1 AND "
						+ dayNow + ")) AND reminder_enabled>0 AND reminder_date IS NULL AND reminder_snooze_time IS NULL AND reminder_notified<2"
						+ " AND start_date<=" + todayInt + " AND (end_date>=" + todayInt + " OR end_date IS NULL) UNION ALL SELECT summary, recurrence_type, recurrence_days, _id, "
						+ tomorrowInt + ", reminder_time, item_time, start_date, end_date FROM weekly_items WHERE recurrence_days>0 AND (recurrence_type=0 OR (recurrence_type=1 AND "
						+ dayNext + ")) AND reminder_enabled>0 AND reminder_date IS NULL AND reminder_snooze_time IS NULL AND reminder_notified<2"
						+ " AND start_date<=" + tomorrowInt + " AND (end_date>=" + tomorrowInt + " OR end_date IS NULL)");

				while (curWeekly.moveToNext())
				{
					int recurrenceType = curWeekly.getInt(curWeekly.getColumnIndex("recurrence_type"));
					interval = curWeekly.getInt(curWeekly.getColumnIndex("recurrence_days"));
					calItemTime.setTimeInMillis(curWeekly.getLong(curWeekly.getColumnIndex("item_time")));
					// The reminder time is the occurrence date at the item's hour and minute,
					// moved earlier by reminder_time minutes. For example, an item at 09:00 with
					// reminder_time 15 gives 08:45 on that date.
					calReminder.setTimeInMillis(AppUtils.parseCompactDate(curWeekly.getLong(curWeekly.getColumnIndex("item_date"))));
					calReminder.set(Calendar.HOUR_OF_DAY, calItemTime.get(Calendar.HOUR_OF_DAY));
					calReminder.set(Calendar.MINUTE, calItemTime.get(Calendar.MINUTE));
					calReminder.add(Calendar.MINUTE,
                        -curWeekly.getInt(curWeekly.getColumnIndex("reminder_time")));

					reminderTimeOfDay = DateTimeUtils.getSentinelMillis(
                        calReminder.get(Calendar.HOUR_OF_DAY),
                        calReminder.get(Calendar.MINUTE));

					// Reminders whose time has already passed are skipped, so a today occurrence
					// whose lead time is over does not fire late.
					if (calReminder.getTimeInMillis() >= nowTimeMills)
					{
						// For a weekly item that repeats every 7 days, the weekday column match in
						// the query is enough, so the row is added without walking the periods.
						if (recurrenceType == 1 && interval == 7)
						{
							// Each row becomes one more literal SELECT in the union, with type 3,
							// id, reminder date key, time and item date, lined up with the table
							// branches above.
							unionUpdates = unionUpdates + " UNION ALL SELECT " + 3;
							unionUpdates = unionUpdates + ", " + curWeekly.getInt(curWeekly.getColumnIndex("_id"));
							unionUpdates = unionUpdates + ", " + AppUtils.toDateKey(calReminder.getTimeInMillis());
							unionUpdates = unionUpdates + ", " + reminderTimeOfDay;
							unionUpdates = unionUpdates + ", " + curWeekly.getLong(curWeekly.getColumnIndex("item_date"));
						}
						else
						{
							// Set up the first recurrence period (one day or one week) from the
							// start date; step it forward until it holds the reminder time
							runWeeklyLoop = true;
							if (recurrenceType == 0)
							{
								// For a type 0 item the first period starts at the start date's
								// reminder time and is one day long.
								calWeeklyStart.setTimeInMillis(AppUtils.parseCompactDate(curWeekly.getLong(curWeekly.getColumnIndex("start_date"))));
								calWeeklyStart.set(Calendar.HOUR_OF_DAY, calItemTime.get(Calendar.HOUR_OF_DAY));
								calWeeklyStart.set(Calendar.MINUTE, calItemTime.get(Calendar.MINUTE));
								calWeeklyStart.add(Calendar.MINUTE,
                                    -curWeekly.getInt(curWeekly.getColumnIndex("reminder_time")));

								calWeeklyStop.setTimeInMillis(calWeeklyStart.getTimeInMillis());
								calWeeklyStop.add(Calendar.DATE, 1);
							}
							else
							{
								// For a type 1 item the first period starts on the Monday of the
								// start date's week and is seven days long.
								calWeeklyStart.setTimeInMillis(AppUtils.startOfWeekMonday(AppUtils.parseCompactDate(curWeekly.getLong(curWeekly.getColumnIndex("start_date")))));
								calWeeklyStart.set(Calendar.HOUR_OF_DAY, calItemTime.get(Calendar.HOUR_OF_DAY));
								calWeeklyStart.set(Calendar.MINUTE, calItemTime.get(Calendar.MINUTE));
								calWeeklyStart.add(Calendar.MINUTE,
                                    -curWeekly.getInt(curWeekly.getColumnIndex("reminder_time")));

								calWeeklyStop.setTimeInMillis(calWeeklyStart.getTimeInMillis());
								calWeeklyStop.add(Calendar.DATE, 7);
							}

							// Both period bounds step forward by the interval in days until one
							// holds the reminder. For example, with type 0, interval 3, a Monday
							// start and a reminder on Thursday, the loop stops on the second
							// window, Thursday to Friday.
							while (runWeeklyLoop)
							{
								if (calReminder.getTimeInMillis() >= calWeeklyStart.getTimeInMillis() && calReminder.getTimeInMillis() < calWeeklyStop.getTimeInMillis())
								{
									unionUpdates = unionUpdates + " UNION ALL SELECT " + 3;
									unionUpdates = unionUpdates + ", " + curWeekly.getInt(curWeekly.getColumnIndex("_id"));
									unionUpdates = unionUpdates + ", " + AppUtils.toDateKey(calReminder.getTimeInMillis());
									unionUpdates = unionUpdates + ", " + reminderTimeOfDay;
									unionUpdates = unionUpdates + ", " + curWeekly.getLong(curWeekly.getColumnIndex("item_date"));
									runWeeklyLoop = false;
								}
								else
								{
									calWeeklyStart.add(Calendar.DATE, interval);
									calWeeklyStop.add(Calendar.DATE, interval);
								}

								// Once the window's start has passed the reminder, no later window
								// can hold it, so the occurrence is dropped. This is how days that
								// fall between intervals are skipped.
								if (calWeeklyStart.getTimeInMillis() > calReminder.getTimeInMillis())
									runWeeklyLoop = false;
							}
						}
					}
				}
				
				curWeekly.close();
				
				// Combine unions
				unions += unionUpdates;
				
				// End statement
				unions += " ORDER BY r_date, r_time LIMIT 10";

				// Loop through the upcoming reminders
				long reminderCount = 0;
				boolean keepLooping = true;
				Cursor curFirstReminder = database.rawQuery(unions);
				
				int currReminderID;
				// The loop schedules the first row and then each following row with the same date
				// and time, stopping at the first row whose time differs. For example, rows at
				// 08:45, 08:45 and 09:00 give two alarms.
				while (keepLooping)
				{
					if (curFirstReminder.moveToNext())
					{
						reminderCount++;
						int currItemType = curFirstReminder.getInt(curFirstReminder.getColumnIndex("item_type"));
						
						// Get date
						calNow.setTimeInMillis(AppUtils.parseCompactDate(curFirstReminder.getLong(curFirstReminder.getColumnIndex("r_date"))));
						
						// Get time
						calWork.setTimeInMillis(curFirstReminder.getLong(curFirstReminder.getColumnIndex("r_time")));
						calNow.set(Calendar.HOUR_OF_DAY, calWork.get(Calendar.HOUR_OF_DAY));
						calNow.set(Calendar.MINUTE, calWork.get(Calendar.MINUTE));
						
						// Only schedule reminders that occur at the same time
						// as the first reminder
						if (reminderCount > 1)
						{
							// From the second row on, nowTimeMills holds the first reminder's time
							// rather than the current time; it is set by the else branch on the
							// first row.
							if (nowTimeMills != calNow.getTimeInMillis())
								keepLooping = false;
						}
						else
							nowTimeMills = calNow.getTimeInMillis();
						
						if (keepLooping)
						{
							currReminderID = curFirstReminder.getInt(curFirstReminder.getColumnIndex("_id"));
							// The action holds the item code, so each item gets its own
							// PendingIntent despite the shared request code, and a later setup
							// pass replaces that item's alarm instead of stacking another.
							Intent showIntent = new Intent(ACTION_ALERT_SHOW + DateTimeUtils.toItemCode(currItemType, currReminderID), null, Main_Service.this, Main_Service.class);
							showIntent.putExtra("ItemID", currReminderID);
							showIntent.putExtra("ItemType", currItemType);
							
							// Update weeklies immediately
							if (currItemType == 3)
							{
								// Snooze alarm to 'show' alert at the next recurring time
								ContentValues cvReminders = new ContentValues();
								
								// Update reminder
								cvReminders.put("reminder_snooze_time", DateTimeUtils.getSentinelMillis(calNow.get(Calendar.HOUR_OF_DAY), calNow.get(Calendar.MINUTE)));
								cvReminders.put("reminder_date", AppUtils.toDateKey(calNow.getTimeInMillis()));
								cvReminders.put("reminder_last_date", curFirstReminder.getLong(curFirstReminder.getColumnIndex("item_date")));
								database.updateRowById(currReminderID, ItemDatabase.getBasicTableName(3), cvReminders);
							}
							
							PendingIntent piShow = null;
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
								piShow = PendingIntent.getForegroundService(Main_Service.this, REQUEST_CODE_NONE, showIntent, PendingIntent.FLAG_IMMUTABLE);
							else
								piShow = PendingIntent.getService(Main_Service.this, REQUEST_CODE_NONE, showIntent, PendingIntent.FLAG_IMMUTABLE);
	
							AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
							
							// On Marshmallow and later the alarm may fire during Doze, so
							// reminders still arrive while the device is idle.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
								am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calNow.getTimeInMillis(), piShow);
							else
								am.setExact(AlarmManager.RTC_WAKEUP, calNow.getTimeInMillis(), piShow);
						}
					}
					else
						keepLooping = false;
				}
				
				curFirstReminder.close();
				
				// The flag goes into device-protected storage, which can be read before the user
				// unlocks the device.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
				{
					Context dcContext = createDeviceProtectedStorageContext();	
					SharedPreferences prefsDC = PreferenceManager.getDefaultSharedPreferences(dcContext);
					SharedPreferences.Editor editPrefsDC = prefsDC.edit();
					editPrefsDC.putBoolean("alerts__alerts_exist", (reminderCount > 0));
					editPrefsDC.apply();
				}
				
				// With nothing due by tomorrow, the next setup pass runs at the start of tomorrow,
				// and tomorrow's day window is checked then.
				if (reminderCount == 0)
					scheduleAlarm(Main_Service.this, AppUtils.startOfTomorrow());

                database.helper.close();
			}
			else
			{
				// Get data from passed intent
				int itemType = intent.getIntExtra("ItemType", -1);
				int itemID = intent.getIntExtra("ItemID", 0);
				
				// Process for this specific alarm
				if (action.startsWith(ACTION_ALERT_SHOW))
				{
					database.openDatabase(false);
					
					Calendar calAlertTime = Calendar.getInstance();
					String tSummary = "";
					boolean alertFound = false;
					int intAlertID = 0;
					long reminderDate = 0;
					int itemFlags = 0;
					String tTimeFormatted = "";
					// The table is chosen by item type; each type branch below reads a different
					// date column from it.
					String basicTableNameWork = ItemDatabase.getBasicTableName(itemType);
					String baseFieldDate = "item_date";

					// Get alert data
					Cursor curAlert = database.findRowById(basicTableNameWork, itemID);

					// A null cursor means the row no longer exists; then nothing is posted, but
					// the next setup pass is still scheduled.
					if (curAlert != null)
					{
						alertFound = true;

						// General item data
						intAlertID = itemID;
						// Only tasks have a recurring flag; the value 32 is checked later to pick
						// the recurring-task icon.
						if (itemType == 0)
						{
							int itemReccurFlag = curAlert.getInt(curAlert.getColumnIndex("is_recurring"));
							if (itemReccurFlag == 1)
								itemFlags = 32;
						}
						tSummary = curAlert.getString(curAlert.getColumnIndex("summary"));

						if (itemType == 5)
						{
							reminderDate = curAlert.getLong(curAlert.getColumnIndex(baseFieldDate));
							calAlertTime.setTimeInMillis(AppUtils.parseCompactDate(reminderDate));
						}
						else if (itemType == 0 || itemType == 1)
						{
							baseFieldDate = "date_due2";
							reminderDate = curAlert.getLong(curAlert.getColumnIndex(baseFieldDate));
							calAlertTime.setTimeInMillis(AppUtils.parseCompactDate(reminderDate));
						}
						else if (itemType == 2)
						{
							baseFieldDate = "item_date2";
							reminderDate = curAlert.getLong(curAlert.getColumnIndex(baseFieldDate));
							calAlertTime.setTimeInMillis(AppUtils.parseCompactDate(reminderDate));
						}
						else if (itemType == 3)
						{
							baseFieldDate = "reminder_last_date";
							reminderDate = curAlert.getLong(curAlert.getColumnIndex(baseFieldDate));
							calAlertTime.setTimeInMillis(AppUtils.parseCompactDate(reminderDate));
						}

						// Time of day comes from the item's time column
						Calendar calWorkTime = Calendar.getInstance();
						// The time of day always comes from item_time2, whatever the date column
						// was.
						calWorkTime.setTimeInMillis(AppUtils.fromCompactTime(curAlert.getLong(curAlert.getColumnIndex("item_time2"))));
						calAlertTime.set(Calendar.HOUR_OF_DAY, calWorkTime.get(Calendar.HOUR_OF_DAY));
						calAlertTime.set(Calendar.MINUTE, calWorkTime.get(Calendar.MINUTE));

						// Duration
						int itemTime2Dur = 0;
						if (itemType == 2 || itemType == 3)
							itemTime2Dur = curAlert.getInt(curAlert.getColumnIndex("item_time2_duration"));

						// For annual and weekly items with a duration, the text shows start and
						// end. For example, 10:00 with 90 minutes gives an end time of 11:30, and
						// both are formatted and joined with " - ".
						if (itemTime2Dur > 0)
						{
							// End Time
							Calendar calEndTime = Calendar.getInstance();
							calEndTime.setTimeInMillis(calWorkTime.getTimeInMillis());
							calEndTime.add(Calendar.MINUTE, itemTime2Dur);

							// Format time
							tTimeFormatted = AppUtils.formatTime(AppUtils.toTimeKeyOf(calWorkTime.getTimeInMillis())) + " - " + AppUtils.formatTime(AppUtils.toTimeKeyOf(calEndTime.getTimeInMillis()));
						}
						else
							tTimeFormatted = AppUtils.formatTime(AppUtils.toTimeKeyOf(calWorkTime.getTimeInMillis()));
						
						curAlert.close();
						
						// Update to notified = 2
						ContentValues notifyVal = new ContentValues();
						notifyVal.put("reminder_notified", 2);
						// Setting notified to 2 marks the reminder as shown, so setup passes skip
						// it while its notification stays on screen.
						database.updateRowById(intAlertID, basicTableNameWork, notifyVal);
					}
					
					// Create notification
					if (alertFound)
					{
						// Get preferred notification options
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Main_Service.this);
						// The user's snooze length in minutes, with 5 used when the preference is
						// missing.
						int snoozeMinutes = AppUtils.parseIntOrDefault(prefs.getString("reminders_snooze1", "5"), 5);
						
						// The same item code used in the alarm action is appended to each action
						// below, so each notification's intents stay separate.
						int notifID = DateTimeUtils.toItemCode(itemType, intAlertID);
						
						// Proceed
						int requestCode = REQUEST_CODE_NONE;
						
						// Intents are told apart by their actions
						Intent viewIntent = new Intent(Main_Service.this, Item_View.class);
						// Activity intents with the same request code would share one
						// PendingIntent, so the action is made unique per item.
						viewIntent.setAction("dc7.PM.Item_View." + notifID);
				        viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				        viewIntent.putExtra("ItemType", itemType);
				        viewIntent.putExtra("ItemID", intAlertID);

						// Dismiss
						Intent dismissIntent = new Intent(ACTION_ALERT_DISMISS + notifID, null, Main_Service.this, Main_Service.class);
						dismissIntent.putExtra("ItemType", itemType);
						dismissIntent.putExtra("ItemID", intAlertID);
						
						// Button: Snooze
						Intent snoozeIntent = new Intent(ACTION_ALERT_SNOOZE + notifID, null, Main_Service.this, Main_Service.class);
						snoozeIntent.putExtra("ItemType", itemType);
						snoozeIntent.putExtra("ItemID", intAlertID);
						snoozeIntent.putExtra("ItemSnoozeTime", snoozeMinutes);
						
						// Button: Snooze Before
						Intent snoozeBeforeIntent = new Intent(ACTION_ALERT_SNOOZEB + notifID, null, Main_Service.this, Main_Service.class);
						snoozeBeforeIntent.putExtra("ItemType", itemType);
						snoozeBeforeIntent.putExtra("ItemID", intAlertID);
						// A negative snooze time tells the snooze handler to count from the item's
						// own time rather than from now.
						snoozeBeforeIntent.putExtra("ItemSnoozeTime", -5);

						// Content intent (body)
				        PendingIntent piView = PendingIntent.getActivity(Main_Service.this, requestCode, viewIntent, PendingIntent.FLAG_IMMUTABLE);
						
						// Pending Intents
						PendingIntent piDismiss = null;
						PendingIntent piSnooze = null;
						PendingIntent piSnoozeB = null;

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
						{
							// Dismiss
							piDismiss = PendingIntent.getForegroundService(Main_Service.this, requestCode, dismissIntent, PendingIntent.FLAG_IMMUTABLE);
							
							// Snooze
							piSnooze = PendingIntent.getForegroundService(Main_Service.this, requestCode, snoozeIntent, PendingIntent.FLAG_IMMUTABLE);
							
							// Snooze Before
							piSnoozeB = PendingIntent.getForegroundService(Main_Service.this, requestCode, snoozeBeforeIntent, PendingIntent.FLAG_IMMUTABLE);
						}
						else
						{
							// Dismiss
							piDismiss = PendingIntent.getService(Main_Service.this, requestCode, dismissIntent, PendingIntent.FLAG_IMMUTABLE);
							
							// Snooze
							piSnooze = PendingIntent.getService(Main_Service.this, requestCode, snoozeIntent, PendingIntent.FLAG_IMMUTABLE);
							
							// Snooze Before
							piSnoozeB = PendingIntent.getService(Main_Service.this, requestCode, snoozeBeforeIntent, PendingIntent.FLAG_IMMUTABLE);
						}

                        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                                Main_Service.this,
                                "CHANNEL_ID_NOTIFICATIONS");

						builder.setSmallIcon(R.drawable.ic_stat_notify);
                        builder.setShowWhen(true);
                        // The shown timestamp is the item's time, not the time the notification
                        // was posted.
                        builder.setWhen(calAlertTime.getTimeInMillis());
                        builder.setContentTitle(tSummary);
						builder.setContentText(tTimeFormatted);
                        builder.setDefaults(Notification.DEFAULT_ALL);
						builder.setContentIntent(piView);
						// Swiping the notification away sends the dismiss action, which clears the
						// reminder.
						builder.setDeleteIntent(piDismiss);
						builder.setCategory(Notification.CATEGORY_REMINDER);
						
						builder.addAction(R.drawable.ic_notifications_paused_white_24dp, "SNOOZE " + snoozeMinutes, piSnooze);
						
						// Offer "snooze -5" only while the time five minutes before is still ahead
						calAlertTime.add(Calendar.MINUTE, -5);
						long timeMinus5 = calAlertTime.getTimeInMillis();
						Calendar calNow = Calendar.getInstance();
						calNow.set(Calendar.SECOND, 0);
					    calNow.set(Calendar.MILLISECOND, 0);
						long compareMills = calNow.getTimeInMillis();

						if (timeMinus5 > compareMills)
							builder.addAction(R.drawable.ic_notifications_paused_white_24dp, "SNOOZE -5", piSnoozeB);

                        // Large icon per item type
                        Resources resources = getResources();
				        int iconId = R.drawable.ic_menu_icon;
                        if (itemType == 5)
                            iconId = R.drawable.ic_item_reminder;
                        else if (itemType == 0)
                        {
                            // The value 32 was set above only for recurring tasks.
                            if (itemFlags == 32)
                                iconId = R.drawable.ic_item_task_recurring;
                            else
                                iconId = R.drawable.ic_item_task;
                        }
                        else if (itemType == 1)
                            iconId = R.drawable.ic_item_goal;
                        else if (itemType == 2)
                            iconId = R.drawable.ic_item_event_annual;
                        else if (itemType == 3)
                            iconId = R.drawable.ic_item_event_recurring;

                        builder.setLargeIcon(BitmapFactory.decodeResource(resources, iconId));

						// Pre-Oreo, add sound to notification
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
						{
							String notifSound = prefs.getString("reminders_notification_sound", "");
							if (!notifSound.equals(""))
							{
								builder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
								Uri alarmSound = Uri.parse(notifSound);
								builder.setSound(alarmSound);
							}
						}
						
						NotificationManagerCompat poster = NotificationManagerCompat.from(Main_Service.this);
						// The tag is the item type and the id is the item ID, which is the pair
						// the setup pass reads back and the snooze, dismiss and remove actions
						// cancel.
						poster.notify(String.valueOf(itemType), intAlertID, builder.build());
					}

                    // The database is closed before scheduling, because scheduleNext starts a
                    // fresh setup pass that opens it again.
                    database.helper.close();
					
					// Setup next alarm
					scheduleNext(Main_Service.this);
				}
				else if (action.startsWith(ACTION_ALERT_SNOOZE) || action.startsWith(ACTION_ALERT_SNOOZEB))
				{
					database.openDatabase(false);
					
					// Get snooze time
					int snoozeTime = intent.getIntExtra("ItemSnoozeTime", 0);

					// Dismiss
					NotificationManagerCompat poster = NotificationManagerCompat.from(Main_Service.this);
					// Removes the notification currently on screen; the reminder comes back at the
					// snoozed time.
					poster.cancel(String.valueOf(itemType), itemID);

					Calendar calAlert = Calendar.getInstance();

					// Get alert data
					String basicTableNameWork = ItemDatabase.getBasicTableName(itemType);
					// A negative value counts from the item's own date and time, read from the
					// same columns used when showing. For example, an item at 10:00 snoozed by -5
					// gets 09:55. If the row is missing, calAlert stays at the current time.
					if (snoozeTime < 0)
					{
						// Snooze relative to the item's own time
						Cursor curAlert = database.findRowById(basicTableNameWork, itemID);
						
						if (curAlert != null)
						{
							if (itemType == 5)
							{
								int alertRemDateIndex = curAlert.getColumnIndex("item_date");
								calAlert.setTimeInMillis(AppUtils.parseCompactDate(curAlert.getLong(alertRemDateIndex)));
							}
							else if (itemType == 0 || itemType == 1)
							{
								int alertRemDateIndex = curAlert.getColumnIndex("date_due2");
								calAlert.setTimeInMillis(AppUtils.parseCompactDate(curAlert.getLong(alertRemDateIndex)));
							}
							else if (itemType == 2)
							{
								int alertRemDateIndex = curAlert.getColumnIndex("item_date2");
								calAlert.setTimeInMillis(AppUtils.parseCompactDate(curAlert.getLong(alertRemDateIndex)));
							}
							else if (itemType == 3)
							{
								int alertRemDateIndex = curAlert.getColumnIndex("reminder_last_date");
								calAlert.setTimeInMillis(AppUtils.parseCompactDate(curAlert.getLong(alertRemDateIndex)));
							}			

							Calendar calWorkTime = Calendar.getInstance();
							calWorkTime.setTimeInMillis(AppUtils.fromCompactTime(curAlert.getLong(curAlert.getColumnIndex("item_time2"))));
							calAlert.set(Calendar.HOUR_OF_DAY, calWorkTime.get(Calendar.HOUR_OF_DAY));
							calAlert.set(Calendar.MINUTE, calWorkTime.get(Calendar.MINUTE));
							
							curAlert.close();
						}
					}

					// Move the alert by the snooze time in minutes
					calAlert.add(Calendar.MINUTE, snoozeTime);

					// Update snooze time
					ContentValues cvReminders = new ContentValues();
					cvReminders.put("reminder_snooze_time", DateTimeUtils.getSentinelMillis(calAlert.get(Calendar.HOUR_OF_DAY), calAlert.get(Calendar.MINUTE)));
					cvReminders.put("reminder_date", AppUtils.toDateKey(calAlert.getTimeInMillis()));
					// Notified 1 keeps the row below 2, so the next setup pass picks up the new
					// date and time.
					cvReminders.put("reminder_notified", 1);
					database.updateRowById(itemID, basicTableNameWork, cvReminders);

                    database.helper.close();
					
					// Setup next alarm
					scheduleNext(Main_Service.this);
				}
				else if (action.startsWith(ACTION_ALERT_DISMISS))
				{
					database.openDatabase(false);
					
					// Dismiss
					NotificationManagerCompat poster = NotificationManagerCompat.from(Main_Service.this);
					// The notification may already be gone when this comes from its delete intent;
					// cancel is still called for the same tag and id.
					poster.cancel(String.valueOf(itemType), itemID);					

					// Update to clear snooze time and date
					String basicTableNameWork = ItemDatabase.getBasicTableName(itemType);
					
					ContentValues cvReminders = new ContentValues();
					cvReminders.putNull("reminder_snooze_time");
					cvReminders.putNull("reminder_date");
					// Weekly items also lose their occurrence date, so the weekly query can
					// compute the next occurrence, since it requires reminder_date IS NULL.
					if (itemType == 3)
						cvReminders.putNull("reminder_last_date");
					
					// Only non-weekly items have their reminder turned off; weekly items keep
					// reminder_enabled so later occurrences still fire.
					if (itemType != 3)
						cvReminders.put("reminder_enabled", 0);
					
					// Resetting notified to 0 lets the row qualify again in the setup query once
					// it has a new reminder date.
					cvReminders.put("reminder_notified", 0);
					database.updateRowById(itemID, basicTableNameWork, cvReminders);
					
                    database.helper.close();

					// Setup next alarm
					scheduleNext(Main_Service.this);
				}
				else if (action.equals(ACTION_ALERT_REMOVE))
				{
					// Dismiss
					NotificationManagerCompat poster = NotificationManagerCompat.from(Main_Service.this);
					poster.cancel(String.valueOf(itemType), itemID);
					
					// Cancel Alarm
					Intent showIntent = new Intent(ACTION_ALERT_SHOW + DateTimeUtils.toItemCode(itemType, itemID), null, Main_Service.this, Main_Service.class);
					PendingIntent piShow = null;
										
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
					{
						// FLAG_NO_CREATE returns null when no such alarm exists, so no new
						// PendingIntent is created just to be cancelled.
						piShow = PendingIntent.getForegroundService(Main_Service.this, REQUEST_CODE_NONE, showIntent,
							(PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE));
					}
					else
					{
						piShow = PendingIntent.getService(Main_Service.this, REQUEST_CODE_NONE, showIntent,
							PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
					}

					if (piShow != null)
					{
						AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
						// Cancelling both the alarm and the PendingIntent removes the pending
						// trigger and the intent record.
						am.cancel(piShow);
				        piShow.cancel();
					}
				}
			}
		}
		
		// stopSelf with this startId stops the service only if no newer start request has arrived,
		// so overlapping commands are not cut short.
		stopSelf(startId);
		
		// If the process is killed, the service is not restarted; the alarms already set bring it
		// back.
		return START_NOT_STICKY;
	}

	// Add Android Alarm
	public static void scheduleAlarm(Context context, long triggerTime)
	{
		// Every call builds the same PendingIntent (the setup action, no extras, the shared
		// request code), so a new call replaces any setup alarm that is still pending rather than
		// adding another.
		PendingIntent piSetup = null;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			piSetup = PendingIntent.getForegroundService(context, REQUEST_CODE_NONE,
				new Intent(ACTION_ALERT_SETUP_NEXT, null, context, Main_Service.class), PendingIntent.FLAG_IMMUTABLE);
		}
		else
		{
			piSetup = PendingIntent.getService(context, REQUEST_CODE_NONE,
				new Intent(ACTION_ALERT_SETUP_NEXT, null, context, Main_Service.class), PendingIntent.FLAG_IMMUTABLE);
		}
				
		AlarmManager am = (AlarmManager)context.getSystemService(ALARM_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, piSetup);
		else
			am.setExact(AlarmManager.RTC_WAKEUP, triggerTime, piSetup);
	}

	// Set Next Reminder Alarm
	public static void scheduleNext(Context context)
	{
		Calendar calNow = Calendar.getInstance();
		long lNow = calNow.getTimeInMillis();

		// Callers share one trigger time: if the saved time is still ahead it is reused, otherwise
		// it moves to 10 seconds from now. For example, calls at 12:00:00 and 12:00:04 both use
		// 12:00:10, so the second call sets the same alarm again.
		if (AppUtils.initTimeMillis <= lNow)
		{
			// Set the alarm 10 seconds from now
			calNow.add(Calendar.SECOND, 10);
			AppUtils.initTimeMillis = calNow.getTimeInMillis();
		}
		
		// Setup next alarm
		scheduleAlarm(context, AppUtils.initTimeMillis);
	}

	// Alert Remove
	public static void removeAlert(Context context, int itemType, int itemId)
	{
		// The action has no item suffix and is matched in full by the handler; the type and ID are
		// sent as extras for the cancel calls.
		Intent serviceIntent = new Intent(ACTION_ALERT_REMOVE, null, context, Main_Service.class);
        serviceIntent.putExtra("ItemType", itemType);
        serviceIntent.putExtra("ItemID", itemId);
		
		// On Oreo and later the service must be started as a foreground service; onCreate calls
		// startForeground for it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			context.startForegroundService(serviceIntent);
		else
			context.startService(serviceIntent);
	}
	
	// Snooze Reminder X minutes into the future
	public static void snoozeAlert(Context context, int itemType, int itemId, int snoozeTime)
	{
		// The action here has no item suffix. The handler matches by prefix, and since this action
		// is exactly the prefix, the match still succeeds.
		Intent serviceIntent = new Intent(ACTION_ALERT_SNOOZE, null, context, Main_Service.class);
		serviceIntent.putExtra("ItemType", itemType);
        serviceIntent.putExtra("ItemID", itemId);
        serviceIntent.putExtra("ItemSnoozeTime", snoozeTime);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			context.startForegroundService(serviceIntent);
		else
			context.startService(serviceIntent);
	}
	
	/**
	 * REMOVE and SETUP_NEXT are compared in full. The other four end with a dot because an item
	 * code is appended and they are matched with startsWith.
	 */
	final static String ACTION_ALERT_REMOVE = "dc7.PM.Alert_Remove";
	final static String ACTION_ALERT_SETUP_NEXT = "dc7.PM.Alert_SetupNext";
	final static String ACTION_ALERT_SHOW = "dc7.PM.Alert_Show.";
	final static String ACTION_ALERT_SNOOZE = "dc7.PM.Alert_Snooze.";
	/**
	 * This starts with the full SNOOZE prefix ("dc7.PM.Alert_Snooze" followed by "_Before."), but
	 * it does not start with "dc7.PM.Alert_Snooze.", so the snooze check needs both prefixes.
	 */
	final static String ACTION_ALERT_SNOOZEB = "dc7.PM.Alert_Snooze_Before.";
	final static String ACTION_ALERT_DISMISS = "dc7.PM.Alert_Dismiss.";

    /**
     * SQL conditions spliced into the weekly query, each ending in a space so the next keyword
     * stays separate.
     */
    private static final String DAY_FRI = "day_fri=1 ";
    private static final String DAY_MON = "day_mon=1 ";
    private static final String DAY_SAT = "day_sat=1 ";
    private static final String DAY_SUN = "day_sun=1 ";
    private static final String DAY_THU = "day_thu=1 ";
    private static final String DAY_TUE = "day_tue=1 ";
    private static final String DAY_WED = "day_wed=1 ";
}
