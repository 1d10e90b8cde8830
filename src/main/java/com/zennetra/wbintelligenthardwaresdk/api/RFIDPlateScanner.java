/*
 * Reads RFID plate tags at 9600 baud through SerialHelper and passes each valid frame to every
 * registered ScannerListener. open creates the helper, whose receive hook checks the raw bytes
 * with checkLegal. handleData then strips the header and checksum from the hex string. close
 * clears the listeners and then stops and closes the helper.
 */
package com.zennetra.wbintelligenthardwaresdk.api;

import com.zennetra.wbintelligenthardwaresdk.model.ComBean;
import com.zennetra.wbintelligenthardwaresdk.utils.MyFunc;
import com.zennetra.wbintelligenthardwaresdk.utils.SerialHelper;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RFIDPlateScanner {

    private final String TAG = RFIDPlateScanner.class.getSimpleName();
    private final int RFID_READER_BAUD = 9600;
    private SerialHelper mSerialHelper;
    private List<ScannerListener> mScannerListenerList = new CopyOnWriteArrayList<>();

    public void open(String devicesName) throws IOException {
        if (mSerialHelper != null) {
            mSerialHelper.close();
        }
        mSerialHelper = new SerialHelper(devicesName, RFID_READER_BAUD) {
            @Override
            protected void onDataReceived(ComBean ComRecData) {
                String s = MyFunc.ByteArrToHex(ComRecData.bRec);
                s = s.toUpperCase();

                if (RFIDPlateScanner.this.checkLegal(ComRecData.bRec)) {
                    RFIDPlateScanner.this.handleData(s);
                }
            }
        };
        mSerialHelper.open();
    }

    // Frame must start with 55AA and end with the XOR of the bytes after the header
    private boolean checkLegal(byte[] bytes) {
        // A frame needs more than the two header bytes.
        if (bytes.length <= 2) return false;
        byte[] startBytes = new byte[]{bytes[0], bytes[1]};
        if (!MyFunc.ByteArrToHex(startBytes).equalsIgnoreCase("55AA")) return false;
        int xor = 0;
        // Both sides are sign-extended bytes, so the comparison matches on the low eight bits. For
        // example, 55 AA 01 02 03 is legal because 01^02 = 03.
        for (int i = 2; i < bytes.length - 1; i++) {
            xor ^= bytes[i];
        }
        return xor == bytes[bytes.length - 1];
    }

    /**
     * 添加监听
     */
    public void addScannerListener(ScannerListener scannerListener) {
        mScannerListenerList.add(scannerListener);
    }

    /**
     * 移除监听
     */
    public void removeScannerListener(ScannerListener scannerListener) {
        mScannerListenerList.remove(scannerListener);
    }

    /**
     * 关闭设备
     */
    public void close() {
        // Listeners are cleared first, so no callback follows close.
        mScannerListenerList.clear();
        if (this.mSerialHelper != null) {
            mSerialHelper.stopSend();
            mSerialHelper.close();
        }
    }


    private void handleData(String s) {
        if (this.mScannerListenerList != null) {
            for (ScannerListener scannerListener : mScannerListenerList) {
                // Drops the four-character header and the two-character checksum; for example,
                // "55AA010203" yields "0102".
                String resultString = s.substring(4, s.length() - 2);
                scannerListener.scanResult(resultString);
            }
        }
    }

    public static String asciiToString(byte[] bytes) {
        StringBuffer sbu = new StringBuffer();
        for (byte aChar : bytes) {
            sbu.append((char) aChar);
        }
        return sbu.toString();
    }

    public interface ScannerListener {

        void scanResult(String data);

        void failed(String s);

    }

}
