/*
 * Opens the SQLite file "yosTek.db" at schema version 1. On first creation it builds one table
 * whose rows hold an auto-increment _id plus non-null video_id and video_position integers;
 * upgrades change nothing.
 */
package net.dorrerex.yosar.DataBase;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class YosDatabaseHelper extends SQLiteOpenHelper {

    private static final String TABLE_CREATE = "CREATE TABLE " +
            "videos_startPositions" +
            " (" +
            "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "video_id" + " INTEGER NOT NULL, " +
            "video_position" + " INTEGER NOT NULL" +
            ");";


    public YosDatabaseHelper(Context context) {
        super(context, "yosTek.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(TABLE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }


}
