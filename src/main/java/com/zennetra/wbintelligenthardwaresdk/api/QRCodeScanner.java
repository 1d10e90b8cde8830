/*
 * Connects a QR code scanner on a serial port through the object returned by
 * SerialPortUtil.getInstance(). openQRCodeScanner sets the path and baud rate, then installs a
 * callback that turns each received buffer into a raw string or a hex string according to mode. It
 * then starts polling at the given interval. checkDeviceConnect instead opens the port at 115200
 * baud, sends 43 and waits for the answer 12345, reporting through CheckPortListener and closing
 * the port afterwards. A Handler timeout reports failure when no answer arrives.
 */
package com.zennetra.wbintelligenthardwaresdk.api;

import android.os.Handler;

import com.dewo.tzc.dewoserialport.bean.ComBean;
import com.dewo.tzc.dewoserialport.util.SerialPortUtil;
import com.zennetra.wbintelligenthardwaresdk.interf.CheckPortListener;
import com.zennetra.wbintelligenthardwaresdk.utils.MyFunc;

import java.io.IOException;

public class QRCodeScanner {

    public static final int READ_HEX_MODE = 1001;
    public static final int READ_STRING_MODE = 1002;

    private SerialPortUtil mSerialPortUtil;

    /**
     * @param port   串口名称
     * @param baud   波特率
     * @param mode   READ_HEX_MODE、READ_STRING_MODE
     * @param result 回调
     */
    public void openQRCodeScanner(String port, int baud, int mode, OnQRCodeScanResult result) {
        try {
            // This overload uses a 200 ms interval and only prints an IOException.
            openQRCodeScanner(port, baud, mode, 200L, result);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * @param port      串口名称
     * @param baud      波特率
     * @param mode      READ_HEX_MODE、READ_STRING_MODE
     * @param sleepTime 串口读取间隔，单位毫秒，小于40ms无效，默认200ms
     * @param result    回调
     */
    public void openQRCodeScanner(String port, int baud, int mode, long sleepTime,
                                  OnQRCodeScanResult result) throws IOException {
        mSerialPortUtil = SerialPortUtil.getInstance();
        mSerialPortUtil.setPath(port);
        mSerialPortUtil.setBaudrate(baud);
        mSerialPortUtil.setSerilaPortResult(comBean -> {

            String s;
            // Any mode other than READ_STRING_MODE, including unknown values, falls back to hex.
            if (mode == READ_STRING_MODE) {
                // new String decodes the bytes with the platform default charset.
                s = new String(comBean.bRec);
            } else {
                s = MyFunc.ByteArrToHex(comBean.bRec);
            }

            if (result != null) result.scanResult(s);
        });
        // Intervals below 40 ms are replaced with 200 rather than raised to 40: 30 becomes 200,
        // while 40 stays 40.
        if (sleepTime < 40L) {
            sleepTime = 200L;
        }
        mSerialPortUtil.startSerialPort(0, sleepTime);
    }

    /**
     * Set on a matching answer; the timeout runnable reads it, so failure is not reported after
     * success.
     */
    private boolean openFlag = false;

    /**
     * 验证设备是否连接
     *
     * @param devicesName 设备名称
     * @param mode        检测模式
     * @param waitTime    等待检测时间
     * @param listener    结果监听
     */
    public void checkDeviceConnect(String devicesName, int mode, long waitTime, CheckPortListener listener) {
        SerialPortUtil serialPortUtil = SerialPortUtil.getInstance();
        openFlag = false;
        // new Handler() binds to the calling thread's Looper, which the timeout then runs on.
        final Handler handler = new Handler();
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
        serialPortUtil.setBaudrate(115200);
        serialPortUtil.setSerilaPortResult(comBean -> {
            if (mode == READ_STRING_MODE) {
                String s = new String(comBean.bRec);
                if (s.equals("12345")) {
                    if (listener != null) {
                        // Success is recorded only when a listener is present.
                        openFlag = true;
                        listener.result(true);
                        handler.removeCallbacks(runnable);
                        try {
                            // The port is closed after a successful check, so openQRCodeScanner
                            // must be called afterwards to receive scans.
                            serialPortUtil.closeSerialPort();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                String s = MyFunc.ByteArrToHex(comBean.bRec);
                // "3132333435" is the hex form of the same five bytes as "12345", so both modes
                // accept the same answer.
                if (s.equals("3132333435")) {
                    if (listener != null) {
                        openFlag = true;
                        listener.result(true);
                        handler.removeCallbacks(runnable);
                        try {
                            serialPortUtil.closeSerialPort();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
        handler.postDelayed(runnable, waitTime);
        try {
            serialPortUtil.startSerialPort(0, 200L);
            serialPortUtil.sendData("43");
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            // A start failure reports false at once and cancels the timer so no second report
            // follows.
            if (listener != null) listener.result(false);
            handler.removeCallbacks(runnable);
        }
    }

    /**
     * 验证设备是否连接
     *
     * @param devicesName 设备名称
     * @param mode        检测模式
     * @param listener    结果监听
     */
    public void checkDeviceConnect(String devicesName, int mode, CheckPortListener listener) {
        // Uses a default wait of 3000 ms.
        checkDeviceConnect(devicesName, mode, 3000L, listener);
    }

    /**
     * 关闭二维码扫描仪
     */
    public void closeQRCodeScanner() throws Exception {
        if (mSerialPortUtil != null) {
            mSerialPortUtil.closeSerialPort();
        }
    }


    public interface OnQRCodeScanResult {
        void scanResult(String data);
    }
}
