/*
 * Serves the videos_startPositions table through the ContentProvider interface, using a UriMatcher
 * to tell the whole-table URI from a single-row URI that ends in a numeric _id. Each operation
 * matches the URI, gets the database from the helper created in onCreate, and runs the SQL; a row
 * URI replaces any caller selection with its id. Queries register the URI on the returned cursor,
 * and each insert, update or delete that changes rows calls notifyChange on that URI so observing
 * cursors see fresh data. Unknown URIs throw instead of returning empty results.
 */
package net.dorrerex.yosar.DataBase;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

public class YosProvider extends ContentProvider {


    public static final String TAG = YosProvider.class.getSimpleName();

    /**
     * Built once when the class loads; match() returns VIDEO or VIDEO_ID, or NO_MATCH (-1) for
     * anything else.
     */
    private static final UriMatcher URI_MATCHER = buildUriMatcher();

    // used to match against the UriMatcher
    private static final int VIDEO = 100;
    private static final int VIDEO_ID = 101;

    private static UriMatcher buildUriMatcher() {
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Taken from the contract's URI so the matcher and the published content URIs share one
        // authority.
        final String authority = YosContract.AUTHORITY_URI.getAuthority();

        matcher.addURI(authority, "videos_startPositions", VIDEO);
        // "videos_startPositions/#" matches "videos_startPositions/182"
        matcher.addURI(authority, "videos_startPositions/#", VIDEO_ID);

        return matcher;
    }

    private YosDatabaseHelper dbHelper;

    @Override
    public boolean onCreate() {
        // Creating the helper does not open the file; the database is opened lazily on the first
        // getReadableDatabase or getWritableDatabase call.
        dbHelper = new YosDatabaseHelper(getContext());
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection,
                        String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        final int match = URI_MATCHER.match(uri);
        Cursor cursor;
        switch (match) {
            case VIDEO:
                cursor = db.query(
                        "videos_startPositions",   // The table to query
                        projection,        // The columns to return from the query
                        selection,            // The columns for the where clause
                        selectionArgs,        // The values for the where clause
                        null,                // don't group the rows
                        null,                // don't filter by row groups
                        sortOrder
                );
                break;
            // The caller's selection and args are ignored here; for example,
            // ".../videos_startPositions/182" queries "_id=?" with ["182"].
            case VIDEO_ID:
                cursor = db.query(
                        "videos_startPositions", projection,
                        "_id=?",
                        new String[]{String.valueOf(ContentUris.parseId(uri))},
                        null,
                        null,
                        sortOrder);
                break;
            default:
                throw new IllegalArgumentException("Cannot query unknown URI " + uri);
        }
        // tells the Cursor what Uri to watch, so it knows when its source data changes
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        final int MATCH = URI_MATCHER.match(uri);
        switch (MATCH) {
            case VIDEO:
                // Only the table URI accepts inserts; a row URI falls through to the exception.
                return insertVideoPosition(uri, values);
            default:
                throw new IllegalArgumentException("Insertion is not supported for " + uri);
        }
    }


    private Uri insertVideoPosition(Uri uri, ContentValues values) {
        // getAsInteger and getAsLong return null both when the key is absent and when its value
        // cannot be converted, so both columns are mandatory.
        if (values.getAsInteger("video_id") == null) {
            throw new IllegalArgumentException("video requires an Id");
        }
        if (values.getAsLong("video_position") == null) {
            throw new IllegalArgumentException("video requires a position");
        }
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        long id = db.insert("videos_startPositions", null, values);
        // db.insert reports failure as -1; the caller then gets null and no change is announced.
        if (id == -1) {
            Log.e(TAG, "Failed to insert row for " + uri);
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        // A new row with id 7 yields the inserted-into URI followed by "/7".
        return ContentUris.withAppendedId(uri, id);
    }


    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final int match = URI_MATCHER.match(uri);
        switch (match) {
            case VIDEO:
                return updateVideoPosition(uri, values, selection, selectionArgs);
            case VIDEO_ID:
                // As in query, the id from the URI overrides whatever selection the caller passed.
                selection = "_id=?";
                selectionArgs = new String[]{String.valueOf(ContentUris.parseId(uri))};
                return updateVideoPosition(uri, values, selection, selectionArgs);
            default:
                throw new IllegalArgumentException("Update is not supported for " + uri);
        }
    }


    private int updateVideoPosition(Uri uri, ContentValues values,
                                    String selection, String[] selectionArgs) {

        // Unlike insert, only keys that are present are checked, so partial updates of a single
        // column are allowed.
        if(values.containsKey("video_id")){
            if (values.getAsInteger("video_id") == null) {
                throw new IllegalArgumentException("video requires an Id");
            }
        }

        if(values.containsKey("video_position")){
            if (values.getAsLong("video_position") == null) {
                throw new IllegalArgumentException("video requires a position");
            }
        }

        // Empty values return 0 without opening the database for writing.
        if (values.size() == 0) {
            return 0;
        }
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        int rowsUpdated = db.update("videos_startPositions", values, selection, selectionArgs);
        // Observers are notified only when at least one row actually changed.
        if (rowsUpdated != 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return rowsUpdated;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        int rowsDeleted = 0;
        final int MATCH = URI_MATCHER.match(uri);

        switch (MATCH) {
            case VIDEO:
                // A null selection on the table URI deletes every row.
                rowsDeleted = db.delete("videos_startPositions", selection, selectionArgs);
                break;
            case VIDEO_ID:
                selection = "_id=?";
                selectionArgs = new String[]{String.valueOf(ContentUris.parseId(uri))};
                rowsDeleted = db.delete("videos_startPositions", selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Deletion is not supported for " + uri);
        }

        if (rowsDeleted != 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return rowsDeleted;
    }

    @Override
    public String getType(Uri uri) {
        // Returns a directory MIME type for the table and an item type for a single row. An
        // unknown URI throws IllegalStateException, whereas the other operations throw
        // IllegalArgumentException.
        final int match = URI_MATCHER.match(uri);
        switch (match) {
            case VIDEO:
                return "vnd.android.cursor.dir/net.dorrerex.yosar/videos_startPositions";
            case VIDEO_ID:
                return "vnd.android.cursor.item/net.dorrerex.yosar/videos_startPositions";
            default:
                throw new IllegalStateException("Unknown URI " + uri + " with match " + match);
        }
    }

}
