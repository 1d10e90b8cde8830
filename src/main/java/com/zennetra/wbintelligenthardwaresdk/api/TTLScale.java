/*
 * Drives a multi-address weighing device over a serial port using five-byte hex frames, and
 * reports parsed replies through OnScaleResult. openScale first probes the port with a separate
 * serial utility. Once a frame beginning AA and ending FF comes back, it reopens the port through
 * SerialPortManager, and from then on received bytes flow as hex text into handleData. Every
 * command method needs that manager and otherwise reports "need init". Most command frames are an
 * opcode, the address, two fixed or parameter bytes, and an XOR of those four. Continuous reading
 * runs one SendThread per address; a one-off command for such an address pauses its thread and is
 * sent after 500 ms, and the next AA reply for that address resumes the thread.
 */
package com.zennetra.wbintelligenthardwaresdk.api;

import android.os.Handler;
import android.util.Log;

import com.dewo.tzc.dewoserialport.util.SerialPortUtil;
import com.kongqw.serialportlibrary.SerialPortManager;
import com.kongqw.serialportlibrary.listener.OnSerialPortDataListener;
import com.zennetra.wbintelligenthardwaresdk.interf.CheckPortListener;
import com.zennetra.wbintelligenthardwaresdk.utils.MyFunc;
import com.zennetra.wbintelligenthardwaresdk.utils.SerialPortUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * TTL协议电子秤类
 */
public class TTLScale {
    private static final String TAG = TTLScale.class.getSimpleName();

    /**
     * Receives parsed results and "need init" failures; it may be null, and every call site checks
     * it before use.
     */
    private final OnScaleResult mOnScaleResult;
    /**
     * Stays null until a probe in openScale is answered, which is why every command method tests
     * it first.
     */
    private SerialPortManager mSerialPortManager; // 串口通信对象
    /**
     * Maps each address to its continuous-read thread. Written by startContinuousRead and emptied
     * by stopContinuousRead; it is also read from the short-lived threads that suspendSendThread
     * and handleData start.
     */
    private final Map<Integer, SendThread> mSendThreadMap;

    public TTLScale(OnScaleResult scaleResult) {
        mOnScaleResult = scaleResult;
        mSendThreadMap = new HashMap<>();
    }

    /**
     * Opens the data connection that all commands use, and routes every received chunk into
     * handleData as hex text.
     */
    private void setSerialPort(String serialPort, int baudrate) {
        mSerialPortManager = SerialPortUtils.getInstance(TAG);
        // 打开串口
        mSerialPortManager.openSerialPort(new File(serialPort), baudrate);
        // 设置回调，接收数据
        mSerialPortManager.setOnSerialPortDataListener(new OnSerialPortDataListener() {

            @Override
            public void onDataReceived(byte[] bytes) {
                // handleData matches prefixes, suffixes and two-character offsets on this text, so
                // each byte is two characters of it.
                String s = MyFunc.ByteArrToHex(bytes);
                Log.i(TAG, "setSerialPort: " + s);
                handleData(s);
            }

            @Override
            public void onDataSent(byte[] bytes) {
            }
        });
    }

    /**
     * Set true once the probe is answered; the timeout runnable in openScale reports failure only
     * while this is still false.
     */
    private boolean openFlag = false;

    /**
     * 打开串口设备
     *
     * @param coms     串口路径
     * @param baudrate 波特率
     */
    public void openScale(String coms, int baudrate, CheckPortListener listener) {
        // The probe uses this utility, which is separate from mSerialPortManager; it is closed
        // again before the data connection is opened.
        SerialPortUtil portUtil = SerialPortUtil.getInstance();
        openFlag = false;
        // The no-argument Handler binds to the calling thread's Looper, so openScale must be
        // called on a Looper thread; the timeout and the delayed probe both run there.
        Handler handler = new Handler();
        // Timeout path: if no valid reply arrived within 3000 ms, report false and release the
        // probe port.
        Runnable runnable = () -> {
            if (!openFlag) {
                if (listener != null) {
                    listener.result(false);
                }
                try {
                    portUtil.closeSerialPort();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        portUtil.setPath(coms);
        portUtil.setBaudrate(baudrate);
        portUtil.setSerilaPortResult(comBean -> {
            String data = MyFunc.ByteArrToHex(comBean.bRec);
            Log.i(TAG, "openScale: " + data);
            // A reply counts only if it starts with AA and ends with FF; it switches to the data
            // connection whether or not a listener was given.
            if (data.startsWith("AA") && data.endsWith("FF")) {
                openFlag = true;
                if (listener != null) {
                    listener.result(true);
                }
                // Cancelling the timeout here keeps it from reporting false after true has
                // already been reported.
                handler.removeCallbacks(runnable);
                try {
                    // The probe port is closed before setSerialPort reopens the same path
                    // through the manager.
                    portUtil.closeSerialPort();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                setSerialPort(coms, baudrate);
            }
        });
        // Posted before the port starts, so it also covers a probe that opens but never answers.
        handler.postDelayed(runnable, 3000);
        try {
            portUtil.startSerialPort(0, 200L);
            // The probe frame goes out 200 ms after start; it is the same byte string that getInfo
            // sends.
            handler.postDelayed(() -> {
                portUtil.sendData("F1F2F3F4F5");
            }, 200);
        } catch (IOException | SecurityException e) {
            // If starting fails, false is reported at once and the timeout is cancelled, so the
            // listener hears only one result.
            e.printStackTrace();
            if (listener != null) {
                listener.result(false);
            }
            handler.removeCallbacks(runnable);
        }
    }

     /**
      * 关闭串口设备
      */
    public void closeScale() throws Exception{
        if (null == mSerialPortManager) {
            if (mOnScaleResult != null) {
                mOnScaleResult.fail("need init");
            }
            return;
        }
        // mSerialPortManager keeps its reference after closing, so later commands pass the init
        // check.
        mSerialPortManager.closeSerialPort();
        // 遍历副本，stopContinuousRead 会从 map 中移除条目
        for (Integer key : new ArrayList<>(mSendThreadMap.keySet())) {
            stopContinuousRead(key);
        }
    }

    /**
     * 获取信息
     */
    public void getInfo() {
        if (null == mSerialPortManager) {
            if (mOnScaleResult != null) {
                mOnScaleResult.fail("need init");
            }
            return;
        }
        // Sent directly rather than through suspendSendThread, so a running continuous read is not
        // paused for it.
        String command = "F1F2F3F4F5";

        mSerialPortManager.sendBytes(MyFunc.HexToByteArr(command));
    }

    /**
     * 读重量ad码
     *
     * @param address 地址
     */
    public void readAD(int address) {
        if (null == mSerialPortManager) {
            if (mOnScaleResult != null) {
                mOnScaleResult.fail("need init");
            }
            return;
        }
        // Any address outside one byte becomes 0. For example, 300 targets address 0.
        if (address < 0 || address > 255) {
            address = 0;
        }

        int A1 = MyFunc.HexToInt("A1");
        int A0 = MyFunc.HexToInt("A0");
        int A2 = MyFunc.HexToInt("A2");
        // XOR of the four bytes before it. For address 0: A1^00^A0^A2 = A3, so the frame is
        // "a100a0a2a3".
        int verify = A1 ^ address ^ A0 ^ A2;
        String command = String.format("%02x%02x%02x%02x%02x", A1, address, A0, A2, verify);

        // If this address has a continuous-read thread, it is paused and the frame is sent 500 ms
        // later; otherwise the frame is sent now.
        suspendSendThread(address, command);
    }

    /**
     * 读重量
     *
     * @param address 地址
     */
    public void readWeight(int address) {
        if (null == mSerialPortManager) {
            if (mOnScaleResult != null) {
                mOnScaleResult.fail("need init");
            }
            return;
        }
        if (address < 0 || address > 255) {
            address = 0;
        }

        int A3 = MyFunc.HexToInt("A3");
        int A2 = MyFunc.HexToInt("A2");
        int A4 = MyFunc.HexToInt("A4");
        // For address 1: A3^A2 = 01, ^A4 = A5, ^01 = A4, giving "a301a2a4a4".
        int verify = A3 ^ address ^ A2 ^ A4;
        String command = String.format("%02x%02x%02x%02x%02x", A3, address, A2, A4, verify);

        suspendSendThread(address, command);
    }

    /**
     * 连续读重量
     *
     * @param address 地址
     */
    public void startContinuousRead(int address) {
        if (null == mSerialPortManager) {
            if (mOnScaleResult != null) {
                mOnScaleResult.fail("need init");
            }
            return;
        }
        if (address < 0 || address > 255) {
            address = 0;
        }

        int A3 = MyFunc.HexToInt("A3");
        int A2 = MyFunc.HexToInt("A2");
        int A4 = MyFunc.HexToInt("A4");
        int verify = A3 ^ address ^ A2 ^ A4;
        String command = String.format("%02x%02x%02x%02x%02x", A3, address, A2, A4, verify);

        // A loop already running for this address is stopped first. The new thread is resumed
        // before start, so it begins sending this frame every 100 ms immediately.
        stopContinuousRead(address);
        SendThread sendThread = new SendThread();
        sendThread.setCommand(command);
        sendThread.setResume();
        sendThread.start();
        mSendThreadMap.put(address, sendThread);
    }

    /**
     * 停止连续读重量
     *
     * @param address 地址
     */
    public void stopContinuousRead(int address) {
        if (null == mSerialPortManager) {
            if (mOnScaleResult != null) {
                mOnScaleResult.fail("need init");
            }
            return;
        }
        // The thread is marked suspended and interrupted, which ends it. Dropping it from the map
        // means later one-off commands for this address are sent directly.
        SendThread sendThread = mSendThreadMap.get(address);
        if (sendThread != null) {
            sendThread.setSuspendFlag();
            sendThread.interrupt();
            mSendThreadMap.remove(address);
        }
    }

    /**
     * 零点设置
     *
     * @param address 地址
     */
    public void zero(int address) {
        if (null == mSerialPortManager) {
            if (mOnScaleResult != null) {
                mOnScaleResult.fail("need init");
            }
            return;
        }
        if (address < 0 || address > 255) {
            address = 0;
        }

        int AA = MyFunc.HexToInt("AA");
        int A9 = MyFunc.HexToInt("A9");
        int AB = MyFunc.HexToInt("AB");
        // For address 0: AA^A9 = 03, ^AB = A8, giving "aa00a9aba8".
        int verify = AA ^ address ^ A9 ^ AB;
        String command = String.format("%02x%02x%02x%02x%02x", AA, address, A9, AB, verify);

        suspendSendThread(address, command);
    }

    /**
     * 去皮
     *
     * @param address 地址
     */
    public void tare(int address) {
        if (null == mSerialPortManager) {
            if (mOnScaleResult != null) {
                mOnScaleResult.fail("need init");
            }
            return;
        }
        if (address < 0 || address > 255) {
            address = 0;
        }

        int AB = MyFunc.HexToInt("AB");
        int AA = MyFunc.HexToInt("AA");
        int AC = MyFunc.HexToInt("AC");
        // For address 0: AB^AA = 01, ^AC = AD, giving "ab00aaacad".
        int verify = AB ^ address ^ AA ^ AC;
        String command = String.format("%02x%02x%02x%02x%02x", AB, address, AA, AC, verify);

        suspendSendThread(address, command);
    }

    /**
     * 取消去皮
     *
     * @param address 地址
     */
    public void cancelTare(int address) {
        if (null == mSerialPortManager) {
            if (mOnScaleResult != null) {
                mOnScaleResult.fail("need init");
            }
            return;
        }
        if (address < 0 || address > 255) {
            address = 0;
        }

        int AC = MyFunc.HexToInt("AC");
        int AB = MyFunc.HexToInt("AB");
        int AD = MyFunc.HexToInt("AD");
        // For address 0: AC^AB = 07, ^AD = AA, giving "ac00abadaa".
        int verify = AC ^ address ^ AB ^ AD;
        String command = String.format("%02x%02x%02x%02x%02x", AC, address, AB, AD, verify);

        suspendSendThread(address, command);
    }

    /**
     * 校准
     *
     * @param address 地址
     * @param weight  重量
     */
    public void correction(int address, int weight) {
        if (null == mSerialPortManager) {
            if (mOnScaleResult != null) {
                mOnScaleResult.fail("need init");
            }
            return;
        }
        if (address < 0 || address > 255) {
            address = 0;
        }

        // Splits the weight into two bytes. For example, 1000 gives high 3 and low 232 (E8); for
        // address 1, AD^01^03^E8 = 47, so the frame is "ad0103e847".
        int high = weight / 256;
        int low = weight % 256;
        int AD = MyFunc.HexToInt("AD");
        int verify = AD ^ address ^ high ^ low;
        String command = String.format("%02x%02x%02x%02x%02x", AD, address, high, low, verify);

        // Sent directly, without pausing any continuous-read thread for this address.
        mSerialPortManager.sendBytes(MyFunc.HexToByteArr(command));
    }

    /**
     * 录入参数
     *
     * @param address       地址
     * @param averageFilter 平均滤波系数, 范围为0~50, 超出范围时使用10
     */
    public void inputParam(int address, int averageFilter) {
        if (null == mSerialPortManager) {
            if (mOnScaleResult != null) {
                mOnScaleResult.fail("need init");
            }
            return;
        }
        if (address < 0 || address > 255) {
            address = 0;
        }

        // Values outside 0..50 fall back to 10.
        if (averageFilter < 0 || averageFilter > 50) {
            averageFilter = 10;
        }

        int FA = MyFunc.HexToInt("FA");
        int index = 3; //重新固定读哪个参数

        // For address 0 and filter 10 (0A): FA^03 = F9, ^0A = F3, giving "fa00030af3".
        int verify = FA ^ address ^ index ^ averageFilter;
        String command = String.format("%02x%02x%02x%02x%02x", FA, address, index, averageFilter, verify);

        mSerialPortManager.sendBytes(MyFunc.HexToByteArr(command));
    }

    /**
     * Ignores any chunk not ending in FF. An AA-prefixed chunk whose address (byte 2) has a paused
     * thread schedules that thread's resume. The chunk is then dispatched on its prefix (AAA1 AD
     * code, AAA3 weight, AAF1 info) to the matching callback; one too short for its fields is
     * dropped.
     */
    private void handleData(final String s) {
        if (!s.endsWith("FF")) {
            return;
        }

        //是否是设置信息
        if (s.startsWith("AA") && s.length() >= 6 && suspendAddresses.remove(Integer.parseInt(s.substring(4, 6), 16))) {
            // The pending address is cleared before the resume thread starts, so a second AA
            // frame cannot resume it again. There is no return here, so the same frame still
            // reaches the type checks below.
            int recordAddress = Integer.parseInt(s.substring(4, 6), 16);
            new Thread(() -> {
                try {
                    // Waits 500 ms before the paused thread starts sending again.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                SendThread sendThread = mSendThreadMap.get(recordAddress);
                if (sendThread != null) {
                    sendThread.setResume();
                }
            }).start();
        }

        if (s.startsWith("AAA1") && s.length() >= 18) {
            // AAA1 layout: byte 1 is A1 itself, byte 2 the address, bytes 4-6 the AD code, and
            // bytes 7-8 a 16-bit sum of bytes 1-6.
            int one = Integer.parseInt(s.substring(2, 4), 16);

            int two = Integer.parseInt(s.substring(4, 6), 16);
            int three = Integer.parseInt(s.substring(6, 8), 16);
            int four = Integer.parseInt(s.substring(8, 10), 16);
            int five = Integer.parseInt(s.substring(10, 12), 16);
            int six = Integer.parseInt(s.substring(12, 14), 16);

            int seven = Integer.parseInt(s.substring(14, 16), 16);
            int eight = Integer.parseInt(s.substring(16, 18), 16);

            int sum = one + two + three + four + five + six;
            int checksum = seven * 256 + eight;

            // Only a matching sum is reported. For example, bytes 4-6 of 01 02 03 give 65536 + 512
            // + 3 = 66051.
            if (sum == checksum) {
                //高、中、低三个字节组成AD值
                int ad = four * 256 * 256 + five * 256 + six;
                if (mOnScaleResult != null) {
                    mOnScaleResult.ad(two, ad);
                }
            }
            return;
        }

        if (s.startsWith("AAA3") && s.length() >= 14) {
            // Byte 3 acts as a sign: 00 reports the weight as positive, and any other value
            // reports it negated.
            boolean isPositive = s.startsWith("00", 6);
            int address = Integer.parseInt(s.substring(4, 6), 16);
            int AD = Integer.parseInt(s.substring(8, 10), 16);
            int AE = Integer.parseInt(s.substring(10, 12), 16);
            int AF = Integer.parseInt(s.substring(12, 14), 16);
            // Big-endian 24-bit value from bytes 4-6. For example, 00 01 F4 gives 500.
            int weight = AD * 256 * 256 + AE * 256 + AF;
            if (mOnScaleResult != null) {
                if (isPositive) {
                    mOnScaleResult.weight(address, weight);
                }else {
                    mOnScaleResult.weight(address, -weight);
                }
            }
            return;
        }

        if (s.startsWith("AAF1") && s.length() >= 10) {
            // AAF1 layout: the address is at byte 2 and the reported value at byte 4.
            int address = Integer.parseInt(s.substring(4, 6), 16);
            int value = Integer.parseInt(s.substring(8, 10), 16);
            if (mOnScaleResult != null) {
                mOnScaleResult.info(address, value);
            }
            return;
        }
    }

    /**
     * Addresses whose threads were paused for a one-off command and wait for their AA reply.
     */
    private final Set<Integer> suspendAddresses = ConcurrentHashMap.newKeySet();

    /**
     * Sends a one-off command without colliding with that address's continuous reads. The thread
     * is marked suspended, and after 500 ms the address is recorded and the command sent;
     * handleData then resumes the thread once an AA reply for that address arrives.
     */
    private void suspendSendThread(int address, String command) {
        SendThread sendThread = mSendThreadMap.get(address);
        if (sendThread != null) {
            sendThread.setSuspendFlag();
            new Thread(() -> {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Recorded before sending, so the reply cannot arrive before handleData knows
                // which thread to resume.
                suspendAddresses.add(address);
                mSerialPortManager.sendBytes(MyFunc.HexToByteArr(command));
            }).start();

        } else {
            mSerialPortManager.sendBytes(MyFunc.HexToByteArr(command));
        }
    }

    /**
     * Repeats one command every 100 ms until it is suspended; it stays parked in wait until
     * setResume notifies it.
     */
    private class SendThread extends Thread {

        /**
         * Starts suspended, so a new thread sends nothing until setResume.
         */
        public volatile boolean suspendFlag = true;
        /**
         * The default equals what readWeight builds for address 0: A3^00^A2^A4 = A5.
         */
        public String command = "A300A2A4A5";

        @Override
        public void run() {
            super.run();
            while (!isInterrupted()) {
                synchronized (this) {
                    // An interrupt, from stopContinuousRead, ends the thread.
                    while (suspendFlag) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }

                mSerialPortManager.sendBytes(MyFunc.HexToByteArr(command));
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        /**
         * Takes effect at the thread's next flag check, after its current send and 100 ms sleep.
         */
        public void setSuspendFlag() {
            this.suspendFlag = true;
        }

        /**
         * Clears the flag under the same monitor that run waits on, and notify wakes the parked
         * loop.
         */
        public synchronized void setResume() {
            this.suspendFlag = false;
            notify();
        }

        public synchronized void setCommand(String command) {
            this.command = command;
        }
    }

    /**
     * Callback for parsed replies. Weight values may be negative; AD values are 24-bit.
     */
    public interface OnScaleResult {

        /**
         * 信息
         *
         * @param address 地址
         * @param value   信息值
         */
        void info(int address, int value);

        /**
         * ad码
         *
         * @param address 地址
         * @param value   AD码
         */
        void ad(int address, int value);

        /**
         * 重量
         *
         * @param address 地址
         * @param value   重量值
         */
        void weight(int address, int value);

        /**
         * 操作失败
         *
         * @param message 失败信息
         */
        void fail(String message);
    }
}
