package com.tornerel.ads.core.internal.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding, as the config server speaks it: the key and the IV are the MD5 digests of
 * the given strings, and the cipher text travels as Base64. decrypt takes the key as the IV too.
 */
public class AesUtil {

    public static String encrypt(byte[] data, String key, String iv) {
        try {
            return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(data),
                    Base64.NO_WRAP);
        } catch (Exception | Error e) {
            e.printStackTrace();
            // Any failure yields an empty string instead of an exception.
            return "";
        }
    }

    /**
     * Unlike encrypt, failures reach the caller, including bad Base64 or bad padding.
     */
    public static String decrypt(String data, String key) throws Exception {
        byte[] plain = cipher(Cipher.DECRYPT_MODE, key, key).doFinal(Base64.decode(data, Base64.NO_WRAP));
        return new String(plain, StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode, String key, String iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // MD5 gives 16 bytes, so the key is AES-128 and the IV fits the 16-byte block.
        cipher.init(mode, new SecretKeySpec(md5(key), "AES"), new IvParameterSpec(md5(iv)));
        return cipher;
    }

    private static byte[] md5(String text) throws Exception {
        return MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
    }
}
