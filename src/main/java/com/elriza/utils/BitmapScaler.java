/*
 * Scales a bitmap so that it covers a target size, then crops the top-left region of that size.
 */
package com.elriza.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * Describe：等比例缩放
 */
public class BitmapScaler {
    public static Bitmap scaleBitmap(int width, int height, Bitmap srcBitmap) {
        //根据资源与容器算法计算出缩放比例
        float ratio = 1;
        float w = (float) width / srcBitmap.getWidth();
        float h = (float) height / srcBitmap.getHeight();
        // Taken together, the branches always pick the larger of w and h. Example: a target of
        // 200x100 and a source of 400x400 give w 0.5 and h 0.25, so the ratio is 0.5; the source
        // scales to 200x200 and is then cropped to 200x100.
        if (w >= h && h >= 1
                || w >= h && w < 1
                || w >= 1 && h < 1)
            ratio = w;
        else if (h > w && w >= 1
                || h > w && h < 1
                || w < 1 && h >= 1)
            ratio = h;
        //对图片进行缩放
        Matrix matrix = new Matrix();
        matrix.postScale(ratio, ratio);
        srcBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(), matrix, true);
        //从左上角截取指定大小
        srcBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, width, height);

        return srcBitmap;
    }
}
