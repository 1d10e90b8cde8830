/*
 * Exposes a static, process-wide facade over one SensorScale507 instance and one Listener. init or
 * config creates the scale through initScale, which adapts its callbacks to Listener; init also
 * opens the port and reports the outcome through onInit. Every other method forwards to that scale
 * with a callback that logs and notifies the listener. init or config must therefore run first, or
 * mSensorScale is null and the call throws NullPointerException. The boolean methods always return
 * true right after the request is made, not after the device answers.
 */
package com.zennetra.wbintelligenthardwaresdk.api;

import android.util.Log;

/**
 * 电子秤类-主板
 */
public class WeigherTwo {

    private static String TAG = WeigherTwo.class.getSimpleName();

    /**
     * Replaced by a new instance on every init or config call.
     */
    private static SensorScale507 mSensorScale;

    public static final int STATE_UNSTABLE = 0;// 不稳定
    public static final int STATE_STABLE = 1;// 稳定
    public static final int STATE_OVER_WEIGHT = 2;// 超重

    //一些错误信息
    public static final int ERR_001 = 1001;//未初始化,不能做其他操作
    public static final int ERR_002 = 1002;//重新上传校准参数
    public static final int ERR_003 = 1003;//断开串口操作失败
    public static final int ERR_004 = 1004;//其它
    public static final int ERR_PCB_NOT_SUPPORT = 2000;//pcb板不支持,不是507PCB板

    private static String mDevicePort = "/dev/ttyS0";
    /**
     * Kept across calls, so init(port) alone reuses the last baud rate given.
     */
    private static int mBaud = SensorScale507.BAUD_485;

    private static Listener mListener;

    /**
     * Reflects the latest open result, and is cleared by unInit.
     */
    private static boolean mConnect = false;

    /**
     * 初始化设备
     *
     * @param port 端口号
     * @param baud 波特率
     */
    public static void init(String port, int baud) {
        // Stored before delegating, because init(port) reads mBaud when opening.
        mBaud = baud;
        init(port);
    }

    public static void init(String port) {
        mDevicePort = port;
        // Creates a fresh scale before opening, so callbacks go to the new instance.
        initScale();
        // The open result is stored in mConnect and then forwarded to onInit.
        mSensorScale.openScale(mDevicePort, mBaud, open -> {
            mConnect = open;
            Log.d(TAG, "init " + mConnect);
            if (mListener != null) {
                mListener.onInit(mConnect);
            }
        });
    }

    public static void unInit() {
        try {
            mSensorScale.closeScale();
            // Reached only if closeScale does not throw, so a failed close leaves mConnect
            // unchanged.
            mConnect = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void config(int address) {
        initScale();
        // Opens at a fixed 115200 rather than mBaud, and its open callback reports nothing.
        mSensorScale.config(mDevicePort, SensorScale507.BAUD_485, 2000L, open -> {
        }, address);
    }

    /**
     * 清零
     *
     * @return boolean
     */
    public static boolean zero() {
        mSensorScale.zero(() -> {
            Log.d(TAG, "zero ok");
            if (mListener != null) {
                mListener.onZero();
            }
        });
        // Returns true as soon as the request is queued; success is signalled later by onZero.
        return true;
    }

    /**
     * 相关地址清零
     * @param address 地址
     * @return boolean
     */
    public static boolean zeroTwo(int address) {
        mSensorScale.zeroTwo(() -> {
            Log.d(TAG, "zero ok");
            if (mListener != null) {
                mListener.onZero();
            }
        }, address);
        return true;
    }

    /**
     * 读取参数
     *
     * @return boolean
     */
    public static boolean readParam() {
        mSensorScale.readParam(() -> {
            Log.d(TAG, "read param ok");
            if (mListener != null) {
                mListener.onReadParam();
            }
        });
        return true;
    }

    /**
     * 根据地址读取参数
     * @param address 地址
     * @return boolean
     */
    public static boolean readParamTwo(int address) {
        mSensorScale.readParamTwo(() -> {
            Log.d(TAG, "read param ok");
            if (mListener != null) {
                mListener.onReadParam();
            }
        }, address);
        return true;
    }

    /**
     * 范围校准
     *
     * @return boolean
     */
    public static boolean rangeCal() {
        mSensorScale.rangeCalibration(() -> {
            Log.d(TAG, "rang cal ok");
            if (mListener != null) {
                mListener.onRangCal();
            }
        });
        return true;
    }

    /**
     * 范围校准
     *
     * @param value 砝码重量值
     * @return boolean
     */
    public static boolean rangeCalValue(int value) {
        mSensorScale.rangeCalibrationValue(value, () -> {
            Log.d(TAG, "rang cal val ok");
            if (mListener != null) {
                mListener.onRangCal();
            }
        });
        return true;
    }

    /**
     * 范围校准(通过地址)
     *
     * @param value   砝码重量值
     * @param address 地址
     */
    public static boolean rangeCalValueTwo(int value, int address) {
        mSensorScale.rangeCalibrationValueTwo(value, () -> {
            Log.d(TAG, "rang cal val ok");
            if (mListener != null) {
                mListener.onRangCal();
            }
        }, address);
        return true;
    }

    /**
     * 读重量
     */
    public static void getWeight() {
        mSensorScale.readWeight();
    }

    /**
     * 开启连读
     */
    public static void startContinuousRead() {
        mSensorScale.startContinuousRead();
    }

    /**
     * 关闭连读
     */
    public static void stopContinuousRead() {
        mSensorScale.stopContinuousRead();
    }

    /**
     * 去皮
     */
    public static void tare() {
        mSensorScale.tare(() -> {
            Log.d(TAG, "tare ok");
            if (mListener != null) {
                mListener.onTare();
            }
        });
    }

    /**
     * 去皮,通过地址
     */
    public static void tareTwo(int address) {
        mSensorScale.tareTwo(() -> {
            Log.d(TAG, "tare ok");
            if (mListener != null) {
                mListener.onTare();
            }
        }, address);
    }

    /**
     * 读识别码
     */
    public static void readIdentify() {
        mSensorScale.readIdentify();
    }

    /**
     * 读识别码(通过地址)
     */
    public static void readIdentifyTwo(int address) {
        mSensorScale.readIdentifyTwo(address);
    }

    /**
     * 快捷滤波
     */
    public static void fastFilter() {
        // Passes 0 as the speed.
        mSensorScale.fastFilter(() -> {
            Log.d(TAG, "fast filter ok");
            if (mListener != null) {
                mListener.onFastFilter();
            }
        }, 0);
    }

    /**
     * 快捷滤波 , 改变滤波速度
     * @param speed 滤波速度
     */
    public static void fastFilter(int speed) {
        mSensorScale.fastFilter(() -> {
            Log.d(TAG, "fast filter ok");
            if (mListener != null) {
                mListener.onFastFilter();
            }
        }, speed);
    }

    /**
     * 快捷滤波
     */
    public static void fastFilterTwo(int address) {
        mSensorScale.fastFilterTwo(() -> {
            Log.d(TAG, "fast filter ok");
            if (mListener != null) {
                mListener.onFastFilter();
            }
        }, address, 0);
    }

    /**
     * 快捷滤波
     */
    public static void fastFilterTwo(int address, int speed) {
        mSensorScale.fastFilterTwo(() -> {
            Log.d(TAG, "fast filter ok");
            if (mListener != null) {
                mListener.onFastFilter();
            }
        }, address, speed);
    }

    /**
     * 设置识别码
     */
    public static void setIdentify(int rate) {
        mSensorScale.setIdentify(rate, () -> {
            Log.d(TAG, "setIdentify ok");
            if (mListener != null) {
                mListener.onSetIdentify();
            }
        });
    }

    /**
     * 设置识别码(通过地址)
     */
    public static void setIdentifyTwo(int rate, int address) {
        mSensorScale.setIdentifyTwo(rate, () -> {
            Log.d(TAG, "setIdentify ok");
            if (mListener != null) {
                mListener.onSetIdentify();
            }
        }, address);
    }

    public static void setListener(Listener listener) {
        mListener = listener;
    }

    private static void initScale() {
        // Adapts SensorScale507 callbacks to the static listener. A null listener makes each
        // callback a no-op.
        mSensorScale = new SensorScale507(new SensorScale507.OnScaleResult() {

            @Override
            public void readWeight(int address, int state, double weight) {
                if (SensorScale507.isLog) {
                    Log.d(TAG, "readWeight, address=" + address + ", value=" + weight);
                }

                // Scales by 1000 and truncates. For example, 0.25 becomes 250 and 0.0257 becomes
                // 25. Rounding to four decimals first keeps 2.01 from becoming 2009.
                int value = (int) Math.round(weight * 10000) / 10;

                if (mListener != null) {
                    mListener.onGetWeight(address, state, value);
                }
            }

            @Override
            public void readIdentify(int rate) {
                if (mListener != null) {
                    mListener.onReadIdentify(rate);
                }
            }

            @Override
            public void fail(int state) {
                if (mListener != null) {
                    mListener.onFail(state);
                }
            }
        });
    }

    /**
     * open true success
     */
    public interface Listener {
        void onInit(boolean open);

        void onZero();

        void onTare();

        void onSetIdentify();

        /**
         * The weight is the device value times 1000, truncated to an int by initScale.
         */
        void onGetWeight(int address, int stability, int weight);

        void onReadIdentify(int rate);

        /**
         * @param state
         * ERR_001 未初始化,不能做其他操作
         * ERR_002 重新上传校准参数
         * ERR_003 断开串口操作失败
         * ERR_004 其它
         * ERR_PCB_NOT_SUPPORT, pcb板不支持,不是507PCB板
         */
        void onFail(int state);

        void onFastFilter();

        void onReadParam();

        void onRangCal();
    }
}
