/*
 * Wraps the Aclas scale driver. The constructor creates a driver object for the given device file
 * and relays its error, data and tare callbacks to the caller's listener, copying each data record
 * into this class's own St_Data and St_Key types. Whether the driver reported a non-empty id is
 * stored once at construction. Every control method checks that flag and logs an error instead of
 * calling the driver when it is false; driver runtime exceptions are printed rather than rethrown.
 * Open, startRead, stopRead and close are separate calls, and this class does not enforce their
 * order.
 */
package com.zennetra.wbintelligenthardwaresdk.api;

import aclasdriver.AclasScale;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * 电子秤称重控制
 */
public class AclasScaleSet {
    /**
     * Log tag for the error messages written when the scale flag is false.
     */
    private static final String tag = "AclasScale";   // 对应AclasScale文件中的常量对错误码进行了包装
    /**
     * Callers pass these as iType to the constructor, which hands the value to the driver
     * unchanged.
     */
    public static final int MODE_WEIGHT = 0x00000000; // 设置称重模式
    public static final int MODE_PRICE = 0x00000001; // 设置计价模式
    /**
     * 数据错误码
     */
    public static final int CODE_NEED_UPDATE = -1; // 需要更新数据
    public static final int NO_DATA_RECEIVE = -2; // 未收到返回数据
    public static final int STREAM_ERROR = -3; // 获取输入流错误
    public static final int DISCONNECT = -4; // 电子秤连接失败

    private final AclasScale mAclasScale;
    /**
     * Fixed at construction from the driver's id and returned by checkConnect, so a scale attached
     * later is not detected without building a new instance.
     */
    private final boolean scaleFlag;

    /**
     * 设置回调监听
     *
     * @param strWeightPort 电子秤的识别地址
     * @param iType         控制类型：称重/计价
     * @param listener      回调接口
     */
    public AclasScaleSet(String strWeightPort, final int iType, final AclasScaleListener listener) throws Exception {
        // Any exception from the driver constructor propagates to the caller. A null listener is
        // not checked here, so it fails only when the first callback fires.
        mAclasScale = new AclasScale(new File(strWeightPort), iType, new AclasScale.AclasScaleListener() {
            @Override
            public void OnError(int iErrCode) {
                listener.OnScaleError(iErrCode);
            }

            @Override
            public void OnDataReceive(AclasScale.St_Data st_data) {
                listener.OnDataReceive(new St_Data(st_data));
            }

            @Override
            public void OnReadTare(float fTare, boolean bNegative) {
                listener.OnReadTare(fTare, bNegative);
            }
        });
        // An empty or null id from GetId leaves scaleFlag false, which turns every later method
        // into a logged no-op.
        scaleFlag = !TextUtils.isEmpty(mAclasScale.GetId());
    }

    public boolean checkConnect(){
        return scaleFlag;
    }

    /**
     * 打开电子秤
     */
    public void open() {
        if (scaleFlag) {
            try {
                // Only open also catches IOException; the other methods catch RuntimeException
                // alone.
                mAclasScale.open();
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(tag, "scale init failed");
        }
    }

    /**
     * 关闭电子秤
     */
    public void close() {
        if (scaleFlag) {
            try {
                mAclasScale.close();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(tag, "scale init failed");
        }
    }

    /**
     * 开始读取电子秤
     */
    public void startRead() {
        if (scaleFlag) {
            try {
                mAclasScale.StartRead();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(tag, "scale init failed");
        }
    }

    /**
     * 停止读取电子秤
     */
    public void stopRead() {
        if (scaleFlag) {
            try {
                mAclasScale.StopRead();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(tag, "scale init failed");
        }
    }

    /**
     * 去皮
     */
    public void setTare() {
        if (scaleFlag) {
            try {
                mAclasScale.SetTare();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(tag, "scale init failed");
        }
    }

    /**
     * 归零
     */
    public void setZero() {
        if (scaleFlag) {
            try {
                mAclasScale.SetZero();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(tag, "scale init failed");
        }
    }

    /**
     * 设置预置皮重
     */
    public void setPreTare(int iVal) {
        if (scaleFlag) {
            try {
                mAclasScale.setPreTare(iVal);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(tag, "scale init failed");
        }
    }

    /**
     * 读取皮重
     */
    public void getTareValue() {
        if (scaleFlag) {
            try {
                // The driver call's return value is not used; in this class a tare value reaches
                // callers only through the listener's OnReadTare.
                mAclasScale.getTareValue();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(tag, "scale init failed");
        }
    }

    /**
     * 获取满量程AD值
     */
    public int getFullWeightAd() {
        // Returns 0 both when the flag is false and when the driver throws, so here 0 cannot be
        // told apart from a real reading.
        if (scaleFlag) {
            try {
                return mAclasScale.getFullWeightAd();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        } else {
            Log.e(tag, "scale init failed");
        }
        return 0;
    }


    /**
     * 电子秤回调函数
     */
    public interface AclasScaleListener {
        /**
         * 错误码
         */
        void OnScaleError(int iErrCode);

        /**
         * 回调数据
         */
        void OnDataReceive(St_Data stData);

        /**
         * 读取皮重请求回调
         */
        void OnReadTare(float fTare, boolean bNegative);
    }

    /**
     * 定义电子秤数据格式
     */
    public static class St_Data{
        // 状态
        public int m_iStatus;

        // 电子秤数据结构属性
        public float m_fWeight;            	// 重量
        public String m_strUnit;            // 重量单位
        public boolean m_bDestroy;          // 是否摧毁
        public double m_fPrice;            	// 计价（单价）
        public double m_fTotal;            	// 总价
        public St_Key m_stKey;              // 当前按键
        public boolean m_bNegative;        	// 数据是否小于0
        public boolean m_bTare;            	// 是否处于去皮状态
        public boolean m_bNormal;          	// 正常数据
        public boolean m_bZero;            	// 处于归零状态
        public int m_iAdTare;              	// 皮重AD值
        public int m_iAdZero;              	// 零点AD值
        public int m_iAdWeight;            	// 当前AD值

        /**
         * 由驱动数据构造
         */
        public St_Data(AclasScale.St_Data stData) {
            // Copies each driver field one for one and wraps the key in a new St_Key. A null
            // m_stKey in the driver record throws NullPointerException here, and so does a null
            // stData.
            m_iStatus = stData.m_iStatus;
            m_fWeight = stData.m_fWeight;
            m_strUnit = stData.m_strUnit;
            m_bDestroy = stData.m_bDestroy;
            m_fPrice = stData.m_fPrice;
            m_fTotal = stData.m_fTotal;
            m_stKey = new St_Key(stData.m_stKey);
            m_bNegative = stData.m_bNegative;
            m_bTare = stData.m_bTare;
            m_bNormal = stData.m_bNormal;
            m_bZero = stData.m_bZero;
            m_iAdTare = stData.m_iAdTare;
            m_iAdZero = stData.m_iAdZero;
            m_iAdWeight = stData.m_iAdWeight;
        }
    }

    /**
     * 包装定义电子秤按键数据格式
     */
    public static class St_Key{
        // 数据-电子秤-当前按键
        public int m_iValue;
        public String m_strKey;

        /**
         * Copies the key code and its text from the driver's key record.
         */
        public St_Key(AclasScale.St_Key stKey) {
            m_iValue = stKey.m_iValue;
            m_strKey = stKey.m_strKey;
        }
    }
}
