/*
 * Defines the feedback table schema and version for SQLiteOpenHelper, creating the table on first
 * open and adding the has_read column when upgrading from version 1.
 */
package com.calbelix.mobileiq.feedback;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class FeedbackDbHelper extends SQLiteOpenHelper {

    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade with the old number on the next
     * open.
     */
    public static final int dbVersion = 2;

    public static final String colMsgId = "msgid";
    public static final String colMessage = "message";
    public static final String colSendTime = "sendtime";
    public static final String colReply = "reply";
    public static final String colReplyTime = "replytime";
    public static final String colHasRead = "has_read";
    public static final String colSelFlag = "selFlag";


    /**
     * has_read is not in this statement; onCreate adds it with the ALTER, so new and upgraded
     * databases end with the same columns.
     */
    private static final String createSql = "CREATE TABLE IF NOT EXISTS "
            + "feedback"
            + "("
            + "id" + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + colMsgId + " INTEGER,"
            + colMessage + " VARCHAR(200),"
            + colSendTime + " VARCHAR(20),"
            + colReply + " VARCHAR(200),"
            + colReplyTime + " VARCHAR(20), "
            + colSelFlag +" VARCHAR(2)"+ ")";

    /**
     * Existing rows get has_read 0 from the default.
     */
    private static final String addHasReadColumn_Sql = "ALTER TABLE " + "feedback" + " ADD COLUMN " + colHasRead + " SMALLINT DEFAULT 0";


    public FeedbackDbHelper(Context context, String name) {
        super(context, name, null, dbVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(createSql);
        db.execSQL(addHasReadColumn_Sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Only version 1 is handled; cases break rather than fall through, so a later version
        // needs its own case and a path from every older one.
        switch (oldVersion) {
            case 1:
                db.execSQL(addHasReadColumn_Sql);
                break;
            default:
                break;
        }
    }
}
