package com.calbelix.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.calbelix.stubs.CryptoProvider;

import java.security.Security;

import org.junit.BeforeClass;
import org.junit.Test;

public class CryptoUtilTest {

    @BeforeClass
    public static void hostProvidesCrypto() {
        Security.addProvider(new CryptoProvider());
    }

    @Test
    public void decryptsWhatItEncrypted() throws Exception {
        String hex = CryptoUtil.encrypt("13800138000", "account=demo;password=secret");
        assertNotEquals(CryptoUtil.encodeToHex("account=demo;password=secret"), hex);
        assertEquals("account=demo;password=secret", CryptoUtil.decrypt("13800138000", hex));
    }
}
