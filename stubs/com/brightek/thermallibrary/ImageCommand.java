/*
 * Stand-in for the Brightek thermal library's ImageCommand (not served by any registry): the GS v 0
 * raster bytes of a bitmap, a dark pixel setting its bit; mode is the command's m (0 normal,
 * 1 double width, 2 double height, 3 both).
 */
package com.brightek.thermallibrary;

import android.graphics.Bitmap;
import android.graphics.Color;

public class ImageCommand {

    public static byte[] print1D76(Bitmap bitmap, int mode) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int rowBytes = (width + 7) / 8;
        byte[] out = new byte[8 + rowBytes * height];
        byte[] head = {0x1D, 0x76, 0x30, (byte) mode, (byte) rowBytes, (byte) (rowBytes >> 8), (byte) height, (byte) (height >> 8)};
        System.arraycopy(head, 0, out, 0, head.length);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = bitmap.getPixel(x, y);
                int grey = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
                if (Color.alpha(pixel) >= 128 && grey < 128) {
                    out[8 + y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return out;
    }
}
