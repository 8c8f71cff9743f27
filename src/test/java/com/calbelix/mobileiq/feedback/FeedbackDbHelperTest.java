package com.calbelix.mobileiq.feedback;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FeedbackDbHelperTest {

    @Test
    public void createsFeedbackTableWithUnreadDefault() {
        SQLiteDatabase db = new FeedbackDbHelper(RuntimeEnvironment.getApplication(), "feedback.db").getWritableDatabase();
        ContentValues row = new ContentValues();
        row.put(FeedbackDbHelper.colMsgId, 7);
        row.put(FeedbackDbHelper.colMessage, "no signal");
        db.insert("feedback", null, row);
        Cursor c = db.rawQuery("SELECT " + FeedbackDbHelper.colMessage + ", " + FeedbackDbHelper.colHasRead
                + " FROM feedback WHERE " + FeedbackDbHelper.colMsgId + " = ?", new String[] {"7"});
        c.moveToFirst();
        assertEquals("no signal", c.getString(0));
        assertEquals(0, c.getInt(1));
        c.close();
    }
}
