/*
 * Encrypts and decrypts UTF-8 text with AES in CBC mode with PKCS5 padding, carrying the
 * ciphertext as Base64. The password's UTF-8 bytes are used directly as the key and every call
 * uses the same constant IV, so encrypt and decrypt with the same password round-trip. The string
 * methods route all failures through sneaky, which rethrows the original exception unchecked.
 */
package com.ksyun.media.kmcshortvideo.utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesUtils {
    private static final String IV = "A-16-Byte-String";
    private static final String CHARSET = "UTF-8";

    public static String encrypt(String content, String password) {
        try {
            byte[] data = encryptBytes(content.getBytes(CHARSET), password.getBytes(CHARSET));
            // Base64.DEFAULT wraps long output with newlines, matching the DEFAULT flag that
            // decrypt decodes with.
            return Base64.encodeToString(data, Base64.DEFAULT);
        } catch (Throwable t) {
            // Checked exceptions leave unwrapped, so callers can receive for example an
            // InvalidKeyException that this method does not declare.
            throw sneaky(t);
        }
    }

    public static String decrypt(String content, String password) throws UnsupportedEncodingException,
            InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        try {
            // A wrong key or corrupted input usually surfaces here as a BadPaddingException from
            // doFinal.
            byte[] data = decryptBytes(Base64.decode(content, Base64.DEFAULT), password.getBytes(CHARSET));
            return new String(data, CHARSET);
        } catch (Throwable t) {
            throw sneaky(t);
        }
    }

    public static byte[] encryptBytes(byte[] content, byte[] password) throws UnsupportedEncodingException,
            InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return crypt(content, password, Cipher.ENCRYPT_MODE);
    }

    public static byte[] decryptBytes(byte[] content, byte[] password) throws UnsupportedEncodingException,
            InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return crypt(content, password, Cipher.DECRYPT_MODE);
    }

    private static byte[] crypt(byte[] content, byte[] password, int opmode)
            throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // There is no key derivation: the key is the password bytes as given, so their length must
        // be 16, 24 or 32 for init to accept them, and a 16-byte password selects AES-128.
        SecretKeySpec secretKeySpec = new SecretKeySpec(password, "AES");
        // CBC requires the IV to be exactly one 16-byte block, and the same IV is used for both
        // directions.
        byte[] iv = IV.getBytes(CHARSET);
        IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(opmode, secretKeySpec, ivParameterSpec);
        return cipher.doFinal(content);
    }

    /**
     * 将受检异常投掷为运行时异常
     *
     * @param t 受检异常
     * @return 永不返回
     */
    private static <T extends Throwable> RuntimeException sneaky(final Throwable t) throws T {
        // Erasure makes the cast to T a no-op, so t is thrown as it is; the RuntimeException
        // return type lets callers write throw sneaky(t) to satisfy the compiler's return checks.
        throw (T) t;
    }
}
