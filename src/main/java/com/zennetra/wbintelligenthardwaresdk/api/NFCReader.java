/*
 * Reads NFC cards from a serial reader at 19200 baud through SerialHelper. openNFCReader installs
 * a receive hook that drops a lone FE byte, strips a leading FE and hands the upper-case hex frame
 * to handleData. handleData checks the trailing XOR byte, the declared length and a status byte
 * before reporting a card number through OnReadResult. mReadMode, set by setReadMode, decides
 * whether that number stays hex or becomes decimal. checkDeviceConnect is a separate blocking
 * probe that uses its own helper in checkSerialHelper.
 */
package com.zennetra.wbintelligenthardwaresdk.api;

import android.os.Looper;
import android.text.TextUtils;

import com.zennetra.wbintelligenthardwaresdk.model.ComBean;
import com.zennetra.wbintelligenthardwaresdk.utils.MyFunc;
import com.zennetra.wbintelligenthardwaresdk.utils.SerialHelper;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class NFCReader {

    public static final int READ_HEX_MODE = 1001;
    public static final int READ_STRING_MODE = 1002;
    private int mReadMode = READ_HEX_MODE;

    private static final int NFC_BAUD = 19200;
    private OnReadResult mOnReadResult;
    private SerialHelper checkSerialHelper;
    SerialHelper mSerialHelper;

    public NFCReader(OnReadResult onReadResult) {
        mOnReadResult = onReadResult;
    }

    public void openNFCReader(String devicesName) {
        if (mSerialHelper != null) {
            mSerialHelper.close();
        }
        mSerialHelper = new SerialHelper(devicesName, NFC_BAUD) {
            @Override
            protected void onDataReceived(ComBean ComRecData) {
                String s = MyFunc.ByteArrToHex(ComRecData.bRec);
                // Upper-casing lets the FE checks and the case labels in handleData match whatever
                // case ByteArrToHex produces.
                s = s.toUpperCase();
                // Frames are parsed only when a callback exists, because handleData calls
                // mOnReadResult without a null check.
                if (NFCReader.this.mOnReadResult != null) {
                    if (TextUtils.equals(s, "FE")) return;
                    if (s.startsWith("FE")) s = s.substring(2);
                    NFCReader.this.handleData(s);
                }
            }
        };
        try {
            mSerialHelper.open();
        } catch (IOException e) {
            e.printStackTrace();
            if (mOnReadResult != null) mOnReadResult.failed("open serial port error");
        }
    }

    /**
     * @param hexMode true: 十六进制解析； false：字符串解析
     */
    public void setReadMode(boolean hexMode) {
        mReadMode = hexMode ? READ_HEX_MODE : READ_STRING_MODE;
    }

    private void handleData(String s) {
        if (!xorCheck(s)) {
            return;
        }
        // Frames under nine bytes (18 hex characters) are rejected.
        if (s.length() < 18) return;
        // The first byte is read as a length and used as a count of hex characters for the card
        // number; for example, 08 yields eight characters.
        int length = Integer.parseInt(s.substring(0, 2), 16);
        if (s.length() < 9 + length) {
            return;
        }
        String sTmp = s.substring(2, 4);
        // The second byte must be 03; any other value is reported through failed.
        if (sTmp.equals("03")) {
            String card_num = "";
            String code = s.substring(4, 6);
            switch (code) {
                case "09":
                case "01":
                case "44":
                case "04":
                case "02":
                case "90":
                    // The card number starts at character 8, after the fourth byte, and spans
                    // length characters.
                    card_num = s.substring(8, 8 + length);
                    break;
                default:
                    break;
            }

            // 16进制  字符串
            if (mReadMode == READ_STRING_MODE && !TextUtils.isEmpty(card_num)) {
                // String mode turns the hex number into decimal; for example, "0000012C" becomes
                // "300". A status with no card number reports "" in both modes.
                card_num = String.valueOf(Long.parseLong(card_num, 16));
            }

            mOnReadResult.read(card_num);

        } else {
            mOnReadResult.failed("find card error");
        }
    }

    /**
     * Walks the string two hex characters at a time, XORing every byte but the last and comparing
     * the result with the last. For example, "010203" passes because 01^02 = 03. An empty string
     * fails.
     */
    private boolean xorCheck(String s) {
        if (TextUtils.isEmpty(s)) return false;
        int xor = 0;
        boolean first = true;
        for (int i = 0; i < s.length(); i += 2) {
            int value = Integer.parseInt(s.substring(i, i + 2), 16);

            // the last byte is the XOR checksum of all preceding bytes
            if (i + 2 >= s.length()) return xor == value;

            if (first) {
                xor = value;
                first = false;
                continue;
            }

            xor = xor ^ value;
        }
        return false;
    }


    public interface OnReadResult {

        void read(String data);

        void failed(String message);

    }

    /**
     * 检测NFC串口设备
     * 线程有阻塞功能，只能在子线程中执行
     */
    public boolean checkDeviceConnect(String devicesName, int blockTime) {
        // Blocks for up to blockTime milliseconds, so it must run off the main thread.
        assert Thread.currentThread() != Looper.getMainLooper().getThread() : "can not call on main thread";

        final CountDownLatch latch = new CountDownLatch(1);
        checkSerialHelper = new SerialHelper(devicesName, NFC_BAUD) {
            @Override
            protected void onDataReceived(ComBean ComRecData) {
                String s = MyFunc.ByteArrToHex(ComRecData.bRec);
                // Any reply ending in 020200 counts as an answer. Closing the helper here is what
                // the isOpen check after await reads as success.
                if (s.endsWith("020200")) {
                    checkSerialHelper.close();
                    latch.countDown();
                }
            }
        };
        try {
            checkSerialHelper.open();
            checkSerialHelper.sendHex("00003020302");

            // The result comes from whether the helper was closed, not from the value await
            // returns.
            latch.await(blockTime, TimeUnit.MILLISECONDS);
            if (!checkSerialHelper.isOpen()) {
                return true;
            } else {
                checkSerialHelper.close();
                return false;
            }
        } catch (IOException | SecurityException | InterruptedException e) {
            e.printStackTrace();
            checkSerialHelper.close();
            return false;
        } finally {
            // Cleared on every path, so each probe builds a fresh helper.
            checkSerialHelper = null;
        }
    }

    public void sendHexData(String sHex) {
        // Requires openNFCReader to have been called first.
        mSerialHelper.sendHex(sHex);
    }

    public void closeNFCReader() {
        if (mSerialHelper != null) {
            // Sends the same frame as the probe in checkDeviceConnect before closing.
            mSerialHelper.sendHex("00003020302");
            mSerialHelper.close();
        }
    }

}
