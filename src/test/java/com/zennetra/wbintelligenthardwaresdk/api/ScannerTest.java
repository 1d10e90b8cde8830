/*
 * Tests for two serial scanners: bytes written to a PtyPair are decoded and passed to each
 * listener added with addScannerListener. BarCodeScanner needs a framed message with a matching
 * checksum, while TTLQrCodeScanner joins text until a line end.
 */
package com.zennetra.wbintelligenthardwaresdk.api;

import static com.zennetra.wbintelligenthardwaresdk.PtyPair.await;
import static org.junit.Assert.assertEquals;

import com.zennetra.wbintelligenthardwaresdk.PtyPair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {

    @Test
    public void barCodeScannerChecksFramesAndReportsCodes() throws Exception {
        List<String> results = new CopyOnWriteArrayList<>();
        BarCodeScanner scanner = new BarCodeScanner();
        try (PtyPair pty = new PtyPair()) {
            scanner.openBarCodeScanner(pty.port);
            // This listener removes itself inside its own callback. The second listener must still
            // get the same scan.
            scanner.addScannerListener(new BarCodeScanner.ScannerListener() { // leaves during its first scan
                public void scanResult(String result) { scanner.removeScannerListener(this); }
                public void failed(String result) { }
            });
            scanner.addScannerListener(new BarCodeScanner.ScannerListener() {
                public void scanResult(String result) { results.add("ok:" + result); }
                public void failed(String result) { results.add("fail"); }
            });
            // STX, length 3 (LE), "ABC", checksum 0xC6 (LE), ETX
            pty.sendHex("02 0300 414243 C600 03");
            await(() -> results.size() == 1);
            // A bad checksum calls neither method. The final list holds only one fail, from the
            // short frame below.
            pty.sendHex("02 0300 414243 C700 03"); // bad checksum: dropped
            Thread.sleep(300);
            // A three-byte frame with no room for data and checksum reaches failed.
            pty.sendHex("02 0003");
            await(() -> results.size() == 2);
            assertEquals(List.of("ok:ABC", "fail"), results);
            scanner.closeBarCodeScanner();
        }
    }

    @Test
    public void ttlQrCodeScannerReportsEachLine() throws Exception {
        List<String> results = new CopyOnWriteArrayList<>();
        TTLQrCodeScanner scanner = new TTLQrCodeScanner();
        try (PtyPair pty = new PtyPair()) {
            scanner.openTTLQrCodeScanner(pty.port);
            scanner.addScannerListener(new TTLQrCodeScanner.ScannerListener() {
                public void scanResult(String result) { results.add(result); }
                public void failed(String msg) { }
            });
            // The text is split over two writes. It is joined, and the CR LF removed, before one
            // result is reported.
            pty.send("https://a".getBytes());
            Thread.sleep(200);
            pty.send("/b\r\n".getBytes());
            await(() -> results.size() == 1);
            assertEquals("https://a/b", results.get(0));
            scanner.closeTTLQrCodeScanner();
        }
    }
}
