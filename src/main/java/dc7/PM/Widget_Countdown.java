/*
 * Draws each countdown home-screen widget from its saved settings and one database row. For every
 * widget id, onUpdate reads the settings that Widget_Countdown_Configure saves under keys ending
 * in that id. It looks up the chosen goal or annual event and fills a RemoteViews with a day
 * count, a progress percentage, and an image or summary, then passes it to the widget manager.
 * After the loop, a refresh is scheduled for the start of tomorrow. That refresh, and the one the
 * configure screen sends when it closes, come back through onReceive and run onUpdate again for
 * every widget.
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
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import app.calendar.AppUtils;
import app.calendar.DateTimeUtils;
import app.calendar.ItemDatabase;

import java.io.File;
import java.util.Calendar;

public class Widget_Countdown extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        long startDateMillis;
        long targetDateMillis;
        String daysLabel;

        long numDays;
        Calendar eventCalendar;
        Boolean is_bigLayout;

        // Taken once for the whole pass, so every widget counts days from the same day.
        long todayMillis = AppUtils.todayMillis();

        // Refreshed once per pass; the isGranted check further down reads the state found here.
        AppUtils.READ_STORAGE_PERMISSION.refresh(context);

        for (int i = 0; i < appWidgetIds.length; i++) {
            int widgetId = appWidgetIds[i];
            RemoteViews rv;

            // Select layout
            is_bigLayout = false;
            // A global setting, not a per-widget one: when true, a click on any widget opens its
            // configure screen instead of the item.
            boolean is_widgetEditMode = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("widget_edit_mode", false);

            SharedPreferences prefs_data = context.getSharedPreferences("Widget_Countdown", Context.MODE_PRIVATE);
            // The stored value is the configure screen's spinner position, not an item type. The
            // default -1 means the widget was never saved, and it leads to the not-found view.
            int itemType = prefs_data.getInt("W_ItemType_" + widgetId, -1);
            int itemID = prefs_data.getInt("W_ItemID_" + widgetId, 0);
            // The configure screen starts with the same default color, so a widget shows it until
            // a color is saved.
            int widget_color = prefs_data.getInt("W_Color_" + widgetId, 0xe6333333);
            int image_only = prefs_data.getInt("W_ImageOnly_" + widgetId, 0);
            int image_on_top = prefs_data.getInt("W_ImageOnTop_" + widgetId, 0);
            int date_style = prefs_data.getInt("W_DateStyle_" + widgetId, 0);
            // Defaults to 1 here, but the configure screen always writes this key and stores 1
            // only for goals with the box checked.
            int progressEnabled = prefs_data.getInt("W_ProgressEnabled_" + widgetId, 1);


            // Either image option selects the image layout; the text-only layout is used only when
            // both are 0.
            is_bigLayout = image_only == 1 | image_on_top == 1;
            if (is_bigLayout) {
                rv = new RemoteViews(context.getPackageName(), R.layout.widget_countdown_image);
            } else {
                rv = new RemoteViews(context.getPackageName(), R.layout.widget_countdown);
            }

            // Stays null when the type is unknown or no row matches, and that selects the "item
            // not found" view below.
            Cursor itemCursor = null;

            // Map the stored spinner position to the item type (1 = goal, 2 = annual event)
            switch (itemType) {
                case 0:
                    itemType = 1;
                    break;
                case 1:
                    itemType = 2;
                    break;
                // Any other stored position, including the -1 default, skips the query.
                default:
                    itemType = -1;
                    break;
            }

            // A helper is opened for each widget and closed at the end of that loop pass.
            ItemDatabase.DatabaseHelper appDatabaseHelper = new ItemDatabase.DatabaseHelper(context);
            SQLiteDatabase appDatabase = appDatabaseHelper.getReadableDatabase();

            switch (itemType) {
                case 2:
                    String strSQL = "SELECT * FROM annual_items WHERE _id=" + itemID;
                    itemCursor = appDatabase.rawQuery(strSQL, null);
                    // moveToNext places the cursor on the row that every later read uses. When
                    // there is no row, the cursor is closed and dropped so later code sees null.
                    if (!itemCursor.moveToNext()) {
                        itemCursor.close();
                        itemCursor = null;
                    }
                    break;

                case 1:
                    strSQL = "SELECT * FROM goal_items WHERE _id=" + itemID;
                    itemCursor = appDatabase.rawQuery(strSQL, null);
                    if (!itemCursor.moveToNext()) {
                        itemCursor.close();
                        itemCursor = null;
                    }
                    break;

                default:
                    break;
            }

            //------------------------------------------------------------------------
            // Set up item selection
            //------------------------------------------------------------------------

            PendingIntent pendingIntent = null;
            if (is_widgetEditMode) {
                // Open the configure screen...
                Intent configIntent = new Intent(context, Widget_Countdown_Configure.class);
                // The action carries the item's code (DateTimeUtils.toItemCode) so intents for different items do not
                // match as one PendingIntent, because extras are ignored when matching.
                // "appWidgetId" is the key the configure screen reads the id from.
                configIntent.setAction("dc7.PM.Item_View." + DateTimeUtils.toItemCode(itemType, itemID));
                configIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                configIntent.putExtra("appWidgetId", widgetId);
                // The widget id as request code keeps widgets on the same item apart.
                pendingIntent = PendingIntent.getActivity(context, widgetId, configIntent, PendingIntent.FLAG_IMMUTABLE);
            } else {
                // Outside edit mode and with no item found, pendingIntent stays null, and that
                // null is what the click handler is set to below.
                if (itemCursor != null) {
                    // Open event item instead...
                    Intent itemIntent = new Intent(context, Item_View.class);
                    itemIntent.setAction("dc7.PM.Item_View." + DateTimeUtils.toItemCode(itemType, itemID));
                    itemIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    itemIntent.putExtra("ItemType", itemType);
                    itemIntent.putExtra("ItemID", itemID);
                    // All widgets share request code 0. The item code in the action keeps intents
                    // for different items apart, so widgets showing the same item share one
                    // PendingIntent.
                    pendingIntent = PendingIntent.getActivity(context, 0, itemIntent, PendingIntent.FLAG_IMMUTABLE);
                }
            }

            rv.setOnClickPendingIntent(R.id.widget_countdown_button, pendingIntent);
            // RemoteViews calls setBackgroundColor on the button by name, using the stored ARGB
            // value.
            rv.setInt(R.id.widget_countdown_button, "setBackgroundColor", widget_color);

            // Item may have been deleted...
            if (itemCursor != null) {
                // Image-only hides every count and percentage view. The image or summary below is
                // still filled in, so an item without a readable image shows its summary.
                if (image_only == 1) {
                    rv.setTextViewText(R.id.widget_countdown_txtDays1, "");
                    rv.setViewVisibility(R.id.widget_countdown_txtDays1, View.GONE);
                    rv.setTextViewText(R.id.widget_countdown_txtNumberDays, "");
                    rv.setViewVisibility(R.id.widget_countdown_txtNumberDays, View.GONE);
                    rv.setTextViewText(R.id.widget_countdown_txtDays2, "");
                    rv.setViewVisibility(R.id.widget_countdown_txtDays2, View.GONE);
                    rv.setTextViewText(R.id.widget_countdown_Percentage, "");
                    rv.setViewVisibility(R.id.widget_countdown_Percentage, View.GONE);

                } else {
                    // The configure screen stores start-date style as 1 only for goals, so this
                    // branch reads goal rows.
                    if (date_style==1) {
                        // START DATE...
                        startDateMillis = AppUtils.parseCompactDate(itemCursor.getLong(itemCursor.getColumnIndex("date_start")));
                        Calendar start_date = Calendar.getInstance();
                        start_date.setTimeInMillis(startDateMillis);
                        numDays = AppUtils.daysBetween(todayMillis, startDateMillis);
                        // A positive count is treated as a start still ahead and shown as a
                        // countdown. Otherwise the widget shows which day of the item it is.
                        if (numDays > 0) {
                            // In future
                            rv.setTextViewText(R.id.widget_countdown_txtNumberDays, "" + Math.abs(numDays));
                            rv.setViewVisibility(R.id.widget_countdown_txtNumberDays, View.VISIBLE);
                            rv.setTextViewText(R.id.widget_countdown_txtDays1, "");
                            rv.setViewVisibility(R.id.widget_countdown_txtDays1, View.GONE);
                            rv.setTextViewText(R.id.widget_countdown_txtDays2, (numDays == 1 ? " day " : " days "));
                            rv.setViewVisibility(R.id.widget_countdown_txtDays2, View.VISIBLE);
                        } else {
                            // Is today or in past...
                            rv.setTextViewText(R.id.widget_countdown_txtNumberDays, "" + (Math.abs(numDays)+1));
                            rv.setViewVisibility(R.id.widget_countdown_txtNumberDays, View.VISIBLE);
                            rv.setTextViewText(R.id.widget_countdown_txtDays1, " Day ");
                            rv.setViewVisibility(R.id.widget_countdown_txtDays1, View.VISIBLE);
                            rv.setTextViewText(R.id.widget_countdown_txtDays2, "");
                            rv.setViewVisibility(R.id.widget_countdown_txtDays2, View.GONE);

                        }

                    } else {
                        // DUE DATE...
                        if ((itemType == 1) && (itemCursor.isNull(itemCursor.getColumnIndex("date_due2")))) {
                            rv.setTextViewText(R.id.widget_countdown_txtDays1, "");
                            rv.setViewVisibility(R.id.widget_countdown_txtDays1, View.GONE);
                            rv.setTextViewText(R.id.widget_countdown_txtNumberDays, "?");
                            rv.setViewVisibility(R.id.widget_countdown_txtNumberDays, View.VISIBLE);
                            rv.setTextViewText(R.id.widget_countdown_txtDays2, "");
                            rv.setViewVisibility(R.id.widget_countdown_txtDays2, View.GONE);
                        } else {
                            // Get event date:
                            if (itemType==2)
                            {
                                //-----------------------------------------------------------------------------
                                //  EVENT ...
                                //-----------------------------------------------------------------------------
                                targetDateMillis = AppUtils.parseCompactDate(itemCursor.getLong(itemCursor.getColumnIndex("item_date2")));

                                // A year of 0 marks a recurring event; any other value pins the
                                // event to that year.
                                int date_row_year = itemCursor.getInt(itemCursor.getColumnIndex("date_year"));

                                long now = AppUtils.todayMillis();
                                eventCalendar = Calendar.getInstance();
                                eventCalendar.setTimeInMillis(now);
                                int thisYear = eventCalendar.get(Calendar.YEAR);
                                // Month, day and time come from item_date2; only the year is
                                // replaced below.
                                eventCalendar.setTimeInMillis(targetDateMillis);

                                // If appointment date year is not defined, assume current year:
                                if (date_row_year == 0){
                                    eventCalendar.set(Calendar.YEAR, thisYear);
                                    // If appointment is in past, look at next year instead:
                                    if (eventCalendar.getTimeInMillis() < now) {
                                        eventCalendar.set(Calendar.YEAR, thisYear + 1);
                                    }
                                }
                                else {
                                    // A fixed year can give a past date, which then shows as days
                                    // ago.
                                    eventCalendar.set(Calendar.YEAR, date_row_year);
                                }
                                targetDateMillis = eventCalendar.getTimeInMillis();
                            }
                            else {
                                targetDateMillis = AppUtils.parseCompactDate(itemCursor.getLong(itemCursor.getColumnIndex("date_due2")));
                            }

                            // numDays may be negative. The absolute value is shown, and the sign
                            // only picks the label.
                            numDays = AppUtils.daysBetween(todayMillis, targetDateMillis);

                            rv.setTextViewText(R.id.widget_countdown_txtDays1, "");
                            rv.setViewVisibility(R.id.widget_countdown_txtDays1, View.GONE);
                            rv.setTextViewText(R.id.widget_countdown_txtNumberDays, "" + Math.abs(numDays));
                            rv.setViewVisibility(R.id.widget_countdown_txtNumberDays, View.VISIBLE);
                            // Example: -1 gives "1 day ago", -4 gives "4 days ago", 0 gives "0
                            // days" and 1 gives "1 day".
                            daysLabel = (numDays < 0 ? (Math.abs(numDays)==1 ? " day ago " : " days ago ") : (Math.abs(numDays)==1 ? " day " : " days "));
                            rv.setTextViewText(R.id.widget_countdown_txtDays2, daysLabel);
                            rv.setViewVisibility(R.id.widget_countdown_txtDays2, View.VISIBLE);
                        }
                    }
                }

                // Progress gauge
                if (progressEnabled == 1) {
                    // Both the widget setting and the item's own progress_enabled flag must be 1.
                    // The percentage is the stored text with "%" added.
                    if (itemCursor.getInt(itemCursor.getColumnIndex("progress_enabled")) == 1) {
                        rv.setViewVisibility(R.id.widget_countdown_Percentage, View.VISIBLE);
                        rv.setTextViewText(
                                R.id.widget_countdown_Percentage,
                                itemCursor.getString(itemCursor.getColumnIndex("progress_percent"))
                                + "%");

                    } else {
                        // No progress
                        rv.setViewVisibility(R.id.widget_countdown_Percentage, View.GONE);
                    }

                } else {
                    //  Progress gauge is disabled
                    rv.setViewVisibility(R.id.widget_countdown_Percentage, View.GONE);
                }

                // Without read permission the path stays empty, so the summary text is shown
                // instead of an image. item_image holds one path per line; the first is shown.
                String image_path = "";
                if (AppUtils.READ_STORAGE_PERMISSION.isGranted()) {
                    image_path = itemCursor.getString(itemCursor.getColumnIndex("item_image")).split("\n")[0];
                }
                if (!image_path.equals("")) {
                    // item has image...
                    File imageFile = new File(image_path);
                    // A path to a file that no longer exists falls back to the summary, the same
                    // as having no path.
                    if (imageFile.exists()) {
                        rv.setTextViewText(R.id.widget_countdown_txtSummary, "");
                        rv.setViewVisibility(R.id.widget_countdown_txtSummary, View.GONE);
                        // The bitmap is loaded with 200 as the scaling argument and then placed
                        // into the RemoteViews.
                        rv.setImageViewBitmap(R.id.widget_countdown_img, AppUtils.loadScaledBitmap(imageFile.getAbsolutePath(), 200));
                        rv.setViewVisibility(R.id.widget_countdown_img, View.VISIBLE);
                    } else {
                        rv.setTextViewText(R.id.widget_countdown_txtSummary, itemCursor.getString(itemCursor.getColumnIndex("summary")));
                        rv.setViewVisibility(R.id.widget_countdown_txtSummary, View.VISIBLE);
                        rv.setImageViewBitmap(R.id.widget_countdown_img, null);
                        rv.setViewVisibility(R.id.widget_countdown_img, View.GONE);
                    }

                } else {
                    // no image, just text layout...
                    rv.setTextViewText(R.id.widget_countdown_txtSummary, itemCursor.getString(itemCursor.getColumnIndex("summary")));
                    rv.setViewVisibility(R.id.widget_countdown_txtSummary, View.VISIBLE);
                    rv.setImageViewBitmap(R.id.widget_countdown_img, null);
                    rv.setViewVisibility(R.id.widget_countdown_img, View.GONE);
                }

                // The cursor is closed only here in the found branch; the not-found branch has no
                // open cursor.
                itemCursor.close();

            } else {
                // There is no matching record, likely deleted
                rv.setTextViewText(R.id.widget_countdown_txtSummary, "item not found");
                rv.setViewVisibility(R.id.widget_countdown_txtSummary, View.VISIBLE);
                rv.setImageViewBitmap(R.id.widget_countdown_img, null);
                rv.setViewVisibility(R.id.widget_countdown_img, View.GONE);
                rv.setTextViewText(R.id.widget_countdown_txtDays1, "");
                rv.setViewVisibility(R.id.widget_countdown_txtDays1, View.GONE);
                rv.setTextViewText(R.id.widget_countdown_txtNumberDays, "");
                rv.setViewVisibility(R.id.widget_countdown_txtNumberDays, View.GONE);
                rv.setTextViewText(R.id.widget_countdown_Percentage, "");
                rv.setViewVisibility(R.id.widget_countdown_Percentage, View.GONE);
                rv.setTextViewText(R.id.widget_countdown_txtDays2, "");
                rv.setViewVisibility(R.id.widget_countdown_txtDays2, View.GONE);
            }

            // Close connection
            appDatabaseHelper.close();

            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(widgetId, rv);
        }

        // Refresh the widget again once a day
        AppUtils.scheduleWidgetRefresh(context, Widget_Countdown.class, AppUtils.startOfTomorrow());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the refresh action is handled here, whether it comes from the daily schedule or
        // from the configure screen's onDestroy. Other actions go to the base class, which calls
        // onUpdate for the system's update broadcasts.
        if (intent.getAction().equals("dc7.PM.Widget_Refresh")) {
            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            ComponentName cn = new ComponentName(context, Widget_Countdown.class);
            // getAppWidgetIds returns the ids of every placed widget of this provider, so all of
            // them are redrawn.
            onUpdate(context, mgr, mgr.getAppWidgetIds(cn));
        } else {
            super.onReceive(context, intent);
        }
    }

}
