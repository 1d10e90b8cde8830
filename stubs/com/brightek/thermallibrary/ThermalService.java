/*
 * Stand-in for the Brightek thermal library's ThermalService (not served by any registry). It opens
 * the given USB printer through the context's UsbManager, claims the interface with a bulk OUT
 * endpoint and sends each command over it.
 */
package com.brightek.thermallibrary;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.util.Log;

public class ThermalService {
    private final Context mContext;
    private UsbDeviceConnection mConnection;
    private UsbInterface mInterface;
    private UsbEndpoint mOut;

    public ThermalService(Handler handler, Context context) {
        mContext = context;
    }

    public synchronized void usbConns(UsbDevice device) {
        usbCloses();
        UsbManager manager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(e);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                        && endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    UsbDeviceConnection connection = manager.openDevice(device);
                    if (connection != null && connection.claimInterface(usbInterface, true)) {
                        mConnection = connection;
                        mInterface = usbInterface;
                        mOut = endpoint;
                        return;
                    }
                }
            }
        }
        Log.e("ThermalService", "no printer link on " + device.getDeviceName());
    }

    public synchronized void usbSendDatas(byte[] data) {
        if (mConnection == null || mConnection.bulkTransfer(mOut, data, data.length, 3000) != data.length) {
            Log.e("ThermalService", "send failed");
        }
    }

    public synchronized void usbCloses() {
        if (mConnection != null) {
            mConnection.releaseInterface(mInterface);
            mConnection.close();
            mConnection = null;
        }
    }
}
