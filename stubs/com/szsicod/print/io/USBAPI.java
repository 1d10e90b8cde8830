/*
 * Stand-in for the szsicod printer library's USB link (not served by any registry). It finds the
 * first attached USB device that has a bulk OUT endpoint, through the UsbManager of the context,
 * and sends over it; replies come in through a UsbRequest on the bulk IN endpoint.
 */
package com.szsicod.print.io;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class USBAPI implements InterfaceAPI {
    private final Context mContext;
    private UsbDevice mDevice;
    private UsbDeviceConnection mConnection;
    private UsbInterface mInterface;
    private UsbEndpoint mOut;
    private UsbRequest mInRequest;
    private ExecutorService mReader;

    public USBAPI(Context context) {
        mContext = context;
    }

    @Override
    public synchronized int openDevice() {
        closeDevice();
        UsbManager manager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        if (manager == null) {
            return -1;
        }
        for (UsbDevice device : manager.getDeviceList().values()) {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface usbInterface = device.getInterface(i);
                UsbEndpoint out = null;
                UsbEndpoint in = null;
                for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                    UsbEndpoint endpoint = usbInterface.getEndpoint(e);
                    if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        continue;
                    }
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                        out = endpoint;
                    } else {
                        in = endpoint;
                    }
                }
                if (out == null || !manager.hasPermission(device)) {
                    continue;
                }
                UsbDeviceConnection connection = manager.openDevice(device);
                if (connection == null || !connection.claimInterface(usbInterface, true)) {
                    continue;
                }
                mDevice = device;
                mConnection = connection;
                mInterface = usbInterface;
                mOut = out;
                if (in != null) {
                    mInRequest = new UsbRequest();
                    mInRequest.initialize(connection, in);
                    mReader = Executors.newSingleThreadExecutor(r -> {
                        Thread t = new Thread(r, "printer-usb-read");
                        t.setDaemon(true);
                        return t;
                    });
                }
                return 0;
            }
        }
        return -1;
    }

    @Override
    public synchronized int closeDevice() {
        if (mConnection == null) {
            return 0;
        }
        if (mInRequest != null) {
            mInRequest.close();
            mReader.shutdownNow();
            mInRequest = null;
        }
        mConnection.releaseInterface(mInterface);
        mConnection.close();
        mConnection = null;
        return 0;
    }

    /** The device the link was opened on. */
    public synchronized UsbDevice getUsbDevice() {
        return mDevice;
    }

    @Override
    public synchronized boolean isOpen() {
        return mConnection != null;
    }

    @Override
    public synchronized int writeBuffer(byte[] data) {
        if (mConnection == null) {
            return -1;
        }
        return mConnection.bulkTransfer(mOut, data, data.length, 3000);
    }

    @Override
    public int readBuffer(byte[] buffer, int timeoutMs) {
        UsbRequest request;
        ExecutorService reader;
        synchronized (this) {
            request = mInRequest;
            reader = mReader;
        }
        if (request == null) {
            return -1;
        }
        ByteBuffer in = ByteBuffer.wrap(buffer);
        Future<Boolean> queued = null;
        try {
            queued = reader.submit(() -> request.queue(in, buffer.length));
            return queued.get(timeoutMs, TimeUnit.MILLISECONDS) ? in.position() : -1;
        } catch (Exception e) {
            if (queued != null) {
                queued.cancel(true); // a read left pending would take the next answer
            }
            return -1;
        }
    }
}
