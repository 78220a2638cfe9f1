package app.calendar;

import android.content.ContentValues;
import android.database.Cursor;
import android.widget.TextView;

import java.util.Calendar;

/**
 * The editors' shared helpers for queries and for moving values between a row, its views and
 * ContentValues.
 */
public class EditorUtils {
	public static String buildQuery(String select, String table, String where, int id) {
		return select + table + where + id;
	}

	public static String buildIdWhere(String where, int id) {return where + id;}

	public static String buildSelectIdQuery(String select, String table, String where, String uid, String end) {
		return select + table + where + uid + end;
	}

	public static void bindColumnToEdit(Cursor cursor, String column, TextView view) {
		view.setText(cursor.getString(cursor.getColumnIndex(column)));
	}

	public static void putEditValue(TextView view, ContentValues values, String column) {
		values.put(column, view.getText().toString());
	}

	/** Multi-line text is stored as HTML and read back with DateTimeUtils.htmlToText. */
	public static void putEditLines(TextView view, ContentValues values, String column) {
		values.put(column, DateTimeUtils.textToHtml(view.getText().toString()));
	}

	/** Dates are stored as yyyyMMdd keys and read back with AppUtils.parseCompactDate. */
	public static void putDateKey(Calendar calendar, ContentValues values, String column) {
		values.put(column, AppUtils.toDateKey(calendar.getTimeInMillis()));
	}
}
