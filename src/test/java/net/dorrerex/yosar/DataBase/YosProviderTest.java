/*
 * Robolectric tests call the app's ContentResolver with
 * YosContract.VideoStartPositions.CONTENT_URI, so each insert, query, update and delete is served
 * by the provider. position builds the video_id and video_position values, allowing nulls so that
 * rejection can be tested, and positionOf reads one video's position back. The first test covers
 * the row life cycle, and the second covers the calls the provider must refuse.
 */
package net.dorrerex.yosar.DataBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The video resume positions, through the provider that the manifest registers. */
@RunWith(RobolectricTestRunner.class)
public class YosProviderTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    private final Uri table = YosContract.VideoStartPositions.CONTENT_URI;

    private static ContentValues position(Integer videoId, Long position) {
        ContentValues values = new ContentValues();
        values.put("video_id", videoId);
        values.put("video_position", position);
        return values;
    }

    private long positionOf(int videoId) {
        try (Cursor cursor = resolver.query(table, new String[]{"video_position"}, "video_id=?",
                new String[]{String.valueOf(videoId)}, null)) {
            // moveToFirst is false on an empty cursor, so a video with no row gives -1.
            return cursor.moveToFirst() ? cursor.getLong(0) : -1;
        }
    }

    @Test
    public void insertUpdateQueryAndDeleteAPosition() {
        Uri row = resolver.insert(table, position(7, 1500L));
        Uri other = resolver.insert(table, position(8, 10L));
        assertEquals(1500L, positionOf(7));

        // Updating through the row Uri changes only that row: the count is 1, and video 8 keeps
        // its 10.
        assertEquals(1, resolver.update(row, position(7, 4200L), null, null));
        assertEquals(4200L, positionOf(7));
        assertEquals(10L, positionOf(8));

        // A query on a row Uri returns just that one row.
        try (Cursor cursor = resolver.query(row, null, null, null, null)) {
            assertEquals(1, cursor.getCount());
        }
        assertEquals(1, resolver.delete(row, null, null));
        assertEquals(-1L, positionOf(7));
        // Row ids are not reused: if videos 7 and 8 got ids 4 and 5, the new insert gets 6 even
        // though 4 is free.
        assertEquals(ContentUris.parseId(other) + 1, ContentUris.parseId(resolver.insert(table, position(7, 1L))));
    }

    @Test
    public void refusesUnknownUrisAndMissingValues() {
        // A path under the authority that the provider does not match makes query throw
        // IllegalArgumentException.
        Uri unknown = Uri.withAppendedPath(YosContract.AUTHORITY_URI, "lessons");
        assertThrows(IllegalArgumentException.class, () -> resolver.query(unknown, null, null, null, null));
        // Insert accepts only the table Uri, not a row Uri, and it needs both video_id and
        // video_position.
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(ContentUris.withAppendedId(table, 1), position(1, 1L)));
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(table, position(null, 1L)));
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(table, position(1, null)));
        // Update also rejects a null position, yet empty ContentValues change nothing and return 0
        // instead of throwing.
        assertThrows(IllegalArgumentException.class, () -> resolver.update(table, position(1, null), null, null));
        assertEquals(0, resolver.update(table, new ContentValues(), null, null));
    }
}
