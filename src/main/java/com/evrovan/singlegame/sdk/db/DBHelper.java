/*
 * Creates and upgrades the SDK's SQLite database sogou_game_sdk.db at schema version 2, which
 * holds one table of download records keyed by appId. getDbHelper hands out one shared instance.
 * SQLiteOpenHelper calls onCreate or onUpgrade when the database is first opened.
 */
package com.evrovan.singlegame.sdk.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evrovan.singlegame.sdk.SogouGamePlatform;

public class DBHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "sogou_game_sdk.db";
    private static final int DB_VERSION = 2;
    /**
     * Evaluated when the class loads, so SogouGamePlatform must already return an application
     * context before DBHelper is first touched.
     */
    private static String DB_PATH = SogouGamePlatform.getInstance().getApplicationContext().getFilesDir().getParent()
            .concat("/databases/");
    private static DBHelper instance;

    public DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Builds the shared helper on the first call, using that call's context; contexts passed on
     * later calls are ignored.
     */
    public static DBHelper getDbHelper(Context context) {
        if (instance == null) {
            instance = new DBHelper(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS `sdk_download_apk` (\n  `appId` text primary key not null,\n  `name` text,\n  `packageName` text,\n  `size` long,\n  `downloadUrl` text,\n  `icon` text,\n  `category` text,\n  `progress` float, \n  `endPostion` long, \n  `status` integer, \n  `downloadConfig` integer, \n  `etag` text \n)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Databases older than version 2 run the drop statement from SQL and then get the same
        // table that onCreate makes. From version 2 on, nothing changes.
        if (oldVersion < 2) {
            db.execSQL(SQL.DROP_GAME_TABLE_SQL.toString());
            db.execSQL("CREATE TABLE IF NOT EXISTS `sdk_download_apk` (\n  `appId` text primary key not null,\n  `name` text,\n  `packageName` text,\n  `size` long,\n  `downloadUrl` text,\n  `icon` text,\n  `category` text,\n  `progress` float, \n  `endPostion` long, \n  `status` integer, \n  `downloadConfig` integer, \n  `etag` text \n)");
        }
    }
}
