package com.calbelix.log.file;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void logsWithoutAFileAndWritesEachLevelOnceOneOpens() throws Exception {
        Logger logger = Logger.getInstance();
        logger.setWriter(null);
        Logger.info("Net", "no file yet");
        logger.setLogPath(new File(dir.getRoot(), "missing/mobileiq.log").getPath());
        Logger.reopen();
        Logger.error("Net", "file could not be opened");

        File log = new File(dir.getRoot(), "mobileiq.log");
        logger.setLogPath(log.getPath());
        Logger.reopen();
        Logger.d("Net", "started");
        Logger.warn("Net", "slow");
        Logger.e("Net", "lost");
        assertEquals("[DEBUG] Net::started\n[WARN] Net::slow\n[ERROR] Net::lost\n",
                new String(Files.readAllBytes(log.toPath()), "UTF-8"));
        logger.setWriter(null);
    }
}
