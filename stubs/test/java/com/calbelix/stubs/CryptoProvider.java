package com.calbelix.stubs;

import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;

/**
 * Stand-in for the security provider "Crypto" that older Android hosts carried and that
 * com.calbelix.crypto.CryptoUtil asks for its SHA1PRNG. The host registers it
 * (Security.addProvider); its SHA1PRNG hands on to the JDK's, which, seeded before first use,
 * gives the same bytes for the same seed.
 */
public class CryptoProvider extends Provider {

    public CryptoProvider() {
        super("Crypto", 1.0, "SHA1PRNG of the Crypto provider (stand-in)");
        put("SecureRandom.SHA1PRNG", Sha1Prng.class.getName());
    }

    public static class Sha1Prng extends SecureRandomSpi {
        private final SecureRandom random;

        public Sha1Prng() throws GeneralSecurityException {
            random = SecureRandom.getInstance("SHA1PRNG", "SUN");
        }

        @Override
        protected void engineSetSeed(byte[] seed) {
            random.setSeed(seed);
        }

        @Override
        protected void engineNextBytes(byte[] bytes) {
            random.nextBytes(bytes);
        }

        @Override
        protected byte[] engineGenerateSeed(int numBytes) {
            return random.generateSeed(numBytes);
        }
    }
}
