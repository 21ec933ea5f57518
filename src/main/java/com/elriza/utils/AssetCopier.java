/*
 * Copies one bundled asset into the app's cache directory under the same file name and returns the
 * absolute path of the copy.
 */
package com.elriza.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AssetCopier {
    public static String copyAssetToCache(Context context, String assetFileName) {
        // Any existing cache file with this name is overwritten.
        File cacheFile = new File(context.getCacheDir(), assetFileName);
        try {
            InputStream inputStream = context.getAssets().open(assetFileName);
            try {
                FileOutputStream outputStream = new FileOutputStream(cacheFile);
                try {
                    byte[] buf = new byte[1024];
                    int len;
                    // Each chunk of up to 1024 bytes is written as soon as it is read; the loop
                    // ends when read returns -1 at end of stream.
                    while ((len = inputStream.read(buf)) > 0) {
                        outputStream.write(buf, 0, len);
                    }
                } finally {
                    outputStream.close();
                }
            } finally {
                inputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return cacheFile.getAbsolutePath();
    }
}
