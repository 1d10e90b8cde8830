/*
 * Runs a till end to end under Robolectric: attaches a fake USB printer, opens the scanner on a
 * socat pseudo-terminal, waits for one scanned code, then prints a centred line and a barcode for
 * it and cuts the paper. Connection and printing results are printed rather than asserted.
 */
package com.zennetra.example;

import android.app.Application;

import com.zennetra.wbintelligenthardwaresdk.PtyPair;
import com.zennetra.wbintelligenthardwaresdk.UsbLine;
import com.zennetra.wbintelligenthardwaresdk.api.APrinter;
import com.zennetra.wbintelligenthardwaresdk.api.BarCodeScanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Example app: a till that scans a barcode and prints a receipt for it. The scanner sits on a
 * socat pseudo-terminal and the printer on Robolectric's USB shadows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbLine.RecordingUsbManager.class)
public class ReceiptExample {

    @Test
    public void scanAndPrint() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Registers a vendor 0x28E9 device with Robolectric's USB manager before the printer is
        // created and initialised.
        UsbLine.attach(0x28E9);
        APrinter printer = new APrinter();
        System.out.println("printer connected: " + (printer.initPrinter(app) == APrinter.SUCCESS));

        try (PtyPair scannerLine = new PtyPair()) {
            BarCodeScanner scanner = new BarCodeScanner();
            // The listener completes this future, so the test thread can wait for the scan with a
            // timeout.
            CompletableFuture<String> code = new CompletableFuture<>();
            scanner.openBarCodeScanner(scannerLine.port);
            scanner.addScannerListener(new BarCodeScanner.ScannerListener() {
                public void scanResult(String result) { code.complete(result); }
                public void failed(String result) { code.completeExceptionally(new IllegalStateException(result)); }
            });
            scannerLine.sendHex("02 0300 414243 C600 03"); // the scanner reads "ABC"
            // Throws TimeoutException if no scan arrives within five seconds, or
            // ExecutionException if failed was called.
            String item = code.get(5, TimeUnit.SECONDS);
            System.out.println("scanned: " + item);
            // The scanner is closed before printing; the pty pair itself closes when the try block
            // ends.
            scanner.closeBarCodeScanner();

            printer.setAlignMode(APrinter.PRINTER_ALIGN_CENTER);
            int printed = printer.printString("Item " + item + "  12.50\n");
            printer.printBarCode(73, item);
            printer.printAndFeedPaper(40);
            printer.fullCut();
            System.out.println("receipt printed: " + (printed == APrinter.SUCCESS));
        }
        printer.disconnect();
    }
}
