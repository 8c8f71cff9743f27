package com.calbelix.storage;

import static org.junit.Assert.assertEquals;

import android.os.Environment;

import com.calbelix.mobileiq.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileStorageTest {

    @Test
    public void withoutAStorageCardTheAppsOwnFilesKeepTheText() throws Exception {
        TestApp.start().stop();
        assertEquals(Environment.MEDIA_REMOVED, Environment.getExternalStorageState());
        String file = FileStorage.getLogDirPath() + "/speedtest.txt";
        assertEquals(FileStorage.RESULT_SUCCESS, FileStorage.saveBytes(file, "12 Mbit/s\nloss 0".getBytes()));
        assertEquals("12 Mbit/s\nloss 0", FileStorage.readFileText(file));
    }
}
