package org.changs.spprovider;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for SpProvider of the spprovider library (org.changs.spprovider), which no reachable
 * registry serves. Written from the app's calls, not from the library. Reads string values from
 * the SpContentProvider at a content URI and writes them back through update; the cursor shape
 * is SpContentProvider's (key, value).
 */
public class SpProvider {

    private final Context context;
    private final Uri uri;
    private final Map<String, String> values = new HashMap<>();

    /**
     * Reads the given keys once. A URI that no provider serves reads as empty.
     */
    public SpProvider(Context context, Uri uri, String... keys) {
        this.context = context;
        this.uri = uri;
        if (keys.length == 0) return;
        Cursor cursor = context.getContentResolver().query(uri, null, null, keys, null);
        if (cursor == null) return;
        while (cursor.moveToNext()) values.put(cursor.getString(0), cursor.getString(1));
        cursor.close();
    }

    public String getString(String key, String defValue) {
        String value = values.get(key);
        return value != null ? value : defValue;
    }

    public SharedPreferences.Editor edit() {
        return new Editor();
    }

    private class Editor implements SharedPreferences.Editor {

        private final ContentValues changes = new ContentValues();

        @Override
        public SharedPreferences.Editor putString(String key, String value) {
            changes.put(key, value);
            return this;
        }

        @Override
        public boolean commit() {
            context.getContentResolver().update(uri, changes, null, null);
            return true;
        }

        @Override
        public void apply() {
            commit();
        }

        @Override
        public SharedPreferences.Editor putStringSet(String key, Set<String> values) {
            throw new UnsupportedOperationException();
        }

        @Override
        public SharedPreferences.Editor putInt(String key, int value) {
            throw new UnsupportedOperationException();
        }

        @Override
        public SharedPreferences.Editor putLong(String key, long value) {
            throw new UnsupportedOperationException();
        }

        @Override
        public SharedPreferences.Editor putFloat(String key, float value) {
            throw new UnsupportedOperationException();
        }

        @Override
        public SharedPreferences.Editor putBoolean(String key, boolean value) {
            throw new UnsupportedOperationException();
        }

        @Override
        public SharedPreferences.Editor remove(String key) {
            throw new UnsupportedOperationException();
        }

        @Override
        public SharedPreferences.Editor clear() {
            throw new UnsupportedOperationException();
        }
    }
}
