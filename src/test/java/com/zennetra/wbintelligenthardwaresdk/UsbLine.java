/*
 * Lets tests play a USB device under Robolectric. attach registers a device with bulk OUT endpoint
 * 0x01 and bulk IN endpoint 0x81 and grants permission. RecordingUsbManager notes each connection
 * the code under test opens. opened wraps the newest of those connections, copies everything
 * written to it into a buffer on a daemon thread, and lets the test feed replies and wait for
 * expected outgoing bytes. attach must come first, and opened is only valid after the SDK has
 * opened the device.
 */
package com.zennetra.wbintelligenthardwaresdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A USB device attached through Robolectric's shadows; the test reads what the SDK sends it and feeds its replies. */
public class UsbLine {
    /** Records every connection the SDK opens, so the test can play the device on it. */
    @Implements(UsbManager.class)
    public static class RecordingUsbManager extends ShadowUsbManager {
        /**
         * Static and cleared by each attach, so opened sees only connections made since the last
         * attach; copy-on-write so the test can read it while other threads add to it.
         */
        static final List<UsbDeviceConnection> OPENED = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            UsbDeviceConnection connection = super.openDevice(device);
            OPENED.add(connection);
            return connection;
        }
    }

    private final UsbDeviceConnection connection;
    private final ByteArrayOutputStream sent = new ByteArrayOutputStream();
    private int mark;

    private UsbLine(UsbDeviceConnection connection) {
        this.connection = connection;
        // Bytes the code under test writes to the connection appear on this stream.
        InputStream out = shadowOf(connection).getOutgoingDataStream();
        Thread drain = new Thread(() -> {
            byte[] buffer = new byte[4096];
            try {
                // Reads until end of stream or a read error; each chunk is appended under the sent
                // lock, which expect also takes.
                for (int n; (n = out.read(buffer)) > 0; ) {
                    synchronized (sent) {
                        sent.write(buffer, 0, n);
                    }
                }
            } catch (IOException e) {
                // closed
            }
        });
        // A daemon thread, so a drain still blocked on read does not keep the JVM alive after the
        // tests.
        drain.setDaemon(true);
        drain.start();
    }

    /** Attaches a bulk IN/OUT device of this vendor, with permission granted. */
    public static UsbDevice attach(int vendorId) {
        RecordingUsbManager.OPENED.clear();
        UsbInterface usbInterface = new UsbInterface(0, 0, "line", 7, 1, 2);
        usbInterface.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 0);
        configuration.setInterfaces(new Parcelable[]{usbInterface});
        // The path ends in the low three bits of the vendor id: 0x0A5D gives 5, so .../005, and
        // 0x28E9 gives 1, so .../001.
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/00" + (vendorId & 7), vendorId, 0x5720, 0, 0, 0,
                "maker", "device", "1.0", new UsbConfiguration[]{configuration}, "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        // Passing true grants permission, so the device can be opened without a permission
        // request.
        shadowOf(manager).addOrUpdateUsbDevice(device, true);
        return device;
    }

    /** The last connection the SDK opened. */
    public static UsbLine opened() {
        // Throws IndexOutOfBoundsException when no connection has been opened since attach.
        return new UsbLine(RecordingUsbManager.OPENED.get(RecordingUsbManager.OPENED.size() - 1));
    }

    public void reply(byte[] bytes) {
        shadowOf(connection).writeIncomingData(bytes);
    }

    /** Waits until the SDK has sent these bytes after what was expected before. */
    public void expect(String hex) {
        // The search resumes at mark, the end of the last match, so repeated expects must follow
        // the order in which the bytes were sent.
        mark = PtyPair.awaitSent(() -> {
            synchronized (sent) {
                return sent.toByteArray();
            }
        }, hex, mark);
    }
}
