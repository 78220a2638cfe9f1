package permissions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.calendar.AppUtils;

/**
 * One runtime permission: its name, the request code its answer comes back under, and whether it
 * was granted when last read.
 */
public class AppPermission {
	public final String permission;
	public final int requestCode;
	private boolean granted = false;

	public AppPermission(String permission, int requestCode) {
		this.permission = permission;
		this.requestCode = requestCode;
	}

	public void refresh(Context context) {
		granted = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}

	public boolean isGranted() {return granted;}

	/**
	 * Start-up of the main screens: creates the notification channels, reads the permission and asks
	 * for it when it is missing, from API 33 together with the one for posting notifications. The
	 * answer reaches BottomSheetActivity.onRequestPermissionsResult.
	 */
	public void createNotificationChannels(Activity activity) {
		AppUtils.createNotificationChannels(activity);
		refresh(activity);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(activity, new String[]{permission, Manifest.permission.POST_NOTIFICATIONS}, requestCode);
		} else if (!granted) {ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);}
	}
}
