/*
 * Drives a serial lock board at 9600 baud through the object returned by
 * SerialPortUtil.getInstance(). connectLockControl installs a probe callback that accepts a reply
 * starting with 80 whose fifth byte equals the XOR of the first four. On such a reply it stores
 * the port in mSerialPortUtil and replaces the callback with handleCombean. A Handler timeout
 * reports failure and closes the port if no such reply arrives within waitTime. lockOpen,
 * lockStatus and closeLockControl do nothing until mSerialPortUtil is set, and replies reach
 * OnLockResult: 8A frames go to openResult and 80 frames to status.
 */
package com.zennetra.wbintelligenthardwaresdk.api;

import android.os.Handler;

import com.dewo.tzc.dewoserialport.bean.ComBean;
import com.dewo.tzc.dewoserialport.util.SerialPortUtil;
import com.zennetra.wbintelligenthardwaresdk.interf.CheckPortListener;
import com.zennetra.wbintelligenthardwaresdk.utils.MyFunc;

import java.io.IOException;

public class LockControl {

    private static final String TAG = LockControl.class.getSimpleName();

    private static final int LOCK_BAUD = 9600;
    private SerialPortUtil mSerialPortUtil;
    private final OnLockResult mOnLockResult;
    /**
     * Milliseconds the probe in connectLockControl waits for a valid reply before the timeout
     * runnable reports failure.
     */
    private static final long waitTime = 3000;

    public LockControl(OnLockResult onLockResult) {
        mOnLockResult = onLockResult;
    }

    /**
     * Set when a valid probe reply arrives; the timeout runnable reads it, so a timer that fires
     * after success reports nothing.
     */
    private boolean openFlag = false;

    public void connectLockControl(String devicesName, CheckPortListener listener) {
        SerialPortUtil serialPortUtil = SerialPortUtil.getInstance();
        openFlag = false;
        // new Handler() binds to the calling thread's Looper, so connectLockControl must be called
        // on a thread that has one, and the timeout runs there.
        final Handler handler = new Handler();
        // Reports failure and closes the port if no valid reply arrived in time
        Runnable runnable = () -> {
            if (!openFlag) {
                if (listener != null) listener.result(false);
                try {
                    serialPortUtil.closeSerialPort();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        serialPortUtil.setPath(devicesName);
        serialPortUtil.setBaudrate(LOCK_BAUD);
        serialPortUtil.setSerilaPortResult(comBean -> {
            String s = MyFunc.ByteArrToHex(comBean.bRec);
            // Replies shorter than five bytes (ten hex characters) are dropped, so the substrings
            // below stay in range.
            if (s.length() < 10) return;

            if (s.startsWith("80")) {
                // This is the fifth byte, the checksum. For example, with 80 01 01 33 B3,
                // 80^01^01^33 = B3, so the reply is accepted.
                int lockAddr = Integer.parseInt(s.substring(8, 10), 16);

                int xor = Integer.parseInt(s.substring(0, 2), 16) ^
                        Integer.parseInt(s.substring(2, 4), 16) ^
                        Integer.parseInt(s.substring(4, 6), 16) ^
                        Integer.parseInt(s.substring(6, 8), 16);

                if (lockAddr == xor) {
                    openFlag = true;
                    if (listener != null) listener.result(true);
                    handler.removeCallbacks(runnable);
                    mSerialPortUtil = serialPortUtil;
                    // From here on every reply goes to handleCombean instead of this probe
                    // callback.
                    mSerialPortUtil.setSerilaPortResult(this::handleCombean);
                }
            }
        });
        // The timer is armed before the port starts; it is cancelled by a valid reply or by a
        // start failure.
        handler.postDelayed(runnable, waitTime);
        try {
            serialPortUtil.startSerialPort(0, 200);
            // The frame is 80, 01, address 1, 33 and their XOR: 80^01^01^33 = B3, formatted as
            // "80010133b3".
            int xor = Integer.parseInt("80", 16) ^ Integer.parseInt("01", 16)
                    ^ 1 ^ Integer.parseInt("33", 16);
            String probe = String.format("%02x%02x%02x%02x%02x", Integer.parseInt("80", 16), Integer.parseInt("01", 16),1,Integer.parseInt("33", 16), xor);
            serialPortUtil.sendData(probe);

        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            // A start failure reports false at once and cancels the timer, so the timeout does not
            // report a second time.
            if (listener != null) listener.result(false);
            handler.removeCallbacks(runnable);
        }
    }

    /**
     * 关闭门禁串口工具
     *
     * @throws Exception
     */
    public void closeLockControl() throws Exception {
        if (mSerialPortUtil == null) return;
        mSerialPortUtil.closeSerialPort();
    }

    public void lockOpen(int lockAddress) {
        if (mSerialPortUtil == null) return;
        // The open command is 8A, 01, the address, 11 and the XOR of those four. For address 5,
        // 8A^01^05^11 = 9F, giving "8a0105119f".
        int xor = Integer.parseInt("8A", 16) ^ Integer.parseInt("01", 16)
                ^ lockAddress ^ Integer.parseInt("11", 16);
        // %02x writes addresses above 255 with more than two hex digits, which lengthens the
        // frame.
        String cmd = "8A01" + String.format("%02x", lockAddress) + "11" + String.format("%02x", xor);

        mSerialPortUtil.sendData(cmd);
    }

    public void lockStatus(int lockAddress) {
        if (mSerialPortUtil == null) return;
        // Same layout as lockOpen with 80 and 33. Address 1 gives "80010133b3", the same frame
        // connectLockControl builds.
        int xor = Integer.valueOf("80", 16) ^ Integer.valueOf("01", 16)
                ^ lockAddress ^ Integer.valueOf("33", 16);
        String cmd = "8001" + String.format("%02x", lockAddress) + "33" + String.format("%02x", xor);

        mSerialPortUtil.sendData(cmd);
    }

    /**
     * Routes a reply by its first byte after checking that its fifth byte is the XOR of the first
     * four. In the fourth byte, 11 means false and 00 means true; any other value produces no
     * callback.
     */
    private void handleCombean(ComBean comBean) {
        String s = MyFunc.ByteArrToHex(comBean.bRec);
        if (s.length() < 10) return;

        if (s.startsWith("8A")) {
            int byte1 = Integer.parseInt(s.substring(0, 2), 16);
            int byte2 = Integer.parseInt(s.substring(2, 4), 16);
            int byte3 = Integer.parseInt(s.substring(4, 6), 16);
            int byte4 = Integer.parseInt(s.substring(6, 8), 16);

            int checksum = Integer.parseInt(s.substring(8, 10), 16);
            int xor = byte1 ^ byte2 ^ byte3 ^ byte4;
            if (checksum == xor) {
                if (s.startsWith("11", 6)) {
                    if (mOnLockResult != null) {
                        mOnLockResult.openResult(false);
                    }
                } else if (s.startsWith("00", 6)) {
                    if (mOnLockResult != null) {
                        mOnLockResult.openResult(true);
                    }
                }
            } else {
                if (mOnLockResult != null) {
                    mOnLockResult.openResult(false);
                }
            }
        } else if (s.startsWith("80")) {
            int byte1 = Integer.parseInt(s.substring(0, 2), 16);
            int byte2 = Integer.parseInt(s.substring(2, 4), 16);
            int byte3 = Integer.parseInt(s.substring(4, 6), 16);
            int byte4 = Integer.parseInt(s.substring(6, 8), 16);

            int checksum = Integer.parseInt(s.substring(8, 10), 16);
            int xor = byte1 ^ byte2 ^ byte3 ^ byte4;
            if (checksum == xor) {
                if (s.startsWith("11", 6)) {
                    if (mOnLockResult != null) {
                        mOnLockResult.status(false);
                    }
                } else if (s.startsWith("00", 6)) {
                    if (mOnLockResult != null) {
                        mOnLockResult.status(true);
                    }
                }
            }
        }
    }

    public interface OnLockResult {

        void openResult(boolean b);

        void status(boolean close);

    }


}
