/*
 * Reads temperatures from a serial sensor at 115200 baud. The constructor opens a SerialHelper
 * whose onDataReceived decodes each frame of at least four bytes into a value divided by 100, and
 * hands it to OnReadResult. sendData writes a fixed hex request, close stops sending and closes
 * the port, and triggeringGPIO2 is an independent static broadcast.
 */
package com.zennetra.wbintelligenthardwaresdk.api;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zennetra.wbintelligenthardwaresdk.model.ComBean;
import com.zennetra.wbintelligenthardwaresdk.utils.MyFunc;
import com.zennetra.wbintelligenthardwaresdk.utils.SerialHelper;

import java.io.IOException;
import java.security.InvalidParameterException;

public class Thermometer {

    private static final String TAG = Thermometer.class.getSimpleName();
    SerialHelper mSerialHelper;

    public Thermometer(String path, final OnReadResult result) throws SecurityException, InvalidParameterException {
        mSerialHelper = new SerialHelper(path, 115200) {

            @Override
            protected void onDataReceived(final ComBean ComRecData) {
                // Four bytes are the minimum that makes indexes 0-3 valid.
                if (ComRecData.bRec != null && ComRecData.bRec.length > 3) {
                    double tem;
                    // 低字节按无符号处理
                    if (ComRecData.bRec[0] == MyFunc.HexToByte("A5") && ComRecData.bRec[1] == 0x55) {
                        // The low byte is masked unsigned and the high byte stays signed, so
                        // readings can be negative. For example, 2C 0E gives 44 + 14*256 = 3628,
                        // reported as 36.28.
                        tem = (ComRecData.bRec[2] & 0xFF) + ComRecData.bRec[3] * 256;
                        result.read(tem / 100);
                    } else if (ComRecData.bRec[0] == 0x55) {
                        tem = (ComRecData.bRec[1] & 0xFF) + ComRecData.bRec[2] * 256;
                        result.read(tem / 100);
                    } else if (ComRecData.bRec.length > 4){
                        tem = (ComRecData.bRec[0] & 0xFF) + ComRecData.bRec[1] * 256;
                        result.read(tem / 100);
                    }
                }
            }
        };
        mSerialHelper.setrDelay(100);
        try {
            // An IOException is only printed, so the object is still built when the port failed to
            // open.
            mSerialHelper.open();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void close() {
        if (mSerialHelper != null) {
            mSerialHelper.stopSend();
            mSerialHelper.close();
        } else {
            Log.e(TAG, TAG + " is null");
        }
    }

    public void sendData() {
        if (mSerialHelper != null) {
            mSerialHelper.sendHex("A55501FB");
        } else {
            Log.e(TAG, TAG + " is null");
        }
    }

    /**
     * 触发GPIO2
     * @param context          上下文
     * @param triggering       true 触发 false 未触发
     */
    public static void triggeringGPIO2(Context context, boolean triggering) {
        // Broadcasts the state in the boolean extra gpio2_open; whatever handles it lies outside
        // this class.
        Intent intent = new Intent("android.intent.action.GPIO2");
        intent.putExtra("gpio2_open", triggering);
        context.sendBroadcast(intent);
    }

    public interface OnReadResult {

        /**
         * 读取到一个温度
         *
         * @param temperature 温度
         */
        void read(double temperature);
    }
}
