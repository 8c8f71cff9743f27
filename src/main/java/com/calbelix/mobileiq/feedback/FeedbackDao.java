/*
 * Reads and writes rows of the feedback table in feedback.db, mapping each row to a Feedback
 * object and back. The constructor opens one writable database through FeedbackDbHelper, which
 * creates or upgrades the schema on that first open, and every public method then shares that
 * handle. Writes go through private helpers that each wrap one statement in its own transaction,
 * and reads go through queryRecords and toFeedbackMessage. close releases the helper, which closes
 * the held database too.
 */
package com.calbelix.mobileiq.feedback;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calbelix.mobileiq.model.Feedback;
import com.calbelix.mobileiq.sdk.MobileIQManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 反馈消息表的数据库访问
 */

public class FeedbackDao {

    private FeedbackDbHelper dbHelper;
    private final SQLiteDatabase database;

    /**
     * getWritableDatabase runs FeedbackDbHelper.onCreate or onUpgrade as needed, so the table
     * exists before any method here runs.
     */
    public FeedbackDao(){
        this.dbHelper = new FeedbackDbHelper(MobileIQManager.getContext(), "feedback.db");
        database = dbHelper.getWritableDatabase();
    }


    /**
     * setTransactionSuccessful must come before endTransaction, or endTransaction rolls the change
     * back. Returns the number of rows changed, 0 when none match; deleteRecords and insertRecord
     * follow the same pattern.
     */
    private int updateRecords(final ContentValues values, String where, String[] whereArgs) {
        database.beginTransaction();
        int recordsUpdated = database.update("feedback", values, where, whereArgs);
        database.setTransactionSuccessful();
        database.endTransaction();
        return recordsUpdated;
    }

    private int deleteRecords(String where, String[] whereArgs) {
        database.beginTransaction();
        int recordsDeleted = database.delete("feedback", where, whereArgs);
        database.setTransactionSuccessful();
        database.endTransaction();
        return recordsDeleted;
    }

    /**
     * SQLiteDatabase.insert returns the new row id, or -1 on error; the id column autoincrements.
     */
    private long insertRecord(final ContentValues values) {
        database.beginTransaction();
        long keyId = database.insert("feedback", null, values);
        database.setTransactionSuccessful();
        database.endTransaction();
        return keyId;
    }


    /**
     * A null columns argument selects all columns, which toFeedbackMessage relies on for every
     * getColumnIndex lookup.
     */
    private Cursor queryRecords(String[] columns, String where, String[] whereArgs, String orderBy){
        return database.query("feedback", columns, where, whereArgs, null, null, orderBy);
    }

    /**
     * Walks the cursor from its current position to the end; the caller owns the cursor and closes
     * it.
     */
    private List<Feedback> readMessages(Cursor cursor){
        List<Feedback> list = new ArrayList<>();
        while(cursor.moveToNext()){
            Feedback message = toFeedbackMessage(cursor);
            list.add(message);
        }

        return list;
    }

    /**
     * Puts all seven columns except id, so inserts let SQLite assign id and updates overwrite
     * every other field, msgid included.
     */
    private ContentValues toContentValues(Feedback message){
        ContentValues values = new ContentValues();
        values.put(FeedbackDbHelper.colMsgId, message.getMsgId());
        values.put(FeedbackDbHelper.colMessage, message.getMessage());
        values.put(FeedbackDbHelper.colSendTime, message.getSendTime());
        values.put(FeedbackDbHelper.colReply, message.getReply());
        values.put(FeedbackDbHelper.colReplyTime, message.getReplyTime());
        values.put(FeedbackDbHelper.colHasRead, message.getHasRead());
        values.put(FeedbackDbHelper.colSelFlag, message.getSelFlag());

        return values;
    }

    /**
     * getColumnIndex returns -1 for a column not in the result, so the cursor must include all
     * eight columns read here.
     */
    private Feedback toFeedbackMessage(Cursor cursor) {
        Feedback message = new Feedback();
        message.setId(cursor.getString(cursor.getColumnIndex("id")));
        message.setMsgId(cursor.getString(cursor.getColumnIndex(FeedbackDbHelper.colMsgId)));
        message.setMessage(cursor.getString(cursor.getColumnIndex(FeedbackDbHelper.colMessage)));
        message.setSendTime(cursor.getString(cursor.getColumnIndex(FeedbackDbHelper.colSendTime)));
        message.setReply(cursor.getString(cursor.getColumnIndex(FeedbackDbHelper.colReply)));
        message.setReplyTime(cursor.getString(cursor.getColumnIndex(FeedbackDbHelper.colReplyTime)));
        message.setHasRead(cursor.getString(cursor.getColumnIndex(FeedbackDbHelper.colHasRead)));
        message.setSelFlag(cursor.getString(cursor.getColumnIndex(FeedbackDbHelper.colSelFlag)));
        return message;
    }

    public int deleteByMsgId(String msgId) {

        // SQLite column names are case-insensitive, so msgId here matches the msgid column. The
        // column has INTEGER affinity, so a numeric text argument such as "42" compares equal to a
        // stored 42.
        final String where = "msgId=?";
        final String[] whereArgs = {msgId};

        int rowsDeleted = deleteRecords(where, whereArgs);

        return rowsDeleted;
    }


    /**
     * Returns how many rows matched; several rows can share a msgid because the column is not
     * unique, and all of them are overwritten.
     */
    public int updateByMsgId(String msgId, Feedback message) {

        final String where = "msgId = ?";
        final String[] whereArgs = {msgId};

        int rowsUpdated = updateRecords(toContentValues(message), where, whereArgs);

        return rowsUpdated;
    }


    public long insertMessage(Feedback message){
        final ContentValues values = toContentValues(message);
        return insertRecord(values);
    }

    public List<Feedback> queryAll() {

        // sendtime is text, so desc sorts by string comparison: with fixed-width timestamps that
        // is newest first, but "9" sorts above "10".
        Cursor cursor = queryRecords(null, null, null, " sendTime desc ");

        List<Feedback> list = readMessages(cursor);

        cursor.close();
        return list;
    }

    /**
     * Returns the first matching row, or null if none; with duplicate msgids, which row comes
     * first is not defined since no order is given.
     */
    public Feedback  queryByMsgId(String msgId){
        Feedback ons=null;

        final String[] whereArgs = {msgId};

        Cursor cursor = queryRecords(null, "msgId = ?", whereArgs, null);
        if(cursor.moveToNext()){
            ons =  toFeedbackMessage(cursor);
        }
        cursor.close();

        return ons;
    }

    public void close(){
        if (dbHelper!=null){
            dbHelper.close();
        }
    }
}
