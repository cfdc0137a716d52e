/*
 * Wraps RSA with PKCS#1 padding over Base64 text, and turns decrypted license text into an
 * AuthInfo record. Keys arrive as Base64 strings and are parsed on each call, as X.509 for public
 * keys and PKCS#8 for private ones. The encrypt and decrypt methods catch their exceptions, print
 * them and return null. parseAuthInfo decrypts with a private key and expects a dash-separated
 * form. parseAuthInfoOrJson decrypts with a public key in 172-character chunks and tries JSON
 * before falling back to the dash form. AuthInfo fields the input does not supply keep the
 * DEFAULT_ values.
 */
package com.ksyun.media.shortvideo.utils;

import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.json.JSONException;
import org.json.JSONObject;

class RsaCipher {
    private static final String RSA_ALGORITHM = "RSA";
    /**
     * Length of one Base64 chunk in decryptWithPublicKey: 172 characters are 43 four-character
     * groups, which decode to 128 bytes (42 full groups of 3 plus one padded group of 2), matching
     * the 128-byte read buffer used there.
     */
    private static final int ENCODED_BLOCK_LENGTH = 172;

    /**
     * Base64 text of an X.509-encoded public key, in the form parsePublicKey accepts.
     */
    public static final String PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDMWEKeQiYlkjHPlByIVlbqcYsH\n" +
            "lJ5SYkjXqVgvgqbSemloFDfySaYxsWnv8cyq9agYlb8PxjjQcWWqL06O5HKp1ced\n" +
            "bUbjlZ3mRb3qnkLH4j8QTQjyPW6F2nvWln6djF10b2RdGSsYZYqLEk1QkQk50QL1\n" +
            "gUiL8KtPiDReJet4uQIDAQAB";

    /**
     * JSON field names read by the AuthInfo(JSONObject) constructor.
     */
    public static String KEY_CHANNEL = "channel";
    public static String KEY_PLAT = "plat";
    public static String KEY_PKG = "pkg";
    public static String KEY_AK = "ak";
    public static String KEY_EXP = "exp";
    public static String KEY_FEA = "fea";

    /**
     * Starting values of the AuthInfo plat, exp and fea fields, kept when the input does not
     * replace them.
     */
    public static String DEFAULT_PLAT = "*";
    public static String DEFAULT_EXPIRE = "20201231";
    public static String DEFAULT_FEATURE = "0";

    /**
     * Decodes the Base64 text to X.509 bytes and builds a key for the given algorithm. Any failure
     * is thrown unchanged through rethrow, so checked exceptions escape without a throws clause
     * and land in the callers' catch blocks.
     */
    private static PublicKey parsePublicKey(String keyTypeAlg, String base64PublicKey) {
        try {
            byte[] buffer = Base64.decode(base64PublicKey, Base64.DEFAULT);
            KeySpec keySpec = new X509EncodedKeySpec(buffer);
            KeyFactory keyFactory = KeyFactory.getInstance(keyTypeAlg);

            return keyFactory.generatePublic(keySpec);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Same as parsePublicKey, but reads the bytes as a PKCS#8 private key.
     */
    private static PrivateKey parsePrivateKey(String keyTypeAlg, String base64PrivateKey) {
        try {
            byte[] buffer = Base64.decode(base64PrivateKey, Base64.DEFAULT);
            KeySpec keySpec = new PKCS8EncodedKeySpec(buffer);
            KeyFactory keyFactory = KeyFactory.getInstance(keyTypeAlg);

            return keyFactory.generatePrivate(keySpec);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Encrypts the UTF-8 bytes in a single doFinal call, so the whole input must fit in one PKCS#1
     * block (key size in bytes minus 11). A longer input, a null input or a bad key prints the
     * error and returns null.
     */
    public static String encryptWithPublicKey(String data, String publicKey) {
        try {
            PublicKey rsaPublicKey = parsePublicKey(RSA_ALGORITHM, publicKey);

            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, rsaPublicKey);

            byte[] result = cipher.doFinal(data.getBytes("UTF-8"));

            return new String(Base64.encode(result, Base64.DEFAULT));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same single-block encryption as encryptWithPublicKey but keyed with a PKCS#8 private key, so
     * the matching public key decrypts the result.
     */
    public static String encryptWithPrivateKey(String data, String privateKey) {
        try {
            PrivateKey rsaPrivateKey = parsePrivateKey(RSA_ALGORITHM, privateKey);

            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, rsaPrivateKey);

            byte[] result = cipher.doFinal(data.getBytes("UTF-8"));

            return new String(Base64.encode(result, Base64.DEFAULT));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Splits the Base64 text into 172-character chunks, decodes each one to 128 bytes, decrypts it
     * and joins the UTF-8 text of all chunks. A length that is not a multiple of 172 returns null:
     * 344 characters give two chunks, while 345 give null. An empty string passes the check with
     * zero chunks and returns an empty string.
     */
    public static String decryptWithPublicKey(String encodedData, String publicKey) {
        try {
            int totalSubStrings = encodedData.length() / ENCODED_BLOCK_LENGTH;
            if (encodedData.length() != totalSubStrings * ENCODED_BLOCK_LENGTH)
                return null;

            int startIndex = 0;
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < totalSubStrings; ++i, startIndex += ENCODED_BLOCK_LENGTH) {
                PublicKey rsaPublicKey = parsePublicKey(RSA_ALGORITHM, publicKey);

                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.DECRYPT_MODE, rsaPublicKey);

                InputStream inputStream = new ByteArrayInputStream(Base64.decode(encodedData.substring(startIndex, startIndex + ENCODED_BLOCK_LENGTH), Base64.DEFAULT));
                ByteArrayOutputStream writer = new ByteArrayOutputStream();

                byte[] buf = new byte[128];
                int bufl;

                // Each read takes up to 128 bytes and goes through its own doFinal; a
                // 172-character chunk decodes to 128 bytes, so one read covers it.
                while ((bufl = inputStream.read(buf)) != -1) {
                    byte[] block = null;

                    // A full read passes the buffer itself. A short read is copied into an array
                    // of exactly bufl bytes, because otherwise doFinal would also decrypt the
                    // stale bytes left at the end of the buffer.
                    if (buf.length == bufl) {
                        block = buf;
                    } else {
                        block = new byte[bufl];
                        for (int index = 0; index < bufl; index++) {
                            block[index] = buf[index];
                        }
                    }

                    writer.write(cipher.doFinal(block));
                }
                builder.append(new String(writer.toByteArray(), "utf-8"));
            }

            return builder.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Decodes the whole Base64 text at once, then decrypts it in 128-byte reads with one doFinal
     * per read and appends all the plaintext; a 256-byte input is two blocks. Any failure returns
     * null.
     */
    public static String decryptWithPrivateKey(String encodedData, String privateKey) {
        try {
            PrivateKey rsaPrivateKey = parsePrivateKey(RSA_ALGORITHM, privateKey);

            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, rsaPrivateKey);

            InputStream inputStream = new ByteArrayInputStream(Base64.decode(encodedData, Base64.DEFAULT));
            ByteArrayOutputStream writer = new ByteArrayOutputStream();

            byte[] buf = new byte[128];
            int bufl;

            while ((bufl = inputStream.read(buf)) != -1) {
                byte[] block = null;

                if (buf.length == bufl) {
                    block = buf;
                } else {
                    block = new byte[bufl];
                    for (int index = 0; index < bufl; index++) {
                        block[index] = buf[index];
                    }
                }

                writer.write(cipher.doFinal(block));
            }
            return new String(writer.toByteArray(), "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Expects plaintext of exactly three dash-separated parts, taken in order as channel, ak and
     * pkg; the other fields keep their defaults. "a-b-c" gives all three. "a-b-c-d" returns null,
     * and so does "a-b-", because String.split drops trailing empty strings.
     */
    public static AuthInfo parseAuthInfo(String encodedData, String privateKey) {
        String data = decryptWithPrivateKey(encodedData, privateKey);
        if (TextUtils.isEmpty(data)) {
            return null;
        }

        String[] parts = data.split("-");
        if (parts == null || parts.length != 3) {
            return null;
        }
        return new AuthInfo(parts[0], parts[1], parts[2]);
    }

    /**
     * Reads the plaintext as a JSON object when it parses as one; otherwise it falls back to the
     * same three-part dash form as parseAuthInfo. Empty plaintext, including the empty result of a
     * zero-length input, returns null. Valid JSON that lacks a required field still yields an
     * AuthInfo, with channel, ak and pkg left null.
     */
    public static AuthInfo parseAuthInfoOrJson(String encodedData, String publicKey) {
        String data = decryptWithPublicKey(encodedData, publicKey);
        if (TextUtils.isEmpty(data)) {
            return null;
        }


        JSONObject json = null;
        try {
            json = new JSONObject(data);
        } catch (JSONException e) {
            // not JSON, fall back to the dash separated form
        }

        if (json != null) {
            return new AuthInfo(json);
        }

        String[] parts = data.split("-");
        if (parts == null || parts.length != 3) {
            return null;
        }
        return new AuthInfo(parts[0], parts[1], parts[2]);
    }

    /**
     * Throws the given throwable unchanged; T is inferred as an unchecked type at the call sites,
     * so checked exceptions pass without being declared. The RuntimeException return type only
     * lets callers write throw rethrow(t), so each catch block visibly ends in a throw.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * License fields; plat, exp and fea start at the DEFAULT_ values and are replaced only by the
     * longer constructors or by JSON.
     */
    public static class AuthInfo {
        String channel;
        String ak;
        String pkg;
        String plat = DEFAULT_PLAT;
        String exp = DEFAULT_EXPIRE;
        String fea = DEFAULT_FEATURE;

        /**
         * Sets only channel, ak and pkg; plat, exp and fea keep their defaults.
         */
        public AuthInfo(String v, String a, String k) {
            channel = v;
            ak = a;
            pkg = k;
        }


        /**
         * Sets everything except fea, which keeps DEFAULT_FEATURE.
         */
        public AuthInfo(String v, String a, String k, String p, String e) {
            channel = v;
            ak = a;
            pkg = k;
            plat = p;
            exp = e;
        }

        public AuthInfo(String v, String a, String k, String p, String e, String f) {
            channel = v;
            ak = a;
            pkg = k;
            plat = p;
            exp = e;
            fea = f;
        }

        /**
         * Reads all five required fields before assigning any of them. A missing one therefore
         * leaves every field as initialised: channel, ak and pkg null and the rest at their
         * defaults. fea is optional and keeps its default when absent, and an empty exp also keeps
         * the default.
         */
        public AuthInfo(JSONObject obj) {
            try {
                String c = obj.getString(KEY_CHANNEL);
                String a = obj.getString(KEY_AK);
                String k = obj.getString(KEY_PKG);
                String p = obj.getString(KEY_PLAT);
                String e = obj.getString(KEY_EXP);
                try {
                    fea = obj.getString(KEY_FEA);
                } catch (JSONException ee) {
                    // feature field is optional
                }

                channel = c;
                ak = a;
                pkg = k;
                plat = p;

                if (!TextUtils.isEmpty(e)) {
                    exp = e;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
