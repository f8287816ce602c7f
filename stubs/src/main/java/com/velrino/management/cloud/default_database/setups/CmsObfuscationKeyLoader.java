/*
 * Stand-in for the management server's host type: not part of the upgrade plug-ins.
 */
package com.velrino.management.cloud.default_database.setups;

import com.velrino.management.fixture_is.loaders.FixtureLoader;

import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.KeyGenerator;

/**
 * Fixture loader that makes a new key for hiding cloud connection values (a random AES key, as Base64
 * text) and hands it back by getPrivateKey; this stand-in stores no key object, whatever the flag.
 */
public class CmsObfuscationKeyLoader implements FixtureLoader {

    private final boolean dontLoadInUpgradeSetup;
    private String privateKey;

    public CmsObfuscationKeyLoader(boolean dontLoadInUpgradeSetup) {
        this.dontLoadInUpgradeSetup = dontLoadInUpgradeSetup;
    }

    @Override
    public void load() {
        try {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(128);
            privateKey = Base64.getEncoder().encodeToString(generator.generateKey().getEncoded());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getPrivateKey() {
        return privateKey;
    }
}
