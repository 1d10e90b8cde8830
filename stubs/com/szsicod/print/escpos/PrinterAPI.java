/*
 * Stand-in for the szsicod printer library's PrinterAPI (not served by any registry). Each call
 * becomes the printer's ESC/POS bytes, written through the connected InterfaceAPI. Results: 0 on
 * success, -1 when nothing is connected or the write fails, -2 for a bad argument.
 */
package com.szsicod.print.escpos;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.szsicod.print.io.InterfaceAPI;
import com.szsicod.print.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.file.Files;

public class PrinterAPI {
    private static final byte ESC = 0x1B;
    private static final byte GS = 0x1D;
    private static final PrinterAPI INSTANCE = new PrinterAPI();

    private InterfaceAPI mIO;

    public static PrinterAPI getInstance() {
        return INSTANCE;
    }

    public void setOutput(boolean output) {
        Logger.setOutput(output);
    }

    public synchronized int connect(InterfaceAPI io) {
        disconnect();
        if (io == null || io.openDevice() != 0) {
            return -1;
        }
        mIO = io;
        return 0;
    }

    public synchronized int disconnect() {
        if (mIO != null) {
            mIO.closeDevice();
            mIO = null;
        }
        return 0;
    }

    public synchronized boolean isConnect() {
        return mIO != null && mIO.isOpen();
    }

    public synchronized InterfaceAPI getIO() {
        return mIO;
    }

    private synchronized int send(byte... data) {
        if (!isConnect()) {
            return -1;
        }
        Logger.i("PrinterAPI", "send " + data.length + " bytes");
        return mIO.writeBuffer(data) == data.length ? 0 : -1;
    }

    /** DLE EOT 1: the printer's status byte, or -1 when it does not answer. */
    public synchronized int getStatus() {
        if (send((byte) 0x10, (byte) 0x04, (byte) 0x01) != 0) {
            return -1;
        }
        byte[] reply = new byte[1];
        return mIO.readBuffer(reply, 1000) == 1 ? reply[0] & 0xFF : -1;
    }

    public int init() {
        return send(ESC, (byte) '@');
    }

    /** Resets the printer before a job of the given kind (2: raster bitmap). */
    public int initAllPrinter(int kind) {
        return init();
    }

    public int fullCut() {
        return send(GS, (byte) 'V', (byte) 0);
    }

    public int halfCut() {
        return send(GS, (byte) 'V', (byte) 1);
    }

    /** GS V m n: mode 65 or 66 feeds offset before cutting, 0/1 cut at once. */
    public int cutPaper(int mode, int offset) {
        if (mode == 65 || mode == 66) {
            return send(GS, (byte) 'V', (byte) mode, (byte) offset);
        }
        return send(GS, (byte) 'V', (byte) mode);
    }

    public int printAndFeedPaper(int n) {
        return send(ESC, (byte) 'J', (byte) n);
    }

    /** GS ( A: the printer's self-test page. */
    public int selfTestPage() {
        return send(GS, (byte) '(', (byte) 'A', (byte) 2, (byte) 0, (byte) 0, (byte) 2);
    }

    public int printString(String str) throws UnsupportedEncodingException {
        return send(str.getBytes("GBK"));
    }

    /** GS v 0 raster image; alg converts to grey and prints the dark pixels, else every non-white pixel. */
    public int printRasterBitmap(Bitmap bitmap, boolean alg) throws IOException {
        if (bitmap == null) {
            return -2;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int rowBytes = (width + 7) / 8;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{GS, 'v', '0', 0, (byte) rowBytes, (byte) (rowBytes >> 8),
                (byte) height, (byte) (height >> 8)});
        for (int y = 0; y < height; y++) {
            byte[] row = new byte[rowBytes];
            for (int x = 0; x < width; x++) {
                int pixel = bitmap.getPixel(x, y);
                boolean dark;
                if (Color.alpha(pixel) < 128) {
                    dark = false;
                } else if (alg) {
                    dark = Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114 < 128000;
                } else {
                    dark = (pixel & 0xFFFFFF) != 0xFFFFFF;
                }
                if (dark) {
                    row[x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
            out.write(row);
        }
        return send(out.toByteArray());
    }

    public int printRasterBitmap(Bitmap bitmap) throws IOException {
        return printRasterBitmap(bitmap, true);
    }

    /** GS k: systems 0-6 end the data with NUL, 65-73 give its length first. */
    public int printBarCode(int sys, int len, String data) throws UnsupportedEncodingException {
        byte[] bytes = data.getBytes("GBK");
        if (len != bytes.length || len > 255) {
            return -2;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(GS);
        out.write('k');
        out.write(sys);
        if (sys >= 65) {
            out.write(len);
            out.write(bytes, 0, len);
        } else {
            out.write(bytes, 0, len);
            out.write(0);
        }
        return send(out.toByteArray());
    }

    public int setBarCodeHeight(int val) {
        return send(GS, (byte) 'h', (byte) val);
    }

    public int setBarCodeWidth(int val) {
        return send(GS, (byte) 'w', (byte) val);
    }

    /** GS ( k with cn 49: module size, error level M, store, print. The dot mode is not modelled. */
    public int printQRCode(String val, int sizeInRow, boolean dot) {
        return print2D(49, val, new byte[]{67, (byte) sizeInRow}, new byte[]{69, 49});
    }

    /** GS ( k with cn 48: columns, error level, options, store, print. */
    public int printPDFCode(String val, int eccLevel, int ncolumn, int ccode) {
        return print2D(48, val, new byte[]{65, (byte) ncolumn}, new byte[]{69, 48, (byte) (48 + eccLevel)},
                new byte[]{70, (byte) ccode});
    }

    private int print2D(int cn, String val, byte[]... settings) {
        byte[] data = val.getBytes(Charset.forName("GBK"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] setting : settings) {
            gsParenK(out, cn, setting);
        }
        byte[] store = new byte[data.length + 2];
        store[0] = 80;
        store[1] = 48;
        System.arraycopy(data, 0, store, 2, data.length);
        gsParenK(out, cn, store);
        gsParenK(out, cn, new byte[]{81, 48});
        return send(out.toByteArray());
    }

    private static void gsParenK(ByteArrayOutputStream out, int cn, byte[] fnAndParams) {
        int length = fnAndParams.length + 1;
        out.write(GS);
        out.write('(');
        out.write('k');
        out.write(length & 0xFF);
        out.write(length >> 8);
        out.write(cn);
        out.write(fnAndParams, 0, fnAndParams.length);
    }

    public int printFeed() {
        return send((byte) 0x0A);
    }

    public int setAlignMode(int val) {
        return send(ESC, (byte) 'a', (byte) val);
    }

    public int setLeftMargin(int nH, int nL) {
        return send(GS, (byte) 'L', (byte) nL, (byte) nH);
    }

    public int setLineSpace(int val) {
        return send(ESC, (byte) '3', (byte) val);
    }

    public int setDefaultLineSpace() {
        return send(ESC, (byte) '2');
    }

    public int setCharRightSpace(int val) {
        return send(ESC, (byte) ' ', (byte) val);
    }

    public int setPrintColorSize(int val) {
        return send(ESC, (byte) '!', (byte) val);
    }

    /** GS !: width magnification in the high nibble, height in the low one. */
    public int setCharSize(int nh, int nl) {
        return send(GS, (byte) '!', (byte) ((nh & 0x0F) << 4 | (nl & 0x0F)));
    }

    public int setInterCharSet(int val) {
        return send(ESC, (byte) 'R', (byte) val);
    }

    public int sendOrder(byte[] val) {
        return val == null ? -2 : send(val);
    }

    public int setAbsolutePosition(int nH, int nL) {
        return send(ESC, (byte) '$', (byte) nL, (byte) nH);
    }

    public int setRelativePosition(int nH, int nL) {
        return send(ESC, (byte) '\\', (byte) nL, (byte) nH);
    }

    /** Sends the firmware image to the printer as it stands in the file. */
    public int updateFirmware(File file) {
        try {
            return send(Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            return -2;
        }
    }
}
