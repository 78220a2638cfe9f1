/*
 * Keeps planner-style items in one SQLite database of eight item tables and a shared tag table,
 * creating the schema on first open and migrating older stored versions step by step. Generic
 * helpers (delete, raw query, save by _id, lookup by uid) and one save method per item kind all go
 * through the public db field, so openDatabase must be called before them and close after. The
 * save methods share one pattern: they put only the non-null arguments into a ContentValues, try
 * an update matched on uid, and when nothing matched they fill defaults for the missing fields and
 * insert. saveTravelEntry writes a trip into the annual table and then calls refreshTravelDates to
 * restamp the dates of the travel rows tied to it.
 */
package app.calendar;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Apart from the constructor, close, and the static helpers, every method here reads the db field.
 * That field stays null until openDatabase assigns it, so each such call needs an open database
 * first.
 */
public class ItemDatabase {

    /**
     * Passed to SQLiteOpenHelper as the schema version. When this value is higher than the version
     * stored on the device, onUpgrade runs with the stored value. A fresh install skips onUpgrade
     * entirely and runs onCreate, so onCreate must already contain every column that the upgrade
     * steps add.
     */
    private static final int DATABASE_VERSION = 20220127;
    /**
     * File name of the database that SQLiteOpenHelper opens or creates in the app's database
     * storage.
     */
    private static final String DATABASE_NAME = "PMDATA";
    /**
     * The trailing numbers are the item type codes that getTableName and rebuildItemTags use. Code
     * 6 has no table, so it maps to nothing.
     */
    private static final String TABLE_TASK_ITEMS = "task_items";            // 0
    private static final String TABLE_GOAL_ITEMS = "goal_items";            // 1
    private static final String TABLE_ANNUAL_ITEMS = "annual_items";        // 2
    private static final String TABLE_WEEKLY_ITEMS = "weekly_items";        // 3
    private static final String TABLE_NOTE_ITEMS = "note_items";            // 4
    private static final String TABLE_REMINDER_ITEMS = "reminder_items";    // 5
    private static final String TABLE_TRAVEL_ITEMS = "travel_items";        // 7
    private static final String TABLE_DIVE_ITEMS = "dive_items";            // 8
    /**
     * Holds one row per distinct tag per item type. rebuildItemTags rebuilds it from scratch, and
     * it is not kept in step when an item is saved.
     */
    private static final String TABLE_ITEM_TAGS = "item_tags";

    /**
     * Owns the connection. getReadableDatabase and getWritableDatabase on this helper hand back
     * the SQLiteDatabase stored in db.
     */
    public final DatabaseHelper helper;

    /**
     * Maps a type code to its table name. Any other code, including 6, yields an empty string, so
     * callers that build SQL from the result must pass one of the eight listed codes.
     */
    public static String getTableName(int itemType) {
        String tableName = "";
        if (itemType == 0) tableName = TABLE_TASK_ITEMS;
        else if (itemType == 1) tableName = TABLE_GOAL_ITEMS;
        else if (itemType == 2) tableName = TABLE_ANNUAL_ITEMS;
        else if (itemType == 3) tableName = TABLE_WEEKLY_ITEMS;
        else if (itemType == 4) tableName = TABLE_NOTE_ITEMS;
        else if (itemType == 5) tableName = TABLE_REMINDER_ITEMS;
        else if (itemType == 7) tableName = TABLE_TRAVEL_ITEMS;
        else if (itemType == 8) tableName = TABLE_DIVE_ITEMS;
        return tableName;
    }

    /**
     * Same mapping as getTableName, but limited to task, goal, annual, weekly and reminder (codes
     * 0, 1, 2, 3, 5). Notes, travel and dive (4, 7, 8) and all other codes give an empty string
     * here.
     */
    public static String getBasicTableName(int itemType) {
        String tableName = "";
        if (itemType == 0) tableName = TABLE_TASK_ITEMS;
        else if (itemType == 1) tableName = TABLE_GOAL_ITEMS;
        else if (itemType == 2) tableName = TABLE_ANNUAL_ITEMS;
        else if (itemType == 3) tableName = TABLE_WEEKLY_ITEMS;
        else if (itemType == 5) tableName = TABLE_REMINDER_ITEMS;
        return tableName;
    }

    /**
     * Android calls onCreate when the database file does not exist yet, and onUpgrade when the
     * stored version is below DATABASE_VERSION. Both happen lazily, on the first
     * getReadableDatabase or getWritableDatabase call.
     */
    public static class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context) {
            // A null cursor factory makes queries return the platform's default cursors.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Builds the full current schema in one pass. A new install never runs the upgrade steps,
         * so any column added in onUpgrade has to appear in these statements as well.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // The save methods write date columns as AppUtils.toDateKey values and time columns as
            // toTimeKeyOf values. reminder_notified defaults to 0, so an insert that leaves it out
            // starts with the reminder not yet notified.
            db.execSQL("create table " + TABLE_TASK_ITEMS + " ("
                    + "_id integer primary key autoincrement, "
                    + "uid text, "
                    + "is_recurring integer, "
                    + "summary text, "
                    + "flagged integer, "
                    + "notes text, "
                    + "notes2 text, "
                    + "status integer, "
                    + "priority integer, "
                    + "date_start integer, "
                    + "date_enabled integer, "
                    + "date_due2 integer, "
                    + "date_completed integer, "
                    + "all_day integer, "
                    + "item_time2 integer, "
                    + "reminder_enabled integer, "
                    + "reminder_time integer, "
                    + "reminder_date integer, "
                    + "reminder_snooze_time integer, "
                    + "reminder_notified integer default 0, "
                    + "item_tags text, "
                    + "item_image text, "
                    + "last_updated integer)");
            // Has the task columns without is_recurring, plus four progress columns. saveGoalItem
            // fills progress_percent from progress and progress_total.
            db.execSQL("create table " + TABLE_GOAL_ITEMS + " ("
                    + "_id integer primary key autoincrement, "
                    + "uid text, "
                    + "summary text, "
                    + "flagged integer, "
                    + "notes text, "
                    + "notes2 text, "
                    + "status integer, "
                    + "priority integer, "
                    + "date_start integer, "
                    + "date_enabled integer, "
                    + "date_due2 integer, "
                    + "date_completed integer, "
                    + "all_day integer, "
                    + "item_time2 integer, "
                    + "reminder_enabled integer, "
                    + "reminder_time integer, "
                    + "reminder_date integer, "
                    + "reminder_snooze_time integer, "
                    + "reminder_notified integer default 0, "
                    + "progress_enabled integer, "
                    + "progress integer, "
                    + "progress_total integer, "
                    + "progress_percent integer, "
                    + "item_tags text, "
                    + "item_image text, "
                    + "last_updated integer)");
            // sort_order and sort_order_end hold AppUtils.toDayKey values of the start and end
            // dates, and date_year and date_year_end hold their calendar years. is_travel is 1
            // only for rows written by saveTravelEntry and 0 for rows written by saveAnnualItem.
            db.execSQL("create table " + TABLE_ANNUAL_ITEMS + " ("
                    + "_id integer primary key autoincrement, "
                    + "uid text, "
                    + "summary text, "
                    + "flagged integer, "
                    + "status_text text, "
                    + "notes text, "
                    + "contact_name text, "
                    + "contact_phone text, "
                    + "contact_email text, "
                    + "contact_website text, "
                    + "contact_address text, "
                    + "contact_pos_lat text, "
                    + "contact_pos_lng text, "
                    + "item_date2 integer, "
                    + "item_date2_end integer, "
                    + "item_date_fixed integer, "
                    + "all_day integer, "
                    + "item_time integer, "
                    + "item_time2 integer, "
                    + "item_time2_end integer, "
                    + "item_time2_duration integer, "
                    + "date_year integer, "
                    + "date_year_end integer, "
                    + "use_year integer, "
                    + "show_startend_only integer, "
                    + "reminder_enabled integer, "
                    + "reminder_time integer, "
                    + "reminder_date integer, "
                    + "reminder_snooze_time integer, "
                    + "reminder_notified integer default 0, "
                    + "is_birthday integer, "
                    + "is_travel integer, "
                    + "sort_order integer, "
                    + "sort_order_end integer, "
                    + "item_tags text, "
                    + "item_image text, "
                    + "last_updated integer)");
            // day_mon through day_sun hold "0" or "1" strings from the caller, stored through
            // integer affinity. A NULL end_date means the entry has no end.
            db.execSQL("create table " + TABLE_WEEKLY_ITEMS + " ("
                    + "_id integer primary key autoincrement, "
                    + "uid text, "
                    + "summary text, "
                    + "flagged integer, "
                    + "notes text, "
                    + "start_date integer, "
                    + "end_date integer, "
                    + "all_day integer, "
                    + "item_time integer, "
                    + "item_time2 integer, "
                    + "item_time2_end integer, "
                    + "item_time2_duration integer, "
                    + "reminder_enabled integer, "
                    + "reminder_time integer, "
                    + "reminder_date integer, "
                    + "reminder_last_date integer, "
                    + "reminder_snooze_time integer, "
                    + "reminder_notified integer default 0, "
                    + "day_mon integer, "
                    + "day_tue integer, "
                    + "day_wed integer, "
                    + "day_thu integer, "
                    + "day_fri integer, "
                    + "day_sat integer, "
                    + "day_sun integer, "
                    + "recurrence_type integer, "
                    + "recurrence_days integer, "
                    + "item_tags text, "
                    + "item_image text, "
                    + "last_updated integer)");
            // Each row points at an annual row through uid_parent and at a header through
            // uid_header. refreshTravelDates reads rows whose item_type is 'H' and rewrites
            // item_date for every row sharing their uid_header. saveTravelItem defaults item_type
            // to "O".
            db.execSQL("create table " + TABLE_TRAVEL_ITEMS + " ("
                    + "_id integer primary key autoincrement, "
                    + "uid text, "
                    + "uid_header text, "
                    + "uid_parent text, "
                    + "item_type text, "
                    + "total_days integer, "
                    + "summary text, "
                    + "summary2 text, "
                    + "flagged integer, "
                    + "status_text text, "
                    + "cost text, "
                    + "contact_name text, "
                    + "contact_phone text, "
                    + "contact_email text, "
                    + "contact_website text, "
                    + "contact_address text, "
                    + "show_on_map integer, "
                    + "contact_pos_lat text, "
                    + "contact_pos_lng text, "
                    + "notes text, "
                    + "item_date integer, "
                    + "sort_order integer, "
                    + "sort_order2 integer, "
                    + "item_tags text, "
                    + "item_image text, "
                    + "last_updated integer)");
            // Notes carry no dates or times. Their order comes from sort_order, which saveNoteItem
            // defaults to 5.
            db.execSQL("create table " + TABLE_NOTE_ITEMS + " ("
                    + "_id integer primary key autoincrement, "
                    + "uid text, "
                    + "summary text, "
                    + "flagged integer, "
                    + "notes text, "
                    + "sort_order integer, "
                    + "item_tags text, "
                    + "item_image text, "
                    + "last_updated integer)");
            // Has no item_image column, and no save method in this class writes to it.
            db.execSQL("create table " + TABLE_REMINDER_ITEMS + " ("
                    + "_id integer primary key autoincrement, "
                    + "uid text, "
                    + "summary text, "
                    + "flagged integer, "
                    + "notes text, "
                    + "item_date integer, "
                    + "item_time2 integer, "
                    + "reminder_enabled integer, "
                    + "reminder_time integer, "
                    + "reminder_date integer, "
                    + "reminder_snooze_time integer, "
                    + "reminder_notified integer default 0, "
                    + "item_tags text, "
                    + "last_updated integer)");

            // deep_dive is derived from max_depth inside saveDiveItem rather than passed in by the
            // caller. bottom_time, max_depth and temperature are stored as text exactly as given.
            db.execSQL("create table " + TABLE_DIVE_ITEMS + " ("
                    + "_id integer primary key autoincrement, "
                    + "uid text, "
                    + "summary text, "
                    + "flagged integer, "
                    + "summary_country text, "
                    + "item_date integer, "
                    + "all_day integer, "
                    + "item_time2 integer, "
                    + "bottom_time text, "
                    + "max_depth text, "
                    + "temperature text, "
                    + "boat_dive integer, "
                    + "night_dive integer, "
                    + "deep_dive integer, "
                    + "nitrox_dive integer, "
                    + "dive_centre text, "
                    + "notes text, "
                    + "show_on_map integer, "
                    + "contact_pos_lat text, "
                    + "contact_pos_lng text, "
                    + "item_tags text, "
                    + "item_image text, "
                    + "last_updated integer)");
            // The tag table has no key or uniqueness constraint. Duplicate tags are kept out only
            // by the de-duplication in rebuildTagsForType.
            db.execSQL("CREATE TABLE " + TABLE_ITEM_TAGS + " (summary text, item_type integer)");

            db.execSQL("CREATE INDEX idx_task_items_id ON " + TABLE_TASK_ITEMS + "(_id)");
            db.execSQL("CREATE INDEX idx_goal_items_id ON " + TABLE_GOAL_ITEMS + "(_id)");
            db.execSQL("CREATE INDEX idx_annual_items_id ON " + TABLE_ANNUAL_ITEMS + "(_id)");
            db.execSQL("CREATE INDEX idx_weekly_items_id ON " + TABLE_WEEKLY_ITEMS + "(_id)");
            db.execSQL("CREATE INDEX idx_travel_items_id ON " + TABLE_TRAVEL_ITEMS + "(_id)");
            db.execSQL("CREATE INDEX idx_note_items_id ON " + TABLE_NOTE_ITEMS + "(_id)");
            db.execSQL("CREATE INDEX idx_reminder_items_id ON " + TABLE_REMINDER_ITEMS + "(_id)");
            db.execSQL("CREATE INDEX idx_dive_items_id ON " + TABLE_DIVE_ITEMS + "(_id)");
            // Supports looking up the tags of a single item type, which is how the table is
            // filled.
            db.execSQL("CREATE INDEX idx_item_tags_item_type ON " + TABLE_ITEM_TAGS + "(item_type)");

            // unique uid indexes
            db.execSQL("CREATE UNIQUE INDEX idx_task_items_uid ON " + TABLE_TASK_ITEMS + "(uid)");
            // With unique uid indexes, an update matched on uid changes at most one row. An insert
            // that reuses an existing uid fails, and SQLiteDatabase.insert then returns -1 instead
            // of throwing.
            db.execSQL("CREATE UNIQUE INDEX idx_goal_items_uid ON " + TABLE_GOAL_ITEMS + "(uid)");
            db.execSQL("CREATE UNIQUE INDEX idx_annual_items_uid ON " + TABLE_ANNUAL_ITEMS + "(uid)");
            db.execSQL("CREATE UNIQUE INDEX idx_weekly_items_uid ON " + TABLE_WEEKLY_ITEMS + "(uid)");
            db.execSQL("CREATE UNIQUE INDEX idx_travel_items_uid ON " + TABLE_TRAVEL_ITEMS + "(uid)");
            db.execSQL("CREATE UNIQUE INDEX idx_note_items_uid ON " + TABLE_NOTE_ITEMS + "(uid)");
            db.execSQL("CREATE UNIQUE INDEX idx_reminder_items_uid ON " + TABLE_REMINDER_ITEMS + "(uid)");
            db.execSQL("CREATE UNIQUE INDEX idx_dive_items_uid ON " + TABLE_DIVE_ITEMS + "(uid)");

        }

        /**
         * The if blocks apply in order. A database older than several thresholds runs every later
         * block, so each step can rely on the columns that earlier steps added.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            // Anything older than 20201215 loses all of its rows: every table is dropped and
            // rebuilt by onCreate. Because onCreate already includes all later columns, the else
            // branch is skipped for that case.
            if (oldVersion < 20201215) {
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_TASK_ITEMS);
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_GOAL_ITEMS);
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_ANNUAL_ITEMS);
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_WEEKLY_ITEMS);
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_TRAVEL_ITEMS);
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NOTE_ITEMS);
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_REMINDER_ITEMS);
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_DIVE_ITEMS);
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_ITEM_TAGS);
                onCreate(db);
            } else {
                if (oldVersion < 20210511) {
                    // These ALTERs are wrapped so that a failure, such as the column already
                    // existing, is swallowed and the remaining steps still run.
                    try {
                        db.execSQL("ALTER TABLE " + TABLE_TASK_ITEMS + " ADD date_completed integer;");
                    } catch (Exception ignored) {
                    }
                    try {
                        db.execSQL("ALTER TABLE " + TABLE_GOAL_ITEMS + " ADD date_completed integer;");
                    } catch (Exception ignored) {
                    }
                }
                if (oldVersion < 20210819) {
                    try {
                        db.execSQL("ALTER TABLE " + TABLE_TRAVEL_ITEMS + " ADD sort_order2 integer;");
                    } catch (Exception ignored) {
                    }
                }
                // Must stay after the 20210819 block. A database below 20210819 is also below
                // 20210820, and sort_order2 has to exist before this UPDATE sets it.
                if (oldVersion < 20210820) {
                    // reset sort order
                    db.execSQL("UPDATE " + TABLE_TRAVEL_ITEMS + " set sort_order=0;");
                    db.execSQL("UPDATE " + TABLE_TRAVEL_ITEMS + " set sort_order2=0;");
                }
                // Existing travel rows get total_days 0. That value makes refreshTravelDates give
                // the next header the same date, whereas new rows inserted by saveTravelItem
                // default to 1.
                if (oldVersion < 20210830) {
                    db.execSQL("ALTER TABLE " + TABLE_TRAVEL_ITEMS + " ADD total_days integer;");
                    db.execSQL("UPDATE " + TABLE_TRAVEL_ITEMS + " set total_days=0;");
                }
                // Existing annual rows get 0 here, the same value saveAnnualItem writes for items
                // that have no end date.
                if (oldVersion < 20220114) {
                    db.execSQL("ALTER TABLE " + TABLE_ANNUAL_ITEMS + " ADD show_startend_only integer;");
                    db.execSQL("UPDATE " + TABLE_ANNUAL_ITEMS + " set show_startend_only=0;");
                }
                // Copying sort_order and date_year into the new end columns makes each existing
                // row end on its start day. That matches what saveAnnualItem writes when no end
                // date is given.
                if (oldVersion < 20220127) {
                    db.execSQL("ALTER TABLE " + TABLE_ANNUAL_ITEMS + " ADD sort_order_end integer;");
                    db.execSQL("UPDATE " + TABLE_ANNUAL_ITEMS + " set sort_order_end=sort_order;");
                    db.execSQL("ALTER TABLE " + TABLE_ANNUAL_ITEMS + " ADD date_year_end integer;");
                    db.execSQL("UPDATE " + TABLE_ANNUAL_ITEMS + " set date_year_end=date_year;");
                }
            }
        }
    }

    /**
     * Creating the helper opens nothing. The file is opened, created or upgraded only when
     * openDatabase runs.
     */
    public ItemDatabase(Context context) {
        helper = new DatabaseHelper(context);
    }

    /**
     * Assigns the shared db field. Per the SQLiteOpenHelper contract, the readable call normally
     * returns the same writable connection and falls back to read-only only when the database
     * cannot be opened for writing.
     */
    public void openDatabase(boolean readonly) {
        if (readonly) {
            db = helper.getReadableDatabase();
        } else {
            db = helper.getWritableDatabase();
        }
    }

    /**
     * Closes the helper's connection. The db field still refers to that closed database, so
     * openDatabase must run again before further use.
     */
    public void close() {
        helper.close();
    }

    /**
     * The table name is concatenated into the SQL, so it should be one of this class's table
     * constants. Every row of that table is removed.
     */
    public void clearTable(String table) {
        db.execSQL("DELETE FROM " + table + ";");
    }

    /**
     * Deletes at most one row, since _id is the primary key. An id of 0 or an unknown id deletes
     * nothing.
     */
    public void deleteRowById(int itemId, String table) {
        db.delete(table, "_id=" + itemId, null);
    }

    /**
     * The where clause is passed through as raw SQL with no bound arguments. Under
     * SQLiteDatabase.delete, a null clause removes every row.
     */
    public void deleteWhere(String table, String whereClause) {
        db.delete(table, whereClause, null);
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    public Cursor rawQuery(String sql) {
        return db.rawQuery(sql, null);
    }

    /**
     * The meaning of the return value depends on the branch. With itemId 0 it is the new row id,
     * or -1 if the insert failed. Otherwise it is the number of rows updated, which is 0 when no
     * row has that _id.
     */
    public long saveRow(int itemId, String table, ContentValues content) {
        long recNum = 0;
        if (itemId == 0) { // (insert)
            recNum = db.insert(table, null, content);
        } else { // (update)
            recNum = db.update(table, content, "_id=" + itemId, null);
        }
        return recNum;
    }

    /**
     * On a hit, returns the cursor already positioned on the row, and the caller must close it. On
     * a miss, this method closes the cursor itself and returns null.
     */
    public Cursor findRowById(String table, int itemId) {
        Cursor cursor = db.rawQuery("SELECT * FROM " + table + " WHERE _id=" + itemId, null);
        if (cursor.moveToNext()) {
            return cursor;
        }
        cursor.close();
        return null;
    }

    /**
     * An itemId of 0 is treated as "no row" and returns 0 without touching the database. Otherwise
     * the method returns the number of rows updated.
     */
    public long updateRowById(int itemId, String table, ContentValues cv) {
        if (itemId == 0) return 0;
        return db.update(table, cv, "_id=" + itemId, null);
    }

    /**
     * The uid is bound as a query argument. The result is 0 when no row matches, which callers
     * such as refreshTravelDates treat as "nothing to do".
     */
    public int getIdByUid(String table, String uid) {
        int itemId = 0;
        Cursor cursor = db.rawQuery("SELECT _id FROM " + table + " WHERE uid=?", new String[]{uid});
        if (cursor.moveToNext()) {
            itemId = cursor.getInt(0);
        }
        cursor.close();
        return itemId;
    }

    /**
     * Opens and closes its own read instance, so it needs no prior openDatabase call. The named
     * column must appear in the query's result, and its values come back as strings in cursor
     * order.
     */
    public static ArrayList<String> queryColumnValues(Context ctx, String sqlQuery, String column) {
        ArrayList<String> values = new ArrayList<>();

        ItemDatabase itemDatabase = new ItemDatabase(ctx);
        itemDatabase.openDatabase(true);
        Cursor cursor = itemDatabase.db.rawQuery(sqlQuery, null);

        while (cursor.moveToNext()) {
            values.add((cursor.getString(cursor.getColumnIndex(column))));
        }
        cursor.close();
        itemDatabase.close();
        return values;
    }

    /**
     * Shared connection for all instance methods. It is null until openDatabase runs and still
     * refers to the closed connection after close.
     */
    public SQLiteDatabase db;

    /**
     * The table is emptied first and then refilled per type, so the tags reflect only the current
     * items. Reminder items (type 5) are never collected.
     */
    public void rebuildItemTags() {
        db.execSQL("DELETE FROM " + TABLE_ITEM_TAGS + ";");

        rebuildTagsForType(0);
        rebuildTagsForType(1);
        rebuildTagsForType(2);
        rebuildTagsForType(3);
        rebuildTagsForType(4);
        rebuildTagsForType(7);
        rebuildTagsForType(8);
    }

    // collects the distinct '#'-separated tags of one item type into the tag table
    public final void rebuildTagsForType(int itemType) {
        // Keeps tags in first-seen order. For example, the rows "#a#b" and "b#c" yield a, b, c:
        // splitting "#a#b" gives a leading empty piece, which is skipped.
        ArrayList<String> deDupedTags = new ArrayList<>();
        // In SQL, NULL <> '' is not true, so rows whose item_tags is NULL are excluded along with
        // empty ones.
        Cursor cursor = db.rawQuery("SELECT item_tags FROM " + getTableName(itemType) + " WHERE item_tags <> '';", null);
        while (cursor.moveToNext()) {
            String itemTags = cursor.getString(cursor.getColumnIndex("item_tags"));
            String[] splittedTags = itemTags.split("#");
            for (String tag : splittedTags) {
                if (tag.equals("")) continue;
                if (!deDupedTags.contains(tag)) {
                    deDupedTags.add(tag);
                }
            }
        }
        for (String tag : deDupedTags) {
            // The tag text is bound as an argument, while the integer type code is concatenated.
            db.execSQL("INSERT INTO " + TABLE_ITEM_TAGS + " (summary, item_type) VALUES(?," + itemType + ");", new Object[]{tag});
        }
        // The cursor is closed only after the inserts, once it has been fully read.
        cursor.close();
    }


    /**
     * Restamps the dates of a trip's travel rows from the start date of the annual row with this
     * id. Headers are visited in sort_order, sort_order2, _id order. The first header gets the
     * start date, and each later header is offset by the previous header's total_days. For
     * example, with totals 2 and 3, the three headers land on start, start+2 and start+5.
     */
    public void refreshTravelDates(int itemId) {
        // Returns early for 0, which is what getIdByUid gives when no row has the uid.
        if (itemId<=0) return;

        Calendar calendar = Calendar.getInstance();
        int jump = 0;

        Cursor annualRow = findRowById(TABLE_ANNUAL_ITEMS, itemId);
        String uid = annualRow.getString(annualRow.getColumnIndex("uid"));
        long itemDate = annualRow.getLong(annualRow.getColumnIndex("item_date2"));
        // item_date2 holds an AppUtils.toDateKey value, and AppUtils.parseCompactDate turns it
        // back into millis for the Calendar.
        calendar.setTimeInMillis(AppUtils.parseCompactDate(itemDate));
        annualRow.close();

        // each header day starts after the total days of the previous one
        String sql = "SELECT uid_header, total_days FROM " + TABLE_TRAVEL_ITEMS + " WHERE item_type='H' AND uid_parent=? ORDER BY sort_order, sort_order2, _id";
        Cursor headers = db.rawQuery(sql, new String[]{uid});
        while (headers.moveToNext()) {
            // jump is 0 on the first pass, so the first header keeps the start date. The calendar
            // is never reset, so offsets accumulate across headers.
            calendar.add(Calendar.DATE, jump);
            // The update matches uid_header, not _id, so the header row and every row filed under
            // it all get the header's date.
            String updateSql = "UPDATE " + TABLE_TRAVEL_ITEMS + " SET item_date=" + AppUtils.toDateKey(calendar.getTimeInMillis()) + " WHERE uid_header=?;";
            db.execSQL(updateSql, new Object[]{headers.getString(headers.getColumnIndex("uid_header"))});
            // total_days is read after the update, so it shifts the next header, not the current
            // one.
            jump = headers.getInt(headers.getColumnIndex("total_days"));
        }
        headers.close();

    }

    /**
     * Updates the dive with this uid, or inserts it with defaults if none matched. When uid is
     * null nothing is written and 0 is returned. As elsewhere, the result is a row count for
     * updates and a row id for inserts.
     */
    public long saveDiveItem(String uid, String summary, String summaryCountry, String itemDate, String itemTime, String diveCentre,
                             String boatDive,  String nightDive, String nitroxDive, String bottomTime, String maxDepth, String temperature,
                             String notes, String flagged, String showOnMap,
                             String posLat, String posLng, String itemTags, String itemImage) {

        ContentValues item = new ContentValues();

        long recNum = 0;

        // applying date
        Calendar itemCal = Calendar.getInstance();
        // itemDate is parsed here, before any null check, so callers must pass numeric millis as a
        // string.
        itemCal.setTimeInMillis(Long.parseLong(itemDate));

        // updated fields
        if (summary != null) item.put("summary", summary);
        if (flagged != null) item.put("flagged", flagged);
        if (summaryCountry != null) item.put("summary_country", summaryCountry);
        // item_date is stored as a toDateKey value, as Dive_Edit and the lists read it.
        if (itemDate != null) item.put("item_date", AppUtils.toDateKey(itemCal.getTimeInMillis()));

        // applying time
        long timeSent;
        // all_day and item_time2 are written on every call, not only when a time is given. Saving
        // with a null itemTime therefore turns an existing timed dive into an all-day one with the
        // default time.
        if (itemTime != null) {
            item.put("all_day", "0");
            timeSent = Long.parseLong(itemTime);
        } else {
            item.put("all_day", "1");
            timeSent = DateTimeUtils.getDefaultSentinel();
        }
        item.put("item_time2", AppUtils.toTimeKeyOf(timeSent));

        if (diveCentre != null) item.put("dive_centre", diveCentre);
        if (bottomTime != null) item.put("bottom_time", bottomTime);
        if (maxDepth != null) {
            item.put("max_depth", maxDepth);
            // deep_dive is recomputed only when maxDepth is supplied. With 0 as the fallback,
            // "17.5" gives 0, "18" gives 1, and text that does not parse gives 0.
            double maxDepthMt = AppUtils.parseDoubleOrDefault(maxDepth, 0);
            // dives of 18 or deeper count as deep dives
            if (maxDepthMt >= 18) {
                item.put("deep_dive", "1");
            } else {
                item.put("deep_dive", "0");
            }
        }
        if (temperature != null) item.put("temperature", temperature);
        if (boatDive != null) item.put("boat_dive", boatDive);
        if (nightDive != null) item.put("night_dive", nightDive);
        if (nitroxDive != null) item.put("nitrox_dive", nitroxDive);

        if (notes != null) item.put("notes", notes);
        if (showOnMap != null) item.put("show_on_map", showOnMap);
        if (posLat != null) item.put("contact_pos_lat", posLat);
        if (posLng != null) item.put("contact_pos_lng", posLng);

        if (itemTags != null) item.put("item_tags", itemTags);
        if (itemImage != null) item.put("item_image", itemImage);

        // last_updated is stamped in epoch millis on every save, whether it updates or inserts.
        item.put("last_updated", Calendar.getInstance().getTimeInMillis());

        // The update tries first, so only the fields supplied are changed. Defaults apply only
        // when no existing row matched.
        if (uid != null) {
            recNum = db.update(TABLE_DIVE_ITEMS, item, "uid=?", new String[]{uid});
            // Only in this insert branch do null arguments become defaults, so a new row has every
            // column filled rather than NULL.
            if (recNum == 0) { // insert
                item.put("uid", uid);

                if (summary == null) item.put("summary", "");
                if (flagged == null) item.put("flagged", "0");
                if (summaryCountry == null) item.put("summary_country", "");
                if (itemDate == null) item.put("item_date", AppUtils.toDateKey(AppUtils.todayMillis()));
                if (diveCentre == null) item.put("dive_centre", "");
                if (bottomTime == null) item.put("bottom_time", "");
                if (maxDepth == null) {
                    item.put("max_depth", "");
                    item.put("deep_dive", "0");
                }
                if (temperature == null) item.put("temperature", "");
                if (boatDive == null) item.put("boat_dive", "0");
                if (nightDive == null) item.put("night_dive", "0");
                if (nitroxDive == null) item.put("nitrox_dive", "0");
                if (notes == null) item.put("notes", "");
                if (showOnMap == null) item.put("show_on_map", "0");
                if (posLat == null) item.put("contact_pos_lat", "");
                if (posLng == null) item.put("contact_pos_lng", "");
                if (itemTags == null) item.put("item_tags", "");
                if (itemImage == null) item.put("item_image", "");

                recNum = db.insert(TABLE_DIVE_ITEMS, null, item);
            }
        }

        return recNum;
    }

    /**
     * Saves an annual item in one of two modes. With fixed_date true, the item has a real date,
     * its own years and reminder values. Otherwise the years are 0, the reminder is cleared, and
     * is_birthday is inferred from the summary.
     */
    public long saveAnnualItem(String uid, String flagged, String summary, String locality, String notes, String contactName,
                               String contactPhone, String contactEmail, String webSite, String contactAddress,
                               String contactPosLat, String contactPosLng, String itemDate, String itemDateEnd, String showStartEndOnly, String useYear, String allDay,
                               String itemTime, String itemTimeEnd, int timeForReminder,
                               boolean fixed_date, String itemTags, String itemImage) {

        ContentValues item = new ContentValues();
        long recNum = 0;

        if (flagged != null) { item.put("flagged", flagged); }

        // set reminder and other dependant fields
        if (fixed_date) {
            // With fixed_date true, itemDate must be numeric millis, because it is parsed with no
            // fallback.
            item.put("item_date_fixed", "1");
            Calendar calendar = Calendar.getInstance();
            // Fixed-date items must have a numeric itemDate. date_year_end is the year of the
            // end date, as item_date2_end below takes it.
            calendar.setTimeInMillis(Long.parseLong(itemDate));

            item.put("date_year", calendar.get(Calendar.YEAR));
            // The calendar is reused. When itemDateEnd is null it still holds itemDate, so
            // date_year_end equals date_year; an end in the following year makes them differ by
            // one.
            if (itemDateEnd != null) calendar.setTimeInMillis(AppUtils.parseLongOrDefault(itemDateEnd, AppUtils.todayMillis()));
            item.put("date_year_end", calendar.get(Calendar.YEAR));
            item.put("use_year", "0");
            item.put("is_birthday", "0");

            if (allDay != null) item.put("all_day", allDay);
            if (itemTime != null) {
                item.putAll(DateTimeUtils.buildItemTimeValues(itemTime, itemTimeEnd));
            }

            // Reminder columns are computed from itemDate, itemTime and timeForReminder only for
            // fixed items. The other branch always passes false, 0 and nulls.
            item.putAll(DateTimeUtils.buildReminderValues(true, timeForReminder, itemDate, itemTime));
        } else {
            // Items without a fixed date store 0 in both year columns.
            item.put("item_date_fixed", "0");
            item.put("date_year", "0");
            item.put("date_year_end", "0");

            if (useYear != null) item.put("use_year", useYear);
            // Matches case-insensitively, so "Ann's Birthday" sets is_birthday to 1. When summary
            // is null, the existing value is left alone on update.
            if (summary != null) {
                if (summary.toLowerCase().contains("birthday")) item.put("is_birthday", "1");
                else item.put("is_birthday", "0");
            }

            if (allDay != null) item.put("all_day", allDay);
            if (itemTime != null) {
                item.putAll(DateTimeUtils.buildItemTimeValues(itemTime, itemTimeEnd));
            }

            item.putAll(DateTimeUtils.buildReminderValues(false, 0, null, null));
        }

        // updated fields - no alarm and date computation
        if (summary != null) item.put("summary", summary);
        if (locality != null) item.put("status_text", locality);
        if (notes != null) item.put("notes", notes);
        if (contactName != null) item.put("contact_name", contactName);
        if (contactPhone != null) item.put("contact_phone", contactPhone);
        if (contactEmail != null) item.put("contact_email", contactEmail);
        if (webSite != null) item.put("contact_website", webSite);
        if (contactAddress != null) item.put("contact_address", contactAddress);
        if (contactPosLat != null) item.put("contact_pos_lat", contactPosLat);
        if (contactPosLng != null) item.put("contact_pos_lng", contactPosLng);
        if (itemTags != null) item.put("item_tags", itemTags);
        if (itemImage != null) item.put("item_image", itemImage);

        // sort_order uses Long.parseLong without a fallback, so a non-null itemDate must be
        // numeric even though item_date2 on the line above has one.
        if (itemDate != null) {
            item.put("item_date2", AppUtils.toDateKey(AppUtils.parseLongOrDefault(itemDate, AppUtils.todayMillis())));
            item.put("sort_order", AppUtils.toDayKey(Long.parseLong(itemDate)));
            // Only fixed items with an end date get a separate end and keep the caller's
            // show_startend_only. Every other case ends on the start date and forces that flag to
            // 0.
            if (fixed_date) {
                if (itemDateEnd == null) {
                    item.put("item_date2_end", AppUtils.toDateKey(AppUtils.parseLongOrDefault(itemDate, AppUtils.todayMillis())));
                    item.put("sort_order_end", AppUtils.toDayKey(Long.parseLong(itemDate)));
                    item.put("show_startend_only", "0");
                } else {
                    item.put("item_date2_end", AppUtils.toDateKey(AppUtils.parseLongOrDefault(itemDateEnd, AppUtils.todayMillis())));
                    item.put("sort_order_end", AppUtils.toDayKey(Long.parseLong(itemDateEnd)));
                    if (showStartEndOnly != null) item.put("show_startend_only", showStartEndOnly);
                }
            } else {
                item.put("item_date2_end", AppUtils.toDateKey(AppUtils.parseLongOrDefault(itemDate, AppUtils.todayMillis())));
                item.put("sort_order_end", AppUtils.toDayKey(Long.parseLong(itemDate)));
                item.put("show_startend_only", "0");
            }
        }

        // is_travel is always written as 0, so a row first saved by saveTravelEntry loses its
        // travel mark if it is saved through this method.
        item.put("is_travel", "0");
        item.put("last_updated", Calendar.getInstance().getTimeInMillis());

        if (uid != null) {
            recNum = db.update(TABLE_ANNUAL_ITEMS, item, "uid=?", new String[]{uid});
        }

        // Inserts when no row matched the uid or when no uid was given, generating one in the
        // second case. The non-short-circuit | gives the same result as || here.
        if (recNum == 0 | uid == null) { // insert
            if (uid == null) item.put("uid", DateTimeUtils.generateUuid());
            else item.put("uid", uid);

            if (flagged == null) item.put("flagged", "0");
            if (summary == null) {
                item.put("summary", "");
                item.put("is_birthday", "0");
            }
            if (locality == null) item.put("status_text", "");
            if (notes == null) item.put("notes", "");
            if (contactName == null) item.put("contact_name", "");
            if (contactPhone == null) item.put("contact_phone", "");
            if (contactEmail == null) item.put("contact_email", "");
            if (webSite == null) item.put("contact_website", "");
            if (contactAddress == null) item.put("contact_address", "");
            if (contactPosLat == null) item.put("contact_pos_lat", "");
            if (contactPosLng == null) item.put("contact_pos_lng", "");
            if (itemTags == null) item.put("item_tags", "");
            if (itemImage == null) item.put("item_image", "");
            // SQLite's integer affinity stores the number 0 and the string "0" alike, so the mixed
            // value types across these defaults read back the same.
            if (useYear == null) item.put("use_year", 0);
            if (itemDate == null) {
                long today = AppUtils.todayMillis();
                item.put("item_date2", AppUtils.toDateKey(today));
                item.put("sort_order", AppUtils.toDayKey(today));
                item.put("item_date2_end", AppUtils.toDateKey(today));
                item.put("sort_order_end", AppUtils.toDayKey(today));
                item.put("show_startend_only", "0");
            }
            if (allDay == null) item.put("all_day", 1);

            // New items saved without a time get their time columns from
            // DateTimeUtils.buildDefaultTimeValues.
            if (itemTime==null) item.putAll(DateTimeUtils.buildDefaultTimeValues());

            recNum = db.insert(TABLE_ANNUAL_ITEMS, null, item);
        }

        return recNum;
    }


    /**
     * Has the simplest save path of this class: there are no derived fields, and a new note gets
     * sort_order 5 unless one is given. The result is the update count or the new row id.
     */
    public long saveNoteItem(String uid, String summary, String flagged, String notes, String sortOrder, String itemTags, String itemImage) {
        ContentValues item = new ContentValues();

        long recNum = 0;

        // updated fields - no alarm and date computation
        if (summary != null) item.put("summary", summary);
        if (flagged != null) item.put("flagged", flagged);
        if (notes != null) item.put("notes", notes);
        if (sortOrder != null) item.put("sort_order", sortOrder);
        if (itemTags != null) item.put("item_tags", itemTags);
        if (itemImage != null) item.put("item_image", itemImage);

        item.put("last_updated",Calendar.getInstance().getTimeInMillis());

        if (uid != null) {
            recNum = db.update(TABLE_NOTE_ITEMS, item, "uid=?", new String[]{uid});
        }

        // A generated uid is written into the new row, but it is not returned to the caller, who
        // only gets the row id.
        if (recNum==0 | uid==null) { // insert
            if (uid==null) uid = DateTimeUtils.generateUuid();
            item.put("uid", uid);

            if (summary==null) item.put("summary", "");
            if (flagged==null) item.put("flagged","0");
            if (notes==null) item.put("notes","");
            if (sortOrder==null) item.put("sort_order",5);
            if (itemTags==null) item.put("item_tags", "");
            if (itemImage==null) item.put("item_image", "");

            recNum = db.insert(TABLE_NOTE_ITEMS, null, item);
        }

        return recNum;
    }


    /**
     * Saves a goal using the same update-then-insert pattern. Reminder columns are recomputed from
     * the due date and time on every call, and progress_percent is derived from progress and
     * progress_total when both are given.
     */
    public long saveGoalItem(String uid, String flagged, String summary, String dateStart, String dueAt, String completedAt, String allDay, String dueAtTime,
                             int timeForReminder, String notes, String notes2, String status, String progressBarEnabled, String progress, String progressTotal, String itemTags, String itemImage, String priority) {
        ContentValues item = new ContentValues();

        long recNum = 0;

        if (summary != null) item.put("summary", summary);
        if (flagged != null) item.put("flagged", flagged);
        if (status != null) item.put("status", status);
        if (progressBarEnabled != null) item.put("progress_enabled", progressBarEnabled);
        // Progress is written only when both values come in. Giving just one leaves the stored
        // progress unchanged on update, and it is reset to 0 of 100 on insert.
        if (progress!=null && progressTotal!=null) {
            int progressValue = AppUtils.parseIntOrDefault(progress, 0);
            int progressValueTotal = AppUtils.parseIntOrDefault(progressTotal, 100);
            double progressPerc = AppUtils.parseIntOrDefault(progress, 0);
            double progressPercTotal = AppUtils.parseIntOrDefault(progressTotal, 100);
            item.put("progress", progressValue);
            item.put("progress_total", progressValueTotal);
            // The percentage is floored, so 3 of 8 gives 37. An unparseable total counts as 100,
            // so "3" of "x" gives 3. A total of 0 gives 0.
            item.put("progress_percent", progressPercTotal == 0 ? 0 : (int) Math.floor((progressPerc / progressPercTotal) * 100));
        }
        if (dateStart != null) item.put("date_start", AppUtils.toDateKey(AppUtils.parseLongOrDefault(dateStart, AppUtils.todayMillis())));
        // A null dueAt clears date_enabled and sets date_due2 to NULL even on update, so a caller
        // that wants to keep the due date must pass it again.
        if (dueAt != null) {
            item.put("date_enabled", 1);
            item.put("date_due2", AppUtils.toDateKey(AppUtils.parseLongOrDefault(dueAt, AppUtils.todayMillis())));
        } else {
            item.put("date_enabled", 0);
            item.putNull("date_due2");
        }
        if (completedAt != null) item.put("date_completed", AppUtils.toDateKey(AppUtils.parseLongOrDefault(completedAt, AppUtils.todayMillis())));
        if (allDay != null) item.put("all_day", allDay);
        // Unlike the date fields, the time has no parse fallback, so dueAtTime must be numeric
        // millis when given.
        if (dueAtTime != null) {
            item.put("item_time2", AppUtils.toTimeKeyOf(Long.parseLong(dueAtTime)));
        }

        // Called whether or not dueAt is present, so every save rewrites the reminder columns.
        item.putAll(DateTimeUtils.buildReminderValues(true,timeForReminder, dueAt, dueAtTime));

        if (notes != null) item.put("notes", notes);
        if (notes2 != null) item.put("notes2", notes2);
        if (itemTags != null) item.put("item_tags", itemTags);
        if (itemImage != null) item.put("item_image", itemImage);
        // A priority that does not parse falls back to 5, the same value a new goal gets when none
        // is given.
        if (priority != null) item.put("priority", AppUtils.parseIntOrDefault(priority, 5));

        item.put("last_updated",Calendar.getInstance().getTimeInMillis());

        if (uid != null) {
            recNum = db.update(TABLE_GOAL_ITEMS, item, "uid=?", new String[]{uid});
        }

        if (recNum==0 | uid==null) { // insert
            if (uid==null) uid = DateTimeUtils.generateUuid();
            item.put("uid", uid);

            if (flagged==null) item.put("flagged","0");
            if (summary==null) item.put("summary", "");
            if (status==null) item.put("status",5);
            if (progressBarEnabled==null) item.put("progress_enabled", 0);
            // Runs when either value is missing. That also covers the case where both were skipped
            // above, so a new row never has NULL progress.
            if (progress==null || progressTotal==null) {
                item.put("progress", "0");
                item.put("progress_total", 100);
                item.put("progress_percent", "0");
            }
            if (dateStart==null) item.put("date_start",AppUtils.toDateKey(AppUtils.todayMillis()));
            if (allDay==null) item.put("all_day", 1);
            if (dueAtTime==null) item.put("item_time2", AppUtils.toTimeKeyOf(DateTimeUtils.getDefaultSentinel()));
            if (notes==null) item.put("notes","");
            if (notes2==null) item.put("notes2","");
            if (itemTags==null) item.put("item_tags","");
            if (itemImage==null) item.put("item_image", "");
            if (priority==null) item.put("priority", 5);

            recNum = db.insert(TABLE_GOAL_ITEMS, null, item);
        }

        return recNum;
    }

    /**
     * Saves a repeating weekly item with the usual update-then-insert pattern. The weekday flags
     * and recurrence settings are stored as given, with defaults only on insert.
     */
    public long saveWeeklyItem(String uid, String summary, String flagged, String notes, String allDay, String timeStart, String timeEnd,
                               int timeForReminder, String day_mon, String day_tue, String day_wed, String day_thu, String day_fri,
                               String day_sat, String day_sun, String startDate, String endDate,
                               String recurrenceType, String recurrenceDays, String itemTags, String itemImage) {

        ContentValues item = new ContentValues();

        long recNum = 0;

        if (summary != null) item.put("summary", summary);
        if (flagged != null) item.put("flagged", flagged);
        if (notes != null) item.put("notes", notes);
        if (itemTags != null) item.put("item_tags", itemTags);
        if (itemImage != null) item.put("item_image", itemImage);

        if (allDay != null) item.put("all_day", allDay);
        if (timeStart != null) {
            item.putAll(DateTimeUtils.buildItemTimeValues(timeStart, timeEnd));
        }
        // Weekly reminders pass no date or time, only timeForReminder, and are rewritten on every
        // save.
        item.putAll(DateTimeUtils.buildReminderValues(false, timeForReminder, null, null));

        if (startDate != null) {
            item.put("start_date", AppUtils.toDateKey(AppUtils.parseLongOrDefault(startDate, AppUtils.todayMillis())));
        }
        // Both null and "" store NULL, so the item has no end. Each save without an endDate clears
        // an end that was stored before.
        if (endDate != null && !endDate.equals("")) {
            item.put("end_date", AppUtils.toDateKey(AppUtils.parseLongOrDefault(endDate, AppUtils.todayMillis())));
        } else {
            item.putNull("end_date");
        }

        if(day_mon != null) item.put("day_mon", day_mon);
        if(day_tue != null) item.put("day_tue", day_tue);
        if(day_wed != null) item.put("day_wed", day_wed);
        if(day_thu != null) item.put("day_thu", day_thu);
        if(day_fri != null) item.put("day_fri", day_fri);
        if(day_sat != null) item.put("day_sat", day_sat);
        if(day_sun != null) item.put("day_sun", day_sun);

        // A recurrence type that does not parse falls back to 1, and a day count that does not
        // parse falls back to 7, matching the insert defaults below.
        if(recurrenceType != null) item.put("recurrence_type", AppUtils.parseIntOrDefault(recurrenceType, 1));
        if(recurrenceDays != null) item.put("recurrence_days", AppUtils.parseIntOrDefault(recurrenceDays, 7));

        item.put("last_updated", Calendar.getInstance().getTimeInMillis());

        if (uid != null) {
            recNum = db.update(TABLE_WEEKLY_ITEMS, item, "uid=?", new String[]{uid});
        }

        // Same insert rule as the other save methods: no row matched the uid, or no uid was given,
        // in which case one is generated.
        if (recNum==0 | uid==null) { // insert
            if (uid==null) uid = DateTimeUtils.generateUuid();
            item.put("uid", uid);

            if (summary==null) item.put("summary", "");
            if (flagged==null) item.put("flagged","0");
            if (notes==null) item.put("notes","");
            if (itemTags==null) item.put("item_tags", "");
            if (itemImage==null) item.put("item_image", "");
            if (allDay==null) item.put("all_day", 1);
            if (timeStart==null) item.putAll(DateTimeUtils.buildDefaultTimeValues());
            if (startDate==null) item.put("start_date", AppUtils.toDateKey(AppUtils.todayMillis()));

            // New items with no weekdays given start with every day set to "0".
            if(day_mon==null) item.put("day_mon", "0");
            if(day_tue==null) item.put("day_tue", "0");
            if(day_wed==null) item.put("day_wed", "0");
            if(day_thu==null) item.put("day_thu", "0");
            if(day_fri==null) item.put("day_fri", "0");
            if(day_sat==null) item.put("day_sat", "0");
            if(day_sun==null) item.put("day_sun", "0");

            if(recurrenceType==null) item.put("recurrence_type", 1);
            if(recurrenceDays==null) item.put("recurrence_days", 7);

            recNum = db.insert(TABLE_WEEKLY_ITEMS, null, item);
        }

        return recNum;
    }


    /**
     * Saves a task with the same fields and rules as saveGoalItem, but with is_recurring and
     * without progress. A null dueAt clears the stored due date, and the reminder columns are
     * rewritten on every call.
     */
    public long saveTaskItem(String uid, String flagged, String summary, String priority, String isRecurring, String dateStart,
                             String dueAt, String completedAt, String allDay, String dueAtTime, int timeForReminder, String notes, String notes2, String status,
                             String itemTags, String itemImage) {

        ContentValues item = new ContentValues();
        long recNum = 0;
        if (summary != null) item.put("summary", summary);
        if (flagged != null) item.put("flagged", flagged);
        if (status != null) item.put("status", status);
        if (priority != null) item.put("priority", priority);
        if (isRecurring != null) item.put("is_recurring", isRecurring);
        if (dateStart != null) item.put("date_start", AppUtils.toDateKey(AppUtils.parseLongOrDefault(dateStart, AppUtils.todayMillis())));
        if (dueAt != null) {
            item.put("date_enabled", 1);
            item.put("date_due2", AppUtils.toDateKey(AppUtils.parseLongOrDefault(dueAt, AppUtils.todayMillis())));
        } else {
            item.put("date_enabled", 0);
            item.putNull("date_due2");
        }
        if (completedAt != null) item.put("date_completed", AppUtils.toDateKey(AppUtils.parseLongOrDefault(completedAt, AppUtils.todayMillis())));
        if (allDay != null) item.put("all_day", allDay);
        if (dueAtTime != null) {
            item.put("item_time2", AppUtils.toTimeKeyOf(Long.parseLong(dueAtTime)));
        }

        item.putAll(DateTimeUtils.buildReminderValues(true,timeForReminder, dueAt, dueAtTime));
        if (notes != null) item.put("notes", notes);
        if (notes2 != null) item.put("notes2", notes2);
        if (itemTags != null) item.put("item_tags", itemTags);
        if (itemImage != null) item.put("item_image", itemImage);

        item.put("last_updated", Calendar.getInstance().getTimeInMillis());

        // actually save the item into records
        if (uid != null) recNum = db.update(TABLE_TASK_ITEMS, item, "uid=?", new String[]{uid});
        // Same insert condition as in the other save methods, written here with the short-circuit
        // ||.
        if (recNum==0 || uid==null) { // insert
            if (uid==null) uid = DateTimeUtils.generateUuid();
            item.put("uid", uid);

            if (summary==null) item.put("summary", "");
            if (flagged==null) item.put("flagged", "0");
            if (status==null) item.put("status", 5);
            if (priority==null) item.put("priority", 5);
            if (isRecurring==null) item.put("is_recurring", "0");
            if (dateStart==null) item.put("date_start", AppUtils.toDateKey(AppUtils.todayMillis()));
            if (allDay==null) item.put("all_day", 1);
            // New tasks without a due time get the default sentinel converted by
            // AppUtils.toTimeKeyOf, the same time a goal gets.
            if (dueAtTime==null) item.put("item_time2", AppUtils.toTimeKeyOf(DateTimeUtils.getDefaultSentinel()));
            if (notes==null) item.put("notes", "");
            if (notes2==null) item.put("notes2", "");
            if (itemTags==null) item.put("item_tags", "");
            if (itemImage==null) item.put("item_image", "");

            recNum = db.insert(TABLE_TASK_ITEMS, null, item);
        }
        return recNum;
    }

    /**
     * Saves one travel row. itemDate is parsed before anything else, so it must be non-null
     * numeric millis. Nothing is written when uid is null, and 0 is returned.
     */
    public long saveTravelItem(String uid, String uidHeader, String uidParent, String itemType, String totalDays, String summary,
                               String summary2, String flagged, String locality, String cost,
                               String contactName, String contactPhone, String contactEmail, String webSite, String contactAddress,
                               String showOnMap, String contactPosLat, String contactPosLng, String notes, String itemDate,
                               String sortOrder, String sortOrder2, String itemTags, String itemImage) {

        ContentValues item = new ContentValues();
        long recNum = 0;
        Calendar calendar = Calendar.getInstance();
        // This Calendar only converts itemDate into the date key written below.
        calendar.setTimeInMillis(Long.parseLong(itemDate));

        if (uidHeader != null) item.put("uid_header", uidHeader);
        if (uidParent != null) item.put("uid_parent", uidParent);
        if (itemType != null) item.put("item_type", itemType);
        if (totalDays != null) item.put("total_days", totalDays);
        if (summary != null) item.put("summary", summary);
        if (summary2 != null) item.put("summary2", summary2);
        if (flagged != null) item.put("flagged", flagged);
        if (locality != null) item.put("status_text", locality);
        if (cost != null) item.put("cost", cost);
        if (contactName != null) item.put("contact_name", contactName);
        if (contactPhone != null) item.put("contact_phone", contactPhone);
        if (contactEmail != null) item.put("contact_email", contactEmail);
        if (webSite != null) item.put("contact_website", webSite);
        if (contactAddress != null) item.put("contact_address", contactAddress);
        if (contactPosLat != null) item.put("contact_pos_lat", contactPosLat);
        if (contactPosLng != null) item.put("contact_pos_lng", contactPosLng);
        if (showOnMap != null) item.put("show_on_map", showOnMap);
        if (notes != null) item.put("notes", notes);
        if (itemTags != null) item.put("item_tags", itemTags);
        if (itemImage != null) item.put("item_image", itemImage);

        // The date is written on every update, so rows sharing a uid_header may later be
        // overwritten by refreshTravelDates anyway.
        if (itemDate != null) {
            // item_date is stored as a toDateKey value, as refreshTravelDates and the lists use it.
            item.put("item_date", AppUtils.toDateKey(calendar.getTimeInMillis()));
        }
        if (sortOrder != null) item.put("sort_order", sortOrder);
        if (sortOrder2 != null) item.put("sort_order2", sortOrder2);

        item.put("last_updated", Calendar.getInstance().getTimeInMillis());

        if (uid != null) {
            recNum = db.update(TABLE_TRAVEL_ITEMS, item, "uid=?", new String[]{uid});

            // Defaults for new rows: item_type "O", total_days 1, and both sort orders 0, so a new
            // row sorts ahead of any header with a positive sort order.
            if (recNum == 0) { // insert
                item.put("uid", uid);
                if (uidHeader == null) item.put("uid_header", "");
                if (uidParent == null) item.put("uid_parent", "");
                if (itemType == null) item.put("item_type", "O");
                if (totalDays == null) item.put("total_days", 1);
                if (summary == null) item.put("summary", "");
                if (summary2 == null) item.put("summary2", "");
                if (flagged == null) item.put("flagged", "0");
                if (locality == null) item.put("status_text", "");
                if (cost == null) item.put("cost", "");
                if (contactName == null) item.put("contact_name", "");
                if (contactPhone == null) item.put("contact_phone", "");
                if (contactEmail == null) item.put("contact_email", "");
                if (webSite == null) item.put("contact_website", "");
                if (contactAddress == null) item.put("contact_address", "");
                if (contactPosLat == null) item.put("contact_pos_lat", "");
                if (contactPosLng == null) item.put("contact_pos_lng", "");
                if (showOnMap == null) item.put("show_on_map", "0");

                if (notes == null) item.put("notes", "");
                if (itemTags == null) item.put("item_tags", "");
                if (itemImage == null) item.put("item_image", "");

                if (itemDate == null) {
                    item.put("item_date", AppUtils.toDateKey(AppUtils.todayMillis()));
                }

                if (sortOrder == null) item.put("sort_order", 0);
                if (sortOrder2 == null) item.put("sort_order2", 0);

                recNum = db.insert(TABLE_TRAVEL_ITEMS, null, item);
            }
        }

        return recNum;
    }


    /**
     * Saves a trip as a fixed-date, all-day annual row marked is_travel 1, then restamps the dates
     * of travel rows whose uid_parent is this uid. The status and contact fields are blanked on
     * every save, and flagged is always written as 0.
     */
    public long saveTravelEntry(String uid, String summary, String notes, String itemDate, String itemDateEnd, String itemTags, String itemImage) {
        ContentValues item = new ContentValues();

        long recNum = 0;

        // default values
        item.put("flagged", 0);

        // As in saveAnnualItem, itemDate must be numeric millis. date_year_end comes from
        // itemDateEnd when given, or else stays the start year.
        item.put("item_date_fixed", "1");
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(Long.parseLong(itemDate));
        item.put("date_year", calendar.get(Calendar.YEAR));
        if (itemDateEnd != null) calendar.setTimeInMillis(AppUtils.parseLongOrDefault(itemDateEnd, AppUtils.todayMillis()));
        item.put("date_year_end", calendar.get(Calendar.YEAR));
        item.put("use_year", "0");
        item.put("is_birthday", "0");
        item.put("all_day", 1);
        // Travel entries never carry a reminder.
        item.putAll(DateTimeUtils.buildReminderValues(false, 0, null, null));

        if (summary != null) item.put("summary", summary);
        // These fields are cleared on every save, so values written by saveAnnualItem into the
        // same row are lost.
        item.put("status_text", "");
        if (notes != null) item.put("notes", notes);
        item.put("contact_name", "");
        item.put("contact_phone", "");
        item.put("contact_email", "");
        item.put("contact_website", "");
        item.put("contact_address", "");
        item.put("contact_pos_lat", "");
        item.put("contact_pos_lng", "");

        if (itemTags != null) item.put("item_tags", itemTags);
        if (itemImage != null) item.put("item_image", itemImage);

        if (itemDate != null) {
            item.put("item_date2", AppUtils.toDateKey(AppUtils.parseLongOrDefault(itemDate, AppUtils.todayMillis())));
            item.put("sort_order", AppUtils.toDayKey(Long.parseLong(itemDate)));
            // Without an end date, sort_order_end equals sort_order, so the entry spans a single
            // day.
            item.put("sort_order_end", AppUtils.toDayKey(Long.parseLong(itemDateEnd == null ? itemDate : itemDateEnd)));
            long today = AppUtils.todayMillis();
            // without an end date the entry ends on its start date
            item.put("item_date2_end", AppUtils.toDateKey(itemDateEnd == null
                    ? AppUtils.parseLongOrDefault(itemDate, today)
                    : AppUtils.parseLongOrDefault(itemDateEnd, today)));
        }

        item.put("is_travel", "1");
        item.put("last_updated", Calendar.getInstance().getTimeInMillis());

        if (uid != null) {
            recNum = db.update(TABLE_ANNUAL_ITEMS, item, "uid=?", new String[]{uid});
        }

        // A null uid skips the update, leaving recNum at 0, so a null uid always leads to an
        // insert with a generated uid.
        if (recNum == 0) { // insert
            if (uid == null) item.put("uid", DateTimeUtils.generateUuid());
            else item.put("uid", uid);

            if (summary == null) item.put("summary", "");
            if (notes == null) item.put("notes", "");
            if (itemTags == null) item.put("item_tags", "");
            if (itemImage == null) item.put("item_image", "");

            if (itemDate==null) {
                long today = AppUtils.todayMillis();
                item.put("item_date2", AppUtils.toDateKey(today));
                item.put("sort_order", AppUtils.toDayKey(today));
                item.put("sort_order_end", AppUtils.toDayKey(today));
                item.put("item_date2_end", AppUtils.toDateKey(today));
            }

            // The time columns are set only on insert. An update leaves the stored time of an
            // existing row as it is.
            item.put("item_time", DateTimeUtils.getDefaultSentinel());
            item.put("item_time2", AppUtils.toTimeKeyOf(DateTimeUtils.getDefaultSentinel()));

            recNum = db.insert(TABLE_ANNUAL_ITEMS, null, item);
        }

        // Runs only when the caller gave a uid. An entry inserted with a generated uid gets no
        // date refresh in this call.
        if (uid!=null) {
            // Looks the id up again by uid because recNum may be an update count rather than a row
            // id. If no row has the uid, the id is 0 and refreshTravelDates returns at once.
            int itemId = getIdByUid(TABLE_ANNUAL_ITEMS, uid);
            refreshTravelDates(itemId);
        }

        return recNum;
    }



}
