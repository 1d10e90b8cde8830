/*
 * Turns text into printer raster data in two steps: bitmapFromText draws wrapped text on a white
 * bitmap, then print1D76TextImage packs that bitmap into one GS v 0 command, one bit per dot.
 */
package com.zennetra.wbintelligenthardwaresdk.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * 文字转图片打印
 */
public class PrinterTools {

    /**
     * Draws the text black on white into a Bitmap printWidth wide and lineCount lines high,
     * breaking it into lines at that width.
     */
    public static Bitmap bitmapFromText(int textSize, String data, int printWidth, int lineCount) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(textSize);
        // Line pitch is a quarter more than the text size, so size 24 gives 30 pixels per line.
        int lineHeight = textSize + textSize / 4;
        Bitmap bitmap = Bitmap.createBitmap(printWidth, lineHeight * lineCount, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        int start = 0;
        for (int line = 0; line < lineCount && start < data.length(); line++) {
            // breakText counts the characters that fit in printWidth; the floor of 1 keeps start
            // moving when a single character is wider than the page.
            int count = Math.max(1, paint.breakText(data, start, data.length(), true, printWidth, null));
            canvas.drawText(data, start, start + count, 0, line * lineHeight + textSize, paint);
            start += count;
        }
        return bitmap;
    }

    /**
     * GS v 0 raster image, printWidth dots wide: a dark pixel sets its bit.
     */
    public static byte[] print1D76TextImage(Bitmap bitmap, int printWidth) {
        // Rounds up to whole bytes: 384 dots give 48 bytes and 390 give 49.
        int rowBytes = (printWidth + 7) / 8;
        int height = bitmap.getHeight();
        byte[] out = new byte[8 + rowBytes * height];
        byte[] head = {0x1D, 0x76, 0x30, 0x00, (byte) rowBytes, (byte) (rowBytes >> 8), (byte) height, (byte) (height >> 8)};
        System.arraycopy(head, 0, out, 0, head.length);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < Math.min(printWidth, bitmap.getWidth()); x++) {
                int pixel = bitmap.getPixel(x, y);
                // Weighted grey uses 299/587/114 per thousand; a dot is set only if the pixel is
                // mostly opaque and darker than mid grey, so transparent pixels stay blank.
                int grey = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
                if (Color.alpha(pixel) >= 128 && grey < 128) {
                    // The leftmost pixel of each byte goes in its top bit, so x = 9 sets 0x40 in
                    // the row's second byte.
                    out[8 + y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return out;
    }
}
