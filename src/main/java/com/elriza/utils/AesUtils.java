/*
 * Encrypts text and decrypts bytes with AES in ECB mode through the Bouncy Castle provider, and
 * Base64-decodes text into the bytes that decrypt expects. Each cipher method first calls
 * ensureProvider, which uses the shared providerAdded flag so the provider is registered only
 * once. Failures never throw: encrypt and decodeBase64 give null, and decrypt gives an empty
 * string.
 */
package com.elriza.utils;

import com.elriza.codec.Base64Codec;

import java.security.Key;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Describe：Aes 工具类
 */
public class AesUtils {
    public static final String TRANSFORMATION = "AES/ECB/PKCS7Padding";
    public static byte[] encrypt(String content, String password) {
        ensureProvider();
        byte[] result = null;
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION, "BC");
            // The key is the password's UTF-8 bytes, used as they are; AES accepts only 16, 24 or
            // 32 bytes, so any other length makes init throw and the method return null.
            Key key = new SecretKeySpec(password.getBytes("utf-8"), "AES");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] data = content.getBytes("UTF-8");
            byte[] encrypt_data = cipher.doFinal(data);
            return encrypt_data;

        } catch (Exception e){
            e.printStackTrace();
        }
        return result;
    }

    public static String decrypt(byte[] content) {
        ensureProvider();
        String result = "";
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION, "BC");
            // The key is fixed in the class rather than passed in, so this only reverses data
            // encrypted under that same key.
            Key key = new SecretKeySpec("YOUR_AES_KEY_16B".getBytes("utf-8"), "AES");
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] decrypt_data = cipher.doFinal(content);
            result = new String(decrypt_data, "UTF-8");
            return result;
        } catch (Exception e) {
            // Any failure ends here with an empty string and no stack trace, including the null
            // that decodeBase64 returns on bad input.
            return result;
        }
    }

    public static byte[] decodeBase64(String content) {
        byte[] result = null;
        Base64Codec base64 = new Base64Codec();
        try {
            result = base64.decode(content);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static boolean providerAdded = false;

    public static void ensureProvider() {
        if (!providerAdded) {
            // The "BC" name passed to Cipher.getInstance resolves only after this registration;
            // without it getInstance throws and both cipher methods fall into their catch blocks.
            Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
            providerAdded = true;
        }
    }
}
