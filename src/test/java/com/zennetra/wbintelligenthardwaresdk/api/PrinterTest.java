/*
 * Robolectric tests for the two USB printer classes, run with the UsbLine.RecordingUsbManager
 * shadow so that UsbLine.attach plugs in a device and the line from UsbLine.opened can hold device
 * replies and check what was written. Each test builds a printer, attaches a device, connects, and
 * asserts the return codes first. It then walks the written bytes with expect in the same order
 * the commands were issued, so moving a call means moving its expect too. Connection state also
 * follows USB attach and detach broadcasts, which reach the printer only when the main looper is
 * idled.
 */
package com.zennetra.wbintelligenthardwaresdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import com.zennetra.wbintelligenthardwaresdk.UsbLine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbLine.RecordingUsbManager.class)
public class PrinterTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A 10x2 white bitmap with black pixels at (0,0) and (9,1). Ten pixels need two bytes per row,
     * so row 0 packs to 80 00 and row 1 to 00 40, because pixel 9 is the second bit of the second
     * byte.
     */
    private static Bitmap smallBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        bitmap.setPixel(0, 0, Color.BLACK);
        bitmap.setPixel(9, 1, Color.BLACK);
        return bitmap;
    }

    @Test
    public void aPrinterConnectsReportsStatusAndDisconnectsWhenUnplugged() {
        APrinter printer = new APrinter();
        UsbDevice device = UsbLine.attach(0x28E9);
        assertEquals(0, printer.initPrinter(app));
        assertTrue(printer.isConnect());
        UsbLine line = UsbLine.opened();
        // A reply set before getStatus is the value the call returns.
        line.reply(new byte[]{0x12});
        assertEquals(0x12, printer.getStatus());
        // Each getStatus writes 10 04 01. When no reply is waiting, the next call returns -1
        // instead of hanging.
        line.expect("100401");
        assertEquals(-1, printer.getStatus()); // no answer
        line.reply(new byte[]{0x12});
        assertEquals(0x12, printer.getStatus());

        UsbDevice other = UsbLine.attach(0x1234); // another device plugged in and out keeps the link
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, other));
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, other));
        // Idling the main looper delivers the queued broadcasts before isConnect is read. Without
        // it the detach would not be seen yet.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(printer.isConnect());

        // Only detaching the device that was connected drops the link.
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(printer.isConnect());
        assertEquals(-1, printer.printString("x")); // a print fails with nothing connected
    }

    @Test
    public void aPrinterPrintsAReceiptAsEscPos() throws Exception {
        APrinter printer = new APrinter();
        UsbLine.attach(0x28E9);
        assertEquals(0, printer.initPrinter(app));
        UsbLine line = UsbLine.opened();
        // Each command returns 0 here. Its bytes are checked below, in call order.
        assertEquals(0, printer.setAlignMode(APrinter.PRINTER_ALIGN_CENTER));
        assertEquals(0, printer.setCharSize(1, 1));
        assertEquals(0, printer.printString("总计 12.50\n"));
        printer.setBarCodeHeight(80);
        assertEquals(0, printer.printBarCode(73, "NO123"));
        assertEquals(0, printer.printQRCode("https://x", 6, false));
        assertEquals(0, printer.printPDFCode("PDF", 2, 0, 3));
        assertEquals(0, printer.printRasterBitmap(smallBitmap()));
        assertEquals(0, printer.setLeftMargin(20));
        assertEquals(0, printer.setAbsolutePosition(1, 2));
        assertEquals(0, printer.sendOrder(new byte[]{0x1B, 0x45, 0x01}));
        assertEquals(0, printer.printAndFeedPaper(30));
        assertEquals(0, printer.curPaper(66, 5));
        printer.halfCut();
        assertEquals(0, printer.selfTestPage());

        // ESC a with 1, matching PRINTER_ALIGN_CENTER.
        line.expect("1B6101");
        // GS ! with one byte, 0x11, carrying both size values, one per nibble.
        line.expect("1D2111");
        line.expect("D7DCBCC6 2031322E35300A"); // GBK text
        // The 80 from setBarCodeHeight goes out as 0x50.
        line.expect("1D6850");
        // GS k, type 0x49 = 73, length 5, then the ASCII bytes of NO123.
        line.expect("1D6B49054E4F313233");
        line.expect("1D286B0300314306 1D286B0300314531");
        line.expect("1D286B0C0031503068747470733A2F2F78 1D286B0300315130");
        line.expect("1D286B0300304103 1D286B040030453032 1D286B0300304600");
        // Length 6 = 3 header bytes plus the three bytes of PDF.
        line.expect("1D286B0600305030504446 1D286B0300305130");
        // ESC @ first, then GS v 0 with the width in bytes (2) and the height in rows (2), low
        // byte first. The rows are as traced for smallBitmap.
        line.expect("1B40 1D7630000200 0200 8000 0040"); // 10x2 raster, two dark pixels
        // 20 = 0x14, low byte first.
        line.expect("1D4C1400");
        // setAbsolutePosition(1, 2) writes 02 before 01.
        line.expect("1B240201");
        line.expect("1B4501");
        // 30 = 0x1E.
        line.expect("1B4A1E");
        line.expect("1D564205");
        line.expect("1D5601");
        line.expect("1D284102000002");
    }

    @Test
    public void aPrinterUpdatesFirmwareFromAFile() throws Exception {
        APrinter printer = new APrinter();
        UsbLine.attach(0x28E9);
        printer.initPrinter(app);
        UsbLine line = UsbLine.opened();
        File image = File.createTempFile("firmware", ".bin");
        Files.write(image.toPath(), new byte[]{0x46, 0x57, 0x01, 0x02});
        // The file's bytes go out unchanged and the call returns 0. A path that does not exist
        // returns -2.
        assertEquals(0, printer.updateFirmware(image));
        line.expect("46570102");
        assertEquals(-2, printer.updateFirmware(new File(image.getPath() + ".missing")));
    }

    @Test
    public void bPrinterConnectsOnlyItsVendorAndPrintsAReceipt() throws Exception {
        List<Integer> messages = new CopyOnWriteArrayList<>();
        // The handler records msg.what on the main looper. Nothing is delivered until the looper
        // is idled below.
        Handler handler = new Handler(Looper.getMainLooper(), msg -> messages.add(msg.what));
        BPrinter printer = new BPrinter(handler, app);
        // connect refuses the device attached with 0x1234 and takes the one attached with 0x0483.
        // On success it writes ESC @, checked next.
        assertFalse(printer.connect(UsbLine.attach(0x1234)));
        assertTrue(printer.connect(UsbLine.attach(0x0483)));
        UsbLine line = UsbLine.opened();
        line.expect("1B40");

        printer.setAlignType(1);
        printer.bold(1);
        printer.printText("总计");
        printer.enter();
        printer.horizontalTab(8, 20, 30, "A", "B", "C");
        printer.printBarCode(65, "12a");
        printer.printBarCode(65, "12345");
        printer.printBarCode(66, "1234567");
        printer.printQRCode("q");
        printer.printPDF417("p");
        printer.printBitmap(smallBitmap(), 0);
        printer.printTextImage("Hi", 24, 384, 1);
        printer.feedPaper(3);
        printer.buzzerBeep();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(100028, 100027, 100028), messages);

        line.expect("1B6101");
        line.expect("1F553501");
        // enter writes a single 0D after the text.
        line.expect("D7DCBCC6 0D");
        // ESC D with tab stops 8, 0x14 = 20 and 0x1E = 30 closed by 00. Each text then follows a
        // 09 tab, and a line feed ends the row.
        line.expect("1B4408141E00 0941 0942 0943 0A");
        line.expect("1D6B41053132333435"); // only the accepted barcode goes out
        // Length 4 = 3 + the one byte of q. The PDF417 frame below is the same with 0x30 for 0x31
        // and p.
        line.expect("1D286B0400315030 71 1D286B0300315130");
        line.expect("1D286B0400305030 70 1D286B0300305130");
        // The same raster as APrinter, but without a leading ESC @.
        line.expect("1D7630000200 0200 8000 0040");
        // 384 / 8 = 48 = 0x30 bytes per row.
        line.expect("1D7630003000 1E00"); // 384 dots wide, one 30-dot line
        line.expect("1B4A03");
        line.expect("1B1E");
        printer.disconnect();
    }
}
