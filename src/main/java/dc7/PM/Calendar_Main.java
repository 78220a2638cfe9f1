/*
 * Shows one week of calendar items in seven day columns, plus an Overdue column, and lets the user
 * move between weeks, filter item kinds, add items and preview or delete one item in a bottom
 * sheet. All navigation funnels through weekOffset and dayOffset: the options menu, the date
 * picker and horizontal flings on the item list change them and then call loadWeek. loadWeek
 * rebuilds every column from the item database and recreates the preview fragment. For each day it
 * runs one UNION ALL query over several item tables, with recurring items matched in Java first.
 * The static showItemPreview records the selected itemId and itemType, which onConfirmed later
 * uses to remove the item's alert and delete its row.
 */
package dc7.PM;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.snackbar.Snackbar;

import app.calendar.AppUtils;
import app.calendar.BottomSheetActivity;
import app.calendar.ItemDatabase;
import app.calendar.ShowDivePreviewListener;
import app.calendar.ShowEventPreviewListener;
import app.calendar.ShowProjectPreviewListener;
import app.calendar.ShowRecurringPreviewListener;
import app.calendar.ShowReminderPreviewListener;
import app.calendar.ShowTaskPreviewListener;
import app.calendar.ShowTravelPreviewListener;

import java.util.Calendar;

/**
 * Acts as its own listener for the add popup, the delete confirmation dialog and the go-to-date
 * picker, and each callback checks its request code before acting.
 */
public class Calendar_Main extends BottomSheetActivity implements PopupMenu.OnMenuItemClickListener, ConfirmDialog.DialogCallback, DatePickerDialog.DatePickerListener
{

	/**
	 * Fed from the touch listener on mainItemsScroll, so WeekSwipeListener only sees gestures made
	 * on the item list.
	 */
	public GestureDetector gestureDetector;
	public NestedScrollView mainItemsScroll;
	/**
	 * Used only to choose the toolbar title; it moves by one per week, in step with dayOffset.
	 */
	public int weekOffset;
	/**
	 * Days from today to the first column; loadWeek adds it to today to get that column, and each
	 * swipe moves it by exactly 7.
	 */
	public int dayOffset;
	/**
	 * Opened and closed around each use: loadWeek opens it once for all eight column queries and
	 * closes helper at the end, and onConfirmed does the same around its delete.
	 */
	public final ItemDatabase itemDatabase = new ItemDatabase(this);
	
	/**
	 * Together with itemType, this is the item the preview and a delete confirmation act on;
	 * itemId 0 with itemType -1 is the nothing-selected state that loadWeek(true) restores.
	 */
	public int itemId = 0;
	// -1 when no item is shown in the preview
	public int itemType = -1;
	/**
	 * These filter flags start from shared preferences, but the menu toggles change them only in
	 * memory, so Filter Reset and a request-140 result reread the stored values.
	 */
	public boolean showTasks = true;
	public boolean showRecurring = true;
	public boolean showReminders = true;

	/**
	 * Static so any holder of the activity can open a preview. It stores the id and type on the
	 * activity first, so a later delete confirmation knows what to remove, then swaps a new
	 * editable Item_View_fragment into main_preview.
	 */
	public static void showItemPreview(Calendar_Main activity, int id, int type)
	{
		// Stored on the activity so that onConfirmed knows which row and which alert type to
		// remove.
		activity.itemId = id;
		activity.itemType = type;

		Item_View_fragment viewer = new Item_View_fragment();

		viewer.itemType = type;
		viewer.itemId = id;
		viewer.searchMode = true;
		viewer.readOnly = false;
		FragmentManager fm = activity.getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.main_preview, viewer);
		ft.commit();

		// If this is a small screen, expand the bottom sheet
		if (!activity.getResources().getBoolean(R.bool.is_landscape))
		{
			activity.bottomSheet.setState(BottomSheetBehavior.STATE_HALF_EXPANDED);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The order matters: setupBottomSheet, loadFilterPreferences and the mainItemsScroll
		// lookup must all come before loadWeek, which uses bottomSheet, the filter flags and the
		// scroll view.
		super.onCreate(savedInstanceState);

		applyNightMode();
		
		setContentView(R.layout.calendar);

		setupBottomSheet();

		loadFilterPreferences();

		gestureDetector = new GestureDetector(this, new WeekSwipeListener());
		mainItemsScroll = findViewById(R.id.main_items);
		// Returning the detector's result lets NestedScrollView keep handling ordinary scrolls,
		// which the detector reports as unhandled, while a recognised week fling returns true and
		// consumes the event.
		mainItemsScroll.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				return gestureDetector.onTouchEvent(event);
			}
		});

		Toolbar toolbar = findViewById(R.id.calendar_toolbar);
		setSupportActionBar(toolbar);

		// Start on this week by default
		dayOffset = AppUtils.daysBetween(
				AppUtils.todayMillis(),
				AppUtils.startOfWeekMonday(AppUtils.todayMillis()));
		// Same reset as the This Week menu item, and loadWeek(true) below starts with no item
		// selected.
		weekOffset = 0;

		loadWeek(true);
		
		Main_Service.scheduleNext(getApplicationContext());

		AppUtils.READ_STORAGE_PERMISSION.createNotificationChannels(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The menu is stored so updateFilterMenu can set icons and checks. Until this runs that
		// method does nothing, which is why the loadWeek call from onCreate is harmless.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_calendar, menu);
		this.menu = menu;
		updateFilterMenu();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Recomputes both offsets exactly as onCreate does, so the view returns to the current
		// week with the preview cleared.
		if (item.getItemId() == R.id.mnuCalendar_GoToDate_ThisWeek)
		{
			dayOffset = AppUtils.daysBetween(
					AppUtils.todayMillis(),
					AppUtils.startOfWeekMonday(AppUtils.todayMillis()));
			weekOffset = 0;

			loadWeek(true);
			return true;
		}
		else if (item.getItemId() == R.id.mnuCalendar_GoToDate_Choose)
		{
			// The picker opens on the first column now shown (today plus dayOffset), and request
			// code 5 is the one onDateConfirmed acts on.
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(AppUtils.todayMillis());
			cal.add(Calendar.DAY_OF_MONTH, this.dayOffset);
			DatePickerDialog.newInstance(5, cal.getTimeInMillis()).show(getSupportFragmentManager(), null);
			return true;
		}
		else if (item.getItemId() == R.id.mnuCalendar_Filter_Reset)
		{
			// Discards any in-memory filter toggles by rereading the stored preferences.
			loadFilterPreferences();
			loadWeek(true);
			return true;
		}
		else if (item.getItemId() == R.id.mnuCalendar_Filter_Show_Tasks)
		{
			// Each toggle flips one flag and reloads; loadWeek calls updateFilterMenu, which
			// refreshes the checkbox and the filter icon.
			showTasks = !showTasks;
			loadWeek(true);
			return true;
		}
		else if (item.getItemId() == R.id.mnuCalendar_Filter_Show_Reminders)
		{
			showReminders = !showReminders;
			loadWeek(true);
			return true;
		}
		else if (item.getItemId() == R.id.mnuCalendar_Filter_Show_Recurring)
		{
			showRecurring = !showRecurring;
			loadWeek(true);
			return true;
		}
        else if (item.getItemId() == R.id.mnuCalendar_Add)
        {
            // The popup is anchored on the toolbar view of the add action, and its clicks come
            // back to onMenuItemClick on this activity.
            PopupMenu popup = new PopupMenu(getApplicationContext(), findViewById(R.id.mnuCalendar_Add));
            popup.getMenuInflater().inflate(R.menu.item_add, popup.getMenu());
            popup.setOnMenuItemClickListener(this);
            popup.show();
            return true;
        }

		return super.onOptionsItemSelected(item);
	}

    @Override
    public boolean onMenuItemClick(MenuItem menuItem)
    {
        // Maps each add entry to its editor activity. Unknown entries return false so the popup
        // can treat them as unhandled.
        Intent editIntent;

        if (menuItem.getItemId() == R.id.item_add_task)
            editIntent = new Intent(Calendar_Main.this.getApplicationContext(), Task_Edit.class);
        else if (menuItem.getItemId() == R.id.item_add_goal)
            editIntent = new Intent(Calendar_Main.this.getApplicationContext(), Project_Edit.class);
        else if (menuItem.getItemId() == R.id.item_add_event)
            editIntent = new Intent(Calendar_Main.this.getApplicationContext(), Event_Edit.class);
        else if (menuItem.getItemId() == R.id.item_add_weeklyitem)
            editIntent = new Intent(Calendar_Main.this.getApplicationContext(), Recurring_Edit.class);
        else if (menuItem.getItemId() == R.id.item_add_note)
            editIntent = new Intent(Calendar_Main.this.getApplicationContext(), Note_Edit.class);
        else if (menuItem.getItemId() == R.id.item_add_reminder)
            editIntent = new Intent(Calendar_Main.this.getApplicationContext(), Reminder_Edit.class);
        else
            return false;

        // Request code 120 means onActivityResult reloads the week only when the editor returns
        // RESULT_OK.
        startActivityForResult(editIntent, 120);
        return true;
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);


		// Code 40 reloads the columns but keeps the current preview selection (loadWeek(false)).
		if (requestCode == 40)
		{
			loadWeek(false);

		} else if (requestCode == 50)
		{
			// Expects the returned Intent to carry a message as its data string. The not-found
			// message clears the selection, since that item no longer exists; any other message
			// keeps it, and an empty message shows no Snackbar.
			String message = data.getDataString();

			if (message.equals(getResources().getString(R.string.ACTION_ITEM_NOT_FOUND)))
			{
				loadWeek(true);
			} else
			{
				loadWeek(false);
			}
			
			if (!message.equals(""))
			{
				Snackbar.make(findViewById(R.id.layCoordinatorLayout), message, Snackbar.LENGTH_SHORT).show();
			}
		} else if (requestCode == 140)
		{
			// Load preferences, reset the activity
			loadFilterPreferences();
			loadWeek(true);
		} else if (requestCode == 120 || requestCode == 70)
		{
			// Both the add editor (120) and code 70 leave the view untouched when the result is
			// cancelled.
			if (resultCode == Activity.RESULT_OK)
			{
				loadWeek(true);
			}
		} else if (requestCode == 90)
		{
			// Code 90 only collapses the sheet; the columns are not reloaded.
			collapseBottomSheet();
		}
	}

	@Override
	public void onConfirmed(int requestCode)
	{
		// Code 10 is the delete confirmation. It relies on itemId and itemType set by
		// showItemPreview, so it acts on whatever item was last previewed.
		if (requestCode == 10)
		{
			// Unschedule the item alert and delete the item
			if (itemType == 0)
			{
				Main_Service.removeAlert(this, 0, itemId);
			} else if (itemType == 1)
			{
				Main_Service.removeAlert(this, 1, itemId);
			} else if (itemType == 2)
			{
				Main_Service.removeAlert(this, 2, itemId);
			} else if (itemType == 3)
			{
				Main_Service.removeAlert(this, 3, itemId);
			} else if (itemType == 5)
			{
				Main_Service.removeAlert(this, 5, itemId);
			}

			// The table comes from itemType through ItemDatabase.getTableName, so the row id is
			// matched only within that item's own table.
			itemDatabase.openDatabase(false);
			itemDatabase.deleteRowById(itemId, ItemDatabase.getTableName(itemType));
			itemDatabase.helper.close();

			// Reloading with true also clears itemId and itemType, so the preview stops pointing
			// at the deleted row.
			loadWeek(true);

			// Show a message
			Snackbar.make(findViewById(R.id.layCoordinatorLayout), R.string.ACTION_ITEM_DELETED, Snackbar.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onSheetExpanded(int maxSheetHeight, int topAvailableSpace)
	{
		// Pads the bottom of the item list by the part of the space that the half-expanded sheet
		// covers, so the last rows can still scroll into view. For example, 1000 px available with
		// a ratio of 0.5 gives a 500 px margin.
		CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) mainItemsScroll.getLayoutParams();
		params.bottomMargin = (int) (topAvailableSpace * bottomSheet.getHalfExpandedRatio());
		mainItemsScroll.setLayoutParams(params);
	}

	@Override
	public void onSheetHidden(int maxSheetHeight)
	{
		// When the sheet is hidden the list uses the full height again.
		CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) mainItemsScroll.getLayoutParams();
		params.bottomMargin = 0;
		mainItemsScroll.setLayoutParams(params);
	}

	/**
	 * An inner class so a fling can change the outer offsets and reload the week. Its thresholds
	 * are converted from dp to pixels once, when the listener is built in onCreate.
	 */
	public class WeekSwipeListener extends GestureDetector.SimpleOnGestureListener
	{
		public final int flingYThreshold = AppUtils.dpToPx(Calendar_Main.this.getApplicationContext(), 60);
		public final int flingXDistance = AppUtils.dpToPx(Calendar_Main.this.getApplicationContext(), 100);
		public final int flingVelocityThreshold = AppUtils.dpToPx(Calendar_Main.this.getApplicationContext(), 140);

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			// Either event can be null, and without both no distance can be measured, so the fling
			// is ignored.
			if (e1 == null || e2 == null)
				return false;

			// Swipe must be substantially horizontal
			if (Math.abs(e1.getY() - e2.getY()) > flingYThreshold)
				return false;

			// Must have a high enough horizontal velocity before flick is considered
			if (Math.abs(velocityX) < flingVelocityThreshold)
				return false;

			// Right to left swipe
			if (e1.getX() - e2.getX() > flingXDistance)
			{
				// Both offsets move together; changing only one would put the title out of step
				// with the columns shown.
				weekOffset++;
				dayOffset = dayOffset + 7;
				loadWeek(true);
				return true;
			}
			// Left to right flick
			else if (e1.getX() - e2.getX() < -flingXDistance) {
				weekOffset--;
				dayOffset = dayOffset - 7;
				loadWeek(true);
				return true;
			}
			return false;
		}
	}

	/**
	 * Rebuilds all seven day columns and the Overdue column from the database. With reloadItemView
	 * true the selection is cleared and, in portrait, the sheet is hidden; with false the same
	 * item is shown again in a freshly created fragment, so edits made elsewhere appear.
	 */
	public final void loadWeek(boolean reloadItemView)
	{
		// Scroll the main frame back to the top
		mainItemsScroll.scrollTo(0, 0);

		if (reloadItemView)
		{
			itemId = 0;
			itemType = -1;
			
			if (!getResources().getBoolean(R.bool.is_landscape))
				bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);

		}

		// The preview fragment is replaced on every load; with itemType -1 it is given no item to
		// show.
		Item_View_fragment viewer = new Item_View_fragment();
		viewer.setItemArgs(itemType, itemId, true, false);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.main_preview, viewer);
		ft.commit();
		
		// Offsets -1, 0 and 1 get names and all others show a count; for example -3 gives "3 weeks
		// ago" and 4 gives "4 weeks".
		if (weekOffset == -1) {
			getSupportActionBar().setTitle("Last week");
		} else if (weekOffset == 0) {
			getSupportActionBar().setTitle("This week");
		} else if (weekOffset == 1) {
			getSupportActionBar().setTitle("Next week");
		} else if (weekOffset < 0) {
			getSupportActionBar().setTitle(Math.abs(weekOffset) + " weeks ago");
		} else {
			getSupportActionBar().setTitle(weekOffset + " weeks");
		}
		
		updateFilterMenu();
		
		// Create a date object for the current day of the week (Monday of specified week)
		long currentTime = AppUtils.todayMillis();
		// One open covers every query in this method, including the recurring-item cursors, until
		// helper.close at the very end.
		itemDatabase.openDatabase(true);

		
		// Starts at the first column (today plus dayOffset) and moves one day at the end of each
		// pass of the loop.
		Calendar currentDay = Calendar.getInstance();
		currentDay.setTimeInMillis(currentTime);
		currentDay.add(Calendar.DAY_OF_MONTH, this.dayOffset);

		
		// Add all 7 days of the currently selected week
    	for (int d = 1; d <= 7; d++)
    	{
    		// The seven column views are fixed layout ids, and removeAllViews drops the previous
    		// week's label and rows before new ones are added.
    		int dayResId = 0;
    		    		
    		if (d == 1)
    			dayResId = R.id.calendar_view_objDay01;
    		else if (d == 2)
    			dayResId = R.id.calendar_view_objDay02;
    		else if (d == 3)
    			dayResId = R.id.calendar_view_objDay03;
    		else if (d == 4)
    			dayResId = R.id.calendar_view_objDay04;
    		else if (d == 5)
    			dayResId = R.id.calendar_view_objDay05;
    		else if (d == 6)
    			dayResId = R.id.calendar_view_objDay06;
    		else if (d == 7)
    			dayResId = R.id.calendar_view_objDay07;

    		LinearLayout day = (LinearLayout) this.findViewById(dayResId);
    		day.removeAllViews();

    		TextView label = new TextView(this);
    		label.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
    		label.setTextColor(getResources().getColor(R.color.primary_text_inverse));
    		// Calendar gives DAY_OF_WEEK as 1 (Sunday) to 7, and MONTH starting at 0, hence the
    		// +1, so both name arrays are read from index 1. For example, a Monday in the third
    		// month reads weekday index 2 and month index 3.
    		label.setText(" " + AppUtils.SHORT_WEEKDAY_NAMES[currentDay.get(Calendar.DAY_OF_WEEK)]
    				+ " " + currentDay.get(Calendar.DAY_OF_MONTH)
    				+ " " + AppUtils.SHORT_MONTH_NAMES[currentDay.get(Calendar.MONTH) + 1]);

    		// Colour the label
			if (currentTime == currentDay.getTimeInMillis())
    		{
				label.setBackgroundColor(getResources().getColor(R.color.today_background));
    		} else
    		{
    			label.setBackgroundColor(getResources().getColor(R.color.list_background_header__day_night));
    		}

    		day.addView(label);
			
			// Get events scheduled on this date, sorted by cal_order
			String sql;
			int curDayOfWeek = currentDay.get(Calendar.DAY_OF_WEEK);	    			
			int curMonth = currentDay.get(Calendar.MONTH);
			int curDate = currentDay.get(Calendar.DAY_OF_MONTH);
			long curTime = currentDay.getTimeInMillis();

			// Annual events are keyed by month and day as 1MMDD
			String sortKey = (String.valueOf(curMonth + 1).length() < 2) ? "10" : "1";
			sortKey = sortKey + (curMonth + 1);
			if (String.valueOf(curDate).length() < 2)
				sortKey = sortKey + "0";
			sortKey = sortKey + curDate;

			// Every other branch matches its table by this single-day key; only the yearly EA and
			// EB rows use sortKey.
			long dateKey = AppUtils.toDateKey(curTime);
			
			// Every branch of the UNION ALL must return these ten columns in this order, because
			// SQLite matches columns by position and takes the names from this first SELECT.
			// cal_order is sorted descending, so larger values come first in each column.
			sql = "SELECT _id, 'G' AS cal_type, all_day AS cal_order, summary, flagged, status, all_day, item_time2, 0 AS item_date, 0 AS use_year from goal_items";
			sql += " WHERE date_due2=" + dateKey;

			if (showTasks)
			{
				// All-day tasks get cal_order -2, so they sort below ordinary tasks at 0.
				sql += " UNION ALL select _id, CASE WHEN is_recurring=1 THEN 'TR' ELSE 'T' END, CASE WHEN all_day=1 THEN -2 ELSE 0 END, summary, flagged, status, all_day, item_time2, 0, 0 from task_items WHERE date_due2=" + dateKey;
			}
			
			if (showReminders)
			{
				// A reminder whose reminder date and snooze time are both null gets status 4, so
				// it is drawn with the completed icon.
				sql += " UNION ALL select _id, 'Q', 0, summary, flagged, CASE WHEN (reminder_date IS NULL AND reminder_snooze_time IS NULL) THEN 4 ELSE 0 END, 0, item_time2, 0, 0 from reminder_items WHERE item_date=" + dateKey;
			}

			// Yearly rows pass item_date2 and use_year through, for the age shown after the
			// summary.
			sql += " UNION ALL select _id, 'EA', CASE WHEN all_day=1 THEN 4 ELSE 0 END, summary, flagged, 0, all_day, item_time2, item_date2, use_year from annual_items WHERE item_date_fixed=0 AND is_birthday=0 AND sort_order=" + sortKey;
			sql += " UNION ALL select _id, 'EB', CASE WHEN all_day=1 THEN 4 ELSE 0 END, summary, flagged, 0, all_day, item_time2, item_date2, use_year from annual_items WHERE item_date_fixed=0 AND is_birthday=1 AND sort_order=" + sortKey;
			// With show_startend_only 0 the item appears on every day of its range. With 1 it
			// appears only as a [start] row and an [end] row, and a single-day range gives both
			// rows on that day.
			sql += " UNION ALL select _id, 'EF', CASE WHEN all_day=1 THEN 4 ELSE 0 END, summary, flagged, 0, all_day, item_time2, 0, 0 from annual_items WHERE item_date_fixed=1 AND is_travel=0 AND (show_startend_only=0 AND item_date2<=" + dateKey + " AND item_date2_end>=" + dateKey + ")";
			sql += " UNION ALL select _id, 'EF', CASE WHEN all_day=1 THEN 4 ELSE 0 END, summary || ' [start]', flagged, 0, all_day, item_time2, 0, 0 from annual_items WHERE item_date_fixed=1 AND is_travel=0 AND (show_startend_only=1 AND item_date2=" + dateKey + ")";
			sql += " UNION ALL select _id, 'EF', CASE WHEN all_day=1 THEN 4 ELSE 0 END, summary || ' [end]', flagged, 0, all_day, item_time2, 0, 0 from annual_items WHERE item_date_fixed=1 AND is_travel=0 AND (show_startend_only=1 AND item_date2_end=" + dateKey + ")";
			// Travel spans are forced to all_day 1, so no time is prefixed to them, and their
			// cal_order of 8 puts them above the other rows.
			sql += " UNION ALL select _id, 'TS', 8, summary, flagged, 0, 1, item_time2, 0, 0 from annual_items WHERE item_date_fixed=1 AND is_travel=1 AND (item_date2<=" + dateKey + " AND item_date2_end>=" + dateKey + ")";
			// cal_order -1000 minus sort_order2 puts travel details at the bottom in ascending
			// sort_order2 order. For example, 1 gives -1001 and 2 gives -1002, and the descending
			// sort keeps 1 first.
			sql += " UNION ALL select _id, 'TD' || item_type, -1000 - sort_order2, summary, flagged, 0, 1, 0, 0, 0 from travel_items WHERE item_date=" + dateKey;

			sql += " UNION ALL select _id, 'D', all_day, summary, flagged, 0, all_day, item_time2, 0, 0 from dive_items WHERE item_date=" + dateKey;

			if (showRecurring)
			{
				// Add recurring items for this date that fall within their start and end dates
				String weekdayCondition = "";
				// Picks the one weekday column of weekly_items that must be set for the current
				// date; the same condition also filters the week-interval query below.
				if (curDayOfWeek == Calendar.MONDAY)
				{
					weekdayCondition = "day_mon=1 ";
				} else if (curDayOfWeek == Calendar.TUESDAY)
				{
					weekdayCondition = "day_tue=1 ";
				} else if (curDayOfWeek == Calendar.WEDNESDAY)
				{
					weekdayCondition = "day_wed=1 ";
				} else if (curDayOfWeek == Calendar.THURSDAY)
				{
					weekdayCondition = "day_thu=1 ";
				} else if (curDayOfWeek == Calendar.FRIDAY)
				{
					weekdayCondition = "day_fri=1 ";
				} else if (curDayOfWeek == Calendar.SATURDAY)
				{
					weekdayCondition = "day_sat=1 ";
				} else if (curDayOfWeek == Calendar.SUNDAY)
				{
					weekdayCondition = "day_sun=1 ";
				}
	
				// Items repeating every week
				sql += " UNION ALL select _id, 'R', all_day, summary, flagged, 0, all_day, item_time2, 0, 0 from weekly_items";
				// weekdayCondition is empty only if DAY_OF_WEEK matched none of the seven
				// constants. Each value ends in a space before the next AND.
				sql += " WHERE recurrence_type=1 AND recurrence_days=7 AND " + weekdayCondition + " AND start_date<=" + dateKey;
				// A null end_date means the item never ends.
				sql += " AND (end_date>=" + dateKey + " OR end_date IS NULL)";

				// Items repeating every given number of days
				Cursor recurringCursor = this.itemDatabase.rawQuery("select _id, start_date, end_date, recurrence_days from weekly_items WHERE recurrence_type=0 AND recurrence_days>0"
						+ " AND start_date<=" + dateKey
						+ " AND (end_date>=" + dateKey
						+ " OR end_date IS NULL)");
				
				// For each day-interval item, steps from its start date by gap days until it lands
				// on the current date or passes it. For example, start day 1 with gap 3 matches
				// day 7 (1, 4, 7) but not day 8 (1, 4, 7, 10). The query's recurrence_days>0 keeps
				// each step moving forward. The exact-millis match needs parseCompactDate to give
				// the same time of day as todayMillis.
				while (recurringCursor.moveToNext())
				{
					Calendar repeatDay = Calendar.getInstance();
					repeatDay.setTimeInMillis(AppUtils.parseCompactDate(recurringCursor.getLong(recurringCursor.getColumnIndex("start_date"))));
					long id = recurringCursor.getLong(recurringCursor.getColumnIndex("_id"));
					int gap = recurringCursor.getInt(recurringCursor.getColumnIndex("recurrence_days"));
					
					boolean loop = true;
					
					while (loop)
					{
						// Compare values
						if (curTime == repeatDay.getTimeInMillis())
						{
							// Each matching item adds its own single-id SELECT to the day's union,
							// so it is sorted with everything else.
							sql += " UNION ALL select _id, 'R', all_day, summary, flagged, 0, all_day, item_time2, 0, 0 from weekly_items";
							sql += " WHERE _id=" + id;
							loop = false;
						} else
						{
							// Advance to next repeat date
							repeatDay.add(Calendar.DAY_OF_MONTH, +gap);
						}
						
						// Cancel loop if at max range 
						if (repeatDay.getTimeInMillis() > curTime)
						{
							loop = false;
						}
					}
				}

				// Closed before recurringCursor is reassigned to the week-interval query, so the
				// first cursor is not left open.
				recurringCursor.close();

				// Items repeating every given number of weeks
				recurringCursor = this.itemDatabase.rawQuery("select _id, start_date, end_date, recurrence_days from weekly_items WHERE recurrence_type=1 AND recurrence_days>7 AND " + weekdayCondition + " AND (start_date<=" + dateKey + ") AND (end_date>=" + dateKey + " OR end_date IS NULL)");
				while (recurringCursor.moveToNext())
				{
					// List each applicable week in this repeated event
					Calendar repeatDay = Calendar.getInstance();
					// Aligns the start to the Monday of its week. Each window is then [Monday,
					// Monday+7 days) and moves by recurrence_days, which is over 7 here, so 14
					// means every other week. The weekdayCondition filter in the query picks the
					// weekday inside a matching window.
					repeatDay.setTimeInMillis(AppUtils.startOfWeekMonday(AppUtils.parseCompactDate(recurringCursor.getLong(recurringCursor.getColumnIndex("start_date")))));

					Calendar repeatDayEnd = Calendar.getInstance();
					repeatDayEnd.setTimeInMillis(repeatDay.getTimeInMillis());
					repeatDayEnd.add(Calendar.DAY_OF_MONTH, +7);

					long id = recurringCursor.getLong(recurringCursor.getColumnIndex("_id"));
					int gap = recurringCursor.getInt(recurringCursor.getColumnIndex("recurrence_days"));
					
					boolean loop = true;

					// For example, with gap 14 and an aligned Monday M, a current date of M+15
					// falls in the window [M+14, M+21) and matches. M+8 moves the window to M+14,
					// which is past the date, so the loop stops with no row.
					while (loop)
					{
						// Compare values
						if (curTime >= repeatDay.getTimeInMillis() && curTime < repeatDayEnd.getTimeInMillis())
						{
							sql += " UNION ALL select _id, 'R', all_day, summary, flagged, 0, all_day, item_time2, 0, 0 from weekly_items";
							sql += " WHERE _id=" + id;
							loop = false;
						} else
						{
							// Advance to next repeat date
							repeatDay.add(Calendar.DAY_OF_MONTH, +gap);
							repeatDayEnd.add(Calendar.DAY_OF_MONTH, +gap);
						}

						// Cancel loop if at max range 
						if (repeatDay.getTimeInMillis() > curTime)
						{
							loop = false;
						}
					}
				}

				recurringCursor.close();
			}
	        // Applies to the whole union: higher cal_order first, then all-day rows, then by time,
	        // then by summary ignoring case.
	        sql += " ORDER BY cal_order DESC, all_day DESC, item_time2, summary COLLATE NOCASE";

	        // Run query and add the items to the week day
	        Cursor cursor = this.itemDatabase.rawQuery(sql);
			while (cursor.moveToNext())
			{
				// Each row is inflated without a parent and added to the day column below.
				View v = LayoutInflater.from(this).inflate(R.layout.list_item__calendar, null, false);
				final ImageView typeImage = v.findViewById(R.id.list_adapter_item_type_icon);
				TextView textSummary = v.findViewById(R.id.list_adapter_summary);
				ImageView completedImage = v.findViewById(R.id.list_adapter_completed_icon);
				ImageView flaggedImage = v.findViewById(R.id.list_adapter_flagged_icon);

				final int rowId = cursor.getInt(cursor.getColumnIndex("_id"));
				String type = cursor.getString(cursor.getColumnIndex("cal_type"));
				// Clears the background so that only the travel-detail rows below get the travel
				// backdrop.
				typeImage.setBackgroundResource(0);

				if (type.equals("G"))
				{
					typeImage.setImageResource(R.drawable.ic_item_goal);

				} else if (type.equals("T"))
				{
					typeImage.setImageResource(R.drawable.ic_item_task);

				} else if (type.equals("TR"))
				{
					typeImage.setImageResource(R.drawable.ic_item_task_recurring);

				} else if (type.equals("Q"))
				{
					typeImage.setImageResource(R.drawable.ic_item_reminder);

				} else if (type.equals("D"))
				{
					typeImage.setImageResource(R.drawable.ic_item_dive);

				} else if (type.equals("EA"))
				{
					typeImage.setImageResource(R.drawable.ic_item_event_annual_egg);

				} else if (type.equals("EB"))
				{
					typeImage.setImageResource(R.drawable.ic_item_event_annual_cake);

				} else if (type.equals("EF"))
				{
					typeImage.setImageResource(R.drawable.ic_item_event_annual);

				} else if (type.equals("R"))
				{
					typeImage.setImageResource(R.drawable.ic_item_event_recurring);

				} else if (type.equals("TS"))
				{
					typeImage.setImageResource(R.drawable.ic_item_travel);

				} else if (type.equals("TDH") || type.equals("TDF") || type.equals("TDT")
						|| type.equals("TDA") || type.equals("TDM") || type.equals("TDO")) {
					if (type.equals("TDH"))
					{
						typeImage.setImageResource(R.drawable.ic_item_travel_header);

					} else if (type.equals("TDF"))
					{
						typeImage.setImageResource(R.drawable.ic_item_travel_flights);

					} else if (type.equals("TDT"))
					{
						typeImage.setImageResource(R.drawable.ic_item_travel_transport);

					} else if (type.equals("TDA"))
					{
						typeImage.setImageResource(R.drawable.ic_item_travel_accomodation);

					} else if (type.equals("TDM"))
					{
						typeImage.setImageResource(R.drawable.ic_item_travel_meals);

					} else
					{
						typeImage.setImageResource(R.drawable.ic_item_travel_other);

					}

					typeImage.setBackgroundResource(R.drawable.ic_item_travel_background);


				}

				String summary = cursor.getString(cursor.getColumnIndex("summary"));

				// Rows that are not all-day are prefixed with their formatted item_time2.
				if (cursor.getInt(cursor.getColumnIndex("all_day")) != 1) {
					summary = AppUtils.formatTime(cursor.getLong(cursor.getColumnIndex("item_time2"))) + " " + summary;
				}

				if ((type.equals("EA") || type.equals("EB")) && cursor.getInt(cursor.getColumnIndex("use_year")) == 1)
				{
					// Show years since event
					Calendar eventDate = Calendar.getInstance();
					// The age is the difference between the column's year and the stored year. For
					// example, an item stored in year Y and shown in year Y+30 gets " (30)", and a
					// difference of zero or less adds nothing.
					eventDate.setTimeInMillis(AppUtils.parseCompactDate(cursor.getLong(cursor.getColumnIndex("item_date"))));
					
					long years = currentDay.get(Calendar.YEAR) - eventDate.get(Calendar.YEAR);
					if (years > 0)
					{
						summary += " (" + years + ")";
					}
				}
				textSummary.setText(summary);
				
				// Show flagged icon
				if (cursor.getInt(cursor.getColumnIndex("flagged")) == 1)
				{
					flaggedImage.setVisibility(View.VISIBLE);
				} else
				{
					flaggedImage.setVisibility(View.GONE);
				}
				
				// Show completed icon
				if (cursor.getInt(cursor.getColumnIndex("status")) == 4)
				{
					completedImage.setVisibility(View.VISIBLE);

				} else
				{
					completedImage.setVisibility(View.GONE);
				}

				// Travel spans (TS) share the event preview listener with the yearly and
				// fixed-date rows.
				if (type.equals("R"))
				{
					v.setOnClickListener(new ShowRecurringPreviewListener(this, rowId));
				} else if (type.equals("G"))
				{
					v.setOnClickListener(new ShowProjectPreviewListener(this, rowId));
				} else if (type.equals("T") || type.equals("TR"))
				{
					v.setOnClickListener(new ShowTaskPreviewListener(this, rowId));
				} else if (type.equals("TS"))
				{
					v.setOnClickListener(new ShowEventPreviewListener(this, rowId));
				} else if (type.startsWith("TD"))
				{
					v.setOnClickListener(new ShowTravelPreviewListener(this, rowId));
				} else if (type.equals("Q"))
				{
					v.setOnClickListener(new ShowReminderPreviewListener(this, rowId));
				} else if (type.equals("D"))
				{
					v.setOnClickListener(new ShowDivePreviewListener(this, rowId));
				} else if (type.equals("EA") || type.equals("EB") || type.equals("EF"))
				{
					v.setOnClickListener(new ShowEventPreviewListener(this, rowId));
				}

				v.setBackgroundResource(R.drawable.list_highlight);
				day.addView(v);

			}

			// Each day's cursor is closed before currentDay moves on and the next day's query
			// runs.
			cursor.close();

			// Increment to the next day
			currentDay.add(Calendar.DAY_OF_MONTH, 1);
    	}
    	
    	// Add the Overdue block for currently overdue goals, tasks and reminders
		LinearLayout day = (LinearLayout) this.findViewById(R.id.calendar_view_objDay08);
		day.removeAllViews();

		TextView label = new TextView(this);
		label.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
		label.setTextColor(getResources().getColor(R.color.primary_text_inverse));
		label.setText(" Overdue");

		label.setBackgroundColor(getResources().getColor(R.color.list_background_header__day_night));
		day.addView(label);

		long overdueKey = AppUtils.toDateKey(currentTime);
		
		String sql = "SELECT _id, 'G' AS 'cal_type', all_day AS 'cal_order', summary, flagged, status, all_day, item_time2, 0 AS 'item_date', 0 AS 'use_year' from goal_items WHERE date_due2<" + overdueKey + " AND status<>4";
		// The task branch is appended only when showTasks is set, the same filter as in the day
		// columns.
		sql += "" + ((showTasks) ? " UNION ALL select _id, CASE WHEN is_recurring=1 THEN 'TR' ELSE 'T' END, CASE WHEN all_day=1 THEN -2 ELSE 0 END, summary, flagged, status, all_day, item_time2, 0, 0 from task_items WHERE date_due2<" + overdueKey + " AND status<>4" : "");
		
		if (showReminders)
		{
			sql += " UNION ALL select _id, 'Q', 0, summary, flagged, CASE WHEN reminder_enabled=0 THEN 4 ELSE 0 END, 0, item_time2, 0, 0 from reminder_items WHERE item_date<" + overdueKey + " AND reminder_enabled<>0";
		}

		// This union has no ORDER BY, so rows appear in the order SQLite returns them.
		Cursor cursor = this.itemDatabase.rawQuery(sql);
		while (cursor.moveToNext())
		{
			View v = LayoutInflater.from(this).inflate(R.layout.list_item__calendar, null, false);
			ImageView typeImage = v.findViewById(R.id.list_adapter_item_type_icon);
			TextView textSummary = v.findViewById(R.id.list_adapter_summary);
			ImageView completedImage = v.findViewById(R.id.list_adapter_completed_icon);
			ImageView flaggedImage = v.findViewById(R.id.list_adapter_flagged_icon);

			final int rowId = cursor.getInt(cursor.getColumnIndex("_id"));
			String type = cursor.getString(cursor.getColumnIndex("cal_type"));
			typeImage.setBackgroundResource(0);

			if (type.equals("G"))
			{
				typeImage.setImageResource(R.drawable.ic_item_goal);

			} else if (type.equals("T"))
			{
				typeImage.setImageResource(R.drawable.ic_item_task);

			} else if (type.equals("TR"))
			{
				typeImage.setImageResource(R.drawable.ic_item_task_recurring);
			} else if (type.equals("Q"))
			{
				typeImage.setImageResource(R.drawable.ic_item_reminder);

			} 

			// As in the day columns, only rows that are not all-day get a time prefix.
			String time = "";
			if (cursor.getInt(cursor.getColumnIndex("all_day")) != 1) {
				time += AppUtils.formatTime(cursor.getLong(cursor.getColumnIndex("item_time2"))) + " ";
			}

			textSummary.setText(time + cursor.getString(cursor.getColumnIndex("summary")));
			
			// Show flagged icon
			if (cursor.getInt(cursor.getColumnIndex("flagged")) == 1)
			{
				flaggedImage.setVisibility(View.VISIBLE);
			} else
			{
				flaggedImage.setVisibility(View.GONE);
			}
			
			// Show completed icon
			if (cursor.getInt(cursor.getColumnIndex("status")) == 4)
			{
				completedImage.setVisibility(View.VISIBLE);

			} else
			{
				completedImage.setVisibility(View.GONE);
			}

			// Only the three kinds that this query can return get click listeners here.
			if (type.equals("G"))
			{
				v.setOnClickListener(new ShowProjectPreviewListener(this, rowId));
			} else if (type.equals("T") || type.equals("TR"))
			{
				v.setOnClickListener(new ShowTaskPreviewListener(this, rowId));
			} else if (type.equals("Q"))
			{
				v.setOnClickListener(new ShowReminderPreviewListener(this, rowId));
			}

			v.setBackgroundResource(R.drawable.list_highlight);
			day.addView(v);

		}

		cursor.close();
    	
    	// Closes the database opened at the start of this method, after the last cursor has been
    	// closed.
    	this.itemDatabase.helper.close();
	}

	@Override
	public void onDateConfirmed(int requestCode, long dateMilliseconds)
	{
		// Code 5 matches the picker opened from the Choose Date menu item. Both offsets are taken
		// from the Monday of the chosen date, so the columns always start on a Monday.
		if (requestCode == 5)
		{
			// Calculate how many days from today the selected Monday is.
			dayOffset = AppUtils.daysBetween(
					AppUtils.todayMillis(),
					AppUtils.startOfWeekMonday(dateMilliseconds));

			// Weeks are counted from this week's Monday, so any day of next week gives 1.
			weekOffset = AppUtils.daysBetween(AppUtils.startOfWeekMonday(AppUtils.todayMillis()), AppUtils.startOfWeekMonday(dateMilliseconds)) / 7;
			
			loadWeek(true);

		}
	}

	@Override
	public void onDateCancelled(int requestCode) { }

	@Override
	public void onDialogCancelled(int requestCode)
	{
		
	}

	/**
	 * Load the stored filter preferences
	 */
	public final void loadFilterPreferences()
	{
		// Each flag defaults to true when its key is missing; showRecurring is read from the
		// calendar_show_events_weekly key.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		showTasks = settings.getBoolean("calendar_show_tasks", true);
		showReminders = settings.getBoolean("calendar_show_reminders", true);
		showRecurring = settings.getBoolean("calendar_show_events_weekly", true);
	}

	/**
	 * Update the filter menu item icon and checkboxes
	 */
	public final void updateFilterMenu()
	{
		// menu is null until onCreateOptionsMenu runs. After that, the active filter icon appears
		// when any one of the three flags is off, and each checkbox mirrors its flag.
		if (menu != null)
		{
			if (showTasks && showReminders && showRecurring)
			{
				this.menu.findItem(R.id.mnuCalendar_Filter).setIcon(R.drawable.ic_menu_filter_list);

			} else
			{
				this.menu.findItem(R.id.mnuCalendar_Filter).setIcon(R.drawable.ic_menu_filter_list_active);

			}

			this.menu.findItem(R.id.mnuCalendar_Filter_Show_Reminders).setChecked(showReminders);
			this.menu.findItem(R.id.mnuCalendar_Filter_Show_Tasks).setChecked(showTasks);
			this.menu.findItem(R.id.mnuCalendar_Filter_Show_Recurring).setChecked(showRecurring);
		}
	}
}
