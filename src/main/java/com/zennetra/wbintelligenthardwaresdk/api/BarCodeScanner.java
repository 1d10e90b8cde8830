/*
 * Reads a serial barcode scanner at 115200 baud and delivers scans to the registered listeners.
 * openBarCodeScanner opens the port with a SerialHelper whose onDataReceived turns each received
 * chunk into uppercase hex. It keeps only chunks that start with 02 and end with 03. handleData
 * then reads a two-byte low-first payload length and checks the payload against a two-byte
 * low-first sum. It passes the payload as text to every listener, or calls failed when the frame
 * is too short.
 */
package com.zennetra.wbintelligenthardwaresdk.api;

import com.zennetra.wbintelligenthardwaresdk.model.ComBean;
import com.zennetra.wbintelligenthardwaresdk.utils.MyFunc;
import com.zennetra.wbintelligenthardwaresdk.utils.SerialHelper;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BarCodeScanner {
    /* 调试Log */
    private final String TAG = BarCodeScanner.class.getSimpleName();
    /* 常量 */
    private final int BAR_CODE_READER_BAUD = 115200;
    private SerialHelper mSerialHelper;
    private List<ScannerListener> mScannerListenerList = new CopyOnWriteArrayList<>();

    public void openBarCodeScanner(String port) throws IOException {
        if (mSerialHelper != null) {
            mSerialHelper.close();
        }
        mSerialHelper = new SerialHelper(port, BAR_CODE_READER_BAUD) {
            @Override
            protected void onDataReceived(final ComBean ComRecData) {
                // Chunks are not buffered across callbacks; a chunk that does not both start with
                // 02 and end with 03 is dropped without notifying anyone.
                String receiveDatas = MyFunc.ByteArrToHex(ComRecData.bRec).toUpperCase();
                if (receiveDatas.startsWith("02") && receiveDatas.endsWith("03")) {
                    handleData(receiveDatas);
                }
            }
        };
        mSerialHelper.open();
    }

    /**
     * Listeners are cleared as well, so they must be added again after reopening; before open this
     * only clears the list.
     */
    public void closeBarCodeScanner() {
        mScannerListenerList.clear();
        if (mSerialHelper != null) {
            mSerialHelper.stopSend();
            mSerialHelper.close();
        }
    }

    public void addScannerListener(ScannerListener scannerListener) {
        mScannerListenerList.add(scannerListener);
    }

    public void removeScannerListener(ScannerListener scannerListener) {
        mScannerListenerList.remove(scannerListener);
    }

    private void handleData(String data) {
        if (data.length() <= 6) {
            if (mScannerListenerList != null) {
                for (ScannerListener scannerListener : mScannerListenerList) {
                    scannerListener.failed("scan data error");
                }
            }
            return;
        }
        // The length bytes follow 02 low byte first: "020500..." gives "00"+"05", that is 5
        // payload bytes, or 10 hex chars starting at index 6.
        int dataLength = Integer.parseInt(data.substring(4, 6) + data.substring(2, 4), 16);
        // With 5 payload bytes the frame must exceed 20 hex chars (6 header, 10 payload, 4
        // checksum), so a valid one ends with 03 at chars 21-22.
        if (data.length() <= 10 + dataLength * 2) {
            if (mScannerListenerList != null) {
                for (ScannerListener scannerListener : mScannerListenerList) {
                    scannerListener.failed("scan data error");
                }
            }
            return;
        }
        String result = data.substring(6, 6 + dataLength * 2);
        // On a checksum mismatch the method simply returns; neither scanResult nor failed is
        // called.
        if (checkSum(data.substring(6, 6 + dataLength * 2),
                data.substring(6 + dataLength * 2, 10 + dataLength * 2))) {
            if (mScannerListenerList != null) {
                for (ScannerListener scannerListener : mScannerListenerList) {
                    scannerListener.scanResult(asciiToString(MyFunc.HexToByteArr(result)));
                }
            }
        }
    }

    private boolean checkSum(String data, String checkStr) {
        int totalNum = 0;
        for (int i = 0; i < data.length(); i += 2) {
            totalNum += Integer.parseInt(data.substring(i, i + 2), 16);
        }
        // Compares the plain sum of the payload bytes with the checksum read low byte first:
        // payload "4142" sums to 0x83 and matches "8300".
        int checkNum = Integer.parseInt(checkStr.substring(2, 4) + checkStr.substring(0, 2), 16);
        if (totalNum == checkNum) {
            return true;
        }
        return false;
    }


    /**
     * 将ASCII码转换成String
     */
    public static String asciiToString(byte[] value) {
        // Each byte becomes one char directly, with no charset decoding.
        StringBuffer sbu = new StringBuffer();
        for (byte v : value) {
            sbu.append((char) v);// 强制转换
        }
        return sbu.toString();
    }

    public interface ScannerListener {
        void scanResult(String result);

        void failed(String result);
    }
}
