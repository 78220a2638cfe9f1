/*
 * Static helpers that turn epoch-millisecond dates into short display strings, build ContentValues
 * rows for an item's time and reminder columns, and tidy text such as tags, line breaks and URLs.
 * The date formatters read today from AppUtils.todayMillis and names from
 * AppUtils.SHORT_WEEKDAY_NAMES and SHORT_MONTH_NAMES, and several of them append
 * formatRelativeDays as a relative label. Unset times are stored as a far-future sentinel from
 * getSentinelMillis, which buildDefaultTimeValues and buildReminderValues both use. No state is
 * kept between calls; every Calendar is local and uses the default time zone.
 */
package app.calendar;

import android.content.ContentValues;
import android.text.Html;
import android.text.Spanned;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.UUID;

public class DateTimeUtils {

	/**
	 * itemTime must be a decimal millisecond string, or Long.parseLong throws
	 * NumberFormatException. The end is the start plus the parsed duration, which defaults to 0
	 * when the text does not parse.
	 */
	public static ContentValues buildItemTimeValues(String itemTime, String durationMinutesText) {
		ContentValues values = new ContentValues();
		values.put("item_time", itemTime);
		values.put("item_time2", AppUtils.toTimeKeyOf(Long.parseLong(itemTime)));
		int durationMinutes = AppUtils.parseIntOrDefault(durationMinutesText, 0);
		long startMillis = Long.parseLong(itemTime);
		Calendar endCalendar = Calendar.getInstance();
		endCalendar.setTimeInMillis(startMillis);
		endCalendar.add(Calendar.MINUTE, durationMinutes);
		// An end on the first of a month is taken as having crossed into the next day, so the end
		// is set back to 23:59 of the start day. For example, 30 Apr 23:00 plus 90 minutes gives 1
		// May 00:30, which becomes 30 Apr 23:59. A start that is already on the 1st also takes
		// this branch, so 1 May 10:00 plus 30 minutes ends at 1 May 23:59.
		if (endCalendar.get(Calendar.DATE) == 1) {
			endCalendar.add(Calendar.MINUTE, -durationMinutes);
			endCalendar.set(Calendar.HOUR_OF_DAY, 23);
			endCalendar.set(Calendar.MINUTE, 59);
		}
		values.put("item_time2_end", AppUtils.toTimeKeyOf(endCalendar.getTimeInMillis()));
		values.put("item_time2_duration", durationMinutes);
		return values;
	}

	/**
	 * With currentYear 0 the date is treated as yearly: its day and month are moved to the next
	 * occurrence from today. For example, if today is 10 Mar 2024, 5 Jan 1990 becomes 5 Jan 2024,
	 * which is earlier than today, so it becomes 5 Jan 2025.
	 */
	public static String formatDate(long dateMillis, int currentYear, boolean includeRelative) {
		String result = "";
		long todayMillis = AppUtils.todayMillis();
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(todayMillis);
		int yearFromToday = calendar.get(Calendar.YEAR);
		calendar.setTimeInMillis(dateMillis);
		if (currentYear == 0) {
			calendar.set(Calendar.YEAR, yearFromToday);
			if (calendar.getTimeInMillis() < todayMillis) {
				calendar.set(Calendar.YEAR, yearFromToday + 1);
			}
		} else {
			calendar.set(Calendar.YEAR, currentYear);
		}
		// DAY_OF_WEEK (1 to 7) and MONTH+1 (1 to 12) index the name arrays directly. The arrays
		// therefore need at least 8 and 13 entries.
		result += AppUtils.SHORT_WEEKDAY_NAMES[calendar.get(Calendar.DAY_OF_WEEK)];
		result += " " + calendar.get(Calendar.DAY_OF_MONTH);
		result += " " + AppUtils.SHORT_MONTH_NAMES[calendar.get(Calendar.MONTH) + 1];
		if (calendar.get(Calendar.YEAR) != yearFromToday) {
			result += " " + calendar.get(Calendar.YEAR);
		}
		if (includeRelative) {
			long daysBetween = AppUtils.daysBetween(todayMillis, calendar.getTimeInMillis());
			result += " (" + formatRelativeDays(daysBetween) + ")";
		}
		return result;
	}

	/**
	 * The from part drops its month when both dates share a month number, and drops its year when
	 * both share a year. The to part always shows the month, and shows the year only when it is
	 * not the current year.
	 */
	public static String formatDateRange(long fromDateMillis, long toDateMillis, boolean includeRelative) {
		String result = "";
		Calendar fromCal = Calendar.getInstance();
		Calendar toCal = Calendar.getInstance();
		long todayMillis = AppUtils.todayMillis();
		Calendar todayCal = Calendar.getInstance();
		todayCal.setTimeInMillis(todayMillis);
		int yearFromToday = todayCal.get(Calendar.YEAR);
		fromCal.setTimeInMillis(fromDateMillis);
		toCal.setTimeInMillis(toDateMillis);
		result += AppUtils.SHORT_WEEKDAY_NAMES[fromCal.get(Calendar.DAY_OF_WEEK)];
		result += " " + fromCal.get(Calendar.DAY_OF_MONTH);
		if (fromCal.get(Calendar.MONTH) != toCal.get(Calendar.MONTH)) {
			result += " " + AppUtils.SHORT_MONTH_NAMES[fromCal.get(Calendar.MONTH) + 1];
		}
		if (fromCal.get(Calendar.YEAR) != toCal.get(Calendar.YEAR)) {
			result += " " + fromCal.get(Calendar.YEAR);
		}
		result += " - ";
		result += AppUtils.SHORT_WEEKDAY_NAMES[toCal.get(Calendar.DAY_OF_WEEK)];
		result += " " + toCal.get(Calendar.DAY_OF_MONTH);
		result += " " + AppUtils.SHORT_MONTH_NAMES[toCal.get(Calendar.MONTH) + 1];
		if (toCal.get(Calendar.YEAR) != yearFromToday) {
			result += " " + toCal.get(Calendar.YEAR);
		}
		if (includeRelative) {
			// A range that ended before today counts days to its end, which is negative. A range
			// that starts after today counts days to its start. A range that contains today keeps
			// 0 and shows "Today".
			long relativeDays = 0;
			if (toCal.getTimeInMillis() < todayMillis) {
				relativeDays = AppUtils.daysBetween(todayMillis, toCal.getTimeInMillis());
			} else if (fromCal.getTimeInMillis() > todayMillis || toCal.getTimeInMillis() < todayMillis) {
				relativeDays = AppUtils.daysBetween(todayMillis, fromCal.getTimeInMillis());
			}
			result += " (" + formatRelativeDays(relativeDays) + ")";
		}
		return result;
	}

	/**
	 * split drops trailing empty strings, and the check skips inner ones, so "a\n\nb\n" gives
	 * "a\nb". Lines holding only spaces are kept.
	 */
	public static String removeEmptyLines(String text) {
		String result = "";
		String[] lines = text.split("\n");
		for (String line : lines) {
			if (!line.equals("")) {
				if (result.equals("")) {
					result = line;
				} else {
					result += "\n" + line;
				}
			}
		}
		return result;
	}

	/**
	 * For example, "#b##A#" splits into "", "b", "", "A". A case-insensitive sort gives "", "",
	 * "A", "b", and the result is "#A##b#". Duplicate tags are kept.
	 */
	public static String normalizeTags(String text) {
		String result = "";
		String[] tags = text.split("#");
		Arrays.sort(tags, new Comparator<String>() {
			@Override
			public int compare(String tag1, String tag2) {
				return tag1.compareToIgnoreCase(tag2);
			}
		});
		for (String tag : tags) {
			if (!tag.equals("")) {
				result += "#" + tag + "#";
			}
		}
		return result;
	}

	public static String generateUuid() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Only the value 1 appends the year; any other int leaves it out.
	 */
	public static String formatDayMonth(long dateMillis, int includeYear) {
		String result = "";
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(dateMillis);
		result += calendar.get(Calendar.DAY_OF_MONTH);
		result += " " + AppUtils.SHORT_MONTH_NAMES[calendar.get(Calendar.MONTH) + 1];
		if (includeYear == 1) {
			result += " " + calendar.get(Calendar.YEAR);
		}
		return result;
	}

	/**
	 * Uses the same from/to rules as formatDateRange, but the to part always shows its year and no
	 * relative label is added.
	 */
	public static String formatDateRangeWithYear(long fromDateMillis, long toDateMillis) {
		String result = "";
		Calendar fromCal = Calendar.getInstance();
		Calendar toCal = Calendar.getInstance();
		fromCal.setTimeInMillis(fromDateMillis);
		toCal.setTimeInMillis(toDateMillis);
		result += AppUtils.SHORT_WEEKDAY_NAMES[fromCal.get(Calendar.DAY_OF_WEEK)];
		result += " " + fromCal.get(Calendar.DAY_OF_MONTH);
		if (fromCal.get(Calendar.MONTH) != toCal.get(Calendar.MONTH)) {
			result += " " + AppUtils.SHORT_MONTH_NAMES[fromCal.get(Calendar.MONTH) + 1];
		}
		if (fromCal.get(Calendar.YEAR) != toCal.get(Calendar.YEAR)) {
			result += " " + fromCal.get(Calendar.YEAR);
		}
		result += " - ";
		result += AppUtils.SHORT_WEEKDAY_NAMES[toCal.get(Calendar.DAY_OF_WEEK)];
		result += " " + toCal.get(Calendar.DAY_OF_MONTH);
		result += " " + AppUtils.SHORT_MONTH_NAMES[toCal.get(Calendar.MONTH) + 1];
		result += " " + toCal.get(Calendar.YEAR);
		return result;
	}

	public static String formatFullDate(long dateMillis) {
		String result = "";
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(dateMillis);
		result += AppUtils.SHORT_WEEKDAY_NAMES[calendar.get(Calendar.DAY_OF_WEEK)];
		result += " " + calendar.get(Calendar.DAY_OF_MONTH);
		result += " " + AppUtils.SHORT_MONTH_NAMES[calendar.get(Calendar.MONTH) + 1];
		result += " " + calendar.get(Calendar.YEAR);
		return result;
	}

	// Returns -1 for an unknown item type
	public static int toItemCode(int itemType, int itemId) {
		// Distinct codes per type hold only while itemId stays below 10000. Type 0 with id 10000
		// gives 110000, the same as type 1 with id 0. Type 6 has no case and returns -1.
		int result = -1;
		switch (itemType) {
			case 0:
				result = 100000;
				break;
			case 3:
				result = 130000;
				break;
			case 4:
				result = 140000;
				break;
			case 5:
				result = 150000;
				break;
			case 7:
				result = 170000;
				break;
			case 8:
				result = 190000;
				break;
			case 1:
				result = 110000;
				break;
			case 2:
				result = 120000;
				break;
		}
		// For example, item type 3 with item id 30 gives 130030.
		if (result > -1) {
			result += itemId;
		}
		return result;
	}

	/**
	 * With includeRelative alone the label leads, as in "Tomorrow (Tue 5 Mar)". Adding
	 * forceAbsoluteDate moves it after the date, as in "Tue 5 Mar (Tomorrow)". forceAbsoluteDate
	 * without includeRelative gives the plain date.
	 */
	public static String formatRelativeDate(long dateMillis, boolean includeRelative, boolean forceAbsoluteDate) {
		String relative = "";
		String absolute = "";
		long todayMillis = AppUtils.todayMillis();
		Calendar todayCal = Calendar.getInstance();
		todayCal.setTimeInMillis(todayMillis);
		int yearFromToday = todayCal.get(Calendar.YEAR);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(dateMillis);

		if (includeRelative && !forceAbsoluteDate) {
			long daysBetween = AppUtils.daysBetween(todayMillis, calendar.getTimeInMillis());
			relative = formatRelativeDays(daysBetween) + " (";
		}

		absolute = relative;
		absolute += AppUtils.SHORT_WEEKDAY_NAMES[calendar.get(Calendar.DAY_OF_WEEK)];
		absolute += " " + calendar.get(Calendar.DAY_OF_MONTH);
		absolute += " " + AppUtils.SHORT_MONTH_NAMES[calendar.get(Calendar.MONTH) + 1];
		if (calendar.get(Calendar.YEAR) != yearFromToday) {
			absolute += " " + calendar.get(Calendar.YEAR);
		}

		if (includeRelative && !forceAbsoluteDate) {
			absolute += ")";
		} else if (includeRelative && forceAbsoluteDate) {
			long daysBetween = AppUtils.daysBetween(todayMillis, calendar.getTimeInMillis());
			absolute += " (" + formatRelativeDays(daysBetween) + ")";
		}

		return absolute;
	}

	/**
	 * Within 14 days either way the count is shown in days. Larger spans use 365-day years first,
	 * then whole weeks, with "Over" when there is a remainder. For example, 400 gives "Over 1
	 * year", -21 gives "3 weeks ago" and 20 gives "Over 2 weeks".
	 */
	public static String formatRelativeDays(long daysBetween) {
		if (daysBetween == -1) {
			return "Yesterday";
		} else if (daysBetween == 0) {
			return "Today";
		} else if (daysBetween == 1) {
			return "Tomorrow";
		} else if (Math.abs(daysBetween) < 15) {
			if (daysBetween < 0) {
				return Math.abs(daysBetween) + " days ago";
			} else {
				return daysBetween + " days";
			}
		}

		String ago = "";
		if (daysBetween < 0) {
			ago = " ago";
		}

		long years = Math.abs(daysBetween) / 365;
		long days = Math.abs(daysBetween) % 365;
		if (years > 0) {
			String yearName = "year";
			if (years > 1) {
				yearName = "years";
			}
			if (days > 0) {
				return "Over " + years + " " + yearName + ago;
			} else {
				return years + " " + yearName + ago;
			}
		}

		long weeks = Math.abs(daysBetween) / 7;
		days = Math.abs(daysBetween) % 7;
		if (days > 0) {
			return "Over " + weeks + " weeks" + ago;
		} else {
			return weeks + " weeks" + ago;
		}
	}

	public static ContentValues buildReminderValues(boolean hasReminder, int reminderMode, String reminderDate, String reminderTime) {
		ContentValues values = new ContentValues();
		long snoozeTime = 0;
		long reminderDateKey = 0;
		int reminderOffset = 0;
		// Modes 2 to 7 map to an offset in minutes before the reminder time. Mode 1 and unknown
		// modes keep an offset of 0.
		switch (reminderMode) {
			case 2: reminderOffset = 5; break;
			case 3: reminderOffset = 10; break;
			case 4: reminderOffset = 15; break;
			case 5: reminderOffset = 30; break;
			case 6: reminderOffset = 60; break;
			case 7: reminderOffset = 120; break;
		}
		// When hasReminder is false, the mode and offset are stored as given, but the snooze time
		// and date are stored as null.
		if (hasReminder) {
			if (reminderMode > 0 && reminderDate != null && reminderTime != null) {
				Calendar reminderTimeCal = Calendar.getInstance();
				// Only the hour and minute of reminderTime are used, placed on the day from
				// reminderDate. Subtracting the offset can cross midnight. For example, 00:10 with
				// mode 5 becomes 23:40 on the previous day, and reminder_date follows that shift.
				reminderTimeCal.setTimeInMillis(AppUtils.parseLongOrDefault(reminderTime, getDefaultSentinel()));
				Calendar reminderCal = Calendar.getInstance();
				reminderCal.setTimeInMillis(AppUtils.parseLongOrDefault(reminderDate, AppUtils.todayMillis()));
				reminderCal.set(Calendar.HOUR_OF_DAY, reminderTimeCal.get(Calendar.HOUR_OF_DAY));
				reminderCal.set(Calendar.MINUTE, reminderTimeCal.get(Calendar.MINUTE));
				reminderCal.add(Calendar.MINUTE, -reminderOffset);
				snoozeTime = getSentinelMillis(reminderCal.get(Calendar.HOUR_OF_DAY), reminderCal.get(Calendar.MINUTE));
				reminderDateKey = AppUtils.toDateKey(reminderCal.getTimeInMillis());
			} else {
				reminderMode = 0;
				reminderOffset = 0;
			}
		}
		values.put("reminder_enabled", reminderMode);
		values.put("reminder_time", reminderOffset);
		// The sentinel day is far in the future, so a computed snooze time is never 0. Zero here
		// means no reminder was built.
		if (snoozeTime == 0) {
			values.putNull("reminder_snooze_time");
		} else {
			values.put("reminder_snooze_time", snoozeTime);
		}
		if (reminderDateKey == 0) {
			values.putNull("reminder_date");
		} else {
			values.put("reminder_date", reminderDateKey);
		}
		// Every rebuild clears the notified flag, so a changed reminder can fire again.
		values.put("reminder_notified", 0);
		return values;
	}

	/**
	 * Marks the item as having no time: midnight on the sentinel day, with zero duration.
	 */
	public static ContentValues buildDefaultTimeValues() {
		ContentValues values = new ContentValues();
		values.put("item_time", getDefaultSentinel());
		values.put("item_time2", AppUtils.toTimeKeyOf(getDefaultSentinel()));
		values.put("item_time2_end", AppUtils.toTimeKeyOf(getDefaultSentinel()));
		values.put("item_time2_duration", 0);
		return values;
	}

	/**
	 * The result is whole hours truncated, and padMinutes gives the rest. For example, 125 gives
	 * "2" and "05".
	 */
	public static String formatHours(long minutes) {
		long hours = minutes / 60;
		return hours + "";
	}

	public static String padMinutes(long minutes) {
		long mins = minutes % 60;
		String result = "";
		if (mins < 10) {
			result += "0";
		}
		result += mins;
		return result;
	}

	/**
	 * Only the exact tag "<br>" is converted, and other markup stays in the text. textToHtml
	 * changes only newlines, so the pair round-trips text that has no literal "<br>".
	 */
	public static String htmlToText(String text) {
		String result = text;
		result = result.replace("<br>", "\n");
		return result;
	}

	public static String textToHtml(String text) {
		String result = text;
		result = result.replace("\n", "<br>");
		return result;
	}

	/**
	 * No image getter is passed, and StrikethroughTagHandler receives the tags that Html does not
	 * handle itself.
	 */
	public static Spanned fromHtml(String html) {
		return Html.fromHtml(html, null, new StrikethroughTagHandler());
	}

	public static String stripUrl(String url) {
		String result = url;
		if (result.startsWith("http://")) {
			result = result.substring(7);
		}
		if (result.endsWith("/")) {
			result = result.substring(0, result.length() - 1);
		}
		return result;
	}

	public static long getDefaultSentinel() {
		return getSentinelMillis(0, 0);
	}

	// Returns the given time of day on 31 December 9000
	public static long getSentinelMillis(int hour, int min) {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, 9000);
		// Clearing seconds and milliseconds makes repeated calls equal, though the result depends on
		// the default time zone.
		cal.set(Calendar.MONTH, Calendar.DECEMBER);
		cal.set(Calendar.DAY_OF_MONTH, 31);
		// Calendar is lenient here, so out-of-range values roll over. For example, hour 24 gives
		// 00:00 on 1 Jan 9001.
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, min);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}
}
