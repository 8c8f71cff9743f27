package com.calbelix.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.SmsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class SmsUtilTest {

    private static String text(int length) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < length; i++) b.append((char) ('a' + i % 26));
        return b.toString();
    }

    private ShadowSmsManager.TextSmsParams send(String message) throws Exception {
        assertTrue(new SmsUtil().sendMessage("10086", message, null));
        return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    }

    @Test
    public void shortTextGoesAsOneFramedPart() throws Exception {
        ShadowSmsManager.TextSmsParams sms = send("slow network");
        assertEquals("10086", sms.getDestinationAddress());
        assertEquals("+@500101slow network", sms.getText());
    }

    @Test
    public void longTextGoesAsNumbered130CharacterParts() throws Exception {
        String message = text(300);
        // counter starts at 10 and is incremented before the first send
        assertEquals("+@110303" + message.substring(260), send(message).getText());
    }

    @Test
    public void exactMultipleOf130SendsNoEmptyPart() throws Exception {
        String message = text(260);
        assertEquals("+@110202" + message.substring(130), send(message).getText());
    }

    @Test(expected = SmsUtil.SmsException.class)
    public void emptyTextIsRefused() throws Exception {
        new SmsUtil().sendMessage("10086", "", null);
    }
}
