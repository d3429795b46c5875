/*
 * SQLiteOpenHelper for the slots_old table, which stores time slots as integer start, end, value
 * and repeat columns, with indexes on start and end. Writes go through insertSlot, deleteSlot and
 * truncateSlots. Reads are raw SQL passed to selectData, whose cursors SqliteCursorLoader
 * consumes. Any schema version change drops the table and recreates it, discarding the stored
 * slots.
 */
package com.velrovia.standby_vanilla.data_deprecated;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class Storage extends SQLiteOpenHelper {

    // Base constants
    private static final String TAG = Storage.class.getCanonicalName();

    // Tables
    public static final String T_SLOTS = "slots_old";

    // Table columns for slots table
    public static final String C_SLOTS_ID = "_id";
    public static final String C_SLOTS_START = "start";
    public static final String C_SLOTS_END = "end";
    public static final String C_SLOTS_VALUE = "value";
    public static final String C_SLOTS_REPEAT = "repeat";

    public Storage(Context context, String name, int version) {
        super(context, name, null, version);
    }

    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "onCreate");
        // Runs only when the database file is first created; _id is the row-id column name that
        // Android's CursorAdapter expects.
        db.execSQL("create table " + T_SLOTS + " ( " +
            C_SLOTS_ID + " integer primary key autoincrement," +
            C_SLOTS_START + " integer," +
            C_SLOTS_END + " integer," +
            C_SLOTS_VALUE + " integer," +
            C_SLOTS_REPEAT + " integer)");

        db.execSQL("create index start_index on " + T_SLOTS + " ( " + C_SLOTS_START + " )");
        db.execSQL("create index end_index on " + T_SLOTS + " ( " + C_SLOTS_END + " )");
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "onUpgrade");
        // Drop-and-recreate means every version bump loses all rows; no data is carried over.
        db.execSQL("drop table " + T_SLOTS);
        onCreate(db);
    }

    public Cursor selectData(String query) {
        // The caller owns the returned cursor and must close it; SqliteCursorLoader does this when
        // it replaces or releases a result.
        SQLiteDatabase db = getReadableDatabase();

        Log.d(TAG, "selectData() query: " + query + ", db.isOpen: " + Boolean.toString(db.isOpen()) + ", lockedByCurrentThread: " + db.isDbLockedByCurrentThread());
        return db.rawQuery(query, null);
    }

    public void truncateSlots() {
        Log.d(TAG, "truncateSlots");
        SQLiteDatabase db = getWritableDatabase();

        // Removes every row, but the id column uses AUTOINCREMENT, so SQLite keeps its sequence
        // and new slots get ids above the highest one ever used.
        String query = "delete from " + T_SLOTS;
        db.execSQL(query);
    }

    public void insertSlot(long start, long end, int value, int repeat) {
        SQLiteDatabase db = getWritableDatabase();

        // If anything throws before setTransactionSuccessful, endTransaction in the finally block
        // rolls the insert back; the exception is logged and not rethrown.
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put(C_SLOTS_START, start);
            values.put(C_SLOTS_END, end);
            values.put(C_SLOTS_VALUE, value);
            values.put(C_SLOTS_REPEAT, repeat);

            db.insert(T_SLOTS, null, values);
            db.setTransactionSuccessful();

            Log.d(TAG, "inserted timeslot: " + start + " - " + end);
        } catch (Exception e) {
            Log.e(TAG, "Failed to insert timeslot", e);
        } finally {
            db.endTransaction();
        }
    }

    public void deleteSlot(long id) {
        SQLiteDatabase db = getWritableDatabase();

        try {
            Log.d(TAG, "deleteSlot" + id);

            // An id with no matching row deletes nothing; as in insertSlot, exceptions are logged
            // and swallowed.
            String query = "delete from " + T_SLOTS + " where " + C_SLOTS_ID + "=" + id;
            db.execSQL(query);
        } catch (Exception e) {
            Log.e(TAG, "Failed to delete timeslot", e);
        }

    }
}
