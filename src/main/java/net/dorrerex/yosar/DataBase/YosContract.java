package net.dorrerex.yosar.DataBase;

import android.net.Uri;
import android.provider.BaseColumns;

public final class YosContract {

    // AUTHORITY is a way of identifying a content provider, it's a name you can give to your provider
    private static final String AUTHORITY = "net.dorrerex.yosar";
    /**
     * This authority must match the one the provider is registered under. YosProvider builds its
     * UriMatcher from it.
     */
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

    public static final class VideoStartPositions implements BaseColumns {
        /**
         * This is the table URI that YosProvider matches as VIDEO. Appending an id gives the
         * VIDEO_ID form.
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "videos_startPositions");
    }

}
