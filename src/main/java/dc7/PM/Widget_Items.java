/*
 * Builds the contents of a home-screen list widget from the app's SQLite item tables and refreshes
 * it every half hour. For each widget id, onUpdate reads that widget's settings from the
 * "Widget_Items" preferences and turns them into one SQL union over annual, dive, weekly, note,
 * goal, task or reminder rows. It then renders each result row as a RemoteViews row with an icon,
 * a flag, a due label and an html summary. Weekly recurring rows come from
 * buildRecurringWeekQuery, which writes the plain weekly selects itself and calls
 * buildDayRecurrenceQuery once per day; that method expands every-N-days and multi-week
 * recurrences in Java into one select per matching item. onAppWidgetOptionsChanged and a custom
 * refresh broadcast in onReceive both route back into onUpdate, which schedules the next refresh
 * after handling its ids.
 */
package dc7.PM;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import app.calendar.AppUtils;
import app.calendar.DateTimeUtils;
import app.calendar.ItemDatabase;

import java.util.Calendar;

/**
 * Declares no fields, so nothing carries over between broadcasts; every update recomputes from
 * preferences and the database.
 */
public class Widget_Items extends AppWidgetProvider {

	/**
	 * Returns UNION ALL selects that yield one 'R' row per weekly item per day, for day offsets 0
	 * up to MaxDays-1, capped at seven; the first select is always added, so a MaxDays of 1 or
	 * less still covers today. Each row has the twelve columns of onUpdate's calendar union: the
	 * target date key as item_date2, 9999 as date_year, that date's year as sort_year and its day
	 * key as sort_order. The first select has no leading UNION ALL, so the caller must prefix one.
	 * strFlaggedOnly and strTagsFilter must be empty or start with " AND".
	 */
	public final String buildRecurringWeekQuery(Context context, int MaxDays, int WeekStart, String strFlaggedOnly, String strTagsFilter, int intMinutesEarly)
	{
		String sqlFilter = "";

		// The slots hold the weekday filters of the seven days starting at WeekStart, in order
		String strFirstDayFilter = "day_mon=1 ";
		String strSecondDayFilter = "day_tue=1 ";
		String strThirdDayFilter = "day_wed=1 ";
		String strFourthDayFilter = "day_thu=1 ";
		String strFifthDayFilter = "day_fri=1 ";
		String strSixthDayFilter = "day_sat=1 ";
		String strSeventhDayFilter = "day_sun=1 ";

		// WeekStart is a Calendar DAY_OF_WEEK value. onUpdate passes today's weekday, so slot one
		// filters on today's weekday and each later slot on the following weekdays, lining up with
		// the dates stepped below. Monday keeps the defaults; a value outside SUNDAY..SATURDAY
		// empties every slot.
		if (WeekStart == Calendar.MONDAY)
		{
			// Don't need to do anything
		}
		else if (WeekStart == Calendar.TUESDAY)
		{
			strFirstDayFilter = "day_tue=1 ";
			strSecondDayFilter = "day_wed=1 ";
			strThirdDayFilter = "day_thu=1 ";
			strFourthDayFilter = "day_fri=1 ";
			strFifthDayFilter = "day_sat=1 ";
			strSixthDayFilter = "day_sun=1 ";
			strSeventhDayFilter = "day_mon=1 ";
		}
		else if (WeekStart == Calendar.WEDNESDAY)
		{
			strFirstDayFilter = "day_wed=1 ";
			strSecondDayFilter = "day_thu=1 ";
			strThirdDayFilter = "day_fri=1 ";
			strFourthDayFilter = "day_sat=1 ";
			strFifthDayFilter = "day_sun=1 ";
			strSixthDayFilter = "day_mon=1 ";
			strSeventhDayFilter = "day_tue=1 ";
		}
		else if (WeekStart == Calendar.THURSDAY)
		{
			strFirstDayFilter = "day_thu=1 ";
			strSecondDayFilter = "day_fri=1 ";
			strThirdDayFilter = "day_sat=1 ";
			strFourthDayFilter = "day_sun=1 ";
			strFifthDayFilter = "day_mon=1 ";
			strSixthDayFilter = "day_tue=1 ";
			strSeventhDayFilter = "day_wed=1 ";
		}
		else if (WeekStart == Calendar.FRIDAY)
		{
			strFirstDayFilter = "day_fri=1 ";
			strSecondDayFilter = "day_sat=1 ";
			strThirdDayFilter = "day_sun=1 ";
			strFourthDayFilter = "day_mon=1 ";
			strFifthDayFilter = "day_tue=1 ";
			strSixthDayFilter = "day_wed=1 ";
			strSeventhDayFilter = "day_thu=1 ";
		}
		else if (WeekStart == Calendar.SATURDAY)
		{
			strFirstDayFilter = "day_sat=1 ";
			strSecondDayFilter = "day_sun=1 ";
			strThirdDayFilter = "day_mon=1 ";
			strFourthDayFilter = "day_tue=1 ";
			strFifthDayFilter = "day_wed=1 ";
			strSixthDayFilter = "day_thu=1 ";
			strSeventhDayFilter = "day_fri=1 ";
		}
		else if (WeekStart == Calendar.SUNDAY)
		{
			strFirstDayFilter = "day_sun=1 ";
			strSecondDayFilter = "day_mon=1 ";
			strThirdDayFilter = "day_tue=1 ";
			strFourthDayFilter = "day_wed=1 ";
			strFifthDayFilter = "day_thu=1 ";
			strSixthDayFilter = "day_fri=1 ";
			strSeventhDayFilter = "day_sat=1 ";
		}
		else {
			strFirstDayFilter = "";
			strSecondDayFilter = "";
			strThirdDayFilter = "";
			strFourthDayFilter = "";
			strFifthDayFilter = "";
			strSixthDayFilter = "";
			strSeventhDayFilter = "";
		}

		Calendar _dToday = Calendar.getInstance();
		// intMinutesEarly adds a grace period, so an item that ended within that many minutes
		// still shows; with 30 and a clock of 10:15 the cutoff becomes 09:45.
		_dToday.add(Calendar.MINUTE, -intMinutesEarly);
		// Just after midnight the cutoff stops at today's start rather than yesterday evening.
		if (_dToday.getTimeInMillis() < AppUtils.todayMillis()) _dToday.setTimeInMillis(AppUtils.todayMillis());
		// Timed rows pass only if item_time2_end is later than the cutoff's time key; all-day rows
		// pass regardless of the time.
		String strTimeFilter =  " AND (all_day=1 OR (all_day=0 AND item_time2_end>" + AppUtils.toTimeKey(_dToday.get(Calendar.HOUR_OF_DAY), _dToday.get(Calendar.MINUTE)) + "))";

		// Each date is reached by stepping one day at a time from today's start on the same
		// Calendar. Each step records the millis, the date key used against start_date and
		// end_date, that date's own year and its day key, so a range that crosses the year end
		// gives the later slots the next year.
		_dToday = Calendar.getInstance();
		_dToday.setTimeInMillis(AppUtils.todayMillis());
		long lStartDateT = _dToday.getTimeInMillis();
		long lStartDate = AppUtils.toDateKey(lStartDateT);
		long lStartDateYear = _dToday.get(Calendar.YEAR);
		String strStartDateDay = AppUtils.toDayKey(_dToday.getTimeInMillis());

		_dToday.add(Calendar.DATE, 1);
		long lSecondDateT = _dToday.getTimeInMillis();
		long lSecondDate = AppUtils.toDateKey(lSecondDateT);
		long lSecondDateYear = _dToday.get(Calendar.YEAR);
		String strSecondDateDay = AppUtils.toDayKey(_dToday.getTimeInMillis());

		_dToday.add(Calendar.DATE, 1);
		long lThirdDateT = _dToday.getTimeInMillis();
		long lThirdDate = AppUtils.toDateKey(lThirdDateT);
		long lThirdDateYear = _dToday.get(Calendar.YEAR);
		String strThirdDateDay = AppUtils.toDayKey(_dToday.getTimeInMillis());

		_dToday.add(Calendar.DATE, 1);
		long lFourthDateT = _dToday.getTimeInMillis();
		long lFourthDate = AppUtils.toDateKey(lFourthDateT);
		long lFourthDateYear = _dToday.get(Calendar.YEAR);
		String strFourthDateDay = AppUtils.toDayKey(_dToday.getTimeInMillis());

		_dToday.add(Calendar.DATE, 1);
		long lFifthDateT = _dToday.getTimeInMillis();
		long lFifthDate = AppUtils.toDateKey(lFifthDateT);
		long lFifthDateYear = _dToday.get(Calendar.YEAR);
		String strFifthDateDay = AppUtils.toDayKey(_dToday.getTimeInMillis());

		_dToday.add(Calendar.DATE, 1);
		long lSixthDateT = _dToday.getTimeInMillis();
		long lSixthDate = AppUtils.toDateKey(lSixthDateT);
		long lSixthDateYear = _dToday.get(Calendar.YEAR);
		String strSixthDateDay = AppUtils.toDayKey(_dToday.getTimeInMillis());

		_dToday.add(Calendar.DATE, 1);
		long lSeventhDateT = _dToday.getTimeInMillis();
		long lSeventhDate = AppUtils.toDateKey(lSeventhDateT);
		long lSeventhDateYear = _dToday.get(Calendar.YEAR);
		String strSeventhDateDay = AppUtils.toDayKey(_dToday.getTimeInMillis());

		// Plain weekly items (recurrence_type 1 with recurrence_days 7) show on a slot when the
		// slot's weekday flag is set and the slot date lies within start_date..end_date; a NULL
		// end_date leaves the range open.
		sqlFilter += "select 'R', summary, flagged, 0, " + AppUtils.toDateKey(lStartDateT) + ", all_day, item_time2, 9999, " + lStartDateYear + ", " + strStartDateDay + ", 0, 0 " +
				"from weekly_items " +
				"WHERE " + strFirstDayFilter + " AND recurrence_type=1 AND recurrence_days=7 AND start_date<=" + lStartDate + " AND (end_date>=" + lStartDate + " OR end_date IS NULL)" +
				strTimeFilter +
				strFlaggedOnly + strTagsFilter;

		// Only the first day is filtered by time
		if (MaxDays >= 2) {
			sqlFilter += " UNION ALL select 'R', summary, flagged, 0, " + AppUtils.toDateKey(lSecondDateT) + ", all_day, item_time2, 9999, " + lSecondDateYear + ", " + strSecondDateDay + ", 0, 0 " +
					"from weekly_items " +
					"WHERE " + strSecondDayFilter + " AND recurrence_type=1 AND recurrence_days=7 AND start_date<=" + lSecondDate + " AND (end_date>=" + lSecondDate + " OR end_date IS NULL)" +
					strFlaggedOnly + strTagsFilter;
		}

		if (MaxDays >= 3) {
			sqlFilter += " UNION ALL select 'R', summary, flagged, 0, " + AppUtils.toDateKey(lThirdDateT) + ", all_day, item_time2, 9999, " + lThirdDateYear + ", " + strThirdDateDay + ", 0, 0 " +
					"from weekly_items " +
					"WHERE " + strThirdDayFilter + " AND recurrence_type=1 AND recurrence_days=7 AND start_date<=" + lThirdDate + " AND (end_date>=" + lThirdDate + " OR end_date IS NULL)" +
					strFlaggedOnly + strTagsFilter;
		}

		if (MaxDays >= 4) {
			sqlFilter += " UNION ALL select 'R', summary, flagged, 0, " + AppUtils.toDateKey(lFourthDateT) + ", all_day, item_time2, 9999, " + lFourthDateYear + ", " + strFourthDateDay + ", 0, 0 " +
					"from weekly_items " +
					"WHERE " + strFourthDayFilter + " AND recurrence_type=1 AND recurrence_days=7 AND start_date<=" + lFourthDate + " AND (end_date>=" + lFourthDate + " OR end_date IS NULL)" +
					strFlaggedOnly + strTagsFilter;
		}

		if (MaxDays >= 5) {
			sqlFilter += " UNION ALL select 'R', summary, flagged, 0, " + AppUtils.toDateKey(lFifthDateT) + ", all_day, item_time2, 9999, " + lFifthDateYear + ", " + strFifthDateDay + ", 0, 0 " +
					"from weekly_items " +
					"WHERE " + strFifthDayFilter + " AND recurrence_type=1 AND recurrence_days=7 AND start_date<=" + lFifthDate + " AND (end_date>=" + lFifthDate + " OR end_date IS NULL)" +
					strFlaggedOnly + strTagsFilter;
		}

		if (MaxDays >= 6) {
			sqlFilter += " UNION ALL select 'R', summary, flagged, 0, " + AppUtils.toDateKey(lSixthDateT) + ", all_day, item_time2, 9999, " + lSixthDateYear + ", " + strSixthDateDay + ", 0, 0 " +
					"from weekly_items " +
					"WHERE " + strSixthDayFilter + " AND recurrence_type=1 AND recurrence_days=7 AND start_date<=" + lSixthDate + " AND (end_date>=" + lSixthDate + " OR end_date IS NULL)" +
					strFlaggedOnly + strTagsFilter;
		}

		if (MaxDays >= 7) {
			sqlFilter += " UNION ALL select 'R', summary, flagged, 0, " + AppUtils.toDateKey(lSeventhDateT) + ", all_day, item_time2, 9999, " + lSeventhDateYear + ", " + strSeventhDateDay + ", 0, 0 " +
					"from weekly_items " +
					"WHERE " + strSeventhDayFilter + " AND recurrence_type=1 AND recurrence_days=7 AND start_date<=" + lSeventhDate + " AND (end_date>=" + lSeventhDate + " OR end_date IS NULL)" +
					strFlaggedOnly + strTagsFilter;
		}

		// The per-day helper runs its own lookup queries on this ItemDatabase, so it is opened
		// once here for all seven days and closed through its helper before returning.
		ItemDatabase database = new ItemDatabase(context);
		database.openDatabase(true);

		// Today's call gets the time filter and later days get an empty one. Each returned
		// fragment is either empty or starts with " UNION ALL", so plain concatenation keeps the
		// SQL well formed.
		sqlFilter += buildDayRecurrenceQuery(database, strFirstDayFilter, lStartDateT, lStartDateYear, strStartDateDay, strTimeFilter, strFlaggedOnly, strTagsFilter);
		if (MaxDays >= 2) sqlFilter += buildDayRecurrenceQuery(database, strSecondDayFilter, lSecondDateT, lSecondDateYear, strSecondDateDay, "", strFlaggedOnly, strTagsFilter);
		if (MaxDays >= 3) sqlFilter += buildDayRecurrenceQuery(database, strThirdDayFilter, lThirdDateT, lThirdDateYear, strThirdDateDay, "", strFlaggedOnly, strTagsFilter);
		if (MaxDays >= 4) sqlFilter += buildDayRecurrenceQuery(database, strFourthDayFilter, lFourthDateT, lFourthDateYear, strFourthDateDay, "", strFlaggedOnly, strTagsFilter);
		if (MaxDays >= 5) sqlFilter += buildDayRecurrenceQuery(database, strFifthDayFilter, lFifthDateT, lFifthDateYear, strFifthDateDay, "", strFlaggedOnly, strTagsFilter);
		if (MaxDays >= 6) sqlFilter += buildDayRecurrenceQuery(database, strSixthDayFilter, lSixthDateT, lSixthDateYear, strSixthDateDay, "", strFlaggedOnly, strTagsFilter);
		if (MaxDays >= 7) sqlFilter += buildDayRecurrenceQuery(database, strSeventhDayFilter, lSeventhDateT, lSeventhDateYear, strSeventhDateDay, "", strFlaggedOnly, strTagsFilter);

		database.helper.close();
		return sqlFilter;
	} 

	/**
	 * Rebuilds every listed widget from scratch. Today's start, its date key, its year and its
	 * weekday are computed once before the loop and shared by all widgets. _dToday is then a
	 * scratch Calendar that several later steps move, so the order of those steps matters.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

		Calendar _dToday = Calendar.getInstance();
		long lToday = AppUtils.todayMillis();
		long lTodayDate = AppUtils.toDateKey(lToday);
		_dToday.setTimeInMillis(lToday);
		int intCalendarYear = _dToday.get(Calendar.YEAR);
		int intTodayDayOfWeek = _dToday.get(Calendar.DAY_OF_WEEK);
		String strDate;

		_dToday = Calendar.getInstance();

		// Perform this loop procedure for each App Widget that belongs to this provider 
		for (int appWidgetId : appWidgetIds) {
			SharedPreferences prefs_Default;
			SharedPreferences prefs;
			
			int _Startup = 0;
			String _StartupItemsToShow = "0";
			boolean _ShowTypeIcon = true;
			boolean _ShowTime = true;
			boolean _ShowFlaggedOnTop = false;
			int _WidgetColor;
			int _MaxDays = 8;
			boolean _ShowFlaggedOnly = false;
			boolean _ShowOverdue_Yesterday = false;
			boolean _ShowOverdue_All = false;
			boolean _IncludeFlaggedNoDueDate = false;
			String _TagsFilter;
			String _TagsFilter_Exclude;
			boolean _TagsFilter_Any;
			boolean _TagsFilter_Any_Exclude;
			boolean _ShowItemTypes_Tasks = false;
			boolean _ShowItemTypes_Projects = false;
			boolean _ShowItemTypes_Events = false;
			boolean _ShowItemTypes_Recurring = false;
			boolean _ShowItemTypes_Notes = false;
			boolean _ShowItemTypes_Reminders = false;
			boolean _ShowItemTypes_Dives = false;
			int _MaxItems = 0;


			prefs_Default = PreferenceManager.getDefaultSharedPreferences(context);

			// This flag comes from the default preferences and applies to every widget at once:
			// while it is on, tapping any widget opens its configuration screen instead of the
			// app.
			boolean isWidgetConfig = prefs_Default.getBoolean("widget_edit_mode", false);
			
			prefs = context.getSharedPreferences(
					"Widget_Items", Context.MODE_PRIVATE);

			// Per-widget settings use keys suffixed with the widget id, so each instance is
			// configured on its own; the colour key has no underscore before the id.
			_Startup = prefs.getInt("W_Startup_" + appWidgetId, 0);
			_StartupItemsToShow = prefs.getString("W_Startup_ItemsTabToShow_" + appWidgetId, "0");
			_ShowTypeIcon = prefs.getBoolean("W_ShowTypeIcon_" + appWidgetId, true);	
			_ShowTime = prefs.getBoolean("W_ShowTime_" + appWidgetId, true);
			_ShowFlaggedOnTop = prefs.getBoolean("W_ShowFlaggedOnTop_" + appWidgetId, false);
			_WidgetColor = prefs.getInt("Widget_Upcoming_Color" + appWidgetId, 0xE6333333);
			_MaxDays = prefs.getInt("W_MaxDays_" + appWidgetId, 8);
			_ShowFlaggedOnly = prefs.getBoolean("W_ShowFlaggedOnly_" + appWidgetId, false);
			_ShowOverdue_Yesterday = prefs.getBoolean("W_ShowOverdue_Yesterday_" + appWidgetId, false);
			_ShowOverdue_All = prefs.getBoolean("W_ShowOverdue_All_" + appWidgetId, false);
			_IncludeFlaggedNoDueDate = prefs.getBoolean("W_IncludeFlaggedNoDueDate_" + appWidgetId, false);

			// Starts with " AND" so it can follow any WHERE clause; an empty string turns
			// flagged-only filtering off.
			String strFlaggedOnly = "";
			if (_ShowFlaggedOnly) {
				strFlaggedOnly += " AND flagged=1";
			}

			_TagsFilter = prefs.getString("W_TagsFilter_" + appWidgetId, "");
			_TagsFilter_Exclude = prefs.getString("W_TagsFilter_Exclude_" + appWidgetId, "");
			_TagsFilter_Any = prefs.getBoolean("W_TagsFilter_Any_" + appWidgetId, true);
			_TagsFilter_Any_Exclude = prefs.getBoolean("W_TagsFilter_Any_Exclude_" + appWidgetId, true);

			// Quotes in tags are doubled so they stay inside the SQL literals
			String strTagsFilter = "";
			// Tags are stored "#"-delimited. For example, "#work#home#" splits into "", "work" and
			// "home" (split drops trailing empties), and the empty part is skipped. That gives
			// item_tags LIKE '%#work#%' joined to the home term with OR when _TagsFilter_Any is
			// set, or with AND otherwise, meaning any tag versus all tags.
			if (!_TagsFilter.equals("")) {
				for (String s : _TagsFilter.split("#")) {
					if (!s.equals("")) {
						if (strTagsFilter.equals("")) {
							strTagsFilter += "item_tags LIKE '%#" + s.replace("'", "''") + "#%'";
						} else {
							strTagsFilter += (_TagsFilter_Any ? " OR item_tags LIKE '%#" : " AND item_tags LIKE '%#") + s.replace("'", "''") + "#%'";
						}
					}
				}
			}
			String strTagsFilter_Exclude = "";
			// With _TagsFilter_Any_Exclude the NOT LIKE terms are joined with AND, so a row is
			// dropped if it has any excluded tag. Otherwise they are joined with OR, so a row is
			// dropped only when it has all of them.
			if (!_TagsFilter_Exclude.equals("")) {
				for (String s : _TagsFilter_Exclude.split("#")) {
					if (!s.equals("")) {
						if (strTagsFilter_Exclude.equals("")) {
							strTagsFilter_Exclude += "item_tags NOT LIKE '%#" + s.replace("'", "''") + "#%'";
						} else {
							strTagsFilter_Exclude += (_TagsFilter_Any_Exclude ? " AND item_tags NOT LIKE '%#" : " OR item_tags NOT LIKE '%#") + s.replace("'", "''") + "#%'";
						}
					}
				}
			}

			// Each part is wrapped in parentheses so its OR terms can't bind to the surrounding
			// ANDs; the combined result is again empty or starts with " AND".
			if (!strTagsFilter.equals("")) {
				strTagsFilter = " AND (" + strTagsFilter + ")";		
			}
			if (!strTagsFilter_Exclude.equals("")) {
				strTagsFilter += " AND (" + strTagsFilter_Exclude + ")";		
			}

			// Row capacity is the host's reported max height divided by 14; a height of 280 gives
			// 20 rows and a query LIMIT of 40. A missing option reads as 0 from the Bundle, which
			// gives LIMIT 0 and the "(no items)" row.
			int maxHeight = appWidgetManager.getAppWidgetOptions(appWidgetId).getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
			int rowHeight = 14;
			int Columns = 1;
			_MaxItems = (maxHeight / rowHeight) * Columns;
			int intQueryMaxItem = _MaxItems * 2;
			
			// _dToday is left on the max date. The event block reads it for the end of the annual
			// range and for the year-end test, so it must run before the dive block or the overdue
			// branches move it. With _MaxDays 8, lMaxDate is eight days ahead, and the exclusive
			// "< lMaxDate" tests cover today plus seven days.
			_dToday.setTimeInMillis(lToday);
			_dToday.add(Calendar.DATE, _MaxDays);
			long lMaxDate = AppUtils.toDateKey(_dToday.getTimeInMillis());

			// Get the layout for the widget and attach an on-click listener to the button
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_items);

			// Empties the container, which is also the click target, before this update's rows are
			// added to it with addView.
			views.removeAllViews (R.id.widget_items_button);
			
			Intent intent;
			// In edit mode the configure screen gets this widget's id. Otherwise _Startup 1 opens
			// Calendar_Main, and any other value opens Main with the stored tab choice passed as
			// an int.
			if (isWidgetConfig) {
				intent = new Intent(context, Widget_Items_Configure.class);
				intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			}
			else {
				if (_Startup == 1) {
					intent = new Intent(context, Calendar_Main.class);
				}
				else
				{
					intent = new Intent(context, Main.class);

					intent.putExtra("Startup_ItemsToShow", AppUtils.parseIntOrDefault(_StartupItemsToShow, 0));
				}				
			}

			// Specify a unique action so the current intent is not re-used
			intent.setAction("dc7.PM" + System.currentTimeMillis());
			
			// PendingIntent matching compares actions but not extras. The time-stamped action
			// keeps this widget's id extra from being replaced by an earlier PendingIntent that
			// uses the same request code 0.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

			views.setOnClickPendingIntent(R.id.widget_items_button, pendingIntent);

			views.setInt(R.id.widget_items_button, "setBackgroundColor", _WidgetColor);
			
			int intItemCount = 0;

			// Build Item Types to select
			_ShowItemTypes_Tasks = prefs.getBoolean("W_ItemTypes_Tasks_" + appWidgetId, false);
			_ShowItemTypes_Projects = prefs.getBoolean("W_ItemTypes_Projects_" + appWidgetId, false);
			_ShowItemTypes_Events = prefs.getBoolean("W_ItemTypes_Events_" + appWidgetId, false);
			_ShowItemTypes_Recurring = prefs.getBoolean("W_ItemTypes_Recurring_" + appWidgetId, false);
			_ShowItemTypes_Notes = prefs.getBoolean("W_ItemTypes_Notes_" + appWidgetId, false);
			_ShowItemTypes_Reminders = prefs.getBoolean("W_ItemTypes_Reminders_" + appWidgetId, false);
			_ShowItemTypes_Dives = prefs.getBoolean("W_ItemTypes_Dives_" + appWidgetId, false);
			
			// A fresh helper is opened for each widget; it and its cursor are closed once that
			// widget's rows are rendered.
			SQLiteOpenHelper dbHelper = new ItemDatabase.DatabaseHelper(context);

			SQLiteDatabase db = dbHelper.getReadableDatabase();

			String sqlFilter;
			// Only one branch runs: the calendar types win over notes, and notes win over
			// projects, tasks and reminders. The first select in strAllData matches no rows (1=2),
			// but it names the union's columns, which the ORDER BY and the row loop's
			// getColumnIndex lookups rely on.
			if (_ShowItemTypes_Events || _ShowItemTypes_Recurring || _ShowItemTypes_Dives) {
				// Annual, dive and weekly items
				String strAllData = "select '' as item_type, summary, flagged, use_year, item_date2, all_day, item_time2, " + intCalendarYear + " as date_year, " + intCalendarYear + " as sort_year, sort_order, is_birthday, is_travel from annual_items WHERE (1=2)";

				if (_ShowItemTypes_Events) {
					String strFutureStartDate = AppUtils.toDayKey(lToday);
					String strFutureEndDate = AppUtils.toDayKey(_dToday.getTimeInMillis());

					// sort_order holds a day key compared as a number. If today and the max date
					// share a year, one inclusive range is enough. Otherwise the range splits at
					// the year end: this year's rows up to 11231, then rows from 10101 up to the
					// end key, tagged with next year so they sort after them.
					if (intCalendarYear == _dToday.get(Calendar.YEAR))
					{
						strAllData += " UNION ALL select 'A', summary, flagged, use_year, item_date2, all_day, item_time2, " + 
								intCalendarYear + ", " + intCalendarYear + ", sort_order, is_birthday, is_travel from annual_items WHERE item_date_fixed=0 AND sort_order>=" + strFutureStartDate + " AND sort_order<=" + strFutureEndDate + strFlaggedOnly + strTagsFilter;					
					}
					else
					{								
						// Range crosses the year end: rest of this year, then the start of next year
						strAllData += " UNION ALL select 'A', summary, flagged, use_year, item_date2, all_day, item_time2, " + 
								intCalendarYear + ", " + intCalendarYear + ", sort_order, is_birthday, is_travel from annual_items WHERE item_date_fixed=0 AND sort_order>=" + strFutureStartDate + " AND sort_order<=11231" + strFlaggedOnly + strTagsFilter;
						strAllData += " UNION ALL select 'A', summary, flagged, use_year, item_date2, all_day, item_time2, " + 
								(intCalendarYear + 1) + ", " + (intCalendarYear + 1) + ", sort_order, is_birthday, is_travel from annual_items WHERE item_date_fixed=0 AND sort_order>=10101 AND sort_order<=" + strFutureEndDate + strFlaggedOnly + strTagsFilter;
					}			

					// Tomorrow's date key, day key and year place end markers and running ranges
					// on tomorrow's date.
					Calendar _dTomorrow = Calendar.getInstance();
					_dTomorrow.setTimeInMillis(lToday);
					_dTomorrow.add(Calendar.DATE, 1);
					long lTomorrowDate = AppUtils.toDateKey(_dTomorrow.getTimeInMillis());
					String strTomorrowDay = AppUtils.toDayKey(_dTomorrow.getTimeInMillis());
					int intTomorrowYear = _dTomorrow.get(Calendar.YEAR);

					Calendar _dNow = Calendar.getInstance();
					_dNow.add(Calendar.MINUTE, -30);
					// The same 30-minute cutoff as the weekly query, pulled forward to today's
					// start just after midnight so it never reaches into yesterday.
					if (_dNow.getTimeInMillis() < lToday) _dNow.setTimeInMillis(lToday);
					String strTimeFilter = " AND (all_day=1 OR (all_day=0 AND item_time2_end>" + AppUtils.toTimeKey(_dNow.get(Calendar.HOUR_OF_DAY), _dNow.get(Calendar.MINUTE)) + "))";
					
					// Fixed-date rows (item_date_fixed=1) are split into several selects so each
					// shows on the right day. This one takes rows starting today and appends "
					// [start]" when show_startend_only is set. The next two take end markers for
					// today and tomorrow, and only today's selects apply the time cutoff.
					strAllData += " UNION ALL select 'F', CASE WHEN show_startend_only=1 THEN summary || ' [start]' ELSE summary END, flagged, use_year, item_date2, all_day, item_time2, date_year, date_year, sort_order, is_birthday, is_travel from annual_items WHERE item_date_fixed=1 AND item_date2=" + lTodayDate + strTimeFilter + strFlaggedOnly + strTagsFilter;
					strAllData += " UNION ALL select 'F', summary || ' [end]', flagged, use_year, item_date2_end, all_day, item_time2, " + (intCalendarYear) + ", " + (intCalendarYear) + ", " + strFutureStartDate + ", is_birthday, is_travel from annual_items WHERE item_date_fixed=1 AND show_startend_only=1 AND item_date2_end=" + lTodayDate + strTimeFilter + strFlaggedOnly + strTagsFilter;
					strAllData += " UNION ALL select 'F', summary || ' [end]', flagged, use_year, item_date2_end, all_day, item_time2, " + intTomorrowYear + ", " + intTomorrowYear + ", " + strTomorrowDay + ", is_birthday, is_travel from annual_items WHERE item_date_fixed=1 AND show_startend_only=1 AND item_date2_end=" + lTomorrowDate + strFlaggedOnly + strTagsFilter;

					// Unmarked ranges that are already running get one row dated today and, if
					// they reach tomorrow, another dated tomorrow; the row's date columns are
					// replaced by that day's values.
					strAllData += " UNION ALL select 'F', summary, flagged, use_year, " + lTodayDate + ", all_day, item_time2, " + intCalendarYear + ", " + (intCalendarYear) + ", " + strFutureStartDate + ", is_birthday, is_travel from annual_items WHERE item_date_fixed=1 AND show_startend_only=0 AND (item_date2<" + lTodayDate + " AND item_date2_end>=" + lTodayDate + ")" + strTimeFilter + strFlaggedOnly + strTagsFilter;
					strAllData += " UNION ALL select 'F', summary, flagged, use_year, " + lTomorrowDate + ", all_day, item_time2, " + intTomorrowYear + ", " + intTomorrowYear + ", "  + strTomorrowDay + ", is_birthday, is_travel from annual_items WHERE item_date_fixed=1 AND show_startend_only=0 AND (item_date2<=" + lTomorrowDate + " AND item_date2_end>=" + lTomorrowDate + ")" + strFlaggedOnly + strTagsFilter;
					// Rows starting after tomorrow and before lMaxDate keep their own stored date,
					// year and sort columns.
					strAllData += " UNION ALL select 'F', CASE WHEN show_startend_only=1 THEN summary || ' [start]' ELSE summary END, flagged, use_year, item_date2, all_day, item_time2, date_year, date_year, sort_order, is_birthday, is_travel from annual_items WHERE item_date_fixed=1 AND (item_date2>" + lTomorrowDate + " AND item_date2<" + lMaxDate + ")" + strFlaggedOnly + strTagsFilter;
					// End markers for marked ranges that began before today and end after tomorrow
					// but before lMaxDate.
					strAllData += " UNION ALL select 'F', summary || ' [end]', flagged, use_year, item_date2_end, all_day, item_time2, date_year_end, date_year_end, sort_order_end, is_birthday, is_travel from annual_items WHERE item_date_fixed=1 AND show_startend_only=1 AND (item_date2<" + lTodayDate + " AND item_date2_end>" + lTomorrowDate + " AND item_date2_end<" + lMaxDate + ")" + strFlaggedOnly + strTagsFilter;
				}


				// Dive rows cover only today, tomorrow and the day after, whatever _MaxDays is.
				// Their sort_order is computed in SQL as 10000 + item_date - year*10000, using
				// each day's own year.
				if (_ShowItemTypes_Dives) {
					//Dive Items
					strAllData += " UNION ALL select 'D', summary, flagged, 0, item_date, all_day, item_time2, " + intCalendarYear + ", " + intCalendarYear + ", (10000 + item_date - "+ (intCalendarYear*10000) + "), 0, 0 " +
							"from dive_items WHERE item_date=" + lTodayDate + strFlaggedOnly + strTagsFilter;

					// Resets _dToday away from the max date, which the event block has already
					// used by this point.
					_dToday.setTimeInMillis(lToday);
					_dToday.add(Calendar.DATE, 1);

					strAllData += " UNION ALL select 'D', summary, flagged, 0, item_date, all_day, item_time2, " + _dToday.get(Calendar.YEAR) + ", " + _dToday.get(Calendar.YEAR) + ", (10000 + item_date - "+ (_dToday.get(Calendar.YEAR)*10000) + "), 0, 0 " +
							"from dive_items WHERE item_date=" + AppUtils.toDateKey(_dToday.getTimeInMillis()) + strFlaggedOnly + strTagsFilter;

					_dToday.add(Calendar.DATE, 1);

					strAllData += " UNION ALL select 'D', summary, flagged, 0, item_date, all_day, item_time2, " + _dToday.get(Calendar.YEAR) + ", " + _dToday.get(Calendar.YEAR) + ", (10000 + item_date - "+ (_dToday.get(Calendar.YEAR)*10000) + "), 0, 0 " +
							"from dive_items WHERE item_date=" + AppUtils.toDateKey(_dToday.getTimeInMillis()) + strFlaggedOnly + strTagsFilter;
				}


				// The returned string starts with a bare select, hence the UNION ALL here; 30 is
				// the grace in minutes for today's time cutoff.
				if (_ShowItemTypes_Recurring) {
					// Weekly recurring items
					strAllData += " UNION ALL " + buildRecurringWeekQuery(context, _MaxDays, intTodayDayOfWeek, strFlaggedOnly, strTagsFilter, 30);
				}
				
				if (_ShowFlaggedOnTop) {
					// sort_year before sort_order keeps rows after a year end in order. all_day
					// DESC puts all-day rows ahead of timed ones on the same day, and summaries
					// tie-break without regard to case.
					strAllData += " ORDER BY flagged DESC, sort_year, sort_order, all_day DESC, item_time2, summary COLLATE NOCASE";
				}
				else
				{
					strAllData += " ORDER BY sort_year, sort_order, all_day DESC, item_time2, summary COLLATE NOCASE";	
				}
				
				sqlFilter = strAllData;
			}
			else if (_ShowItemTypes_Notes) {
				// Notes select only item_type, summary and flagged, which are all the row loop
				// reads for type 'N'.
				sqlFilter = "select 'N' as item_type, summary, flagged"
						+ " FROM note_items WHERE 1=1" 
						+ strFlaggedOnly
						+ strTagsFilter;
				
				if (_ShowFlaggedOnTop) {
					sqlFilter += " ORDER BY flagged DESC, sort_order, summary COLLATE NOCASE";	
				}
				else
				{
					sqlFilter += " ORDER BY sort_order, summary COLLATE NOCASE";	
				}
			}
			else {

				// This select matches nothing (1=0) but names the union's columns, including
				// cal_order, is_recurring and the progress columns that the ORDER BY and row loop
				// look up. Every later select must list twelve columns in this same order.
				sqlFilter = "SELECT 'G' as item_type, all_day AS 'cal_order', summary, flagged, 0 AS is_recurring, status, date_enabled, date_due2, all_day, item_time2, progress_enabled, progress_percent"
						+ " FROM goal_items WHERE 1=0"; 
				
				if (_ShowItemTypes_Projects) {
					// Takes rows whose status isn't 4, or status-4 rows updated since today's
					// start, due from today up to but not including lMaxDate.
					sqlFilter += " UNION ALL SELECT 'G', all_day, summary, flagged, 0, status, date_enabled, date_due2, all_day, item_time2, progress_enabled, progress_percent"
						+ " FROM goal_items WHERE (status<>4 OR (status=4 AND last_updated>=" + lToday + ")) AND (date_due2>=" + lTodayDate + " AND date_due2<" + lMaxDate + ")";
					
					if (_ShowFlaggedOnly) {
						sqlFilter += " AND flagged=1";
					}
					sqlFilter += strTagsFilter;
					
					// _ShowOverdue_All takes precedence over _ShowOverdue_Yesterday; with neither
					// set, rows due before today are left out.
					if (_ShowOverdue_All) {
						sqlFilter += " UNION ALL SELECT 'G', all_day, summary, flagged, 0, status, date_enabled, date_due2, all_day, item_time2, progress_enabled, progress_percent"
								+ " FROM goal_items WHERE (status<>4 OR (status=4 AND last_updated>=" + lToday + ")) AND (date_due2<" + lTodayDate + ")";

						if (_ShowFlaggedOnly) {
							sqlFilter += " AND flagged=1";
						}
						sqlFilter += strTagsFilter;
					}
					else if (_ShowOverdue_Yesterday) {
						// Builds yesterday's date key by moving _dToday, which is set again before
						// each later use.
						_dToday = Calendar.getInstance();					
						_dToday.setTimeInMillis(lToday); // Setting current date 
						_dToday.add(Calendar.DATE, -1);	// Go back 1 day
						sqlFilter += " UNION ALL SELECT 'G', all_day, summary, flagged, 0, status, date_enabled, date_due2, all_day, item_time2, progress_enabled, progress_percent"
								+ " FROM goal_items WHERE (status<>4 OR (status=4 AND last_updated>=" + lToday + ")) AND (date_due2=" + AppUtils.toDateKey(_dToday.getTimeInMillis()) + ")";

						if (_ShowFlaggedOnly) {
							sqlFilter += " AND flagged=1";
						}
						sqlFilter += strTagsFilter;
					}
					
					// Flagged rows without a due date; flagged=1 is already in the WHERE, so the
					// flagged-only clause adds nothing here.
					if (_IncludeFlaggedNoDueDate) {
						sqlFilter += " UNION ALL SELECT 'G', all_day, summary, flagged, 0, status, date_enabled, date_due2, all_day, item_time2, progress_enabled, progress_percent"
								+ " FROM goal_items WHERE (status<>4 OR (status=4 AND last_updated>=" + lToday + ")) AND (date_due2 IS NULL AND flagged=1)";

						sqlFilter += strTagsFilter;								
					}
				}
				
				if (_ShowItemTypes_Tasks) {
					// cal_order is -2 for all-day tasks and 0 for timed ones, so the cal_order
					// DESC sort puts timed tasks first on a shared due date. Projects use all_day
					// (1 or 0) as cal_order and so list all-day first.
					sqlFilter += " UNION ALL SELECT 'T', CASE WHEN all_day=1 THEN -2 ELSE 0 END, summary, flagged, is_recurring, status, date_enabled, date_due2, all_day, item_time2, 0, 0"
						+ " FROM task_items WHERE (status<>4 OR (status=4 AND last_updated>=" + lToday + ")) AND (date_due2>=" + lTodayDate + " AND date_due2<" + lMaxDate + ")";					
					
					if (_ShowFlaggedOnly) {
						sqlFilter += " AND flagged=1";
					}							
					sqlFilter += strTagsFilter;							
					
					if (_ShowOverdue_All) {
						sqlFilter += " UNION ALL SELECT 'T', CASE WHEN all_day=1 THEN -2 ELSE 0 END, summary, flagged, is_recurring, status, date_enabled, date_due2, all_day, item_time2, 0, 0"
								+ " FROM task_items WHERE (status<>4 OR (status=4 AND last_updated>=" + lToday + ")) AND (date_due2<" + lTodayDate + ")";
						
						if (_ShowFlaggedOnly) {
							sqlFilter += " AND flagged=1";
						}

						sqlFilter += strTagsFilter;
					}
					else if (_ShowOverdue_Yesterday) {
						_dToday = Calendar.getInstance();					
						_dToday.setTimeInMillis(lToday); // Setting current date 
						_dToday.add(Calendar.DATE, -1);	// Go back 1 day
						sqlFilter += " UNION ALL select 'T', CASE WHEN all_day=1 THEN -2 ELSE 0 END, summary, flagged, is_recurring, status, date_enabled, date_due2, all_day, item_time2, 0, 0"
								+ " from task_items WHERE (status<>4 OR (status=4 AND last_updated>=" + lToday + ")) AND (date_due2=" + AppUtils.toDateKey(_dToday.getTimeInMillis()) + ")";

						if (_ShowFlaggedOnly) {
							sqlFilter += " AND flagged=1";
						}
						sqlFilter += strTagsFilter;
					}
					
					if (_IncludeFlaggedNoDueDate) {
						sqlFilter += " UNION ALL SELECT 'T', CASE WHEN all_day=1 THEN -2 ELSE 0 END, summary, flagged, is_recurring, status, date_enabled, date_due2, all_day, item_time2, 0, 0"
								+ " FROM task_items WHERE (status<>4 OR (status=4 AND last_updated>=" + lToday + ")) AND (date_due2 IS NULL AND flagged=1)";

						sqlFilter += strTagsFilter;								
					}
				}
				
				if (_ShowItemTypes_Reminders) {
					// Reminders put item_date in the date_due2 slot. Their status column is 1 when
					// both reminder_date and reminder_snooze_time are set and 0 otherwise, and
					// rows with both NULL appear only if they were updated since today's start.
					sqlFilter += " UNION ALL SELECT 'Q', 0, summary, flagged, 0, CASE WHEN (reminder_date IS NOT NULL AND reminder_snooze_time IS NOT NULL) THEN 1 ELSE 0 END AS reminder_enabled, 1, item_date, 0, item_time2, 0, 0"
						+ " from reminder_items WHERE ( (reminder_date IS NOT NULL AND reminder_snooze_time IS NOT NULL) OR ( (reminder_date IS NULL AND reminder_snooze_time IS NULL) AND last_updated>=" + lToday + ")) AND (item_date>=" + lTodayDate + " AND item_date<" + lMaxDate + ")";					
					
					if (_ShowFlaggedOnly) {
						sqlFilter += " AND flagged=1";
					}							
				}
				
				if (_ShowFlaggedOnTop) {
					// date_enabled comes first, then the due date. SQLite sorts NULL before any
					// value in ascending order, so undated rows lead within the same date_enabled
					// value.
					sqlFilter += " ORDER BY flagged DESC, date_enabled, date_due2, cal_order DESC, all_day DESC, item_time2, summary COLLATE NOCASE";	
				}
				else
				{
					sqlFilter += " ORDER BY date_enabled, date_due2, cal_order DESC, all_day DESC, item_time2, summary COLLATE NOCASE";	
				}
			}
									
			String query = sqlFilter + " LIMIT " + intQueryMaxItem;
			
			Calendar dueDate = Calendar.getInstance();										

			Cursor myCursor = db.rawQuery(query, null); 

			RemoteViews rowViews;
			
			// The loop stops at the first of three limits: _MaxItems rendered rows, the end of the
			// cursor, or intQueryMaxItem iterations. Each iteration renders one row, so the
			// _MaxItems cap is hit before the iteration cap.
			for (int i = 0; i < intQueryMaxItem; i++) {
				if (intItemCount >= _MaxItems) break;
				
				if (!myCursor.moveToNext()) break;

				rowViews = new RemoteViews(context.getPackageName(), R.layout.list_item__widget);
				
				// Every select in each union sets item_type to a one-letter code, and that code
				// chooses the icon and the rendering path below.
				String item_type = myCursor.getString(myCursor.getColumnIndex("item_type"));
				
				if (_ShowTypeIcon) {
					int intImgIconID = -1;																	
					
					if (item_type.equals("R")) {
						intImgIconID = R.drawable.ic_item_event_recurring;		// Weekly item
					}							
					else if (item_type.equals("A")) {
						if (myCursor.getInt(myCursor.getColumnIndex("is_birthday")) == 1) {
							intImgIconID = R.drawable.ic_item_event_annual_cake;		// Birthday
						}
						else {
							intImgIconID = R.drawable.ic_item_event_annual_egg;		// Annual item
						}
					}
					else if (item_type.equals("F")) {
						if (myCursor.getInt(myCursor.getColumnIndex("is_travel")) == 1) {
							intImgIconID = R.drawable.ic_item_travel;		// Travel
						}
						else {
							intImgIconID = R.drawable.ic_item_event_annual;		// Fixed date item
						}
					}
					else if (item_type.equals("D")) {
						intImgIconID = R.drawable.ic_item_dive;		// Dive
					}
					else if (item_type.equals("T")) {
						if (myCursor.getInt(myCursor.getColumnIndex("is_recurring")) == 1) {
							intImgIconID = R.drawable.ic_item_task_recurring;		// Recurring task
						}
						else {
							intImgIconID = R.drawable.ic_item_task;		// Task
						}
					}
					else if (item_type.equals("G")) {
						intImgIconID = R.drawable.ic_item_goal;		// Project
					}
					else if (item_type.equals("N")) {
						intImgIconID = R.drawable.ic_item_note;		// Note
					}
					else if (item_type.equals("Q")) {
						intImgIconID = R.drawable.ic_item_reminder;		// Reminder
					} 

					// -1 means no code matched, and the layout's icon is left as it is.
					if (intImgIconID != -1) {
						rowViews.setImageViewResource(R.id.widget_items_item_imgIcon, intImgIconID);
					}
				}
				else
				{
					rowViews.setViewVisibility(R.id.widget_items_item_imgIcon, View.GONE);
				}

				// Now for the Flagged Image
				if (myCursor.getInt(myCursor.getColumnIndex("flagged")) == 1) {
                    rowViews.setViewVisibility(R.id.widget_items_item_imgFlag, View.VISIBLE);
                }

				String _SummarySuffix = "";
				String _strDue = "";
				int intWeekDay;
				long lTimeDifference;

				long lTime;

				Boolean blnShowDate = true;
				

				// Notes set their text here and again below with the same summary, since _strDue
				// and _SummarySuffix stay empty for them.
				if (item_type.equals("N")) {
					String html = myCursor.getString(myCursor.getColumnIndex("summary"));	// Summary is rendered as html
					rowViews.setTextViewText(R.id.widget_items_item_lblItem, DateTimeUtils.fromHtml(html));
				}						
				else if (_ShowItemTypes_Events || _ShowItemTypes_Recurring || _ShowItemTypes_Dives) {
					// Annual, weekly and dive items have no due date, so they can't be overdue
					blnShowDate = true; 

					// item_date2 holds a date key; for weekly rows it is the target date written
					// into the SQL, so the parse gives that day.
					dueDate.setTimeInMillis(AppUtils.parseCompactDate(myCursor.getLong(myCursor.getColumnIndex("item_date2"))));

					int date_year = myCursor.getInt(myCursor.getColumnIndex("date_year"));

					String strBirthdayYears = "";
					long lDays;
					if (item_type.equals("A")) {
						// For annual rows with use_year set, the stored date's year is subtracted
						// from the display year. A stored year 30 below date_year appends " (30)";
						// a difference of zero or less adds nothing.
						long lUseYear = myCursor.getInt(myCursor.getColumnIndex("use_year"));
						if (lUseYear == 1) {
							lDays = date_year - dueDate.get(Calendar.YEAR);
							if (lDays>0) {strBirthdayYears = " (" + lDays + ")";}
						}
					}
					
					// Weekly rows carry 9999 and keep the year from their own date key; every
					// other row is moved to its display year, so annual dates land in this year or
					// the next.
					if (date_year != 9999) {
						dueDate.set(Calendar.YEAR, date_year);
					}
					lDays = AppUtils.daysBetween(lToday, dueDate.getTimeInMillis());
					// Rows more than _MaxDays days away, or in the past, get no date label at all.
					if (lDays>=0 && lDays <=_MaxDays) {
						blnShowDate = true;
						
						int blnAllDay = myCursor.getInt(myCursor.getColumnIndex("all_day")) == 1 ? 1 : 0;
						
						// A difference of 0 or 1 day gives empty text, and the badge colour alone
						// marks the day. 2 to 6 days gives the short weekday name, indexed
						// directly by DAY_OF_WEEK (1 to 7). 7 or more gives day/month with the
						// zero-based month plus one, so day 5 of month index 2 prints "5/3".
						if (lDays>1) {
							if (lDays<7) {
								strDate = AppUtils.SHORT_WEEKDAY_NAMES[dueDate.get(Calendar.DAY_OF_WEEK)];
							}
							else
							{
								strDate = dueDate.get(Calendar.DAY_OF_MONTH) + "/" + (dueDate.get(Calendar.MONTH) + 1);												
							}
						}
						else {
							strDate = "";
						}
							
						// The time is added only for timed rows; with empty date text it becomes
						// the whole label.
						if (_ShowTime && blnAllDay==0) {
							if (strDate.equals("")) {
								strDate = AppUtils.formatTime(myCursor.getLong(myCursor.getColumnIndex("item_time2")));
							}
							else {
								strDate += " " + AppUtils.formatTime(myCursor.getLong(myCursor.getColumnIndex("item_time2")));							
							}
						}
						
						// Today's badge uses the theme's today colour and tomorrow's uses gray;
						// later days get no badge.
						if (lDays==0) {													
							rowViews.setViewVisibility(R.id.widget_items_item_layDue, View.VISIBLE);
							rowViews.setInt(R.id.widget_items_item_txtDue, "setBackgroundColor", context.getResources().getColor(R.color.today_widget_background));									
						}
						else if (lDays==1) {
							rowViews.setViewVisibility(R.id.widget_items_item_layDue, View.VISIBLE);
							rowViews.setInt(R.id.widget_items_item_txtDue, "setBackgroundColor", AppUtils.GRAY_COLOR);									
						}

						_strDue = strDate;
					}
					else {
						blnShowDate = false;
					}																

					_SummarySuffix = strBirthdayYears;		// Appended after the summary
				}						
				else {				
					// A NULL due date, as on flagged undated rows, turns off the label and the
					// badge.
					blnShowDate = !myCursor.isNull(myCursor.getColumnIndex("date_due2"));
					
					int blnAllDay = myCursor.getInt(myCursor.getColumnIndex("all_day")) == 1 ? 1 : 0;
					
					// For reminders, status holds the computed reminder_enabled value, so the
					// completed image shows when no reminder is pending. For projects and tasks it
					// shows at status 4.
					if (item_type.equals("Q")) {
						if (myCursor.getInt(myCursor.getColumnIndex("status")) == 0) {
							rowViews.setViewVisibility(R.id.widget_items_item_imgCompleted, View.VISIBLE);
						}
					} else {
						// Now for the Completed Image
						if (myCursor.getInt(myCursor.getColumnIndex("status")) == 4) {
							rowViews.setViewVisibility(R.id.widget_items_item_imgCompleted, View.VISIBLE);
						}
					}

					if (blnShowDate) {
						// Uses the same labelling as the calendar branch, plus a red badge for a
						// negative difference, which marks overdue rows; _dToday is reused only to
						// read the due date's fields.
						lTime = AppUtils.parseCompactDate(myCursor.getLong(myCursor.getColumnIndex("date_due2")));

						lTimeDifference = AppUtils.daysBetween(lToday, lTime);

		                _dToday.setTimeInMillis(lTime);

		                if (lTimeDifference > 1)
		                {
		                	if (lTimeDifference < 7)
		                    {
								intWeekDay = _dToday.get(Calendar.DAY_OF_WEEK);
								_strDue = AppUtils.SHORT_WEEKDAY_NAMES[intWeekDay];
		                    }
		                    else
		                    {
		                    	intWeekDay = _dToday.get(Calendar.DAY_OF_MONTH);
		                    	int intMonth = _dToday.get(Calendar.MONTH);
		                    	_strDue = intWeekDay + "/" + (intMonth+1);
		                    }
		                }
		                else {
		                    _strDue = "";
		                }

		                if (_ShowTime && blnAllDay==0) {
		                	if (_strDue.equals("")) {
		                		_strDue = AppUtils.formatTime(myCursor.getLong(myCursor.getColumnIndex("item_time2")));
		                	}
		                	else {
		                		_strDue += " " + AppUtils.formatTime(myCursor.getLong(myCursor.getColumnIndex("item_time2")));
		                	}
		                }

						if (lTimeDifference < 0)											
						{				
							rowViews.setViewVisibility(R.id.widget_items_item_layDue, View.VISIBLE);
							rowViews.setInt(R.id.widget_items_item_txtDue, "setBackgroundColor", AppUtils.RED_COLOR);
						}
						else if (lTimeDifference == 0) {													
                            rowViews.setViewVisibility(R.id.widget_items_item_layDue, View.VISIBLE);
                            rowViews.setInt(R.id.widget_items_item_txtDue, "setBackgroundColor", context.getResources().getColor(R.color.today_widget_background));
                        }
						else if (lTimeDifference == 1)
						{
							rowViews.setViewVisibility(R.id.widget_items_item_layDue, View.VISIBLE);
							rowViews.setInt(R.id.widget_items_item_txtDue, "setBackgroundColor", AppUtils.GRAY_COLOR);
						}
					}
					
					String strPercent = "";
					// Projects with progress enabled get their percentage appended, for example "
					// (40%)".
					if (item_type.equals("G")) {
						if (myCursor.getInt(myCursor.getColumnIndex("progress_enabled")) == 1) {
                   			strPercent = " (" + myCursor.getString(myCursor.getColumnIndex("progress_percent")) + "%)";
						}
					}								

					_SummarySuffix = strPercent;		// Appended after the summary
				}

				
				// Non-empty due text is wrapped in bold italics with a trailing space; rows whose
				// date is hidden get an empty prefix.
				if (blnShowDate) {
					if (!_strDue.equals("")) {_strDue = "<b><i>" + _strDue + "</i></b> ";}	
				}
				else {
					_strDue = "";
				}

				// The stored summary also goes through fromHtml, so any markup in it is
				// interpreted rather than shown.
				String html = _strDue + myCursor.getString(myCursor.getColumnIndex("summary")) + _SummarySuffix;	// Due date and summary are rendered as html
				rowViews.setTextViewText(R.id.widget_items_item_lblItem, DateTimeUtils.fromHtml(html));
				
				views.addView(R.id.widget_items_button, rowViews);
				
				intItemCount++;
			}
			
			// Also reached when the height-based LIMIT is 0, so the widget is never left empty.
			if (intItemCount < 1) {
				rowViews = new RemoteViews(context.getPackageName(), R.layout.list_item__widget);
				rowViews.setTextViewText(R.id.widget_items_item_lblItem, "(no items)");
				views.addView(R.id.widget_items_button, rowViews);
			}

			myCursor.close();

			dbHelper.close();

			// Tell the AppWidgetManager to perform an update on the current app widget
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}

		// Schedule the next widget refresh
		AppUtils.scheduleWidgetRefresh(context, Widget_Items.class, AppUtils.nextHalfHour());
	}

	/**
	 * For one target day, returns zero or more " UNION ALL" selects, one per weekly_items row that
	 * recurs on that day, in the same twelve-column shape as the weekly selects. Every-N-days rows
	 * (recurrence_type 0) and multi-week rows (recurrence_type 1 with recurrence_days over 7)
	 * can't be matched in SQL alone. Candidate rows are fetched first, each recurrence is walked
	 * forward in Java, and the matching ids are emitted. db must already be open.
	 */
	public final String buildDayRecurrenceQuery(ItemDatabase db, String dayFilter, long specificDateMillis, long specificDateYear, String specificDateDayKey,
										   String timeFilter, String flaggedFilter, String tagsFilter) {
		long specificDate = AppUtils.toDateKey(specificDateMillis);
		StringBuilder sb = new StringBuilder();
		boolean addRecurrence;

		// The date-range, time, flagged and tag filters narrow the candidates in SQL before the
		// Java walk.
		String sqlEveryNDays = "select 'R', _id, start_date, end_date, recurrence_days from weekly_items WHERE recurrence_type=0 AND recurrence_days>0" +
				" AND start_date<=" + specificDate + " AND (end_date>=" + specificDate + " OR end_date IS NULL)" +
				timeFilter +
				flaggedFilter + tagsFilter;

		Cursor c = db.rawQuery(sqlEveryNDays);

		Calendar _d;
		long lTime;
		int _RecurrenceDays;
		long _Id;

		// The walk steps from start_date by recurrence_days. With a start on day 0 every 3 days
		// and a target of day 6, it tries 0, then 3, then 6 and matches. A target of day 7 passes
		// 6, moves to 9 and stops without a match.
		while (c.moveToNext()) {
			_d = Calendar.getInstance();
			lTime = AppUtils.parseCompactDate(c.getLong(c.getColumnIndex("start_date")));
			_d.setTimeInMillis(lTime);
			_Id = c.getLong(c.getColumnIndex("_id"));
			_RecurrenceDays = c.getInt(c.getColumnIndex("recurrence_days"));

			addRecurrence = true;
			while (addRecurrence) {				
				// The match uses exact millisecond equality, so it relies on the parsed start date
				// and specificDateMillis both sitting at the start of their day.
				if (specificDateMillis == _d.getTimeInMillis()) {
					sb.append(" UNION ALL SELECT 'R', summary, flagged, 0, ");
					sb.append(specificDate);
					sb.append(", all_day, item_time2, 9999, ");
					sb.append(specificDateYear);				
					sb.append(", ");
					sb.append(specificDateDayKey);
					sb.append(", 0, 0 from weekly_items WHERE _id=");
					sb.append(_Id);

					addRecurrence = false;
				}
				else {
					_d.add(Calendar.DATE, _RecurrenceDays);
				}
				
				// Stepping past the target ends the walk. recurrence_days>0 in the query
				// guarantees each step moves forward, so the loop terminates.
				if (_d.getTimeInMillis() > specificDateMillis) addRecurrence = false;
			}
		}
		c.close();

		// Multi-week rows also need the target's weekday flag (dayFilter); the Java walk below
		// then checks the week.
		String sqlRepeating = "select 'R', _id, start_date, end_date, recurrence_days from weekly_items WHERE recurrence_type=1 AND recurrence_days>7" +
				" AND " + dayFilter + " AND start_date<=" + specificDate + " AND (end_date>=" + specificDate + " OR end_date IS NULL)" +
				timeFilter +
				flaggedFilter + tagsFilter;

		c = db.rawQuery(sqlRepeating);

		while (c.moveToNext()) {
			_d = Calendar.getInstance();
			lTime = AppUtils.parseCompactDate(c.getLong(c.getColumnIndex("start_date")));
			_d.setTimeInMillis(lTime);

			// Each recurrence is a Monday-aligned seven-day window, starting from the week that
			// holds start_date and shifted by recurrence_days each step. With 14 and a start in
			// week 0, the windows are weeks 0, 2, 4, and so on. A target in week 2 matches, while
			// a target in week 1 ends the walk once the window start passes it.
			_d.setTimeInMillis(AppUtils.startOfWeekMonday(_d.getTimeInMillis()));

			Calendar _dEnd = Calendar.getInstance();
			_dEnd.setTimeInMillis(_d.getTimeInMillis());
			_dEnd.add(Calendar.DATE, 7);

			_Id = c.getLong(c.getColumnIndex("_id"));
			_RecurrenceDays = c.getInt(c.getColumnIndex("recurrence_days"));

			addRecurrence = true;
			while (addRecurrence) {
				// The window end is exclusive, so the following Monday belongs to the next window.
				if (specificDateMillis >= _d.getTimeInMillis() && specificDateMillis < _dEnd.getTimeInMillis()) {
					sb.append(" UNION ALL SELECT 'R', summary, flagged, 0, ");
					sb.append(specificDate);
					sb.append(", all_day, item_time2, 9999, ");
					sb.append(specificDateYear);
					sb.append(", ");
					sb.append(specificDateDayKey);
					sb.append(", 0, 0 from weekly_items WHERE _id=");
					sb.append(_Id);

					addRecurrence = false;
				}
				else {
					_d.add(Calendar.DATE, _RecurrenceDays);
					_dEnd.add(Calendar.DATE, _RecurrenceDays);
				}

				if (_d.getTimeInMillis() > specificDateMillis) addRecurrence = false;
			}
		}
		c.close();

		return sb.toString();
	}
	
	@Override
	public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
 
        // A resize changes the max height that sets the row count, so this widget alone is
        // rebuilt.
        onUpdate(context, appWidgetManager, new int[]{appWidgetId});
    }
	
	@Override
    public void onReceive(Context context, Intent intent) {
        // The app's own refresh broadcast rebuilds every instance of this provider; any other
        // action goes to the base class, which dispatches the standard widget callbacks.
        if (intent.getAction().equals("dc7.PM.Widget_Refresh")) {
            final AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            ComponentName cn = new ComponentName(context, Widget_Items.class);
            int[] appWidgetIds = mgr.getAppWidgetIds(cn);
            onUpdate(context, mgr, appWidgetIds);
        } else {
            super.onReceive(context, intent);
        }
    }
}
