/*
 * Command bytes of the Brightek thermal printer. Each builder's name spells the command it makes
 * (t1b40 is ESC @, t1d6b is GS k, ...); text goes out in GBK, as BPrinter.printText sends it.
 */
package com.zennetra.wbintelligenthardwaresdk.printer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

public class BrightekCommandM {

    private static final Charset GBK = Charset.forName("GBK");

    private static byte[] cmd(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    private static void text(ByteArrayOutputStream out, String s) {
        byte[] bytes = s.getBytes(GBK);
        out.write(bytes, 0, bytes.length);
    }

    /** ESC @ 初始化打印机 */
    public static byte[] t1b40() {
        return cmd(0x1B, 0x40);
    }

    /** CR */
    public static byte[] t0D() {
        return cmd(0x0D);
    }

    /** LF */
    public static byte[] t0A() {
        return cmd(0x0A);
    }

    /** ESC J n 走纸 */
    public static byte[] t1b4a(int n) {
        return cmd(0x1B, 0x4A, n);
    }

    /** ESC 8 n 选择字体 */
    public static byte[] t1b38(int n) {
        return cmd(0x1B, 0x38, n);
    }

    /** ESC m n 灰度 */
    public static byte[] t1b6d(int n) {
        return cmd(0x1B, 0x6D, n);
    }

    /** ESC U n 字符宽度 */
    public static byte[] t1b55(int n) {
        return cmd(0x1B, 0x55, n);
    }

    /** ESC V n 字符高度 */
    public static byte[] t1b56(int n) {
        return cmd(0x1B, 0x56, n);
    }

    /** ESC W n 字符大小 */
    public static byte[] t1b57(int n) {
        return cmd(0x1B, 0x57, n);
    }

    /** ESC - n 下划线 */
    public static byte[] t1b2d(int n) {
        return cmd(0x1B, 0x2D, n);
    }

    /** ESC + n 上划线 */
    public static byte[] t1b2b(int n) {
        return cmd(0x1B, 0x2B, n);
    }

    /** ESC i n 反白 */
    public static byte[] t1b69(int n) {
        return cmd(0x1B, 0x69, n);
    }

    /** ESC c n 镜像 */
    public static byte[] t1b63(int n) {
        return cmd(0x1B, 0x63, n);
    }

    /** FS I n 字符旋转 */
    public static byte[] t1c49(int n) {
        return cmd(0x1C, 0x49, n);
    }

    /** ESC 1 n 行间距 */
    public static byte[] t1b31(int n) {
        return cmd(0x1B, 0x31, n);
    }

    /** ESC p n 字间距 */
    public static byte[] t1b70(int n) {
        return cmd(0x1B, 0x70, n);
    }

    /** ESC a n 对齐 */
    public static byte[] t1b61(int n) {
        return cmd(0x1B, 0x61, n);
    }

    /** ESC Q n 右空格 */
    public static byte[] t1b51(int n) {
        return cmd(0x1B, 0x51, n);
    }

    /** ESC l n 左空格 */
    public static byte[] t1b6c(int n) {
        return cmd(0x1B, 0x6C, n);
    }

    /** GS H n HRI 位置 */
    public static byte[] t1d48(int n) {
        return cmd(0x1D, 0x48, n);
    }

    /** GS h n 条码高度 */
    public static byte[] t1d68(int n) {
        return cmd(0x1D, 0x68, n);
    }

    /** GS w n 条码宽度 */
    public static byte[] t1d77(int n) {
        return cmd(0x1D, 0x77, n);
    }

    /** US U 5 n 加粗 */
    public static byte[] t1f5535(int n) {
        return cmd(0x1F, 0x55, 0x35, n);
    }

    /** ESC RS 蜂鸣 */
    public static byte[] t1b1e() {
        return cmd(0x1B, 0x1E);
    }

    /** ESC B n1 n2 n3 NUL sets the tab positions, then each cell is followed by VT. */
    public static byte[] t1b42_3(int position1, int position2, int position3, String str1, String str2, String str3) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(cmd(0x1B, 0x42, position1, position2, position3, 0x00), 0, 6);
        byte[] cells = t1b42(new String[]{str1, str2, str3});
        out.write(cells, 0, cells.length);
        return out.toByteArray();
    }

    /** Each cell followed by VT, at the positions set before. */
    public static byte[] t1b42(String[] pData) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String cell : pData) {
            text(out, cell);
            out.write(0x0B);
        }
        return out.toByteArray();
    }

    /** ESC D n1 n2 n3 NUL sets the tab stops, then HT before each cell and LF at the end. */
    public static byte[] t1b44_3(int position1, int position2, int position3, String str1, String str2, String str3) {
        return t1b44(new int[]{position1, position2, position3}, new String[]{str1, str2, str3});
    }

    /** ESC D wLen... NUL sets the tab stops, then HT before each cell and LF at the end. */
    public static byte[] t1b44(int[] wLen, String[] pData) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x1B);
        out.write(0x44);
        for (int position : wLen) {
            out.write(position);
        }
        out.write(0x00);
        for (String cell : pData) {
            out.write(0x09);
            text(out, cell);
        }
        out.write(0x0A);
        return out.toByteArray();
    }

    /** GS k m: types 65 and up give the data length first, lower types end it with NUL. */
    public static byte[] t1d6b(int type, String value) {
        byte[] data = value.getBytes(GBK);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x1D);
        out.write(0x6B);
        out.write(type);
        if (type >= 65) {
            out.write(data.length);
            out.write(data, 0, data.length);
        } else {
            out.write(data, 0, data.length);
            out.write(0x00);
        }
        return out.toByteArray();
    }

    /** GS ( k with cn 49: store the QR data, then print it. */
    public static byte[] t1d28Qr(String value) {
        return t1d28(49, value);
    }

    /** GS ( k with cn 48: store the PDF417 data, then print it. */
    public static byte[] t1d28Pdf417(String value) {
        return t1d28(48, value);
    }

    private static byte[] t1d28(int cn, String value) {
        byte[] data = value.getBytes(GBK);
        int length = data.length + 3;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(cmd(0x1D, 0x28, 0x6B, length & 0xFF, length >> 8, cn, 0x50, 0x30), 0, 8);
        out.write(data, 0, data.length);
        out.write(cmd(0x1D, 0x28, 0x6B, 0x03, 0x00, cn, 0x51, 0x30), 0, 8);
        return out.toByteArray();
    }
}
