/*
 * Static helpers shared across the calendar app: exporting chosen database rows to a .vcs file and
 * passing it to the system share chooser, converting between epoch milliseconds and compact
 * numeric date and time keys, formatting hour-minute text, and small Android chores such as a
 * widget refresh alarm, notification channels and a downscaled bitmap load. The key methods share
 * one layout: dates as yyyyMMdd, times as 1HHmm, and month-days as 1MMdd or 2MMdd. The leading 1
 * or 2 keeps each time and month-day key at five digits, so fixed substring positions can read it
 * back. The only mutable state is the pair of load-time timestamps, and nextSecondTick updates one
 * of them.
 */
package app.calendar;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;

import androidx.core.content.FileProvider;

import dc7.PM.R;

import permissions.AppPermission;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;

public class AppUtils {
	// Timestamps taken when the class loads
	public static long nextTickMillis;
	public static long initTimeMillis;
	
	static {
		// Because nextTickMillis starts at load time, the first nextSecondTick call always finds
		// the current time at or past it and advances it.
		nextTickMillis = Calendar.getInstance().getTimeInMillis();
		initTimeMillis = Calendar.getInstance().getTimeInMillis();
	}
	
	// Common colors
	public static final int GRAY_COLOR = Color.argb(255, 136, 136, 136);
	public static final int RED_COLOR = Color.argb(255, 204, 80, 77);
	
	// Calendar names arrays
	public static final String[] SHORT_WEEKDAY_NAMES = {"", "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
	/**
	 * Both arrays leave index 0 empty, so Calendar.DAY_OF_WEEK values (Sunday = 1) index the
	 * weekday names directly, while the zero-based Calendar.MONTH needs one added, as the key
	 * methods here do.
	 */
	public static final String[] SHORT_MONTH_NAMES = {"", "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
	
	// Permission requests
	public static final AppPermission READ_STORAGE_PERMISSION = new AppPermission(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? android.Manifest.permission.READ_MEDIA_IMAGES : android.Manifest.permission.READ_EXTERNAL_STORAGE, 400);
	
	/**
	 * Exports the rows whose _id is in the comma-separated idList for itemType 0, 1, 2, 3, 4 or 8,
	 * writes the text to the external cache directory and opens a share chooser with the file
	 * attached. Any other itemType leaves the text empty, so nothing is written or shown.
	 */
	public static void exportAndShare(Context context, String emailSubject, int itemType, String idList) {
		// Build vCalendar export
		ItemExporter exporter = new ItemExporter();
		// The name becomes PM_ plus a localized item label, then .vcs is added and the whole name
		// is lower-cased; for example, several task ids with a label reading Tasks give
		// pm_tasks.vcs.
		String fileNameTemplate = "PM_";
		String emailAttachment = "";
		ItemDatabase itemDatabase = new ItemDatabase(context);
		itemDatabase.openDatabase(true);
		
		if (itemType == 0) {
			// A comma in idList means more than one id, which selects the plural label: "4,9"
			// picks the plural and "4" the singular.
			if (idList.contains(",")) {fileNameTemplate += context.getResources().getString(R.string.ITEM_Tasks);}
			else {fileNameTemplate += context.getResources().getString(R.string.ITEM_Task);}
			// idList is placed as it stands inside the IN (...) clause, so it must hold only
			// comma-separated ids; the "" + turns the exporter result into a String.
			emailAttachment = "" + exporter.exportTaskItems(itemDatabase, "_id IN (" + idList + ")", "");
		} else if (itemType == 1) {
			if (idList.contains(",")) {fileNameTemplate += context.getResources().getString(R.string.ITEM_Projects);}
			else {fileNameTemplate += context.getResources().getString(R.string.ITEM_Project);}
			emailAttachment = "" + exporter.exportGoalItems(itemDatabase, "_id IN (" + idList + ")", "");
		} else if (itemType == 2) {
			if (idList.contains(",")) {fileNameTemplate += context.getResources().getString(R.string.ITEM_Events);}
			else {fileNameTemplate += context.getResources().getString(R.string.ITEM_Event);}
			emailAttachment = "" + exporter.exportAnnualItems(itemDatabase, "_id IN (" + idList + ")", "");
		} else if (itemType == 3) {
			// Recurring items always use one label, with no singular or plural choice.
			fileNameTemplate += context.getResources().getString(R.string.ITEM_Recurring);
			emailAttachment = "" + exporter.exportWeeklyItems(itemDatabase, "_id IN (" + idList + ")", "");
		} else if (itemType == 4) {
			if (idList.contains(",")) {fileNameTemplate += context.getResources().getString(R.string.ITEM_Notes);}
			else {fileNameTemplate += context.getResources().getString(R.string.ITEM_Note);}
			emailAttachment = "" + exporter.exportNoteItems(itemDatabase, "_id IN (" + idList + ")", "");
		} else if (itemType == 8) {
			if (idList.contains(",")) {fileNameTemplate += context.getResources().getString(R.string.ITEM_Dives);}
			else {fileNameTemplate += context.getResources().getString(R.string.ITEM_Dive);}
			emailAttachment = "" + exporter.exportDiveItems(itemDatabase, "_id IN (" + idList + ")", "");
		}
		// The database is closed as soon as export finishes, before any file writing or UI work.
		itemDatabase.helper.close();
		fileNameTemplate = (fileNameTemplate + ".vcs").toLowerCase();
		
		// Write to share file
		if (!emailAttachment.equals("")) {
			// getCacheDirPath already ends with a slash, so the file name is appended directly.
			File outFile = new File(AppUtils.getCacheDirPath(context) + fileNameTemplate);
			// append=false overwrites an earlier export with the same name instead of adding to
			// it.
			try (BufferedWriter buf = new BufferedWriter(new FileWriter(outFile, false))) {
				buf.append(emailAttachment);
			}
			catch (IOException e) {return;}
			
			// Share via SEND intent
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			if (!emailSubject.equals("")) {sendIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);}
			// The body text comes from the import_export_email_message preference, with the
			// localized default message as fallback.
			sendIntent.putExtra(Intent.EXTRA_TEXT, prefs.getString("import_export_email_message", context.getResources().getString(R.string.PREFS_EXPORT_DEFAULT_Message)));
			// FileProvider turns the file into a content URI under this authority, which must
			// match a provider declared for the app, so receiving apps can read the file through
			// the URI.
			sendIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, "dc7.PM.FileProvider", outFile));
			sendIntent.setType("text/plain");
			Intent shareIntent;
			// The chooser honours EXTRA_EXCLUDE_COMPONENTS only from API 24 onward, so older
			// versions get a plain chooser.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				ComponentName[] excludeComponents = {new ComponentName("dc7.PM", "dc7.PM.Widget_Launcher_Menu")};
				shareIntent = Intent.createChooser(sendIntent, null).putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, excludeComponents);
			} else {shareIntent = Intent.createChooser(sendIntent, null);}
			context.startActivity(shareIntent);
		}
	}
	

	/* Helper tools */
	public static int parseIntOrDefault(String numberString, int defaultInt) {
		// Integer.parseInt also throws NumberFormatException for null, so null, blank and
		// non-numeric strings all return the default.
		try {return Integer.parseInt(numberString);}
		catch (NumberFormatException e) {return defaultInt;}
	}
	
	public static long parseLongOrDefault(String numberString, long defaultLong) {
		try {return Long.parseLong(numberString);}
		catch (NumberFormatException e) {return defaultLong;}
	}
	
	public static double parseDoubleOrDefault(String numberString, double defaultDouble) {
		// Unlike the integer variants, Double.parseDouble throws NullPointerException on null,
		// which this catch does not cover, so callers must not pass null.
		try {return Double.parseDouble(numberString);}
		catch (NumberFormatException e) {return defaultDouble;}
	}
	

	/* Task status name */
	public static String taskStatusName(String status) {
		// Codes are compared as exact strings, so "01" or " 1" give the empty result, and a null
		// status throws.
		if (status.equals("0")) {return "Not started";}
		else if (status.equals("1")) {return "In progress";}
		else if (status.equals("2")) {return "Deferred";}
		else if (status.equals("3")) {return "Waiting";}
		else if (status.equals("4")) {return "Complete";}
		else {return "";}
	}
	
	
	/* Calendar day start, tomorrow, week start, half-hour, second ticking */
	public static long todayMillis() {return dayOffsetMillis(0);}
	public static long startOfTomorrow() {return dayOffsetMillis(1);}
	
	/**
	 * Sets the current time to local midnight and then adds dayOffset days, which may be negative.
	 * Calendar adds calendar days, not 24-hour spans, so the result stays at midnight across DST
	 * changes.
	 */
	public static long dayOffsetMillis(int dayOffset) {
		Calendar calendarCal = Calendar.getInstance();
		calendarCal.set(Calendar.HOUR_OF_DAY, 0);	calendarCal.set(Calendar.MINUTE, 0);	calendarCal.set(Calendar.SECOND, 0);	calendarCal.set(Calendar.MILLISECOND, 0);
		calendarCal.add(Calendar.DATE, dayOffset);
		return calendarCal.getTimeInMillis();		
	}
	
	/**
	 * Applies the same truncation as dayOffsetMillis to any instant, giving local midnight of that
	 * instant's date.
	 */
	public static long startOfDay(long dateMillis) {
		Calendar calendarCal = Calendar.getInstance();
		calendarCal.setTimeInMillis(dateMillis);
		calendarCal.set(Calendar.HOUR_OF_DAY, 0);		calendarCal.set(Calendar.MINUTE, 0);		calendarCal.set(Calendar.SECOND, 0);		calendarCal.set(Calendar.MILLISECOND, 0);
		return calendarCal.getTimeInMillis();
	}

	public static long fromCompactTime(long timeData) {
		String timeString = "" + timeData;
		Calendar calendarVal = Calendar.getInstance();
		// Reads the hour from digits two and three and the minute from digits four and five of a
		// 1HHmm key, skipping the leading digit: 10930 gives 9 and 30.
		calendarVal.setTimeInMillis(DateTimeUtils.getSentinelMillis(Integer.parseInt(timeString.substring(1, 3)), Integer.parseInt(timeString.substring(3, 5))));
		return calendarVal.getTimeInMillis();
	}

	public static long startOfWeekMonday(long dateMillis) {
		Calendar calendarCal = Calendar.getInstance();
		calendarCal.setTimeInMillis(dateMillis);
		// Moves back zero to six days to the Monday of the same Monday-first week and keeps the
		// time of day, so a Sunday goes back six days, not forward one.
		calendarCal.add(Calendar.DATE, (calendarCal.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY ? 0 : (calendarCal.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY ? -1 : (calendarCal.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY ? -2 : (calendarCal.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY ? -3 : (calendarCal.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY ? -4 : (calendarCal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY ? -5 : (calendarCal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? -6 : 0))))))));
		return calendarCal.getTimeInMillis();
	}
	
	public static int daysBetween(long date1, long date2) {
		// IEEEremainder measures the gap from the nearest whole day, not from the day below, so
		// the span is rounded to whole days. Spans of 1.4 and 1.6 days give 1 and 2, a 23-hour DST
		// day gives 1, and a date1 later than date2 gives a negative count.
		return (int) Math.round((date2 - date1 - java.lang.Math.IEEEremainder(date2 - date1, 86400000)) / 86400000);
	}

	/**
	 * Rounds up to the next :00 or :30 with seconds cleared: 10:12 gives 10:30, exactly 10:30
	 * gives 11:00, and 23:45 rolls over to 00:00 the next day.
	 */
	public static long nextHalfHour() {
		Calendar calendarTime = Calendar.getInstance();
		calendarTime.set(Calendar.MILLISECOND, 0); calendarTime.set(Calendar.SECOND, 0);
		if (calendarTime.get(Calendar.MINUTE) >= 30) {
			calendarTime.set(Calendar.MINUTE, 0);
			calendarTime.add(Calendar.HOUR_OF_DAY, 1);
		} else {calendarTime.set(Calendar.MINUTE, 30);}
		return calendarTime.getTimeInMillis();
	}
	
	/**
	 * Returns a time one second after the moment it last advanced. Calls made before that time all
	 * get the same value, and the value keeps the current milliseconds, so it is not aligned to
	 * whole clock seconds.
	 */
	public static long nextSecondTick() {
		Calendar calendarTime = Calendar.getInstance();
		if (nextTickMillis <= calendarTime.getTimeInMillis()) {
			calendarTime.add(Calendar.SECOND, 1);
			nextTickMillis = calendarTime.getTimeInMillis();
		}
		return nextTickMillis;
	}
	
	
	/* Time-key utilities */
	public static long parseCompactDate(long compactDateInt) {
		// Expects an eight-digit yyyyMMdd number and returns local midnight on that date. Month
		// digits 03 become Calendar month 2, and fewer than eight digits throw
		// StringIndexOutOfBoundsException.
		String dateString = "" + compactDateInt;
		Calendar calendarDate = Calendar.getInstance();
		calendarDate.set(Integer.parseInt(dateString.substring(0, 4)), Integer.parseInt(dateString.substring(4, 6)) - 1, Integer.parseInt(dateString.substring(6, 8)), 0, 0, 0);
		// The six-argument set keeps the milliseconds from getInstance, so they are cleared here
		// to get exact midnight.
		calendarDate.set(Calendar.MILLISECOND, 0);
		return calendarDate.getTimeInMillis();
	}
	
	/**
	 * Packs year*10000 + month*100 + day, the reverse of parseCompactDate; day 5 of month 3 gives
	 * ...0305 after the year.
	 */
	public static long toDateKey(long dateMilliseconds) {
		int dateVal = 0;
		Calendar calendarDate = Calendar.getInstance();
		calendarDate.setTimeInMillis(dateMilliseconds);
		dateVal += calendarDate.get(Calendar.YEAR) * 10000;
		dateVal += (calendarDate.get(Calendar.MONTH) + 1) * 100;
		dateVal += calendarDate.get(Calendar.DATE);
		return dateVal;
	}
	
	public static String formatDateTime(long dateMilliseconds) {
		Calendar calendarDate = Calendar.getInstance();
		calendarDate.setTimeInMillis(dateMilliseconds);
		int dateVal = 0;
		dateVal += calendarDate.get(Calendar.YEAR) * 10000;
		dateVal += (calendarDate.get(Calendar.MONTH) + 1) * 100;
		dateVal += calendarDate.get(Calendar.DATE);
		// Joins the yyyyMMdd number, a space and a zero-padded HHmm with no divider, so 7:05 gives
		// 0705.
		return dateVal + " " + formatHourMinuteWith(calendarDate.get(Calendar.HOUR_OF_DAY), calendarDate.get(Calendar.MINUTE), "");
	}
	
	public static long toTimeKey(int hourValue, int minuteValue) {
		int timeVal = 0;
		timeVal += hourValue * 100;
		timeVal += minuteValue;
		// Adding 10000 keeps the key at five digits for hours 0–23 and minutes 0–59: 9:05 gives
		// 905 + 10000 = 10905.
		return timeVal + 10000;
	}
	
	public static long toTimeKeyOf(long timeMilliseconds) {
		Calendar calendarTime = Calendar.getInstance();
		calendarTime.setTimeInMillis(timeMilliseconds);
		return toTimeKey(calendarTime.get(Calendar.HOUR_OF_DAY), calendarTime.get(Calendar.MINUTE));
	}
	
	/**
	 * Builds a 1MMdd month-day key with no year, so day 7 of month 2 gives "10207".
	 */
	public static String toDayKey(long dateMilliseconds) {
		int monthDayVal = 0;
		Calendar calendarDate = Calendar.getInstance();
		calendarDate.setTimeInMillis(dateMilliseconds);
		monthDayVal += (calendarDate.get(Calendar.MONTH) + 1) * 100;
		monthDayVal += calendarDate.get(Calendar.DATE);
		monthDayVal += 10000;
		return "" + monthDayVal;
	}
	
	/**
	 * Uses the same layout as toDayKey, but the leading digit is 2 when reverse is set: "10207" or
	 * "20207".
	 */
	public static String monthDayKey(long dateMilliseconds, boolean reverse) {
		int monthDayVal = 0;
		Calendar calendarDate = Calendar.getInstance();
		calendarDate.setTimeInMillis(dateMilliseconds);
		if (reverse) {
			monthDayVal += (calendarDate.get(Calendar.MONTH) + 1) * 100;
			monthDayVal += 20000;
		} else {
			monthDayVal += (calendarDate.get(Calendar.MONTH) + 1) * 100;
			monthDayVal += 10000;
		}
		monthDayVal += calendarDate.get(Calendar.DATE);
		return "" + monthDayVal;
	}
	
	
	/* Format time components */
	public static String formatTime(long timeValue) {
		return formatCompactTime(timeValue, ":");
	}
	
	public static String formatCompactTime(long timeValue, String divider) {
		String timeValueString = String.valueOf(timeValue);
		// Expects a five-digit key from toTimeKey; 10905 with ":" gives "9:05".
		return formatHourMinuteWith(Integer.parseInt(timeValueString.substring(1, 3)), Integer.parseInt(timeValueString.substring(3, 5)), divider);
	}
	
	public static String formatHourMinute(int hourValue, int minuteValue) {
		return formatHourMinuteWith(hourValue, minuteValue, ":");		
	}

	/**
	 * The hour is zero-padded only when the divider is empty, as in "0905"; with any divider it is
	 * left unpadded, as in "9:05". Minutes are always padded to two digits.
	 */
	public static String formatHourMinuteWith(int hourValue, int minuteValue, String divider) {
		String formattedTime = "";
		if (divider.equals("") && String.valueOf(hourValue).length() == 1) {formattedTime += "0";}
		formattedTime += "" + hourValue + divider;
		if (String.valueOf(minuteValue).length() == 1) {formattedTime += "0";}
		formattedTime += "" + minuteValue;
		return formattedTime;
	}
		
	
	/* Common folder paths */
	public static String getCacheDirPath(Context context) {return context.getExternalCacheDir() + "/";}
	
	/**
	 * Like the cache path, this turns the directory into text and adds a trailing slash, so
	 * callers can append file names directly.
	 */
	public static String getFilesDirPath(Context context) {return context.getExternalFilesDir(null) + "/";}
	
	public static String getExternalStoragePath() {return Environment.getExternalStorageDirectory() + "/";}
	
	
	public static void scheduleWidgetRefresh(Context context, Class targetWidget, long triggerTime) {
		// Request code 0 and an explicit intent to targetWidget give a matching PendingIntent on
		// each call, so AlarmManager replaces the earlier alarm for that widget class instead of
		// adding another.
		PendingIntent refreshPendingIntent = PendingIntent.getBroadcast(context, 0, new Intent("dc7.PM.Widget_Refresh", null, context, targetWidget), PendingIntent.FLAG_IMMUTABLE);
		AlarmManager refreshAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// RTC does not wake the device, and set() lets the system defer delivery, so the refresh
		// may arrive after triggerTime.
		refreshAlarmManager.set(AlarmManager.RTC, triggerTime, refreshPendingIntent);
	}
	
	
	/**
	 * Channels exist only from Android 8.0 on. Creating an existing channel ID again only updates
	 * its name, so calling this on every start is harmless, but changed importance or sound
	 * settings do not reach channels that already exist.
	 */
	public static void createNotificationChannels(Context context) {
		// Create notification channel for all devices running Android 8.0+
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Fetch notification manager
			NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
			
			// Silent background task notifications
			NotificationChannel channelService = new NotificationChannel("CHANNEL_ID_SERVICE_V2", "Background tasks", NotificationManager.IMPORTANCE_LOW);
			channelService.setSound(null, null);	channelService.enableVibration(false);	channelService.enableLights(false);	channelService.setShowBadge(false);
			notificationManager.createNotificationChannel(channelService);

			// Pop-up alert notifications
			NotificationChannel channelNotification = new NotificationChannel("CHANNEL_ID_NOTIFICATIONS", "Notifications", NotificationManager.IMPORTANCE_DEFAULT);
			notificationManager.createNotificationChannel(channelNotification);
		}
	}
	
	
	/* Bitmap tools */
	public static int dpToPx(Context context, int dpValue) {
		// Truncates instead of rounding: 10 dp at density 1.5 gives 15, and 1 dp at density 0.75
		// gives 0.
		return (int) (dpValue * (context.getResources().getDisplayMetrics().density));
	}
	
	/**
	 * Decodes only the bounds first to read the size, then decodes at a power-of-two sample size,
	 * and finally scales to exactly maxWidth wide with the aspect ratio kept.
	 */
	public static Bitmap loadScaledBitmap(String bitmapPath, int maxWidth) {
		BitmapFactory.Options scaleBounds = new BitmapFactory.Options();
		scaleBounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(bitmapPath, scaleBounds);
		
		// Integer arithmetic keeps the aspect ratio: a 4000x3000 image with maxWidth 800 gives
		// height 600.
		int bitmapHeight = (scaleBounds.outHeight * maxWidth) / scaleBounds.outWidth;
		int bitmapScale = 1;
		int currentWidth = scaleBounds.outWidth;
		// Doubles the sample size while half the width is still above maxWidth. For width 4000 and
		// maxWidth 800, 2000 gives 2 and 1000 gives 4, then 500 stops the loop, so decoding yields
		// about 1000 pixels, never less than maxWidth.
		while ((currentWidth /= 2) > maxWidth) {bitmapScale *= 2;}
		
		BitmapFactory.Options scaleOptions = new BitmapFactory.Options();
		scaleOptions.inSampleSize = bitmapScale;	
		// filter=false makes the final resize use nearest-neighbour sampling.
		return Bitmap.createScaledBitmap(BitmapFactory.decodeFile(bitmapPath, scaleOptions), maxWidth, bitmapHeight, false);
	}
	
	
}
