/*
 * Keeps home-screen widgets showing the weekday and time of the device's next system alarm clock,
 * or hides them when none is set. onReceive turns the app's own refresh broadcast into an onUpdate
 * call for every widget of this provider and leaves other broadcasts to AppWidgetProvider.
 * onUpdate reads the next alarm once and builds one RemoteViews per widget, each with a tap that
 * opens the system alarm list.
 */
package dc7.PM;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.AlarmClock;
import android.view.View;
import android.widget.RemoteViews;

import app.calendar.AppUtils;

import java.util.Calendar;

public class Widget_Next_Alarm extends AppWidgetProvider
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // A missing action is treated as empty, so the equals check below cannot throw.
        String action = (intent.getAction()==null) ? "" : intent.getAction();

        if(action.equals("dc7.PM.Widget_Refresh"))
        {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName thisWidget = new ComponentName(context, Widget_Next_Alarm.class);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

            // Refresh all widgets associated with this provider
            onUpdate(context, appWidgetManager, appWidgetIds);
        }
        else super.onReceive(context, intent); // Else let the provider handle the broadcast
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        final int N = appWidgetIds.length;
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Fetched once before the loop, so all widgets show the same alarm; null means no alarm
        // clock is set.
        AlarmManager.AlarmClockInfo nextAlarm = alarmManager.getNextAlarmClock();

        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int i = 0; i < N; i++)
        {
            int appWidgetId = appWidgetIds[i];
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_next_alarm);

            // If device has alarm set
            if(nextAlarm!=null)
            {
                Calendar nextAlarmTime = Calendar.getInstance();
                // getTriggerTime is epoch milliseconds, converted here to the device's default
                // time zone for display.
                nextAlarmTime.setTimeInMillis(nextAlarm.getTriggerTime());

                views.setTextViewText(R.id.AlarmDay, AppUtils.SHORT_WEEKDAY_NAMES[nextAlarmTime.get(Calendar.DAY_OF_WEEK)]);
                views.setViewVisibility(R.id.AlarmDay, View.VISIBLE);
                String timeText = nextAlarmTime.get(Calendar.HOUR_OF_DAY)+":";
                // The hour is not padded but the minute is: hour 7 and minute 5 give 7:05, and
                // 21:30 stays unchanged.
                if(nextAlarmTime.get(Calendar.MINUTE)<10) timeText += "0";
                views.setTextViewText(R.id.AlarmTime, timeText+nextAlarmTime.get(Calendar.MINUTE));
                views.setViewVisibility(R.id.AlarmTime, View.VISIBLE);
            }
            else
            {
                // Else no alarm is set, clear alarm text from widget
                views.setTextViewText(R.id.AlarmDay, "");
                views.setViewVisibility(R.id.AlarmDay, View.GONE);
                views.setTextViewText(R.id.AlarmTime, "");
                views.setViewVisibility(R.id.AlarmTime, View.GONE);
                views.setImageViewResource(R.id.AlarmImage, R.drawable.ic_alarm);
            }

            // Create intent to show the device's alarms, wrap into pending intent & attach to widget button
            Intent clockIntent = new Intent(AlarmClock.ACTION_SHOW_ALARMS);
            // Request code 0 is shared by every widget since all open the same alarm list; newer
            // Android versions require a mutability flag such as FLAG_IMMUTABLE on PendingIntents.
            PendingIntent clickIntent = PendingIntent.getActivity(context, 0, clockIntent, PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.WidgetButton, clickIntent);

            // Update widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
}
