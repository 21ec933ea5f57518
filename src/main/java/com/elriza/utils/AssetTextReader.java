/*
 * Reads a text asset line by line into one string, trimmed at both ends.
 */
package com.elriza.utils;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class AssetTextReader {
    public static String readAssetText(Context context, String textName) {
        StringBuilder sb = new StringBuilder();
        AssetManager am = context.getAssets();
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(am.open(textName)));
            String next = "";
            // readLine strips line terminators, so lines are joined with no separator: "a\nb"
            // becomes "ab".
            while (null != (next = br.readLine())) {
                sb.append(next);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Text read before the error is discarded, so the method returns an empty string.
            sb.delete(0, sb.length());
        }

        return sb.toString().trim();
    }
}
