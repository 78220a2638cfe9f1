package dc7.PM;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.UserManager;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

/**
 * BroadcastReceiver for system intents:
 *
 * <ul>
 *   <li>{@code LOCKED_BOOT_COMPLETED} — API 24+ direct-boot: if the user is still locked
 *       and alerts exist, posts a notification asking the user to unlock the device.</li>
 *   <li>{@code BOOT_COMPLETED} — clears that notification and reschedules alerts.</li>
 *   <li>{@code NEXT_ALARM_CLOCK_CHANGED} — triggers the "Next Alarm" widget refresh.</li>
 * </ul>
 */

public class Main_BroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        /* About LOCKED_BOOT_COMPLETED
         *   Fires while the device is still locked. Only device-protected storage is
         *   readable at this point, so the flag is read from there.
         * */

        String action = intent.getAction();
        // An empty action falls through all branches instead of failing on equals.
        if (action == null) action = "";

        if (action.equals(Intent.ACTION_LOCKED_BOOT_COMPLETED)) {
            // Posts only on API 24+, while the user is still locked, and when the flag read from
            // device-protected storage reports that alerts exist.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) &&
                    (((Build.VERSION.SDK_INT < Build.VERSION_CODES.N) || !context.getSystemService(UserManager.class).isUserUnlocked())) &&
                    PreferenceManager.getDefaultSharedPreferences(context.createDeviceProtectedStorageContext()).getBoolean("alerts__alerts_exist", false)) {
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "CHANNEL_ID_SERVICE_V2");
                builder.setSmallIcon(R.drawable.ic_stat_notify);
                builder.setAutoCancel(false);
                builder.setContentText("Unlock to activate notifications");
                // Low priority keeps this reminder unobtrusive.
                builder.setPriority(NotificationCompat.PRIORITY_LOW);
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
                // The tag "9999" and id 9999 must match the cancel call in the BOOT_COMPLETED
                // branch.
                notificationManager.notify("9999", 9999, builder.build());
            }
        } else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) { // After reboot, clear the unlock notification and reschedule alerts
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
                // After unlock, the reminder posted while locked is no longer needed.
                notificationManager.cancel("9999", 9999);
            }
            // Alerts are rescheduled after every boot.
            Main_Service.scheduleNext(context);
        } else if (action.equals(AlarmManager.ACTION_NEXT_ALARM_CLOCK_CHANGED)) {
            // An explicit intent targets only the Next Alarm widget.
            context.sendBroadcast(new Intent("dc7.PM.Widget_Refresh", null, context, Widget_Next_Alarm.class));
        }

    }
}
