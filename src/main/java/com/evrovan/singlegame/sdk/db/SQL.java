package com.evrovan.singlegame.sdk.db;

/**
 * SQL statements used by DBHelper.
 */
public class SQL {

    /**
     * Drops the download table that DBHelper.onCreate makes, so onUpgrade can build it again.
     */
    public static final String DROP_GAME_TABLE_SQL = "DROP TABLE IF EXISTS `sdk_download_apk`";
}
