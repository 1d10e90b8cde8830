/*
 * Reads distances from a range finder on a serial port at 9600 baud. The constructor creates and
 * opens the SerialHelper, so readings arrive at once until stopRead closes it. Each frame is FF, a
 * high byte, a low byte and a sum byte. Frames whose sum matches are passed to OnReadResult.read.
 */
package com.zennetra.wbintelligenthardwaresdk.api;

import android.util.Log;

import com.zennetra.wbintelligenthardwaresdk.model.ComBean;
import com.zennetra.wbintelligenthardwaresdk.utils.MyFunc;
import com.zennetra.wbintelligenthardwaresdk.utils.SerialHelper;

import java.io.IOException;

/**
 * 测距仪
 */
public class RangeFinder {

    private static final String TAG = RangeFinder.class.getSimpleName();

    SerialHelper mSerialHelper;

    public RangeFinder(String devicesName, OnReadResult result) {
        mSerialHelper = new SerialHelper(devicesName, 9600) {
            @Override
            protected void onDataReceived(ComBean ComRecData) {
                // A frame is only parsed when it has more than three bytes and starts with FF.
                if (ComRecData.bRec.length > 3 && ComRecData.bRec[0] == MyFunc.HexToByte("FF")) {

                    int sum = Integer.parseInt(MyFunc.Byte2Hex(ComRecData.bRec[3]), 16);
                    int ff = Integer.parseInt(MyFunc.Byte2Hex(ComRecData.bRec[0]), 16);
                    int data_H = Integer.parseInt(MyFunc.Byte2Hex(ComRecData.bRec[1]), 16);
                    int data_L = Integer.parseInt(MyFunc.Byte2Hex(ComRecData.bRec[2]), 16);

                    // Big-endian distance; for example, 01 2C gives 1*256 + 44 = 300.
                    int distance = data_H * 256 + data_L;
                    Log.i(TAG, MyFunc.ByteArrToHex(ComRecData.bRec) + "   data_H:" + data_H + "   data_L:" + data_L +
                            "  distance:" + distance);

                    int total = ff + data_H + data_L;
                    // The sum byte is the low byte of FF+H+L. For FF 01 2C, 0x12C & 0xFF = 0x2C,
                    // so the fourth byte must be 2C. Frames that fail are dropped without a
                    // callback.
                    int check = total & 0xFF;

                    if (check == sum) {
                        if (result != null) {
                            result.read(distance);
                        }
                    }

                }
            }
        };
        mSerialHelper.setrDelay(100);
        try {
            mSerialHelper.open();
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
        }
    }

    public void stopRead() {
        if (mSerialHelper != null) {
            mSerialHelper.stopSend();
            mSerialHelper.close();
        } else {
            Log.e(TAG, TAG + " is null");
        }
    }


    public interface OnReadResult {

        void read(int distance);
    }

}
