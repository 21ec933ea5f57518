// Stand-in for the lockpattern library's LockPatternUtil (com.star.lockpattern): encodes a drawn pattern
// for storing and comparing.
package com.star.lockpattern.util;

import com.star.lockpattern.widget.LockPatternView;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class LockPatternUtil {

    /**
     * The SHA-1 hash of the pattern's cell indexes (one byte each, in drawing order), as the bytes of
     * its lower-case hex text, so that new String(encodePattern(p)) is a storable 40-character string.
     */
    public static byte[] encodePattern(List<LockPatternView.Cell> pattern) {
        byte[] cells = new byte[pattern.size()];
        for (int i = 0; i < cells.length; i++) {
            cells[i] = (byte) pattern.get(i).getIndex();
        }
        try {
            byte[] hash = MessageDigest.getInstance("SHA-1").digest(cells);
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString().getBytes("US-ASCII");
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
