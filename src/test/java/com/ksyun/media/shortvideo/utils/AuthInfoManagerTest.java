/*
 * Checks that AuthInfoManager refuses tokens it cannot verify, and that RsaCipher encrypts,
 * decrypts and parses auth text in both key directions. Keys are generated fresh and passed as
 * Base64 of their encoded form. signedToken encrypts a text with the private key so that it can be
 * read back with the public one.
 */
package com.ksyun.media.shortvideo.utils;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class AuthInfoManagerTest {
    private static KeyPair keyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    private static String b64(byte[] key) {
        return Base64.encodeToString(key, Base64.NO_WRAP);
    }

    private static String signedToken(KeyPair pair, String text) {
        // Newlines are stripped so the token is one unbroken Base64 string.
        return RsaCipher.encryptWithPrivateKey(text, b64(pair.getPrivate().getEncoded())).replace("\n", "");
    }

    @Test
    public void everyTokenIsRefusedWithoutTheKey() throws Exception {
        String json = "{\"channel\":\"KSYMediaEditorKit\",\"ak\":\"a\",\"pkg\":\"*\",\"plat\":\"*\","
                + "\"exp\":\"29991231\",\"fea\":\"63\"}";
        // The tokens are empty, malformed, and well formed but signed with the test's own key.
        // Each must leave the manager unauthorised, with no feature and an empty expiry.
        String[] tokens = {"", "not a token", signedToken(keyPair(), json)};
        // A 1024-bit key gives a 128-byte block, which Base64 writes as 172 characters, so the
        // token is a single block.
        assertEquals(172, tokens[2].length());
        for (String token : tokens) {
            // The manager is a singleton, so each token replaces the state left by the one before.
            AuthInfoManager manager = AuthInfoManager.getInstance();
            manager.setAuthInfo(token);
            manager.checkAuth();
            assertFalse(manager.getAuthState());
            assertFalse(manager.checkAuthFeature(AuthInfoManager.FEA_TRANSITION));
            assertEquals("", manager.getAuthExpiredData());
        }
    }

    @Test
    public void rsaRoundTripsAndParsesAuthText() throws Exception {
        KeyPair pair = keyPair();
        String pub = b64(pair.getPublic().getEncoded());
        String priv = b64(pair.getPrivate().getEncoded());

        String secret = RsaCipher.encryptWithPublicKey("hello", pub);
        assertEquals("hello", RsaCipher.decryptWithPrivateKey(secret, priv));

        // An empty exp and a missing fea fall back to the defaults.
        String json = "{\"channel\":\"c\",\"ak\":\"k\",\"pkg\":\"p\",\"plat\":\"Android\",\"exp\":\"\"}";
        RsaCipher.AuthInfo info = RsaCipher.parseAuthInfoOrJson(signedToken(pair, json), pub);
        assertEquals("c", info.channel);
        assertEquals("Android", info.plat);
        assertEquals(RsaCipher.DEFAULT_EXPIRE, info.exp);
        assertEquals(RsaCipher.DEFAULT_FEATURE, info.fea);

        // Besides JSON, a dash-separated text of three parts is parsed, with the third part read
        // as pkg. Four parts, or a token with an extra character, give null.
        RsaCipher.AuthInfo dashed = RsaCipher.parseAuthInfoOrJson(signedToken(pair, "c-k-p"), pub);
        assertEquals("p", dashed.pkg);
        assertNull(RsaCipher.parseAuthInfoOrJson(signedToken(pair, "c-k-p-x"), pub));
        assertNull(RsaCipher.parseAuthInfoOrJson(signedToken(pair, "c-k-p") + "x", pub));

        // parseAuthInfo takes the opposite direction: text encrypted with the public key is read
        // with the private one.
        RsaCipher.AuthInfo fromPrivate = RsaCipher.parseAuthInfo(RsaCipher.encryptWithPublicKey("c-k-p", pub), priv);
        assertEquals("k", fromPrivate.ak);
    }
}
