package org.changs.spprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.Arrays;
import java.util.Map;

/**
 * Stand-in for the content provider of the spprovider library (org.changs.spprovider), which no
 * reachable registry serves. Written from the app's calls, not from the library. Keeps string
 * values in its own SharedPreferences. query returns rows with the columns KEY and VALUE: the
 * keys named in selectionArgs, or all stored keys when selectionArgs is null. update stores
 * every key of the ContentValues.
 */
public class SpContentProvider extends ContentProvider {

    public static final String KEY = "key";
    public static final String VALUE = "value";

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences("spprovider", Context.MODE_PRIVATE);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{KEY, VALUE});
        Map<String, ?> all = prefs().getAll();
        for (String key : selectionArgs != null ? Arrays.asList(selectionArgs) : all.keySet())
            if (all.containsKey(key)) cursor.addRow(new Object[]{key, all.get(key)});
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SharedPreferences.Editor editor = prefs().edit();
        for (String key : values.keySet()) editor.putString(key, values.getAsString(key));
        editor.commit();
        return values.size();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
