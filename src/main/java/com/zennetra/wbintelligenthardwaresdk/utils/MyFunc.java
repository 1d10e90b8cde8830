package com.zennetra.wbintelligenthardwaresdk.utils;

/**
 * 十六进制转换工具: hex text is upper case with no separators, as the drivers compare it.
 */
public class MyFunc {

    public static String Byte2Hex(byte inByte) {
        return String.format("%02X", inByte & 0xFF);
    }

    public static String ByteArrToHex(byte[] inBytArr) {
        StringBuilder builder = new StringBuilder();
        for (byte b : inBytArr) {
            builder.append(Byte2Hex(b));
        }
        return builder.toString();
    }

    public static int HexToInt(String inHex) {
        return Integer.parseInt(inHex, 16);
    }

    public static byte HexToByte(String inHex) {
        return (byte) Integer.parseInt(inHex, 16);
    }

    /**
     * An odd-length string is read as if it had a leading 0.
     */
    public static byte[] HexToByteArr(String inHex) {
        if (inHex.length() % 2 == 1) {
            inHex = "0" + inHex;
        }
        byte[] result = new byte[inHex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = HexToByte(inHex.substring(2 * i, 2 * i + 2));
        }
        return result;
    }
}
