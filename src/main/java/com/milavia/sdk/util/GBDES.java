/*
 * Encrypts and decrypts strings with DES in CBC mode with PKCS5 padding, carrying the ciphertext
 * as URL-safe Base64 without line breaks. The public String methods use the built-in key when
 * given null and turn the byte-level helpers' exceptions into fallbacks: encode returns the
 * original text, decode an empty string. Because the key and IV are fixed, the same input always
 * gives the same output, which lets callers recompute an encoded name instead of storing it.
 */
package com.milavia.sdk.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class GBDES {
    /* 定义加密算法,有DES、DESede(即3DES)、Blowfish 这里用DES */
    public static final String KEY_ALGORITHM = "DES";
    private static final String ALGORITHM_DES = "DES/CBC/PKCS5Padding";

    /**
     * DESede(3DES) 要求密钥长度为 24字节 DES 要求密钥长度为 8字节          2^56
     */
    private static final String testKey = "YOUR_DES_KEY";

    public static String encode(String content) {
        return encode(null, content);
    }

    public static String encode(String key, String content) {
        try {
            if (null == key) {
                key = testKey;
            }
            // Any failure here, including null content, falls through to returning content
            // unchanged, so a null input comes back as null.
            return encode(key, content.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return content;
    }

    /**
     * 加密
     *
     * @param key  加密的密钥
     * @param data 要加密的内容
     */
    private static String encode(String key, byte[] data) throws Exception {
        try {
            // DESKeySpec uses the first eight bytes of the key; a shorter key throws, which the
            // public methods turn into their fallbacks.
            DESKeySpec dks = new DESKeySpec(key.getBytes());
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey securekey = keyFactory.generateSecret(dks);

            Cipher cipher = Cipher.getInstance(ALGORITHM_DES);
            IvParameterSpec params = new IvParameterSpec("12345678".getBytes());
            cipher.init(Cipher.ENCRYPT_MODE, securekey, params);
            // NO_WRAP | URL_SAFE must match the flags used when decoding.
            return Base64.encodeToString(cipher.doFinal(data), Base64.NO_WRAP | Base64.URL_SAFE);
        } catch (Exception e) {
            throw new Exception(e);
        }
    }

    /**
     * 解密
     *
     * @param key  加密的密钥
     * @param data 要解密的内容
     */
    private static byte[] decode(String key, byte[] data) throws Exception {
        try {
            DESKeySpec dks = new DESKeySpec(key.getBytes());
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey securekey = keyFactory.generateSecret(dks);

            Cipher cipher = Cipher.getInstance(ALGORITHM_DES);
            IvParameterSpec params = new IvParameterSpec("12345678".getBytes());
            cipher.init(Cipher.DECRYPT_MODE, securekey, params);
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new Exception(e);
        }
    }

    public static String decode(String content) {
        return decode(null, content);
    }

    public static String decode(String key, String content) {
        if (null == key) {
            key = testKey;
        }
        // Stays empty whenever Base64 parsing or decryption fails, so null content, a wrong key or
        // an unset stored value all yield "".
        String decodeStr = "";
        try {
            byte[] data;
            if (System.getProperty("os.name") != null
                    && (System.getProperty("os.name").equalsIgnoreCase(
                    "sunos")
                    || System.getProperty("os.name").equalsIgnoreCase(
                    "linux"))) {
                data = decode(key, Base64.decode(content, Base64.NO_WRAP | Base64.URL_SAFE));
            } else {

                data = decode(key, Base64.decode(content, Base64.NO_WRAP | Base64.URL_SAFE));

            }
            decodeStr = new String(data);
        } catch (Exception e) {

        }
        return decodeStr;
    }
}
