/*
 * Reads line-terminated text from a serial device at 9600 baud. Received bytes are collected as
 * uppercase hex until a CR LF (0D0A) ends a line. The terminator is then stripped, and the
 * line's bytes are turned into characters and handed to every registered ScannerListener.
 * Closing clears the listeners before stopping and closing the SerialHelper.
 */
package com.zennetra.wbintelligenthardwaresdk.api;

import com.zennetra.wbintelligenthardwaresdk.model.ComBean;
import com.zennetra.wbintelligenthardwaresdk.utils.MyFunc;
import com.zennetra.wbintelligenthardwaresdk.utils.SerialHelper;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TTLQrCodeScanner {

    private final String TAG = TTLQrCodeScanner.class.getSimpleName();

    private SerialHelper mSerialHelper;
    private List<ScannerListener> mScannerListenerList = new CopyOnWriteArrayList<>();
    private final int BAR_CODE_READER_BAUD = 9600;
    /**
     * Accumulates hex text across chunks until a line end, and keeps what follows each delivered line.
     */
    private String recordStr = "";

    public TTLQrCodeScanner() {

    }


    /**
     * 开启TTL二维码扫码口
     *
     * @param devicePath
     * @throws IOException
     */
    public void openTTLQrCodeScanner(String devicePath) throws IOException {
        if (mSerialHelper != null) {
            mSerialHelper.close();
        }
        mSerialHelper = new SerialHelper(devicePath, BAR_CODE_READER_BAUD) {
            @Override
            protected void onDataReceived(ComBean ComRecData) {
                String hexStr = MyFunc.ByteArrToHex(ComRecData.bRec).toUpperCase();
                recordStr += hexStr;
                // Each CR LF in the buffer, on a byte boundary, ends one line, even when 0D and 0A
                // arrive in different chunks or one chunk holds several lines.
                for (int i = 0; i + 4 <= recordStr.length(); i += 2) {
                    if (recordStr.startsWith("0D0A", i)) {
                        handleData(recordStr.substring(0, i + 4));
                        recordStr = recordStr.substring(i + 4);
                        i = -2;
                    }
                }
            }
        };
        mSerialHelper.open();
    }

    /**
     * 添加监听扫描监听器
     *
     * @param listener
     */
    public void addScannerListener(ScannerListener listener) {
        mScannerListenerList.add(listener);
    }

    /**
     * 移除扫描监听器
     *
     * @param listener
     */
    public void removeScannerListener(ScannerListener listener) {
        mScannerListenerList.remove(listener);
    }

    /**
     * 关闭TTL二维码扫描器
     */
    public void closeTTLQrCodeScanner() {
        // Listeners are cleared even when no port was opened.
        mScannerListenerList.clear();
        if (mSerialHelper != null) {
            mSerialHelper.stopSend();
            mSerialHelper.close();
        }
    }

    private void handleData(String hexStr) {
        String data = "";
        if (mScannerListenerList != null) {
            for (ScannerListener scannerListener : mScannerListenerList) {
                // Drops the last 4 hex chars, which are the 0D0A terminator.
                data = hexStr.substring(0, hexStr.length() - 4);
                scannerListener.scanResult(asciiToString(MyFunc.HexToByteArr(data)));
            }
        }
    }

    public static String asciiToString(byte[] chars) {
        StringBuffer sbu = new StringBuffer();
        for (byte aChar : chars) {
            // Casting a signed byte sign-extends, so only bytes 0x00–0x7F map to their ASCII
            // character; for example, 0xC3 becomes U+FFC3.
            char c = (char) aChar;
            sbu.append(c);
        }
        return sbu.toString();
    }


    public interface ScannerListener {
        void scanResult(String result);

        void failed(String msg);
    }

}
