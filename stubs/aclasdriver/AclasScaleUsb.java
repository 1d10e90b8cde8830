/*
 * Stand-in for the Aclas scale driver's AclasScaleUsb (not served by any registry; there is no
 * scale here). It opens the USB scale through the context's UsbManager and reads its weight lines
 * from the bulk IN endpoint, in the same format as the serial AclasScale stand-in:
 *   W,<weight>,<unit>,<flags>   (flags: S stable)
 * Each line gives OnRcvWeight(RTNCODE_GETDATESUCCESS, ...), one that does not parse
 * RTNCODE_GETDATEERROR. ZERO and TARE go to the scale on the bulk OUT endpoint.
 */
package aclasdriver;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class AclasScaleUsb {
    private final Context mContext;
    private final AclasScaleUsbListener mListener;
    private UsbDeviceConnection mConnection;
    private UsbEndpoint mOut;
    private UsbRequest mInRequest;

    public AclasScaleUsb(Context context, AclasScaleUsbListener listener) {
        mContext = context;
        mListener = listener;
    }

    private List<UsbDevice> devices() {
        UsbManager manager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        List<UsbDevice> devices = new ArrayList<>(manager.getDeviceList().values());
        devices.sort((a, b) -> a.getDeviceName().compareTo(b.getDeviceName()));
        return devices;
    }

    public synchronized int AclasOpen(int devNo) {
        AclasClose();
        List<UsbDevice> devices = devices();
        if (devNo < 0 || devNo >= devices.size()) {
            mListener.OnReturnInfo(RTNCODE.ERRCODE_OPENFAIL, "no scale " + devNo);
            return -1;
        }
        UsbDevice device = devices.get(devNo);
        UsbManager manager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        if (!manager.hasPermission(device)) {
            mListener.OnReturnInfo(RTNCODE.ERRCODE_NOPERMISSION, device.getDeviceName());
            return -1;
        }
        UsbInterface usbInterface = device.getInterfaceCount() > 0 ? device.getInterface(0) : null;
        UsbEndpoint in = null;
        for (int e = 0; usbInterface != null && e < usbInterface.getEndpointCount(); e++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(e);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    mOut = endpoint;
                } else {
                    in = endpoint;
                }
            }
        }
        UsbDeviceConnection connection = in == null || mOut == null ? null : manager.openDevice(device);
        if (connection == null || !connection.claimInterface(usbInterface, true)) {
            mListener.OnReturnInfo(RTNCODE.ERRCODE_USBNOSUPPORT, device.getDeviceName());
            return -1;
        }
        mConnection = connection;
        UsbRequest request = new UsbRequest();
        request.initialize(connection, in);
        mInRequest = request;
        Thread reader = new Thread(() -> readLoop(request), "aclas-usb-read");
        reader.setDaemon(true);
        reader.start();
        mListener.OnReturnInfo(RTNCODE.RTNCODE_OPENSUCCESS, device.getDeviceName());
        return 0;
    }

    public synchronized void AclasClose() {
        if (mConnection != null) {
            mInRequest.close();
            mConnection.close();
            mConnection = null;
        }
    }

    public void AclasZero() {
        send("ZERO");
    }

    public void AclasTare() {
        send("TARE");
    }

    /** Reports how many USB devices are attached. */
    public void AclasScan() {
        mListener.OnReturnInfo(RTNCODE.RTNCODE_DEVICENUM, String.valueOf(devices().size()));
    }

    private synchronized void send(String command) {
        byte[] bytes = (command + "\r\n").getBytes(StandardCharsets.US_ASCII);
        if (mConnection == null || mConnection.bulkTransfer(mOut, bytes, bytes.length, 1000) != bytes.length) {
            mListener.OnReturnInfo(RTNCODE.RTNCODE_GETDATEERROR, command);
        }
    }

    private void readLoop(UsbRequest request) {
        ByteBuffer buffer = ByteBuffer.allocate(1);
        StringBuilder line = new StringBuilder();
        while (request.queue(buffer, 1)) {
            char c = (char) buffer.get(0);
            buffer.clear();
            if (c != '\r' && c != '\n') {
                line.append(c);
            } else if (line.length() > 0) {
                handleLine(line.toString().trim());
                line.setLength(0);
            }
        }
    }

    private void handleLine(String line) {
        String[] f = line.split(",", -1);
        try {
            if (!f[0].equals("W")) {
                throw new IllegalArgumentException(line);
            }
            float weight = Float.parseFloat(f[1]);
            mListener.OnRcvWeight(RTNCODE.RTNCODE_GETDATESUCCESS, weight, f[3].contains("S"), f[1] + f[2], 0);
        } catch (RuntimeException e) {
            mListener.OnRcvWeight(RTNCODE.RTNCODE_GETDATEERROR, 0, false, line, 0);
        }
    }

    public enum RTNCODE {
        RTNCODE_OPENSUCCESS,
        RTNCODE_INITSCALESUCCESS,
        RTNCODE_GETDATESUCCESS,
        RTNCODE_GETDATEERROR,
        ERRCODE_USBNOSUPPORT,
        ERRCODE_OPENFAIL,
        ERRCODE_INITFAIL,
        ERRCODE_NOPERMISSION,
        ERRCODE_NEEDUPDATE,
        RTNCODE_DEVICENUM,
        RTNCODE_USBUNMOUNT,
        RTNCODE_GRANTPERMISSION,
        RTNCODE_GETID
    }

    public interface AclasScaleUsbListener {
        void OnReturnInfo(RTNCODE rtncode, String strInfo);

        void OnRcvWeight(RTNCODE rtncode, float fWeight, boolean bStable, String strInfo, int iFun);
    }
}
