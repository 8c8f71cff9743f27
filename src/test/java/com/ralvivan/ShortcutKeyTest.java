package com.ralvivan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.os.Looper;

import com.ralvivan.support.openapi.StKeyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShortcutKeyTest {
    @Test
    public void keyBroadcastArrivesAsDownAndUpWithItsCode() {
        final List<String> keys = new ArrayList<String>();
        StKeyManager.ShortcutKeyMonitor monitor = StKeyManager.getInstanceOfShortcutKeyMonitor(StKeyManager.ShortcutKey.F1);
        // before its reset a monitor has nothing to listen with
        assertFalse(monitor.isListening());
        assertFalse(monitor.startListen());
        monitor.reset(RuntimeEnvironment.getApplication(), new StKeyManager.ShortcutKeyMonitor.ShortcutKeyListener.ShortcutKeyListenerHelper() {
            @Override
            public void onKeyDown(int sequence, int keyCode, int repeatCount, int metaState, boolean monitorState) {
                keys.add("down " + keyCode);
            }

            @Override
            public void onKeyUp(int sequence, int keyCode, int repeatCount, int metaState, boolean monitorState) {
                keys.add("up " + keyCode);
            }
        }, null);
        monitor.startListen();
        for (int action = 0; action <= 1; action++)
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.ralvivan.intent.action.broadcast.keyevent.f1")
                    .putExtra("keyCode", 131).putExtra("action", action));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[down 131, up 131]", keys.toString());
    }
}
