package com.evdatec.heights;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the device's media store in tests: its pictures are the files in PATHS, the
 * content id of each being its place in the list plus one.
 */
public class MediaStoreProvider extends ContentProvider {

    public static final List<String> PATHS = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(projection);
        String last = uri.getLastPathSegment();
        for (int i = 0; i < PATHS.size(); i++) {
            // A numeric last segment selects a single row: ".../media/2" with three paths returns
            // only the second; any other last segment returns every path.
            if (!last.matches("\\d+") || Integer.parseInt(last) == i + 1) {
                Object[] row = new Object[projection.length];
                for (int c = 0; c < projection.length; c++) {
                    // Columns are filled by name: _data gets the path, mime_type gets image/jpeg,
                    // and any other column, such as _id, gets the id i + 1 as a string.
                    row[c] = projection[c].equals("_data") ? PATHS.get(i)
                            : projection[c].equals("mime_type") ? "image/jpeg" : String.valueOf(i + 1);
                }
                cursor.addRow(row);
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
