/*
 * Converts rows from several item tables into comma-separated text, with one method per table, and
 * each method returns all matching rows as one String. Each export method builds a SELECT
 * statement from an optional WHERE fragment and an optional ORDER BY fragment supplied by the
 * caller. It then walks the cursor and writes a type tag, the uid and the table's columns in a
 * fixed order, with a comma after every field and \r\n after every row. Text fields have commas
 * turned into a backtick, free text also has newlines turned into ~, and item_image paths have the
 * storageDir prefix swapped for [STORAGE]/. The shared itemCount is reset when an export starts
 * and afterwards holds the row count of the most recent export.
 */
package app.calendar;

import android.database.Cursor;
import android.os.Environment;

import permissions.AppPermission;

import java.util.Calendar;

/**
 * Holds no database handle. Each export takes its ItemDatabase as an argument and closes the
 * cursor it opened before returning normally, so one instance can run several exports one after
 * another.
 */
public class ItemExporter {

    /**
     * Each export resets this to 0 before it queries and adds 1 for each row it writes, so read it
     * after an export returns and before the next one starts. For example, three matching rows
     * leave it at 3, and an empty result leaves it at 0.
     */
    public int itemCount = 0;
    /**
     * The absolute external storage path plus a trailing slash; every export removes this prefix
     * from item_image values. Because the slash is part of the prefix, storageDir +
     * "Pictures/a.jpg" becomes "[STORAGE]/Pictures/a.jpg" with exactly one separator.
     */
    public final String storageDir;

    public ItemExporter() {
        // reading the field makes sure AppUtils is initialised
        AppPermission storagePermission = AppUtils.READ_STORAGE_PERMISSION;
        // Concatenation uses the File's string form, so storageDir is a plain path string ending
        // in "/". It is computed once per instance and used as the literal search text in every
        // image replacement.
        storageDir = Environment.getExternalStorageDirectory() + "/";
    }

    /**
     * Exports dive_items rows as DDI lines. Both condition arguments must be non-null because
     * equals is called on them. An empty string leaves that clause out; any other text is inserted
     * as SQL after WHERE or ORDER BY. Returns an empty string when no row matches.
     */
    public String exportDiveItems(ItemDatabase db, String whereCondition, String orderCondition) {
        String csvItem = "";

        String selectQuery = "SELECT * FROM dive_items";
        // The WHERE clause is appended before ORDER BY, which SQL requires; swapping these two
        // lines would build an invalid statement whenever both conditions are given.
        if (!whereCondition.equals("")) selectQuery += " WHERE " + whereCondition;
        if (!orderCondition.equals("")) selectQuery += " ORDER BY " + orderCondition;

        // Reset before the query so that a count from an earlier export never carries into this
        // one, even when the cursor turns out to be empty.
        itemCount = 0;
        Cursor cursor = db.rawQuery(selectQuery);
        // The cursor starts before the first row and moveToNext returns false past the last row,
        // so each row is visited once and an empty result skips the loop entirely.
        while (cursor.moveToNext()) {

            // generate data
            String data_1 = "";
            String data_2 = "";
            String data_3 = "";

            /*
             * Data 1
             */
            // 1. type, uid, summary
            data_1 += "DDI,";
            // Every field, including the last one of the row, is followed by a comma, so a reader
            // can split on commas and every row ends with ",\r\n".
            data_1 += cursor.getString(cursor.getColumnIndex("uid")) + ",";
            // Newlines become ~ so that a summary cannot end the row early, since rows are
            // terminated by \r\n, and commas become a backtick so that it cannot split into extra
            // fields. For example, "Reef, day 1\nshallow" is written as "Reef` day 1~shallow". The
            // column must be non-null because replace is called directly on the result of
            // getString.
            data_1 += cursor.getString(cursor.getColumnIndex("summary")).replace("\n", "~").replace(",", "`") + ",";
            // 2. country, item date, time
            data_1 += cursor.getString(cursor.getColumnIndex("summary_country")).replace(",", "`") + ",";
            // item_date is copied as its stored text, without any Calendar conversion.
            data_1 += cursor.getString(cursor.getColumnIndex("item_date")) + ",";
            // Timed dives get their time from AppUtils.formatCompactTime with an empty second
            // argument, while all-day dives (all_day of 1) leave the field empty. The comma after
            // the if is appended in both cases, so the number of fields does not depend on
            // all_day.
            if (cursor.getInt(cursor.getColumnIndex("all_day")) != 1) {
                data_1 += AppUtils.formatCompactTime(cursor.getLong(cursor.getColumnIndex("item_time2")), "");
            }
            data_1 += ",";
            // 3. additionals
            data_1 += cursor.getString(cursor.getColumnIndex("bottom_time")).replace(",", "`") + ",";
            // bottom_time, max_depth and temperature are exported as stored text rather than
            // parsed numbers, with commas escaped, so "3,5" is written as "3`5".
            data_1 += cursor.getString(cursor.getColumnIndex("max_depth")).replace(",", "`") + ",";
            data_1 += cursor.getString(cursor.getColumnIndex("temperature")).replace(",", "`") + ",";
            // Flag columns are read with getInt, so a stored 1 or 0 appears in the output as that
            // digit.
            data_1 += cursor.getInt(cursor.getColumnIndex("boat_dive")) + ",";
            data_1 += cursor.getInt(cursor.getColumnIndex("night_dive")) + ",";
            data_1 += cursor.getInt(cursor.getColumnIndex("nitrox_dive")) + ",";
            // 4. dive centre
            data_1 += cursor.getString(cursor.getColumnIndex("dive_centre")).replace(",", "`") + ",";

            /*
             * Data 2
             */
            // 1. details
            data_2 += cursor.getString(cursor.getColumnIndex("notes")).replace("\n", "~").replace(",", "`") + ",";
            // 2. flags
            data_2 += cursor.getInt(cursor.getColumnIndex("flagged")) + ",";
            data_2 += cursor.getInt(cursor.getColumnIndex("show_on_map")) + ",";
            // 3. position
            data_2 += cursor.getString(cursor.getColumnIndex("contact_pos_lat")) + ",";
            data_2 += cursor.getString(cursor.getColumnIndex("contact_pos_lng")) + ",";
            // 4. tags
            data_2 += cursor.getString(cursor.getColumnIndex("item_tags")).replace(",", "`") + ",";

            /*
             * Data 3
             */
            // 1. image
            data_3 += cursor.getString(cursor.getColumnIndex("item_image")).replace(storageDir, "[STORAGE]/").replace("\n", "~") + ",";

            /*
             * Save Data
             */
            csvItem += data_1 + data_2 + data_3 + "\r\n";
            // Counts the rows written, which matches the number of \r\n-terminated lines in the
            // returned string.
            itemCount++;
        }

        // Closed once, after the loop, when the result string is already complete.
        cursor.close();
        return csvItem;
    }

    /**
     * Exports annual_items rows with is_travel=0, writing TGF lines when item_date_fixed is 1 and
     * TGA lines otherwise. Rows with is_travel=1 are the ones that exportAnnualTravelItems
     * selects.
     */
    public String exportAnnualItems(ItemDatabase db, String whereCondition, String orderCondition) {
        String csvItem = "";

        String selectQuery = "SELECT * FROM annual_items WHERE is_travel=0";
        // The caller's condition is joined with AND because the base query already has a WHERE
        // clause. A condition containing OR must be wrapped in parentheses, because SQL binds AND
        // first: "a OR b" would otherwise match rows with is_travel=1 through b.
        if (!whereCondition.equals("")) selectQuery += " AND " + whereCondition;
        if (!orderCondition.equals("")) selectQuery += " ORDER BY " + orderCondition;

        itemCount = 0;
        Cursor cursor = db.rawQuery(selectQuery);
        while (cursor.moveToNext()) {

            // generate data
            String data_1 = "";
            String data_2 = "";
            String data_3 = "";
            String data_4 = "";

            /*
             * Data 1
             */
            // 1. type, uid, summary
            boolean fixed = cursor.getInt(cursor.getColumnIndex("item_date_fixed")) == 1;
            // The tag tells the reader which layout follows. Fixed rows carry only all_day in the
            // flag slot, and later add an end-date field and a final show_startend_only field.
            // Other rows carry use_year before all_day and have neither extra field.
            data_1 += fixed ? "TGF," : "TGA,";
            data_1 += cursor.getString(cursor.getColumnIndex("uid")) + ",";
            data_1 += cursor.getString(cursor.getColumnIndex("summary")).replace("\n", "~").replace(",", "`") + ",";
            // 2. item date
            Calendar calendar_date = Calendar.getInstance();
            // item_date2 is converted to milliseconds through AppUtils.parseCompactDate, then
            // split into local calendar fields and written as YYYYMMDD.
            calendar_date.setTimeInMillis(AppUtils.parseCompactDate(cursor.getLong(cursor.getColumnIndex("item_date2"))));
            data_1 += calendar_date.get(Calendar.YEAR);
            // Calendar.MONTH counts from 0, so 1 is added before padding. A month index of 2
            // becomes 3, whose text "3" has length 1, so a "0" is written first, giving "03".
            if (String.valueOf(calendar_date.get(Calendar.MONTH) + 1).length() < 2) {
                data_1 += "0";
            }
            data_1 += calendar_date.get(Calendar.MONTH) + 1;
            // The day is padded the same way, so a day of 7 is written as "07" and the date has
            // eight digits for any four-digit year.
            if (String.valueOf(calendar_date.get(Calendar.DAY_OF_MONTH)).length() < 2) {
                data_1 += "0";
            }
            data_1 += calendar_date.get(Calendar.DAY_OF_MONTH) + ",";
            // 3. use year / all day
            if (cursor.getInt(cursor.getColumnIndex("item_date_fixed")) == 1) {
                data_1 += cursor.getInt(cursor.getColumnIndex("all_day")) + ",";
            }
            else {
                data_1 += cursor.getInt(cursor.getColumnIndex("use_year")) + ",";
                data_1 += cursor.getInt(cursor.getColumnIndex("all_day")) + ",";
            }
            // 4. time
            Calendar calendar = Calendar.getInstance();
            // item_time is read as epoch milliseconds, and only HOUR_OF_DAY and MINUTE in the
            // default time zone are kept. After both pads, 9 hours and 5 minutes is written as
            // "0905".
            calendar.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("item_time")));
            if (String.valueOf(calendar.get(Calendar.HOUR_OF_DAY)).length() < 2) {
                data_1 += "0";
            }
            data_1 += calendar.get(Calendar.HOUR_OF_DAY);
            if (String.valueOf(calendar.get(Calendar.MINUTE)).length() < 2) {
                data_1 += "0";
            }
            data_1 += calendar.get(Calendar.MINUTE) + ",";
            // reminder_enabled is written as a digit immediately after the time field.
            data_1 += cursor.getInt(cursor.getColumnIndex("reminder_enabled")) + ",";
            // 5. notes
            data_1 += cursor.getString(cursor.getColumnIndex("notes")).replace("\n", "~").replace(",", "`") + ",";
            // 6. end date
            if (cursor.getInt(cursor.getColumnIndex("item_date_fixed")) == 1) {
                // end date
                Calendar calendar_date_end = Calendar.getInstance();
                // The end date is converted in the same way as the start date.
                calendar_date_end.setTimeInMillis(AppUtils.parseCompactDate(cursor.getLong(cursor.getColumnIndex("item_date2_end"))));
                // When the start and end dates give the same millisecond value, the field is left
                // empty, so a one-day fixed item writes only the comma here. A different end date
                // is written as its own padded YYYYMMDD.
                if (calendar_date_end.getTimeInMillis() != calendar_date.getTimeInMillis()) {
                    data_1 += calendar_date_end.get(Calendar.YEAR);
                    if (String.valueOf(calendar_date_end.get(Calendar.MONTH) + 1).length() < 2) {
                        data_1 += "0";
                    }
                    data_1 += calendar_date_end.get(Calendar.MONTH) + 1;
                    if (String.valueOf(calendar_date_end.get(Calendar.DAY_OF_MONTH)).length() < 2) {
                        data_1 += "0";
                    }
                    data_1 += calendar_date_end.get(Calendar.DAY_OF_MONTH);
                }
                // The comma is appended whether or not an end date was written, so the field is
                // present in every fixed row.
                data_1 += ",";
            }

            /*
             * Data 2
             */
            // 1. contact
            data_2 += cursor.getString(cursor.getColumnIndex("contact_name")).replace(",", "`") + ",";
            // Contact fields are copied as stored text with only commas escaped; a newline inside
            // them is written unchanged.
            data_2 += cursor.getString(cursor.getColumnIndex("contact_phone")).replace(",", "`") + ",";
            data_2 += cursor.getString(cursor.getColumnIndex("contact_email")).replace(",", "`") + ",";
            // 2. url
            data_2 += cursor.getString(cursor.getColumnIndex("contact_website")).replace(",", "`") + ",";
            // 3. address
            data_2 += cursor.getString(cursor.getColumnIndex("contact_address")).replace(",", "`") + ",";
            // 4. position
            data_2 += cursor.getString(cursor.getColumnIndex("contact_pos_lat")) + ",";
            data_2 += cursor.getString(cursor.getColumnIndex("contact_pos_lng")) + ",";
            // 5. flags
            data_2 += cursor.getInt(cursor.getColumnIndex("flagged")) + ",";
            // 6. status
            data_2 += cursor.getString(cursor.getColumnIndex("status_text")).replace(",", "`") + ",";

            /*
             * Data 3
             */
            // 1. image
            data_3 += cursor.getString(cursor.getColumnIndex("item_image")).replace(storageDir, "[STORAGE]/").replace("\n", "~") + ",";
            // 2. tags
            data_3 += cursor.getString(cursor.getColumnIndex("item_tags")).replace(",", "`") + ",";
            // 3. duration
            data_3 += cursor.getInt(cursor.getColumnIndex("item_time2_duration")) + ",";

            /*
             * Data 4
             */
            // 1. show start-end only
            if (cursor.getInt(cursor.getColumnIndex("item_date_fixed")) == 1) {
                // Only fixed rows get this field, so it is the last field of a TGF row and is
                // absent from TGA rows.
                data_4 += cursor.getInt(cursor.getColumnIndex("show_startend_only")) + ",";
            }

            /*
             * Save Data
             */
            csvItem += data_1 + data_2 + data_3 + data_4 + "\r\n";
            itemCount++;
        }

        cursor.close();
        return csvItem;
    }

    /**
     * Exports note_items as TGN lines. No Calendar conversion happens here; only text, sort_order,
     * the image, flagged and the tags are written.
     */
    public String exportNoteItems(ItemDatabase db, String whereCondition, String orderCondition) {
        String csvItem = "";

        String selectQuery = "SELECT * FROM note_items";
        if (!whereCondition.equals("")) selectQuery += " WHERE " + whereCondition;
        if (!orderCondition.equals("")) selectQuery += " ORDER BY " + orderCondition;

        itemCount = 0;
        Cursor cursor = db.rawQuery(selectQuery);
        while (cursor.moveToNext()) {

            // generate data
            String data_1 = "";
            String data_2 = "";

            /*
             * Data 1
             */
            // 1. type, uid, summary
            data_1 += "TGN,";
            data_1 += cursor.getString(cursor.getColumnIndex("uid")) + ",";
            data_1 += cursor.getString(cursor.getColumnIndex("summary")).replace("\n", "~").replace(",", "`") + ",";
            // 2. details
            data_1 += cursor.getString(cursor.getColumnIndex("notes")).replace("\n", "~").replace(",", "`") + ",";
            // 3. sort order
            data_1 += cursor.getInt(cursor.getColumnIndex("sort_order")) + ",";

            /*
             * Data 2
             */
            // 1. image
            data_2 += cursor.getString(cursor.getColumnIndex("item_image")).replace(storageDir, "[STORAGE]/").replace("\n", "~") + ",";
            // 2. flags
            data_2 += cursor.getInt(cursor.getColumnIndex("flagged")) + ",";
            // 3. tags
            data_2 += cursor.getString(cursor.getColumnIndex("item_tags")).replace(",", "`") + ",";

            /*
             * Save Data
             */
            csvItem += data_1 + data_2 + "\r\n";
            itemCount++;
        }

        cursor.close();
        return csvItem;
    }

    /**
     * Exports goal_items as TGG lines. date_start is converted with no null check, while a null
     * date_due2 or a null date_completed produces an empty field.
     */
    public String exportGoalItems(ItemDatabase db, String whereCondition, String orderCondition) {
        String csvItem = "";

        String selectQuery = "SELECT * FROM goal_items";
        if (!whereCondition.equals("")) selectQuery += " WHERE " + whereCondition;
        if (!orderCondition.equals("")) selectQuery += " ORDER BY " + orderCondition;

        itemCount = 0;
        Cursor cursor = db.rawQuery(selectQuery);
        while (cursor.moveToNext()) {

            // generate data
            String data_1 = "";
            String data_2 = "";

            /*
             * Data 1
             */
            // 1. type, uid, summary
            data_1 += "TGG,";
            data_1 += cursor.getString(cursor.getColumnIndex("uid")) + ",";
            data_1 += cursor.getString(cursor.getColumnIndex("summary")).replace("\n", "~").replace(",", "`") + ",";
            // 2. flags
            data_1 += cursor.getInt(cursor.getColumnIndex("flagged")) + ",";
            // 3. status
            data_1 += cursor.getString(cursor.getColumnIndex("status")) + ",";
            // 4. progress
            data_1 += cursor.getString(cursor.getColumnIndex("progress_enabled")) + ",";
            // progress_enabled, progress and progress_total are read with getString and written
            // unescaped, in that order.
            data_1 += cursor.getString(cursor.getColumnIndex("progress")) + ",";
            data_1 += cursor.getString(cursor.getColumnIndex("progress_total")) + ",";
            // 5. date start
            Calendar calendar_start = Calendar.getInstance();
            calendar_start.setTimeInMillis(AppUtils.parseCompactDate(cursor.getLong(cursor.getColumnIndex("date_start"))));
            data_1 += calendar_start.get(Calendar.YEAR);
            if (String.valueOf(calendar_start.get(Calendar.MONTH) + 1).length() < 2) {
                data_1 += "0";
            }
            data_1 += calendar_start.get(Calendar.MONTH) + 1;
            if (String.valueOf(calendar_start.get(Calendar.DAY_OF_MONTH)).length() < 2) {
                data_1 += "0";
            }
            data_1 += calendar_start.get(Calendar.DAY_OF_MONTH) + ",";
            // 6. date due
            if (!cursor.isNull(cursor.getColumnIndex("date_due2"))) {
                Calendar calendar_due = Calendar.getInstance();
                calendar_due.setTimeInMillis(AppUtils.parseCompactDate(cursor.getLong(cursor.getColumnIndex("date_due2"))));
                data_1 += calendar_due.get(Calendar.YEAR);
                if (String.valueOf(calendar_due.get(Calendar.MONTH) + 1).length() < 2) {
                    data_1 += "0";
                }
                data_1 += calendar_due.get(Calendar.MONTH) + 1;
                if (String.valueOf(calendar_due.get(Calendar.DAY_OF_MONTH)).length() < 2) {
                    data_1 += "0";
                }
                data_1 += calendar_due.get(Calendar.DAY_OF_MONTH);
            }
            data_1 += ",";
            // 7. all day
            data_1 += cursor.getInt(cursor.getColumnIndex("all_day")) + ",";
            // 8. time
            data_1 += AppUtils.formatCompactTime(cursor.getLong(cursor.getColumnIndex("item_time2")), "") + ",";
            // 9. details and notes
            data_1 += cursor.getString(cursor.getColumnIndex("notes")).replace("\n", "~").replace(",", "`") + ",";
            // notes2 gets the same newline and comma escaping as notes and directly follows it.
            data_1 += cursor.getString(cursor.getColumnIndex("notes2")).replace("\n", "~").replace(",", "`") + ",";
            // 10. priority and reminder
            data_1 += cursor.getInt(cursor.getColumnIndex("priority")) + ",";
            // reminder_enabled is the last field of a goal's first group, after priority.
            data_1 += cursor.getInt(cursor.getColumnIndex("reminder_enabled")) + ",";

            /*
             * Data 2
             */
            // 1. image
            data_2 += cursor.getString(cursor.getColumnIndex("item_image")).replace(storageDir, "[STORAGE]/").replace("\n", "~") + ",";
            // 2. tags
            data_2 += cursor.getString(cursor.getColumnIndex("item_tags")).replace(",", "`") + ",";
            // 3. date completed
            if (!cursor.isNull(cursor.getColumnIndex("date_completed"))) {
                // Only reached for a non-null date_completed. An unfinished goal gets an empty
                // field here, so its row ends in the tags value followed by ",,\r\n".
                Calendar calendar_completed = Calendar.getInstance();
                calendar_completed.setTimeInMillis(AppUtils.parseCompactDate(cursor.getLong(cursor.getColumnIndex("date_completed"))));
                data_2 += calendar_completed.get(Calendar.YEAR);
                if (String.valueOf(calendar_completed.get(Calendar.MONTH) + 1).length() < 2) {
                    data_2 += "0";
                }
                data_2 += calendar_completed.get(Calendar.MONTH) + 1;
                if (String.valueOf(calendar_completed.get(Calendar.DAY_OF_MONTH)).length() < 2) {
                    data_2 += "0";
                }
                data_2 += calendar_completed.get(Calendar.DAY_OF_MONTH);
            }
            data_2 += ",";

            /*
             * Save Data
             */
            csvItem += data_1 + data_2 + "\r\n";
            itemCount++;
        }

        cursor.close();
        return csvItem;
    }

    /**
     * Exports weekly_items as EW lines. The row holds seven day flags in Monday-to-Sunday order,
     * optional start and end dates, and recurrence values.
     */
    public String exportWeeklyItems(ItemDatabase db, String whereCondition, String orderCondition) {
        String csvItem = "";

        String selectQuery = "SELECT * FROM weekly_items";
        if (!whereCondition.equals("")) selectQuery += " WHERE " + whereCondition;
        if (!orderCondition.equals("")) selectQuery += " ORDER BY " + orderCondition;

        itemCount = 0;
        Cursor cursor = db.rawQuery(selectQuery);
        while (cursor.moveToNext()) {

            // generate data
            String data_1 = "";
            String data_2 = "";

            /*
             * Data 1
             */
            // 1. type, uid, summary
            data_1 += "EW,";
            data_1 += cursor.getString(cursor.getColumnIndex("uid")) + ",";
            data_1 += cursor.getString(cursor.getColumnIndex("summary")).replace("\n", "~").replace(",", "`") + ",";
            // 2. all day
            if (cursor.getInt(cursor.getColumnIndex("all_day")) == 1) {
                // "1,0000," writes two fields, all_day and a zero time, so an all-day row has the
                // same field count as a timed row, which writes "0," followed by HHMM and a comma.
                data_1 += "1,0000,";
            }
            else {
                data_1 += "0,";
                Calendar calendar = Calendar.getInstance();
                // The time is padded the same way as in exportAnnualItems: HOUR_OF_DAY and MINUTE
                // are each padded to two digits, for example "1430" or "0905".
                calendar.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("item_time")));
                if (String.valueOf(calendar.get(Calendar.HOUR_OF_DAY)).length() < 2) {
                    data_1 += "0";
                }
                data_1 += calendar.get(Calendar.HOUR_OF_DAY);
                if (String.valueOf(calendar.get(Calendar.MINUTE)).length() < 2) {
                    data_1 += "0";
                }
                data_1 += calendar.get(Calendar.MINUTE);
                data_1 += ",";
            }
            // 3. days
            data_1 += cursor.getInt(cursor.getColumnIndex("day_mon")) + ",";
            data_1 += cursor.getInt(cursor.getColumnIndex("day_tue")) + ",";
            data_1 += cursor.getInt(cursor.getColumnIndex("day_wed")) + ",";
            data_1 += cursor.getInt(cursor.getColumnIndex("day_thu")) + ",";
            data_1 += cursor.getInt(cursor.getColumnIndex("day_fri")) + ",";
            data_1 += cursor.getInt(cursor.getColumnIndex("day_sat")) + ",";
            data_1 += cursor.getInt(cursor.getColumnIndex("day_sun")) + ",";
            // 4. start / end date, and reminder
            Calendar calendar = Calendar.getInstance();
            // A null start_date writes nothing, and the comma after the block still keeps the
            // field in place.
            if (!cursor.isNull(cursor.getColumnIndex("start_date"))) {
                calendar.setTimeInMillis(AppUtils.parseCompactDate(cursor.getLong(cursor.getColumnIndex("start_date"))));
                data_1 += calendar.get(Calendar.YEAR);
                if (String.valueOf(calendar.get(Calendar.MONTH) + 1).length() < 2) {
                    data_1 += "0";
                }
                data_1 += calendar.get(Calendar.MONTH) + 1;
                if (String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)).length() < 2) {
                    data_1 += "0";
                }
                data_1 += calendar.get(Calendar.DAY_OF_MONTH);
            }
            data_1 += ",";
            // A null end_date likewise produces an empty field, so an open-ended weekly item
            // writes ",," around it.
            if (!cursor.isNull(cursor.getColumnIndex("end_date"))) {
                calendar.setTimeInMillis(AppUtils.parseCompactDate(cursor.getLong(cursor.getColumnIndex("end_date"))));
                data_1 += calendar.get(Calendar.YEAR);
                if (String.valueOf(calendar.get(Calendar.MONTH) + 1).length() < 2) {
                    data_1 += "0";
                }
                data_1 += calendar.get(Calendar.MONTH) + 1;
                if (String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)).length() < 2) {
                    data_1 += "0";
                }
                data_1 += calendar.get(Calendar.DAY_OF_MONTH);
            }
            data_1 += ",";
            data_1 += cursor.getInt(cursor.getColumnIndex("reminder_enabled")) + ",";
            // 5. notes
            data_1 += cursor.getString(cursor.getColumnIndex("notes")).replace("\n", "~").replace(",", "`") + ",";
            // 6. recurrence
            data_1 += cursor.getInt(cursor.getColumnIndex("recurrence_type")) + ",";
            // recurrence_type and recurrence_days are written as integers, one after the other.
            data_1 += cursor.getInt(cursor.getColumnIndex("recurrence_days")) + ",";
            // 7. flags
            data_1 += cursor.getInt(cursor.getColumnIndex("flagged")) + ",";

            /*
             * Data 2
             */
            // 1. image
            data_2 += cursor.getString(cursor.getColumnIndex("item_image")).replace(storageDir, "[STORAGE]/").replace("\n", "~") + ",";
            // 2. tags
            data_2 += cursor.getString(cursor.getColumnIndex("item_tags")).replace(",", "`") + ",";
            // 3. duration
            data_2 += cursor.getInt(cursor.getColumnIndex("item_time2_duration")) + ",";

            /*
             * Save Data
             */
            csvItem += data_1 + data_2 + "\r\n";
            itemCount++;
        }

        cursor.close();
        return csvItem;
    }

    /**
     * Exports task_items as TGT lines. The layout is close to the goal layout but differs in field
     * positions, so the two are not interchangeable.
     */
    public String exportTaskItems(ItemDatabase db, String whereCondition, String orderCondition) {
        String csvItem = "";

        String selectQuery = "SELECT * FROM task_items";
        if (!whereCondition.equals("")) selectQuery += " WHERE " + whereCondition;
        if (!orderCondition.equals("")) selectQuery += " ORDER BY " + orderCondition;

        itemCount = 0;
        Cursor cursor = db.rawQuery(selectQuery);
        while (cursor.moveToNext()) {

            // generate data
            String data_1 = "";
            String data_2 = "";

            /*
             * Data 1
             */
            // 1. type, uid, summary
            data_1 += "TGT,";
            data_1 += cursor.getString(cursor.getColumnIndex("uid")) + ",";
            data_1 += cursor.getString(cursor.getColumnIndex("summary")).replace("\n", "~").replace(",", "`") + ",";
            // 2. flags
            data_1 += cursor.getInt(cursor.getColumnIndex("flagged")) + ",";
            // 3. status, priority and recurrence
            data_1 += cursor.getString(cursor.getColumnIndex("status")) + ",";
            // priority is read as text and passed through Integer.parseInt, so "05" is written as
            // 5. A null value, or text that is not an integer, throws NumberFormatException and
            // ends the whole export.
            data_1 += Integer.parseInt(cursor.getString(cursor.getColumnIndex("priority"))) + ",";
            // is_recurring follows priority as a digit.
            data_1 += cursor.getInt(cursor.getColumnIndex("is_recurring")) + ",";
            // 4. date start
            Calendar calendar_start = Calendar.getInstance();
            calendar_start.setTimeInMillis(AppUtils.parseCompactDate(cursor.getLong(cursor.getColumnIndex("date_start"))));
            data_1 += calendar_start.get(Calendar.YEAR);
            if (String.valueOf(calendar_start.get(Calendar.MONTH) + 1).length() < 2) {
                data_1 += "0";
            }
            data_1 += calendar_start.get(Calendar.MONTH) + 1;
            if (String.valueOf(calendar_start.get(Calendar.DAY_OF_MONTH)).length() < 2) {
                data_1 += "0";
            }
            data_1 += calendar_start.get(Calendar.DAY_OF_MONTH) + ",";
            // 5. date due
            if (!cursor.isNull(cursor.getColumnIndex("date_due2"))) {
                // Only reached for a non-null date_due2; otherwise the comma after the block
                // writes an empty field.
                Calendar calendar_due = Calendar.getInstance();
                calendar_due.setTimeInMillis(AppUtils.parseCompactDate(cursor.getLong(cursor.getColumnIndex("date_due2"))));
                data_1 += calendar_due.get(Calendar.YEAR);
                if (String.valueOf(calendar_due.get(Calendar.MONTH) + 1).length() < 2) {
                    data_1 += "0";
                }
                data_1 += calendar_due.get(Calendar.MONTH) + 1;
                if (String.valueOf(calendar_due.get(Calendar.DAY_OF_MONTH)).length() < 2) {
                    data_1 += "0";
                }
                data_1 += calendar_due.get(Calendar.DAY_OF_MONTH);
            }
            data_1 += ",";
            // 6. all day
            data_1 += cursor.getInt(cursor.getColumnIndex("all_day")) + ",";
            // 7. time
            data_1 += AppUtils.formatCompactTime(cursor.getLong(cursor.getColumnIndex("item_time2")), "") + ",";
            // 8. details
            data_1 += cursor.getString(cursor.getColumnIndex("notes")).replace("\n", "~").replace(",", "`") + ",";
            // This is where a task's first group ends. Unlike goals, tasks write priority earlier,
            // after status, and write reminder_enabled after the image in the second group.
            data_1 += cursor.getString(cursor.getColumnIndex("notes2")).replace("\n", "~").replace(",", "`") + ",";

            /*
             * Data 2
             */
            // 1. image
            data_2 += cursor.getString(cursor.getColumnIndex("item_image")).replace(storageDir, "[STORAGE]/").replace("\n", "~") + ",";
            // 2. reminder
            data_2 += cursor.getInt(cursor.getColumnIndex("reminder_enabled")) + ",";
            // 3. tags
            data_2 += cursor.getString(cursor.getColumnIndex("item_tags")).replace(",", "`") + ",";
            // 4. date completed
            if (!cursor.isNull(cursor.getColumnIndex("date_completed"))) {
                // Only reached for a non-null date_completed. An open task writes an empty last
                // field, so its row ends with ",,\r\n" after the tags.
                Calendar calendar_completed = Calendar.getInstance();
                calendar_completed.setTimeInMillis(AppUtils.parseCompactDate(cursor.getLong(cursor.getColumnIndex("date_completed"))));
                data_2 += calendar_completed.get(Calendar.YEAR);
                if (String.valueOf(calendar_completed.get(Calendar.MONTH) + 1).length() < 2) {
                    data_2 += "0";
                }
                data_2 += calendar_completed.get(Calendar.MONTH) + 1;
                if (String.valueOf(calendar_completed.get(Calendar.DAY_OF_MONTH)).length() < 2) {
                    data_2 += "0";
                }
                data_2 += calendar_completed.get(Calendar.DAY_OF_MONTH);
            }
            data_2 += ",";

            /*
             * Save Data
             */
            csvItem += data_1 + data_2 + "\r\n";
            itemCount++;
        }

        cursor.close();
        return csvItem;
    }

    /**
     * Exports travel_items as PMTRD lines. item_date is written as the raw number returned by
     * getLong, not converted to YYYYMMDD.
     */
    public String exportTravelItems(ItemDatabase db, String whereCondition, String orderCondition) {
        String csvItem = "";

        String selectQuery = "SELECT * FROM travel_items";
        if (!whereCondition.equals("")) selectQuery += " WHERE " + whereCondition;
        if (!orderCondition.equals("")) selectQuery += " ORDER BY " + orderCondition;

        itemCount = 0;
        Cursor cursor = db.rawQuery(selectQuery);
        while (cursor.moveToNext()) {

            // generate data
            String data_1 = "";
            String data_2 = "";
            String data_3 = "";

            /*
             * Data 1
             */
            // 1. type, uid, summary
            data_1 += "PMTRD,";
            data_1 += cursor.getString(cursor.getColumnIndex("uid")) + ",";
            data_1 += cursor.getString(cursor.getColumnIndex("summary")).replace("\n", "~").replace(",", "`") + ",";
            // 2. details
            data_1 += cursor.getString(cursor.getColumnIndex("summary2")).replace(",", "`") + ",";
            // 3. time
            data_1 += cursor.getLong(cursor.getColumnIndex("item_date")) + ",";
            // 4. type
            data_1 += cursor.getString(cursor.getColumnIndex("item_type")) + ",";
            // 5. status
            data_1 += cursor.getString(cursor.getColumnIndex("status_text")).replace(",", "`") + ",";
            // 6. cost
            data_1 += cursor.getString(cursor.getColumnIndex("cost")).replace(",", "`") + ",";

            /*
             * Data 2
             */
            // 1. notes
            data_2 += cursor.getString(cursor.getColumnIndex("notes")).replace("\n", "~").replace(",", "`") + ",";
            // 2. contact
            data_2 += cursor.getString(cursor.getColumnIndex("contact_name")).replace(",", "`") + ",";
            data_2 += cursor.getString(cursor.getColumnIndex("contact_phone")).replace(",", "`") + ",";
            data_2 += cursor.getString(cursor.getColumnIndex("contact_email")).replace(",", "`") + ",";
            data_2 += cursor.getString(cursor.getColumnIndex("contact_website")).replace(",", "`") + ",";
            // 3. address
            data_2 += cursor.getString(cursor.getColumnIndex("contact_address")).replace(",", "`") + ",";
            // 4. map, position and flags
            data_2 += cursor.getInt(cursor.getColumnIndex("show_on_map")) + ",";
            // show_on_map is written before the coordinates here, while dive rows put their flags
            // before the position instead.
            data_2 += cursor.getString(cursor.getColumnIndex("contact_pos_lat")) + ",";
            data_2 += cursor.getString(cursor.getColumnIndex("contact_pos_lng")) + ",";
            data_2 += cursor.getInt(cursor.getColumnIndex("flagged")) + ",";
            // 5. header and parent
            data_2 += cursor.getString(cursor.getColumnIndex("uid_header")) + ",";
            // uid_header and uid_parent are copied unescaped. A null value would appear as the
            // text "null", because Java string concatenation writes null that way.
            data_2 += cursor.getString(cursor.getColumnIndex("uid_parent")) + ",";
            // 6. tags
            data_2 += cursor.getString(cursor.getColumnIndex("item_tags")).replace(",", "`") + ",";

            /*
             * Data 3
             */
            // 1. image
            data_3 += cursor.getString(cursor.getColumnIndex("item_image")).replace(storageDir, "[STORAGE]/").replace("\n", "~") + ",";
            // 2. sort-order
            data_3 += cursor.getInt(cursor.getColumnIndex("sort_order")) + ",";
            // sort_order is followed by sort_order2, and total_days comes after both.
            data_3 += cursor.getInt(cursor.getColumnIndex("sort_order2")) + ",";
            // 3. total days
            data_3 += cursor.getInt(cursor.getColumnIndex("total_days")) + ",";

            /*
             * Save Data
             */
            csvItem += data_1 + data_2 + data_3 + "\r\n";
            itemCount++;
        }

        cursor.close();
        return csvItem;
    }

    /**
     * Exports annual_items rows with is_travel=1 as PMTRS lines. The caller's condition is joined
     * with AND, so the same parenthesis rule as in exportAnnualItems applies.
     */
    public String exportAnnualTravelItems(ItemDatabase db, String whereCondition, String orderCondition) {
        String csvItem = "";

        String selectQuery = "SELECT * FROM annual_items WHERE is_travel=1";
        if (!whereCondition.equals("")) selectQuery += " AND " + whereCondition;
        if (!orderCondition.equals("")) selectQuery += " ORDER BY " + orderCondition;

        itemCount = 0;
        Cursor cursor = db.rawQuery(selectQuery);
        while (cursor.moveToNext()) {

            // generate data
            String data_1 = "";
            String data_2 = "";
            String data_3 = "";

            /*
             * Data 1
             */
            // 1. type, uid, summary
            data_1 += "PMTRS,";
            data_1 += cursor.getString(cursor.getColumnIndex("uid")) + ",";
            data_1 += cursor.getString(cursor.getColumnIndex("summary")).replace("\n", "~").replace(",", "`") + ",";
            // 2. date
            data_1 += cursor.getLong(cursor.getColumnIndex("item_date2")) + ",";
            // item_date2 and item_date2_end are written as raw numbers, and the end is written
            // even when it equals the start, unlike exportAnnualItems, which converts dates and
            // blanks an equal end.
            data_1 += cursor.getLong(cursor.getColumnIndex("item_date2_end")) + ",";

            /*
             * Data 2
             */
            // 1. notes
            data_2 += cursor.getString(cursor.getColumnIndex("notes")).replace("\n", "~").replace(",", "`") + ",";

            /*
             * Data 3
             */
            // 1. image
            data_3 += cursor.getString(cursor.getColumnIndex("item_image")).replace(storageDir, "[STORAGE]/").replace("\n", "~") + ",";
            // 2. tags
            data_3 += cursor.getString(cursor.getColumnIndex("item_tags")).replace(",", "`") + ",";

            /*
             * Save Data
             */
            csvItem += data_1 + data_2 + data_3 + "\r\n";
            itemCount++;
        }

        cursor.close();
        // Returns the concatenated rows, or an empty string when none matched, and leaves
        // itemCount at the number of rows written.
        return csvItem;
    }

}
