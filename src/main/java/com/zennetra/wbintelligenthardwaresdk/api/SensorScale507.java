/*
 * Drives a weighing sensor over a serial port using a byte protocol written as hex strings. Each
 * outgoing frame is an address byte, then command bytes, then a one-byte sum, and each reply is
 * checked against the same sum. openScale opens the port through SerialPortManager and polls once;
 * the first valid weight frame counts as proof that the port works. config instead probes one
 * address through the separate SerialPortUtil singleton. Both report through a CheckPortListener,
 * share openFlag and are guarded by a delayed timeout runnable. Commands go out through
 * suspendSendThread, which pauses the optional SendThread polling loop. handleData resumes that
 * loop 500 ms after each reply of at least four bytes and routes the reply by its command bytes to
 * OnScaleResult or to the single pending OperateSuccessListener.
 */
package com.zennetra.wbintelligenthardwaresdk.api;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.dewo.tzc.dewoserialport.bean.ComBean;
import com.dewo.tzc.dewoserialport.util.SerialPortUtil;
import com.kongqw.serialportlibrary.SerialPortManager;
import com.kongqw.serialportlibrary.listener.OnOpenSerialPortListener;
import com.kongqw.serialportlibrary.listener.OnSerialPortDataListener;
import com.zennetra.wbintelligenthardwaresdk.interf.CheckPortListener;
import com.zennetra.wbintelligenthardwaresdk.utils.MyFunc;
import com.zennetra.wbintelligenthardwaresdk.utils.SerialPortUtils;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class SensorScale507 {

    //错误类型 串口未开启
    public final static int ERR_001 = 1001;//串口未开启
    public final static int ERR_002 = 1002;//数据读取错误
    public final static int ERR_003 = 1003;//超出量程
    public final static int ERR_004 = 1004;//设置编号频率范围只能在0-99

    //稳定状态
    public final static int STATE_UNSTABLE = 0; //不稳定
    public final static int STATE_STABLE = 1;   //稳定
    public final static int STATE_OVER_WEIGHT = 2;//超载

    /**
     * Default timeout in milliseconds (5000) that openScale allows for the first valid weight
     * frame before the timeout runnable closes the port and reports false.
     */
    public final static long DEFAULT_WAIT_TIME = 5 * 1000;

    private static final String TAG = SensorScale.class.getSimpleName();

    /**
     * Receives weights, identify codes and error codes; every use is null-checked, so it may be
     * null.
     */
    private final OnScaleResult mOnScaleResult;

    /**
     * Baud rate constants for callers to pass to openScale or config; nothing in this class
     * chooses between them.
     */
    public final static int BAUD_485 = 115200;
    public final static int BAUD_232 = 19200;

    /**
     * Created with the no-argument constructor, so it binds to the constructing thread's Looper;
     * it runs the openScale timeout and the delayed first weight poll.
     */
    Handler mHandler = new Handler();


    public static String FUNC_PATH = "/sys/kernel/debug/sunxi_pinctrl/function";
    public static String DATA_PATH = "/sys/kernel/debug/sunxi_pinctrl/data";
    /**
     * Shell command strings that write 0 or 1 for pin PI6 into DATA_PATH; this class itself never
     * runs them.
     */
    public static String ECHO_485_R = "echo PI6 "+0+" > "+DATA_PATH;
    public static String ECHO_485_W = "echo PI6 "+1+" > "+DATA_PATH;

    /**
     * Null until openScale runs setSerialPort; every public command checks it and reports ERR_001
     * while it is null.
     */
    private SerialPortManager mSerialPortManager;//串口管理

    /**
     * Polling loop created by startContinuousRead and dropped by stopContinuousRead;
     * suspendSendThread pauses it and handleData resumes it around one-shot commands.
     */
    private SendThread mSendThread;

    //是否输出日志
    public static boolean isLog = true;
    //分度值
    public double mDi = 0.001d;

    /**
     * 读取重量的监听器
     */
    public interface OnScaleResult {
        /**
         * 重量读取信息的回调
         *
         * @param address 地址
         * @param state 称重状态，稳定、不稳定、超量程
         * @param weight 当前重量
         */
        void readWeight(int address, int state, double weight);

        void fail(int errorCode);

        /**
         * 识别码
         *
         * @param reg02Data 识别码
         */
        void readIdentify(int reg02Data);
    }


    public SensorScale507(OnScaleResult listener) {
        mOnScaleResult = listener;
    }


    /**
     * Set by the first reply that proves the port works (a valid weight frame for openScale, a 64
     * 10 reply for config), and cleared when either starts, so each timeout reports false unless
     * its own probe was answered.
     */
    private boolean openFlag = false;
    private boolean isFirstOpen = false;

    /**
     * @param serialPort 打开串口路径
     * @param baudrate
     * @param listener
     */
    public void openScale(String serialPort, int baudrate, CheckPortListener listener) {
        openScaleInternal(serialPort, baudrate, DEFAULT_WAIT_TIME, listener);
    }

    /**
     * Listener of the latest openScale call, used by the timeout runnable and by onReadWeight on
     * the first valid frame.
     */
    private CheckPortListener mCheckPortListener;
    /**
     * Holds at most one pending listener: each command overwrites it, and handleData calls and
     * clears it on the first matching acknowledgement, so a later command replaces an unanswered
     * one.
     */
    private OperateSuccessListener mOperateSuccessListener;
    /**
     * Timeout for openScale: if no valid weight frame has set openFlag, it closes the port and
     * reports false to the listener, if there is one.
     */
    Runnable runnable = () -> {
        if (!openFlag) {
            try {
                closeScale();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (mCheckPortListener != null) {
                mCheckPortListener.result(false);
            }
        }
    };

    /**
     * 配置地址下检查串口
     * @param serialPort
     * @param baudrate
     * @param scaleResultListener
     * @param address
     */
    public void config(String serialPort, int baudrate, long waitTime, CheckPortListener scaleResultListener, int address) {
        // Works on the SerialPortUtil singleton, not mSerialPortManager; the probe port stays open
        // only until a valid reply arrives or the timeout fires.
        SerialPortUtil serialPortUtil = SerialPortUtil.getInstance();
        openFlag = false;
        Handler handler = new Handler();
        // Local timeout that shadows the runnable field: it closes the probe port and reports
        // false unless the reply callback has set openFlag first.
        Runnable runnable = () -> {
            if (!openFlag) {
                try {
                    serialPortUtil.closeSerialPort();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (scaleResultListener != null) {
                    scaleResultListener.result(false);
                }
            }
        };
        
        serialPortUtil.setPath(serialPort);
        serialPortUtil.setBaudrate(baudrate);
        serialPortUtil.setSerilaPortResult(comBean -> {
            String str = MyFunc.ByteArrToHex(comBean.bRec);
            Log.d(TAG, "get: " + str);
            // Frames whose last byte does not equal the sum of the others are logged and dropped.
            if (sumCheck(str))
                if (scaleResultListener != null) {
                    // Accepts a reply whose bytes after the address are 64 10, the answer to the
                    // 63 10 frame sent below; success cancels the timeout and closes the probe
                    // port.
                    if (str.startsWith("6410", 2)) {
                        openFlag = true;
                        scaleResultListener.result(true);
                        handler.removeCallbacks(runnable);
                        try {
                            serialPortUtil.closeSerialPort();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
        });
        
        // Armed before the port opens, so waitTime covers opening, the 200 ms delay and the reply.
        handler.postDelayed(runnable, waitTime);
        
        try {
            serialPortUtil.startSerialPort(0, 200L);

            // Sends 200 ms after opening; for example, address 5 gives 00 63 10 05 plus the sum
            // 0x63+0x10+0x05 = 0x78.
            handler.postDelayed(() -> {
                String str = "006310" + String.format("%02x", address);
                
                serialPortUtil.sendData(str + sumHex(str));
            }, 200L);
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            if (scaleResultListener != null)
                scaleResultListener.result(false);
            handler.removeCallbacks(runnable);
        }
    }

    /**
     * Arms the timeout before opening, so it also covers an open that never succeeds; the weight
     * poll 200 ms later gets a reply whose onReadWeight reports true.
     */
    private void openScaleInternal(String serialPort, int baudrate, long waitTime, CheckPortListener scaleResultListener) {
        SerialPortUtil.getInstance();
        openFlag = false;
        mCheckPortListener = scaleResultListener;
        mHandler.postDelayed(runnable, waitTime);
        setSerialPort(serialPort, baudrate);
        mHandler.postDelayed(() -> readWeight(), 200);

    }

    /**
     * 传感器电源断电
     * @throws Exception
     */
    public void closeScale() throws Exception {
        // With no manager, reports ERR_001 to the scale listener and returns normally instead of
        // throwing.
        if (mSerialPortManager == null) {
            if (mOnScaleResult != null)
                mOnScaleResult.fail(ERR_001);
            return;
        }
        stopContinuousRead();
        mSerialPortManager.closeSerialPort();
    }

    /**
     * 配置sensor传感器485地址
     *
     * @param serialPort
     * @param baudrate
     */
    private void setSerialPort(String serialPort, int baudrate) {
        // Gets the manager from SerialPortUtils under TAG and opens it; received bytes are turned
        // into hex text and passed to handleData.
        mSerialPortManager = SerialPortUtils.getInstance(TAG);
        mSerialPortManager.openSerialPort(new File(serialPort), baudrate);

        mSerialPortManager.setOnSerialPortDataListener(new OnSerialPortDataListener() {
            @Override
            public void onDataReceived(byte[] bytes) {
                //接收到的数据返回
                String str = MyFunc.ByteArrToHex(bytes);
                if (isLog)
                    Log.i(TAG, "onDataReceived: " + str);
                handleData(str);
            }

            @Override
            public void onDataSent(byte[] bytes) {

            }
        });


        // Success and failure of the open both send the query frame.
        mSerialPortManager.setOnOpenSerialPortListener(new OnOpenSerialPortListener() {
            @Override
            public void onSuccess(File device) {
                query();
            }

            @Override
            public void onFail(File device, Status status) {
                query();
            }
        });
    }

    /**
     * 读取识别码
     */
    private void query() {
        if (mSerialPortManager == null) {
            if (mOnScaleResult != null)
                mOnScaleResult.fail(ERR_001);
            return;
        }
        // Frame 00 05 05 05 with sum 0x0F; handleData ignores its reply, which starts 06 05 after
        // the address.
        String str = "000505050F";
        suspendSendThread(str);
    }


    /**
     * 传感器获取型号等参数
     */
    public void getSensorParam() {
        if (mSerialPortManager == null) {
            if (mOnScaleResult != null)
                mOnScaleResult.fail(ERR_001);
            return;
        }
        // Same frame as readParam (sum 0x05+0x23+0x05 = 0x2D), but written directly, so a running
        // poll loop is not paused; the 06 23 reply still updates mDi.
        String str = "000523052D";
        mSerialPortManager.sendBytes(MyFunc.HexToByteArr(str));
    }

    /**
     * 读取当前重量
     */
    public void readWeight() {
        if (mSerialPortManager == null) {
            if (mOnScaleResult != null)
                mOnScaleResult.fail(ERR_001);
            return;
        }
        // Single poll with frame 00 05 02 05 and sum 0x0C, the same frame SendThread repeats; the
        // 06 02 reply goes to onReadWeight.
        String str = "000502050C";
        suspendSendThread(str);
    }

    /**
     * 执行标记是否读取成功
     */
    public interface OperateSuccessListener {
        void success();
    }

    /**
     * 量程校准 (校准点默认是20000)
     * 线程挂起
     */
    public void rangeCalibration(OperateSuccessListener listener) {
        if (mSerialPortManager == null) {
            if (mOnScaleResult != null)
                mOnScaleResult.fail(ERR_001);
            return;
        }
        // Fixed frame for address 0 with value bytes 00 4E 20 (20000 counts); the sum is
        // 0x63+0x25+0x4E+0x20 = 0xF6.
        String str = "006325004E20F6";
        suspendSendThread(str);
        // Assigned after sending; handleData calls it on the 64 25 05 acknowledgement.
        mOperateSuccessListener = listener;
    }

    /**
     * 量程校准
     * 校准点对应实际重量
     */
    public void rangeCalibrationValue(int weight, OperateSuccessListener listener) {
        if (mSerialPortManager == null) {
            if (mOnScaleResult != null)
                mOnScaleResult.fail(ERR_001);
            return;
        }
        // Converts weight to counts by dividing by mDi and truncating, then writes them as 6 hex
        // digits; with the default mDi of 0.001, a weight of 20 gives about 20000 = 004e20. Counts
        // above 0xFFFFFF lengthen the field.
        weight = (int) (weight / mDi);
        String weightHex = String.format("%06x", weight);
        String str = "006325" + weightHex;
        suspendSendThread(str + sumHex(str));
        Log.d(TAG, "rangeCalibrationValue: " + (str + sumHex(str)));
        mOperateSuccessListener = listener;
    }

    /**
     * 量程校准
     * 校准点对应实际重量
     */
    public void rangeCalibrationValueTwo(int weight, OperateSuccessListener listener, int address) {
        if (mSerialPortManager == null) {
            if (mOnScaleResult != null)
                mOnScaleResult.fail(ERR_001);
            return;
        }
        weight = (int) (weight / mDi);
        String weightHex = String.format("%06x", weight);
        // Same frame as rangeCalibrationValue but with the caller's address as the first byte; the
        // address must be in 0–255 to fill exactly two digits.
        String str = String.format("%02x", address) + "6325" + weightHex;
        suspendSendThread(str + sumHex(str));
        Log.d(TAG, "rangeCalibrationValue: " + (str + sumHex(str)));
        mOperateSuccessListener = listener;
    }

    /**
     * 去皮命令
     */
    public void tare(OperateSuccessListener listener) {
        if (mSerialPortManager == null) {
            if (mOnScaleResult != null)
                mOnScaleResult.fail(ERR_001);
            return;
        }
        // Frame 00 63 06 01 with sum 0x6A; tare and zero both send 63 06, and handleData
        // acknowledges either through a 64 06 05 reply.
        String str = "006306016A";
        suspendSendThread(str);
        mOperateSuccessListener = listener;
    }

    /**
     * 去皮命令
     */
    public void tareTwo(OperateSuccessListener listener, int address) {
        if (mSerialPortManager == null) {
            if (mOnScaleResult != null)
                mOnScaleResult.fail(ERR_001);
            return;
        }
        // Checksum is computed for the given address; for example, address 1 gives 01 63 06 01
        // with sum 0x6B.
        String str = String.format("%02x", address) + "630601";
        suspendSendThread(str + sumHex(str));
        mOperateSuccessListener = listener;
    }

    /**
     * 清零命令
     */
    public void zero(OperateSuccessListener listener) {
        if (mSerialPortManager == null) {
            if (mOnScaleResult != null)
                mOnScaleResult.fail(ERR_001);
            return;
        }
        // Frame 00 63 06 03 with sum 0x6C; it differs from tare only in the last data byte.
        String str = "006306036C";
        suspendSendThread(str);
        mOperateSuccessListener = listener;
    }

    /**
     * 清零命令
     */
    public void zeroTwo(OperateSuccessListener listener, int address) {
        if (mSerialPortManager == null) {
            if (mOnScaleResult != null)
                mOnScaleResult.fail(ERR_001);
            return;
        }
        String str = String.format("%02x", address) + "630603";
        suspendSendThread(str + sumHex(str));
        mOperateSuccessListener = listener;
    }

    /**
     * 参数读取
     */
    public void readParam(OperateSuccessListener listener) {
        if (mSerialPortManager == null) {
            if (mOnScaleResult != null)
                mOnScaleResult.fail(ERR_001);
            return;
        }
        // The 06 23 reply sets mDi before the listener fires; rangeCalibrationValue depends on
        // mDi, which only this kind of reply updates.
        String str = "000523052D";
        suspendSendThread(str);
        mOperateSuccessListener = listener;
    }

    /**
     * 参数读取
     */
    public void readParamTwo(OperateSuccessListener listener, int address) {
        if (mSerialPortManager == null) {
            if (mOnScaleResult != null)
                mOnScaleResult.fail(ERR_001);
            return;
        }
        String str = String.format("%02x", address) + "052305";
        suspendSendThread(str + sumHex(str));
        mOperateSuccessListener = listener;
    }

    /**
     * 快速滤波设置
     */
    public void fastFilter(OperateSuccessListener listener, int mask) {
        if (mSerialPortManager == null) {
            if (mOnScaleResult != null)
                mOnScaleResult.fail(ERR_001);
            return;
        }
        // mask is appended as a single character after 0, so it must be 0–9 to keep the frame
        // byte-aligned; mask 1 gives 00 63 24 01 09 with sum 0x91.
        String str = "0063240" + mask + "09";
        suspendSendThread(str + sumHex(str));
        mOperateSuccessListener = listener;
    }

    /**
     * 快速滤波设置
     */
    public void fastFilterTwo(OperateSuccessListener listener, int address, int mask) {
        if (mSerialPortManager == null) {
            if (mOnScaleResult != null)
                mOnScaleResult.fail(ERR_001);
            return;
        }
        String str = String.format("%02x", address) + "63240" + mask + "09";
        suspendSendThread(str + sumHex(str));
        mOperateSuccessListener = listener;
    }

    public void readIdentify() {
        if (mSerialPortManager == null) {
            if (mOnScaleResult != null)
                mOnScaleResult.fail(ERR_001);
            return;
        }
        // Frame 00 05 2E 05 with sum 0x38; the fourth byte of the 06 2E reply reaches
        // readIdentify.
        String str = "00052E0538";
        suspendSendThread(str);
    }

    public void readIdentifyTwo(int address) {
        if (mSerialPortManager == null) {
            if (mOnScaleResult != null)
                mOnScaleResult.fail(ERR_001);
            return;
        }
        String str = String.format("%02x", address) + "052E05";
        suspendSendThread(str + sumHex(str));
    }

    /**
     * 设置地址编号
     */
    public void setIdentify(int reg2E, OperateSuccessListener listener) {
        if (mSerialPortManager == null) {
            if (mOnScaleResult != null)
                mOnScaleResult.fail(ERR_001);
            return;
        }
        // Rejects values outside 0–99 with ERR_004 before anything is sent.
        if (reg2E < 0 || reg2E > 99) {
            if (mOnScaleResult != null)
                mOnScaleResult.fail(ERR_004);
            return;
        }
        // %02x writes the value in hex, so 99 is sent as 63.
        String reg2ERes = String.format("%02x", reg2E);
        String str = "00632E" + reg2ERes;
        suspendSendThread(str + sumHex(str));
        mOperateSuccessListener = listener;
    }

    /**
     * 设置地址编号
     */
    public void setIdentifyTwo(int reg2E, OperateSuccessListener listener, int address) {
        if (mSerialPortManager == null) {
            if (mOnScaleResult != null)
                mOnScaleResult.fail(ERR_001);
            return;
        }
        if (reg2E < 0 || reg2E > 99) {
            if (mOnScaleResult != null)
                mOnScaleResult.fail(ERR_004);
            return;
        }
        String reg2ERes = String.format("%02x", reg2E);
        String str = String.format("%02x", address) + "632E" + reg2ERes;
        suspendSendThread(str + sumHex(str));
        mOperateSuccessListener = listener;
    }

    /**
     * 处理接收到的数据
     * @param data
     */
    private void handleData(String data) {
        // Replies shorter than four bytes (8 hex chars) are ignored and do not resume polling.
        if (data.length() < 8)
            return;
        // Resumes the poll loop 500 ms after any reply, undoing the pause that suspendSendThread
        // set before the command.
        new Thread(() -> {//暂停500ms
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (mSendThread != null)
                mSendThread.setResume();
        }).start();


        // Replies are matched on the bytes after the one-byte address, hence offset 2.
        if (data.startsWith("0602", 2)) {//读取当前重量
            // A weight frame is 9 bytes (18 hex chars); a longer chunk is treated as exactly two
            // frames received together and split at 18.
            if (data.length() > 18) {
                String data1 = data.substring(0, 18);
                String data2 = data.substring(18);
                onReadWeight(data1);
                onReadWeight(data2);
            } else onReadWeight(data);
        } else if (data.startsWith("640605", 2)) {//清零命令
            if (mOperateSuccessListener != null) {
                mOperateSuccessListener.success();
                mOperateSuccessListener = null;
            }

        } else if (data.startsWith("642E05", 2)) {//设置识别码
            if (mOperateSuccessListener != null) {
                mOperateSuccessListener.success();
                mOperateSuccessListener = null;
            }
        } else if (data.startsWith("062E", 2)) {//读取识别码
            // Fourth byte of the reply (chars 6–8) read as hex; for example, 1E yields 30.
            int reg02Data = Integer.parseInt(data.substring(6, 8), 16);
            if (mOnScaleResult != null)
                mOnScaleResult.readIdentify(reg02Data);
        } else if (data.startsWith("642405", 2)) {
            //快速滤波
            if (mOperateSuccessListener != null) {
                mOperateSuccessListener.success();
                mOperateSuccessListener = null;
            }
        } else if (data.startsWith("0605", 2)) {
            //不做处理
        } else if (data.startsWith("0623", 2)) {
            //获取分度值
            int K = Integer.parseInt(data.substring(6, 7), 16);
            // Only the high hex digit of the fourth byte selects the division through switchK; for
            // example, 3x gives 0.001.
            mDi = switchK(K);
            Log.d(TAG, "mDi: " + mDi);
            if (mOperateSuccessListener != null) {
                mOperateSuccessListener.success();
                mOperateSuccessListener = null;
            }
        } else if (data.startsWith("642505", 2)) {
            //设置量程成功
            if (mOperateSuccessListener != null) {
                mOperateSuccessListener.success();
                mOperateSuccessListener = null;
            }
        }
    }

    /**
     * 系数K与分度值的对应关系
     *
     * @param k
     * @return
     */
    private double switchK(int k) {
        // Maps K onto a 1-2-5 sequence from 0.0001 (K=0) to 5 (K=14); any other value returns 0,
        // which makes every computed weight 0.
        double result = 0;
        switch (k) {
            case 0:
                result = 0.0001d;
                break;
            case 1:
                result = 0.0002d;
                break;
            case 2:
                result = 0.0005d;
                break;
            case 3:
                result = 0.001d;
                break;
            case 4:
                result = 0.002d;
                break;
            case 5:
                result = 0.005d;
                break;
            case 6:
                result = 0.01d;
                break;
            case 7:
                result = 0.02d;
                break;
            case 8:
                result = 0.05d;
                break;
            case 9:
                result = 0.1d;
                break;
            case 10:
                result = 0.2d;
                break;
            case 11:
                result = 0.5d;
                break;
            case 12:
                result = 1d;
                break;
            case 13:
                result = 2d;
                break;
            case 14:
                result = 5d;
                break;
        }
        return result;
    }


    /**
     * 对十六进制数据的累加求和取低八位 再返回该数据的十六进制
     *
     * @param hex
     * @return
     */
    private String sumHex(String hex) {
        // Adds the bytes as unsigned values and keeps the low 8 bits; for example, 01 63 06 03
        // sums to 0x6D.
        byte[] b = MyFunc.HexToByteArr(hex);
        int sum = 0;
        for (byte value : b) {
            sum += value & 0xff;
        }
        return MyFunc.Byte2Hex((byte) (sum & 0xff));
    }

    private boolean sumCheck(String hex) {
        //去掉最后两位校验位
        String body = hex.substring(0, hex.length() - 2);
        String sum = sumHex(body);
//        校验位如果等于之前计算的校验位 校验通过
        Log.d(TAG, "sumCheck: " + hex + ", xor: " + sum);
        return TextUtils.equals(sum, hex.substring(hex.length() - 2));
    }

    /**
     * 不断循环发送消息方式
     *
     */
    private class SendThread extends Thread {
        /**
         * Starts true, so a new thread waits until setResume; the 200 ms sleep spaces successive
         * polls.
         */
        public volatile boolean suspendFlag = true;//控制线程的暂停
        /**
         * Defaults to the weight-read frame, so the loop polls weight.
         */
        public String command = "000502050C";

        @Override
        public void run() {
            super.run();
            while (!isInterrupted()) {

                synchronized (this) {
                    // Rechecks the flag after each wake-up, so the loop resumes only once
                    // setResume has cleared it.
                    while (suspendFlag) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                            return; // stopContinuousRead ended the loop
                        }
                    }
                }

                // Sends outside the lock; a suspend set during the sleep takes effect before the
                // next send.
                mSerialPortManager.sendBytes(MyFunc.HexToByteArr(command));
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
            this.command = command;
        }
    }

    public void startContinuousRead() {
        if (mSerialPortManager == null) {
            if (mOnScaleResult != null)
                mOnScaleResult.fail(ERR_001);
            return;
        }
        // Each call stops the running thread, then builds a fresh one and resumes it before
        // start, so its first pass sends immediately.
        stopContinuousRead();
        mSendThread = new SendThread();
        mSendThread.setResume();
        if (mSendThread.getState() == Thread.State.RUNNABLE)
            return;
        mSendThread.start();
    }

    public void stopContinuousRead() {
        if (mSerialPortManager == null) {
            if (mOnScaleResult != null)
                mOnScaleResult.fail(ERR_001);
            return;
        }
        if (mSendThread != null) {
            // Suspends as well as interrupts; the interrupt ends the thread wherever it is.
            mSendThread.setSuspendFlag();
            mSendThread.interrupt();
            mSendThread = null;
        }
    }

    private void suspendSendThread(String command) {
        // While the loop runs, pauses it and sends the command 500 ms later on a new thread,
        // giving its last poll that long; otherwise sends at once. handleData resumes the loop
        // after the command's reply.
        if (mSendThread != null && !mSendThread.suspendFlag) {
            mSendThread.setSuspendFlag();
            new Thread(() -> {//暂停500ms
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mSerialPortManager.sendBytes(MyFunc.HexToByteArr(command));
                if (isLog)
                    Log.d(TAG, "send: " + command);
            }).start();
        } else {
            mSerialPortManager.sendBytes(MyFunc.HexToByteArr(command));
            if (isLog)
                Log.d(TAG, "send: " + command);
        }
    }

    /**
     * 解析重量数据：累加和校验后读取地址、状态字节、系数K和重量
     * 重量最高位为符号位，0：正数，1：负数
     */
    private void onReadWeight(String data) {
        // Frames that fail the sum check are dropped without affecting openFlag.
        if (!sumCheck(data))
            return;

        // The first valid weight frame completes openScale: it reports true and cancels the
        // timeout.
        if (!openFlag) {
            openFlag = true;
            if (mCheckPortListener != null)
                mCheckPortListener.result(true);
            mHandler.removeCallbacks(runnable);
        }

        // Layout: address (chars 0–2), 06 02, status byte (6–8), sign-and-K byte (8–10), 3-byte
        // count (10–16), then the checksum.
        int address = Integer.parseInt(data.substring(0, 2), 16);
        byte st = MyFunc.HexToByte(data.substring(6, 8));
        // Status bits: bit 1 stable, bit 2 range alarm, bit 3 over-weight state, bit 4 open error.
        int isStable = st >> 1 & 1; //称重状态 0不稳定 1稳定
        int isRangeErr = st >> 2 & 1;//超量程报警 1
        int isOverWeight = st >> 3 & 1;
        int isOpenErr = st >> 4 & 1;
        if (isRangeErr == 1) {//超出量程
            if (mOnScaleResult != null)
                mOnScaleResult.fail(ERR_003);
        } else if (isOpenErr == 1) {//称未打开错误
            if (mOnScaleResult != null)
                mOnScaleResult.fail(ERR_002);
        } else {
            try {
                st = MyFunc.HexToByte(data.substring(8, 10));
                // st is a byte that is sign-extended before the shift, and & 1 isolates the top
                // bit either way.
                int isMinus = st >> 7 & 1;//负数标志位
                int K = Integer.parseInt(data.substring(9, 10), 16);
                double d = switchK(K);
                int point = Integer.parseInt(data.substring(10, 16), 16);
                // For example, byte 83 and count 0004D2 give sign 1 and K 3 (0.001), so the weight
                // is -1.234.
                double weight = point * d * (isMinus == 1 ? -1 : 1);
                // Rounds to at most four decimals, and the formatted text, with a point whatever the
                // locale, is parsed back into the double passed to the listener.
                DecimalFormat df = new DecimalFormat("#.####", DecimalFormatSymbols.getInstance(Locale.ROOT));
                if (mOnScaleResult != null) {
                    if (isLog)
                        Log.e(TAG, "weight: " + df.format(weight) + " point:" + point + " d:" + d);
                    if (isOverWeight == 1)//超出量程
                        mOnScaleResult.readWeight(address, STATE_OVER_WEIGHT, Double.parseDouble(df.format(weight)));
                    else
                        mOnScaleResult.readWeight(address, isStable == 1 ? STATE_STABLE : STATE_UNSTABLE, Double.parseDouble(df.format(weight)));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
