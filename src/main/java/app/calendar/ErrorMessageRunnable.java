package app.calendar;

import android.app.Activity;
import android.widget.Toast;

/**
 * Shows an error message from a background task; posted with runOnUiThread.
 */
public class ErrorMessageRunnable implements Runnable {
	private final Activity activity;
	private final String message;

	public ErrorMessageRunnable(Activity activity, String message) {
		this.activity = activity;
		this.message = message;
	}

	@Override
	public void run() {Toast.makeText(activity, message, Toast.LENGTH_LONG).show();}
}
