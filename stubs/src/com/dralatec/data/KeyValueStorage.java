// Stand-in for the maker's core module (outside code): the core's durable key/value storage.
package com.dralatec.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dralatec.DralatecApp;

/**
 * One SQLite table (key TEXT PRIMARY KEY, value TEXT) in the database "dralatec.core.kv.db" of the
 * context given to Dralatec.initialize. Values are kept as given (no obfuscation).
 */
public class KeyValueStorage {

    private static final String DB_NAME = "dralatec.core.kv.db";
    private static final String TABLE = "kv";

    private static Helper helper;
    private static Context helperContext;

    public static synchronized String getValue(String key) {
        Cursor cursor = db().query(TABLE, new String[]{"value"}, "key = ?", new String[]{key},
                null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /** Stores the value under the key; a null value removes the key. */
    public static synchronized void setValue(String key, String value) {
        if (value == null) {
            deleteKeyValue(key);
            return;
        }
        ContentValues row = new ContentValues();
        row.put("key", key);
        row.put("value", value);
        db().insertWithOnConflict(TABLE, null, row, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static synchronized void deleteKeyValue(String key) {
        db().delete(TABLE, "key = ?", new String[]{key});
    }

    private static SQLiteDatabase db() {
        Context context = DralatecApp.getAppContext();
        if (context == null) {
            throw new IllegalStateException("Dralatec.initialize(context) must be called first");
        }
        if (helper == null || helperContext != context) {
            if (helper != null) {
                helper.close();
            }
            helper = new Helper(context);
            helperContext = context;
        }
        return helper.getWritableDatabase();
    }

    private static class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, DB_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (key TEXT PRIMARY KEY, value TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
