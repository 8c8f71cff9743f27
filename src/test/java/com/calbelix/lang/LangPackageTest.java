package com.calbelix.lang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LangPackageTest {

    @Test
    public void answersADottedKeyFromItsAsset() {
        LangPackage lang = new LangPackage();
        lang.load(RuntimeEnvironment.getApplication());
        assertEquals("网络异常", lang.getString("Lang.NetClient.networkException"));
        assertEquals("服务器地址不存在(404)", lang.getString("Lang.HttpError.404"));
        assertNull(lang.getString("Lang.NetClient.noSuchKey"));
    }
}
