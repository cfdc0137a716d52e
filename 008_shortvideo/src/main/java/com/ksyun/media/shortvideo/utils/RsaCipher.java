/*
 * Static RSA helpers that turn Base64 key text into Java key objects and encrypt or decrypt
 * strings with RSA/ECB/PKCS1Padding. Each public method parses its key again on every call, so no
 * key or cipher state is shared between calls. Encryption returns the ciphertext as Base64 text.
 * Decryption Base64-decodes its input, decrypts it block by block and joins the plaintext as
 * UTF-8. Failures are printed and returned as null, and the triple helpers split the decrypted
 * text on hyphens.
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
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RsaCipher {
    public static final String publicKey    = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDMWEKeQiYlkjHPlByIVlbqcYsH\n" +
            "lJ5SYkjXqVgvgqbSemloFDfySaYxsWnv8cyq9agYlb8PxjjQcWWqL06O5HKp1ced\n" +
            "bUbjlZ3mRb3qnkLH4j8QTQjyPW6F2nvWln6djF10b2RdGSsYZYqLEk1QkQk50QL1\n" +
            "gUiL8KtPiDReJet4uQIDAQAB";
    private static final String algorithm = "RSA";

    /**
     * Decodes the Base64 text to DER bytes and reads them as an X.509 public key. Any parse
     * failure is passed through rethrow unchanged, so a checked exception still reaches the
     * caller's catch block without being declared.
     */
    private static PublicKey parsePublicKey(String algorithm, String pem) {
        try {
            byte[] decoded = Base64.decode(pem, Base64.DEFAULT);
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(decoded);
            KeyFactory keyFactory = KeyFactory.getInstance(algorithm);
            return keyFactory.generatePublic(keySpec);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    private static PrivateKey parsePrivateKey(String algorithm, String pem) {
        try {
            byte[] decoded = Base64.decode(pem, Base64.DEFAULT);
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(decoded);
            KeyFactory keyFactory = KeyFactory.getInstance(algorithm);
            return keyFactory.generatePrivate(keySpec);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Encrypts the UTF-8 bytes of srcStr in a single doFinal, so the input must fit one RSA block.
     * With PKCS#1 padding that is the modulus size minus 11 bytes, for example 117 bytes for a
     * 1024-bit key; longer input throws and the method returns null.
     */
    public static String encryptWithPublicKey(String srcStr, String key) {
        try {
            PublicKey publicKey = parsePublicKey(algorithm, key);
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            byte [] retVal = cipher.doFinal(srcStr.getBytes("UTF-8"));
            // Base64.DEFAULT wraps lines and appends a newline, so the returned text can span
            // several lines; the decrypt methods decode with the same flag.
            return new String(Base64.encode(retVal, Base64.DEFAULT));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after an exception, for example a null srcStr or key text that does not
        // parse.
        return null;
    }

    public static String encryptWithPrivateKey(String srcStr, String key) {
        try {
            PrivateKey privateKey = parsePrivateKey(algorithm, key);
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, privateKey);
            byte [] retVal = cipher.doFinal(srcStr.getBytes("UTF-8"));
            return new String(Base64.encode(retVal, Base64.DEFAULT));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The ciphertext is treated as a run of 128-byte RSA blocks. Each block is decrypted on its
     * own and appended in order, and the joined bytes are decoded as UTF-8 at the end. For
     * example, 256 decoded bytes give two reads, two doFinal calls and two plaintext pieces.
     */
    public static String decryptWithPublicKey(String srcStr, String key) {
        try {
            PublicKey publicKey = parsePublicKey(algorithm, key);
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, publicKey);
            InputStream ins = new ByteArrayInputStream(Base64.decode(srcStr, Base64.DEFAULT));
            ByteArrayOutputStream writer =new  ByteArrayOutputStream();
            //rsa解密的字节大小最多是128，将需要解密的内容，按128字节拆开解密
            byte[] buf = new byte[128];
            int bufl;
            // ByteArrayInputStream.read fills the whole buffer until fewer than 128 bytes remain,
            // so only the last read can be short.
            while ((bufl = ins.read(buf)) != -1) {
                byte[] data;
                if (buf.length == bufl) {
                    data = buf;
                } else {
                    // A short last block is copied into an array of exact size because
                    // doFinal(byte[]) processes every byte of the array it is given.
                    data = new byte[bufl];
                    for (int i=0; i<bufl; i++) {
                        data[i] = buf[i];
                    }
                }
                // doFinal leaves the cipher ready for the next block in the same mode, so one
                // initialized cipher serves the whole loop.
                writer.write(cipher.doFinal(data));
            }
            // Empty ciphertext skips the loop and yields an empty string rather than null.
            return new String(writer.toByteArray(), "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String decryptWithPrivateKey(String srcStr, String key) {
        try {
            PrivateKey privateKey = parsePrivateKey(algorithm, key);
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            InputStream ins = new ByteArrayInputStream(Base64.decode(srcStr, Base64.DEFAULT));
            ByteArrayOutputStream writer =new  ByteArrayOutputStream();
            //rsa解密的字节大小最多是128，将需要解密的内容，按128字节拆开解密
            byte[] buf = new byte[128];
            int bufl;
            while ((bufl = ins.read(buf)) != -1) {
                byte[] data;
                if (buf.length == bufl) {
                    data = buf;
                } else {
                    data = new byte[bufl];
                    for (int i=0; i<bufl; i++) {
                        data[i] = buf[i];
                    }
                }
                writer.write(cipher.doFinal(data));
            }
            return new String(writer.toByteArray(), "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static class DelimitedTriple {
        String first, second, third;
        public DelimitedTriple(String first, String second, String third) {
            this.first = first;
            this.second = second;
            this.third = third;
        }
    }

    /**
     * Returns null if decryption fails, gives empty text, or does not split into exactly three
     * parts. For example, "a-b-c" gives (a, b, c), while "a-b" and "a-b-c-d" give null. split
     * drops trailing empty parts, so "a-b-" also yields null.
     */
    public static DelimitedTriple decryptPrivateTriple(String srcStr, String key) {
        String str = decryptWithPrivateKey(srcStr, key);
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        String[] elements = str.split("-");
        if (elements != null && elements.length == 3) {
            return new DelimitedTriple(elements[0], elements[1], elements[2]);
        } else {
            return null;
        }
    }

    public static DelimitedTriple decryptPublicTriple(String srcStr, String key) {
        String str = decryptWithPublicKey(srcStr, key);
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        String[] elements = str.split("-");
        if (elements != null && elements.length == 3) {
            return new DelimitedTriple(elements[0], elements[1], elements[2]);
        } else {
            return null;
        }
    }

    /**
     * Rethrows a checked exception
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        // The unchecked cast is erased, so the original Throwable is thrown unchanged while the
        // compiler infers T as an unchecked type at the call site. The RuntimeException return
        // type lets callers write "throw rethrow(t)".
        throw (T) t;
    }
}
