/*
 * Computes a request signature. signRequest merges userId, token, a timestamp in seconds and the
 * caller's params into a TreeMap, then joins the values in key order with "|". md5Hex hashes that
 * string into 32 lowercase hex characters.
 */
package com.elriza.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

public class SignUtils {
    static MessageDigest digest = null;
    static {
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException nsae) {
        }
    }
    public static String signRequest(Map<String,String> params, String userId,String token) {
        Map<String,String> map=new TreeMap<String, String>();
        map.put("userId",userId);
        map.put("token",token);
        // TreeMap orders entries by case-sensitive key order, not insertion order. Because putAll
        // runs last, a param named userId, token or timestamp replaces the fixed value.
        map.put("timestamp",String.valueOf((System.currentTimeMillis()/ 1000)));
        map.putAll(params) ;
        StringBuffer sbStr=new StringBuffer();
        for (Object value : map.values()) {
            sbStr.append(value).append("|");
        }
        // Drops the trailing "|". With one param a=1, the signed text is
        // 1|<timestamp>|<token>|<userId>, since "a" < "timestamp" < "token" < "userId".
        return md5Hex(sbStr.substring(0,sbStr.length()-1));
    }
    public static final String md5Hex(String text) {
        try {
            char[] cArr = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            byte[] bytes = text.getBytes();
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(bytes);
            byte[] digest = md5.digest();
            int index = 0;
            char[] chars = new char[(digest.length * 2)];
            // Each byte becomes two hex characters, high nibble first. >>> on a negative byte
            // works on its sign-extended int, but & 15 keeps only the nibble, so 0xAB gives "ab".
            for (byte b : digest) {
                int i = index + 1;
                chars[index] = cArr[(b >>> 4) & 15];
                index = i + 1;
                chars[i] = cArr[b & 15];
            }
            return new String(chars);
        } catch (Exception e) {
            return null;
        }
    }
}
