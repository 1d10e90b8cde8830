/*
 * Talks to a weighing sensor over a serial port whose baud rate the caller chooses, typically
 * BAUD_485 or BAUD_232. openScale probes the port, and on a checksum-valid reply with 0605 at
 * character 2 it reopens the port through a SerialPortManager. Replies then pass through
 * handleData, which decodes weight, identify and acknowledgement frames. Results go to
 * OnScaleResult or to a one-shot OperateSuccessListener. Commands end in a one-byte checksum from
 * sumHex. An optional SendThread repeats the weight request every 200 ms; one-shot commands pause
 * it, and every valid reply resumes it 500 ms later.
 */
package com.zennetra.wbintelligenthardwaresdk.api;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.dewo.tzc.dewoserialport.util.SerialPortUtil;
import com.kongqw.serialportlibrary.SerialPortManager;
import com.kongqw.serialportlibrary.listener.OnSerialPortDataListener;
import com.zennetra.wbintelligenthardwaresdk.interf.CheckPortListener;
import com.zennetra.wbintelligenthardwaresdk.utils.MyFunc;
import com.zennetra.wbintelligenthardwaresdk.utils.SerialPortUtils;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class SensorScale {
    private static final String TAG = SensorScale.class.getSimpleName();
    public static final int BAUD_485 = 115200;
    public static final int BAUD_232 = 19200;
    public static final long DEFAULT_WAIT_TIME = 2000;

    /**
     * Passed to OnScaleResult.fail. ERR_001 is reported whenever a command is issued before the
     * port is open. ERR_004 is reported for an identify value outside 0–99.
     */
    public static final int ERR_001 = 1001; // 未连接串口
    public static final int ERR_002 = 1002; // 不稳定
    public static final int ERR_003 = 1003; // 过载
    public static final int ERR_004 = 1004; // 超范围

    public static final int STATE_UNSTABLE = 0; //称重不稳定
    public static final int STATE_STABLE = 1; //称重稳定
    public static final int STATE_OVER_WEIGHT = 2; //过载

    private final OnScaleResult mOnScaleResult;

    /**
     * One-shot listener. zero, tare or setIdentify sets it, and it is cleared after success fires,
     * so an acknowledgement with nothing pending is ignored. A new operation replaces any listener
     * that is still waiting.
     */
    private OperateSuccessListener mOperateSuccessListener;

    public SensorScale(OnScaleResult onScaleResult) {
        mOnScaleResult = onScaleResult;
    }

    /**
     * Set when the probe reply arrives. The timeout runnable reads it to decide whether to report
     * failure.
     */
    private boolean openFlag = false;

    public void openScale(String path, int baudrate, CheckPortListener checkPortListener) {
        openScale(path, baudrate, DEFAULT_WAIT_TIME, checkPortListener);
    }

    /**
     * Needs a Looper thread for new Handler(). checkPortListener receives false after
     * waitSensorReturnTime ms without a reply, or if the port cannot be started. On the probe
     * reply it receives true, the probe connection is closed and setSerialPort reopens the path.
     */
    public void openScale(String path, int baudrate, long waitSensorReturnTime, CheckPortListener checkPortListener) {
        SerialPortUtil spu = SerialPortUtil.getInstance();
        openFlag = false;
        Handler handler = new Handler();
        Runnable runnable = () -> {
            if (!openFlag) {
                if (null != checkPortListener) {
                    checkPortListener.result(false);
                }
                try {
                    spu.closeSerialPort();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        spu.setPath(path);
        spu.setBaudrate(baudrate);
        spu.setSerilaPortResult(comBean -> {
            String receiveMsg = MyFunc.ByteArrToHex(comBean.bRec);
            // Replies whose last byte fails the checksum are dropped before the 0605 marker is
            // tested.
            if (sumCheck(receiveMsg)) {
                if (receiveMsg.startsWith("0605", 2)) {
                    openFlag = true;
                    if (null != checkPortListener) {
                        checkPortListener.result(true);
                    }
                    handler.removeCallbacks(runnable);
                    try {
                        spu.closeSerialPort();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    setSerialPort(path, baudrate);
                }
            }
        });
        handler.postDelayed(runnable, waitSensorReturnTime);
        try {
            spu.startSerialPort(0, 200);
            // The probe's trailing 0F is the sumHex of 00050505, since 0 + 5 + 5 + 5 = 15.
            handler.postDelayed(() -> spu.sendData("000505050F"), 200);
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            if (null != checkPortListener) {
                checkPortListener.result(false);
            }
            handler.removeCallbacks(runnable);
        }
    }

    private SerialPortManager mSerialPortManager;

    /**
     * 关闭串口
     *
     */
    public void closeScale() throws Exception {
        if (mSerialPortManager == null) {
            if (mOnScaleResult != null) {
                mOnScaleResult.fail(ERR_001);
            }
            return;
        }
        stopContinuousRead();
        mSerialPortManager.closeSerialPort();
    }

    /**
     * Each received chunk is hex-encoded and passed to handleData.
     */
    private void setSerialPort(String path, int baudrate) {
        mSerialPortManager = SerialPortUtils.getInstance(TAG);
        mSerialPortManager.openSerialPort(new File(path), baudrate);
        mSerialPortManager.setOnSerialPortDataListener(new OnSerialPortDataListener() {
            @Override
            public void onDataReceived(byte[] bytes) {
                String receiveMsg = MyFunc.ByteArrToHex(bytes);
                Log.i(TAG, "setSerialPort: " + receiveMsg);
                handleData(receiveMsg);
            }

            @Override
            public void onDataSent(byte[] bytes) {

            }
        });
    }

    /**
     * Sent directly, without going through suspendSendThread.
     */
    public void getSensorParam() {
        if (mSerialPortManager == null) {
            if (mOnScaleResult != null) {
                mOnScaleResult.fail(ERR_001);
            }
            return;
        }
        String cmd = "000523052D";
        mSerialPortManager.sendBytes(MyFunc.HexToByteArr(cmd));
    }

    public void readWeight() {
        if (mSerialPortManager == null) {
            if (mOnScaleResult != null) {
                mOnScaleResult.fail(ERR_001);
            }
            return;
        }
        // The trailing 0C is the checksum of 00 05 02 05, since 0 + 5 + 2 + 5 = 12. The reply is
        // decoded as a weight frame in handleData.
        String cmd = "000502050C";
        suspendSendThread(cmd);
    }

    public interface OperateSuccessListener {
        void success();
    }

    /**
     * zero and tare differ only in their command bytes. success fires when an acknowledgement with
     * 640605 at character 2 arrives.
     */
    public void zero(OperateSuccessListener listener) {
        if (mSerialPortManager == null) {
            if (mOnScaleResult != null) {
                mOnScaleResult.fail(ERR_001);
            }
            return;
        }
        String cmd = "006306036C";
        suspendSendThread(cmd);
        mOperateSuccessListener = listener;
    }

    public void tare(OperateSuccessListener listener) {
        if (mSerialPortManager == null) {
            if (mOnScaleResult != null) {
                mOnScaleResult.fail(ERR_001);
            }
            return;
        }
        String cmd = "006306016A";
        suspendSendThread(cmd);
        mOperateSuccessListener = listener;
    }

    public void readIdentify() {
        if (mSerialPortManager == null) {
            if (mOnScaleResult != null) {
                mOnScaleResult.fail(ERR_001);
            }
            return;
        }
        String cmd = "00052E0538";
        suspendSendThread(cmd);
    }

    /**
     * identify must be 0–99. It is formatted as two lowercase hex digits, so 10 becomes 0a. For 5
     * the command is 00632E05 plus the checksum 96, since 0x63 + 0x2E + 0x05 = 150 = 0x96. success
     * fires on an acknowledgement with 642E05 at character 2.
     */
    public void setIdentify(int identify, OperateSuccessListener listener) {
        if (mSerialPortManager == null) {
            if (mOnScaleResult != null) {
                mOnScaleResult.fail(ERR_001);
            }
            return;
        }
        if (identify < 0 || identify > 99) {
            if (mOnScaleResult != null) {
                mOnScaleResult.fail(ERR_004);
            }
            return;
        }
        String cmd = "00632E" + String.format("%02x", identify);
        cmd += sumHex(cmd);
        suspendSendThread(cmd);
        mOperateSuccessListener = listener;
    }

    private void handleData(String receiveMsg) {
        // Frames shorter than 8 characters or failing the checksum are ignored entirely.
        if (receiveMsg.length() < 8) {
            return;
        }

        if (!sumCheck(receiveMsg)) {
            return;
        }
        // Every accepted frame resumes continuous reading 500 ms later. When continuous reading
        // was never started, mSendThread is null and the resume is skipped.
        new Thread(() -> {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (mSendThread != null) {
                mSendThread.setResume();
            }
        }).start();
        // The status byte sits at characters 6–7. Bit 2 reports ERR_002 and is checked before bit
        // 4, which reports ERR_003. Otherwise bit 3 gives STATE_OVER_WEIGHT, and bit 1 chooses
        // STATE_STABLE or STATE_UNSTABLE.
        if (receiveMsg.startsWith("0602", 2)) {
            byte st = MyFunc.HexToByte(receiveMsg.substring(6, 8));
            int pd2 = ((st >> 1) & 1);
            int pd3 = ((st >> 2) & 1);
            int pd4 = ((st >> 3) & 1);
            int pd5 = ((st >> 4) & 1);

            if (pd3 == 1) {
                if (mOnScaleResult != null) {
                    mOnScaleResult.fail(ERR_002);
                }
                return;
            }

            if (pd5 == 1) {
                if (mOnScaleResult != null) {
                    mOnScaleResult.fail(ERR_003);
                }
                return;
            }

            // In the byte at characters 8–9, bit 7 is the sign and the low hex digit at character
            // 9 indexes switchK. Characters 10–15 hold a 24-bit count. Example: 83 then 0004D2
            // gives a negative sign, d = 0.001 and a count of 1234, so the weight is -1.234.
            int pk2 = (MyFunc.HexToByte(receiveMsg.substring(8, 10)) >> 7) & 1; // 1为负
            int pq = Integer.parseInt(receiveMsg.substring(9, 10), 16);
            double d = switchK(pq);
            int point = Integer.parseInt(receiveMsg.substring(10, 16), 16);
            double weight = point * d * (pk2 == 1 ? -1 : 1);
            // Rounds to at most four decimal places, then parses the text back to a double for the
            // callback; the point is the decimal mark whatever the locale.
            DecimalFormat df = new DecimalFormat("#.####", DecimalFormatSymbols.getInstance(Locale.ROOT));
            if (mOnScaleResult != null) {
                Log.e(TAG, "weight: " + df.format(weight) + " point:" + point + " d:" + d);
                if (pd4 == 1) {
                    mOnScaleResult.readWeight(STATE_OVER_WEIGHT, Double.parseDouble(df.format(weight)));
                } else {
                    mOnScaleResult.readWeight(pd2 == 1 ? STATE_STABLE : STATE_UNSTABLE, Double.parseDouble(df.format(weight)));
                }
            }
        } else if (receiveMsg.startsWith("640605", 2)) {
            if (mOperateSuccessListener != null) {
                mOperateSuccessListener.success();
                mOperateSuccessListener = null;
            }
        } else if (receiveMsg.startsWith("642E05", 2)) {
            if (mOperateSuccessListener != null) {
                mOperateSuccessListener.success();
                mOperateSuccessListener = null;
            }
        } else if (receiveMsg.startsWith("062E", 2)) {
            int address = Integer.parseInt(receiveMsg.substring(6, 8), 16);
            if (mOnScaleResult != null) {
                mOnScaleResult.readIdentify(address);
            }
        }
    }

    // 零点分度值对应K的值
    private double switchK(int K) {
        double d;
        switch (K) {
            case 0:
                d = 0.0001;
                break;
            case 1:
                d = 0.0002;
                break;
            case 2:
                d = 0.0005;
                break;
            case 3:
                d = 0.001;
                break;
            case 4:
                d = 0.002;
                break;
            case 5:
                d = 0.005;
                break;
            case 6:
                d = 0.01;
                break;
            case 7:
                d = 0.02;
                break;
            case 8:
                d = 0.05;
                break;
            case 9:
                d = 0.1;
                break;
            case 10:
                d = 0.2;
                break;
            case 11:
                d = 0.5;
                break;
            case 12:
                d = 1;
                break;
            case 13:
                d = 2;
                break;
            case 14:
                d = 5;
                break;
            default:
                d = 0;
                break;
        }
        return d;
    }

    public interface OnScaleResult {
        // 称重读数回调
        void readWeight(int state, double weight);

        // 读取识别码
        void readIdentify(int addr);

        // 失败
        void fail(int code);
    }

    //发送循环线程
    private class SendThread extends Thread {
        public volatile boolean suspendFlag = true;
        /**
         * Defaults to the same command readWeight sends. setCommand changes what the loop repeats.
         */
        public String cmd = "000502050C";

        @Override
        public void run() {
            super.run();
            // Blocks in wait() while suspendFlag is true, and otherwise sends cmd every 200 ms. An
            // interrupt, from stopContinuousRead, ends the loop.
            while (!this.isInterrupted()) {
                synchronized (this) {
                    while (suspendFlag) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
                //循环读取重量
                mSerialPortManager.sendBytes(MyFunc.HexToByteArr(cmd));
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        public void setSuspendFlag() {
            this.suspendFlag = true;
        }

        public synchronized void setResume() {
            this.suspendFlag = false;
            notify();
        }

        public synchronized void setCommand(String command) {
            cmd = command;
        }

    }

    private SendThread mSendThread;

    /**
     * Creates a new SendThread on each call, after stopping the one before. It is resumed before
     * start, so the first weight request goes out immediately.
     */
    public void startContinuousRead() {
        if (mSerialPortManager == null) {
            if (mOnScaleResult != null) {
                mOnScaleResult.fail(ERR_001);
            }
            return;
        }
        stopContinuousRead();
        mSendThread = new SendThread();
        mSendThread.setResume();
        if (mSendThread.getState() != Thread.State.RUNNABLE) {
            mSendThread.start();
        }
    }

    /**
     * Suspends the loop, interrupts it, which ends the thread, and drops the reference, so a later
     * startContinuousRead builds a fresh thread.
     */
    public void stopContinuousRead() {
        if (mSerialPortManager == null) {
            if (mOnScaleResult != null) {
                mOnScaleResult.fail(ERR_001);
            }
            return;
        }
        if (mSendThread != null) {
            mSendThread.setSuspendFlag();
            mSendThread.interrupt();
            mSendThread = null;
        }
    }

    /**
     * Pauses only a loop that is actually running. The 500 ms delay lets the loop, which checks
     * its flag once per 200 ms cycle, reach wait() before the command goes out; the reply then
     * resumes it in handleData. Otherwise the command is sent immediately.
     */
    private void suspendSendThread(String cmd) {
        if (mSendThread != null && !mSendThread.suspendFlag) {
            mSendThread.setSuspendFlag();
            new Thread(() -> {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mSerialPortManager.sendBytes(MyFunc.HexToByteArr(cmd));
            }).start();
        } else {
            mSerialPortManager.sendBytes(MyFunc.HexToByteArr(cmd));
        }
    }

    /**
     * Adds the bytes as signed values. A sum above 0xFF is negated by XOR with all ones plus one,
     * and the low byte is returned. Example: 00 05 02 05 sums to 12, giving 0C.
     */
    private String sumHex(String cmd) {
        byte[] bytes = MyFunc.HexToByteArr(cmd);
        int sum = 0;
        for (byte aByte : bytes) {
            sum += aByte;
        }
        if (sum > 0xFF) {
            sum = 0xFFFFFFFF ^ sum;
            sum += 0x1;
        }
        return MyFunc.Byte2Hex((byte) (sum & 0xFF));
    }

    /**
     * Recomputes the checksum over everything except the last two hex characters and compares it
     * with them. The comparison is a case-sensitive string match.
     */
    private boolean sumCheck(String receiveMsg) {
        String cmd = receiveMsg.substring(0, receiveMsg.length() - 2);
        String sum = sumHex(cmd);
        String lastTwoWord = receiveMsg.substring(receiveMsg.length() - 2);
        return TextUtils.equals(sum, lastTwoWord);
    }
}
