/*
 * Keeps string pairs in one SQLite table whose key column is the primary key, so writing an
 * existing key replaces its row. Values are encrypted with AES under a key derived from the
 * package name and the database name. Because the cipher mode has no IV, the same key text always
 * encrypts to the same string, which lets put, get and remove match an encrypted key with plain
 * equality. The static helpers need HighwayCore to be initialized, since its storage is null
 * before that.
 */
package com.dralatec.highway.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;

import com.dralatec.highway.HighwayCore;
import com.dralatec.highway.HighwayLogUtils;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * A key/value table in an SQLite database. Values are kept obfuscated; put/get/remove obfuscate
 * the key too, while the NonEncrypted family keeps the key in clear so that prefix queries work
 * ("*" at the end of a query matches any suffix).
 * The static methods act on the shared default storage, the one {@link HighwayCore#getStorage()} returns.
 */
public class KeyValueStorage extends SQLiteOpenHelper {

    private static final String TAG = "DRALATEC KeyValueStorage";
    private static final String TABLE = "kv";

    /**
     * Differs between databases, because the database name is part of the seed.
     */
    private final SecretKeySpec secret;

    public KeyValueStorage(Context context, String dbName) {
        super(context, dbName, null, 1);
        secret = new SecretKeySpec(digest(context.getPackageName() + dbName), "AES");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (key TEXT PRIMARY KEY, value TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public static String getValue(String key) {
        return HighwayCore.getInstance().getStorage().get(key);
    }

    public static void setValue(String key, String value) {
        HighwayCore.getInstance().getStorage().put(key, value);
    }

    public static Map<String, String> getNonEncryptedQueryValues(String query) {
        // A limit of -1 means no LIMIT clause, so every matching row is returned.
        return HighwayCore.getInstance().getStorage().getForNonEncryptedQuery(query, -1);
    }

    public static void deleteNonEncryptedKeyValue(String key) {
        HighwayCore.getInstance().getStorage().removeForNonEncryptedKey(key);
    }

    public void put(String key, String value) {
        // Only the key is encrypted here; putForNonEncryptedKey then encrypts the value.
        putForNonEncryptedKey(crypt(Cipher.ENCRYPT_MODE, key), value);
    }

    public String get(String key) {
        Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"value"}, "key = ?",
                new String[]{crypt(Cipher.ENCRYPT_MODE, key)}, null, null, null);
        try {
            // null when no row matches, and also when the stored value can't be decrypted.
            return cursor.moveToFirst() ? crypt(Cipher.DECRYPT_MODE, cursor.getString(0)) : null;
        } finally {
            cursor.close();
        }
    }

    public void remove(String key) {
        removeForNonEncryptedKey(crypt(Cipher.ENCRYPT_MODE, key));
    }

    public void putForNonEncryptedKey(String key, String value) {
        ContentValues row = new ContentValues();
        row.put("key", key);
        row.put("value", crypt(Cipher.ENCRYPT_MODE, value));
        // replace inserts a new row or overwrites the one with the same key.
        getWritableDatabase().replace(TABLE, null, row);
    }

    public void removeForNonEncryptedKey(String key) {
        getWritableDatabase().delete(TABLE, "key = ?", new String[]{key});
    }

    public int countForNonEncryptedQuery(String query) {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + TABLE + " WHERE key LIKE ? ESCAPE '\\'",
                new String[]{toLike(query)});
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    public HashMap<String, String> getForNonEncryptedQuery(String query, int limit) {
        HashMap<String, String> result = new HashMap<String, String>();
        Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"key", "value"}, "key LIKE ? ESCAPE '\\'",
                new String[]{toLike(query)}, null, null, null, limit > 0 ? String.valueOf(limit) : null);
        try {
            while (cursor.moveToNext()) {
                result.put(cursor.getString(0), crypt(Cipher.DECRYPT_MODE, cursor.getString(1)));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    private static String toLike(String query) {
        // The backslash is escaped first so the escapes added after it aren't doubled. Only a
        // final "*" becomes "%". For example, "a_b*" gives "a\_b%", which matches keys starting
        // with "a_b", while "x*y" matches only the literal key "x*y".
        String escaped = query.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
        return escaped.endsWith("*") ? escaped.substring(0, escaped.length() - 1) + "%" : escaped;
    }

    private static byte[] digest(String seed) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8"));
            // The first 16 bytes of the SHA-256 hash form a 128-bit AES key.
            byte[] key = new byte[16];
            System.arraycopy(hash, 0, key, 0, key.length);
            return key;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String crypt(int mode, String text) {
        // A null input stays null, so an absent value reads back as null.
        if (text == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, secret);
            if (mode == Cipher.ENCRYPT_MODE) {
                // NO_WRAP keeps the output on one line, so equal inputs give identical stored key
                // strings.
                return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
            }
            return new String(cipher.doFinal(Base64.decode(text, Base64.NO_WRAP)), "UTF-8");
        } catch (Exception e) {
            HighwayLogUtils.LogError(TAG, "Couldn't " + (mode == Cipher.ENCRYPT_MODE ? "encrypt" : "decrypt") + ": " + e.getMessage());
            // Every cipher or encoding failure is logged and turned into null rather than thrown.
            return null;
        }
    }
}
