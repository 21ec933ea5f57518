/*
 * Measures and clears the app's internal cache directory, and also its external cache directory
 * when external storage is mounted. getCacheSize adds up file lengths recursively through
 * getFileSize and renders the total with formatSize. clearCache removes both trees through
 * deleteRecursive.
 */
package com.elriza.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.math.BigDecimal;

public class CacheUtils {

    /**
     * 获取缓存大小
     */
    public static String getCacheSize(Context context) throws Exception {
        long cacheSize = getFileSize(context.getCacheDir());
        // The external cache counts only while the storage state is MEDIA_MOUNTED.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            cacheSize += getFileSize(context.getExternalCacheDir());
        }
        return formatSize(cacheSize);
    }

    /**
     * 清空缓存
     */
    public static void clearCache(Context context) {
        deleteRecursive(context.getCacheDir());
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            deleteRecursive(context.getExternalCacheDir());
        }
    }

    /**
     * 递归删除
     */
    private static boolean deleteRecursive(File fileOrDirectory) {
        boolean b = false;
        if (fileOrDirectory != null && fileOrDirectory.isDirectory()) {
            // Children are deleted first because File.delete fails on a non-empty directory. The
            // first child that fails stops the walk and returns false, which leaves the remaining
            // entries and this directory in place.
            for (String child : fileOrDirectory.list()) {
                b = deleteRecursive(new File(fileOrDirectory, child));
                if (!b) {
                    return false;
                }
            }
        }
        // Reached for plain files, and for directories once all their children are gone.
        b = fileOrDirectory.delete();
        return b;
    }

    /**
     * 获取文件大小
     */
    public static long getFileSize(File f) throws Exception {
        long size = 0;
        try {
            // A directory's size is the sum of the lengths of the files it contains, found by
            // recursing into subdirectories. Any exception during the walk is caught, and the
            // total reached so far is returned.
            File flist[] = f.listFiles();
            for (int i = 0; i < flist.length; i++) {
                if (flist[i].isDirectory()) {
                    size = size + getFileSize(flist[i]);
                } else {
                    size = size + flist[i].length();
                }
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
        return size;
    }

    /**
     * 格式化单位
     */
    public static String formatSize(double size) {
        double kiloByte = size / 1024;
        // Anything under 1024 bytes shows as "0K".
        if (kiloByte < 1) {
            return "0K";
        }

        double megaByte = kiloByte / 1024;
        if (megaByte < 1) {
            // Going through Double.toString and then setScale with ROUND_DOWN truncates to two
            // decimals: 1536 bytes is 1.5 KB and prints as "1.50KB".
            BigDecimal result1 = new BigDecimal(Double.toString(kiloByte));
            return result1.setScale(2, BigDecimal.ROUND_DOWN)
                    .toPlainString() + "KB";
        }

        double gigaByte = megaByte / 1024;
        if (gigaByte < 1) {
            BigDecimal result2 = new BigDecimal(Double.toString(megaByte));
            return result2.setScale(2, BigDecimal.ROUND_DOWN)
                    .toPlainString() + "MB";
        }

        double teraBytes = gigaByte / 1024;
        if (teraBytes < 1) {
            BigDecimal result3 = new BigDecimal(Double.toString(gigaByte));
            return result3.setScale(2, BigDecimal.ROUND_DOWN)
                    .toPlainString() + "GB";
        }
        BigDecimal result4 = new BigDecimal(teraBytes);
        return result4.setScale(2, BigDecimal.ROUND_DOWN).toPlainString()
                + "TB";
    }

}
