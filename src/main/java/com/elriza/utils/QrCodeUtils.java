/*
 * Renders text as a QR code and writes it to a file as JPEG. generateQrCode encodes the content
 * with ZXing at high error correction and paints each matrix cell black or white into a
 * width-by-size ARGB bitmap. When a logo is given, overlayBitmap centres it at one fifth of the
 * code's width; the result is then compressed to outputPath. The method returns false for empty
 * content, an encoding or file error, or a failed compress.
 */
package com.elriza.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class QrCodeUtils {
    /**
     * width and size are the pixel width and height of the bitmap. The BitMatrix is requested at
     * the same dimensions, so each matrix cell maps to one pixel.
     */
    public static boolean generateQrCode(String content, int width, int size, Bitmap logoBitmap, String outputPath) {
        try {
            if (content == null || "".equals(content)) {
                return false;
            }
            // 配置参数
            Map<EncodeHintType, Object> hints = new HashMap<>();
            // The UTF-8 character set lets non-ASCII content, such as Chinese text, be encoded.
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            // 容错级别
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            // 设置二维码边的空度，非负数
            hints.put(EncodeHintType.MARGIN, 1);
            QRCodeWriter qrCodeWriter = new QRCodeWriter();
            BitMatrix bitMatrix = qrCodeWriter.encode(content, BarcodeFormat.QR_CODE, width,
                    size, hints);
            // Pixels are stored row by row, so the index of (x, y) is y * width + x. With width
            // 300, pixel (5, 2) is at index 605.
            int[] pixels = new int[width * size];
            // 下面这里按照二维码的算法，逐个生成二维码的图片，
            // 两个for循环是图片横列扫描的结果
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < width; x++) {
                    if (bitMatrix.get(x, y)) {
                        pixels[y * width + x] = 0xff000000;
                    } else {
                        pixels[y * width + x] = 0xffffffff;
                    }
                }
            }
            // 生成二维码图片的格式，使用ARGB_8888
            Bitmap bitmap = Bitmap.createBitmap(width, size, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, size);
            // 如果需要加logo
            if (logoBitmap != null) {
                bitmap = overlayBitmap(bitmap, logoBitmap);
            }
            // The FileOutputStream is opened inline. If the path cannot be opened, the resulting
            // FileNotFoundException is an IOException and is caught below.
            return bitmap != null && bitmap.compress(Bitmap.CompressFormat.JPEG, 100, new FileOutputStream(outputPath));
        } catch (WriterException | IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    private static Bitmap overlayBitmap(Bitmap bgBitmap, Bitmap fgBitmap) {
        Bitmap bitmap = null;
        if (bgBitmap == null) {
            bitmap = null;
        } else if (fgBitmap == null) {
            bitmap = bgBitmap;
        } else {
            int bgWidth = bgBitmap.getWidth();
            int bgHeight = bgBitmap.getHeight();
            int fgWidth = fgBitmap.getWidth();
            int fgHeight = fgBitmap.getHeight();
            if (bgWidth == 0 || bgHeight == 0) {
                bitmap = null;
            } else if (fgWidth == 0 || fgHeight == 0) {
                bitmap = bgBitmap;
            } else {
                // The logo is scaled so its width becomes one fifth of the background width; a
                // 300-px code and a 100-px logo give ratio 0.6 and a 60-px logo. The scale pivots
                // on the code's centre, and the logo is drawn centred before scaling, so its
                // centre stays on that point.
                float ratio = bgWidth * 1.0f / 5 / fgWidth;
                // Drawing goes into a fresh bitmap, and the input bitmap is left unchanged.
                bitmap = Bitmap.createBitmap(bgWidth, bgHeight, Bitmap.Config.ARGB_8888);
                try {
                    Canvas canvas = new Canvas(bitmap);
                    canvas.drawBitmap(bgBitmap, 0, 0, null);
                    canvas.scale(ratio, ratio, bgWidth / 2, bgHeight / 2);

                    canvas.drawBitmap(fgBitmap, (bgWidth - fgWidth) / 2, (bgHeight - fgHeight) / 2, null);

                    canvas.save(Canvas.ALL_SAVE_FLAG);
                    canvas.restore();
                } catch (Exception e) {
                    bitmap = null;
                    e.getStackTrace();
                }
            }
        }
        return bitmap;
    }
}
