/*
 * Tests for the other serial devices plus one Android broadcast. Each class opens a PtyPair port,
 * the test checks written frames with expect and plays the device with send or sendHex, and
 * results are read back through await. The lock, NFC and RFID frames end in an XOR of their bytes,
 * while the range finder uses the low byte of a sum. In the frames tested here, one that fails its
 * check is dropped without any callback.
 */
package com.zennetra.wbintelligenthardwaresdk.api;

import static com.zennetra.wbintelligenthardwaresdk.PtyPair.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.zennetra.wbintelligenthardwaresdk.PtyPair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SerialDevicesTest {

    @Test
    public void qrCodeScannerChecksTheDeviceThenReadsHexAndText() throws Exception {
        // The same results::add gets Booleans from the checks and Strings from the hex reads.
        List<Object> results = new CopyOnWriteArrayList<>();
        QRCodeScanner scanner = new QRCodeScanner();
        try (PtyPair pty = new PtyPair()) {
            // The check writes 43. Any answer, here 12345, makes it report true.
            scanner.checkDeviceConnect(pty.port, QRCodeScanner.READ_STRING_MODE, results::add);
            pty.expect("43");
            pty.send("12345".getBytes());
            await(() -> results.size() == 1);
            assertEquals(true, results.get(0));
            // With a 300 ms timeout and no answer, it reports false.
            scanner.checkDeviceConnect(pty.port, QRCodeScanner.READ_STRING_MODE, 300L, results::add);
            pty.expect("43"); // no answer this time
            await(() -> results.size() == 2);
            assertEquals(false, results.get(1));

            scanner.openQRCodeScanner(pty.port, 115200, QRCodeScanner.READ_HEX_MODE, results::add);
            // In hex mode, the text AB is reported as its bytes 41 42.
            pty.send("AB".getBytes());
            await(() -> results.size() == 3);
            assertEquals("4142", results.get(2));
            scanner.closeQRCodeScanner();
        }
        QRCodeScanner missing = new QRCodeScanner();
        // A path that cannot be opened reports false before the call returns, so no await is
        // needed.
        missing.checkDeviceConnect("/nonexistent/tty", QRCodeScanner.READ_STRING_MODE, results::add);
        assertEquals(false, results.get(3));
    }

    @Test
    public void lockControlConnectsOpensAndReportsStatus() throws Exception {
        List<String> results = new CopyOnWriteArrayList<>();
        LockControl lock = new LockControl(new LockControl.OnLockResult() {
            public void openResult(boolean b) { results.add("open:" + b); }
            public void status(boolean close) { results.add("status:" + close); }
        });
        try (PtyPair pty = new PtyPair()) {
            lock.connectLockControl(pty.port, ok -> results.add("connect:" + ok));
            // 80^01^01^33 = B3. The connection counts as made when the device sends the same frame
            // back.
            pty.expect("80010133B3");
            pty.sendHex("80010133B3");
            await(() -> results.contains("connect:true"));

            lock.lockOpen(2);
            // Lock number 02 is in the frame, and 8A^01^02^11 = 98.
            pty.expect("8A01021198");
            // A 00 in the status byte reports open true, and the 11 in the reply below reports
            // status false.
            pty.sendHex("8A01020089");
            await(() -> results.contains("open:true"));

            lock.lockStatus(2);
            pty.expect("80010233B0");
            pty.sendHex("8001021192");
            await(() -> results.contains("status:false"));
            lock.closeLockControl();
        }
    }

    @Test
    public void nfcReaderChecksTheDeviceAndReadsCardsInHexOrDecimal() throws Exception {
        List<String> results = new CopyOnWriteArrayList<>();
        NFCReader reader = new NFCReader(new NFCReader.OnReadResult() {
            public void read(String data) { results.add(data); }
            public void failed(String message) { results.add("failed"); }
        });
        try (PtyPair pty = new PtyPair()) {
            // the check blocks, so it runs off the main thread while the test answers as the device
            CompletableFuture<Boolean> check = CompletableFuture.supplyAsync(() -> reader.checkDeviceConnect(pty.port, 3000));
            pty.expect("000003020302");
            pty.sendHex("0003020200");
            assertTrue(check.get(5, TimeUnit.SECONDS));

            reader.openNFCReader(pty.port);
            // The leading FE is outside the XOR. The default mode reports the four card bytes as
            // hex.
            pty.sendHex("FE 08 03 01 00 000001F4 FF"); // xor of 08 03 01 00 00 00 01 F4 is FF
            await(() -> results.size() == 1);
            // Decimal mode: 0x1F4 = 500.
            reader.setReadMode(false);
            pty.sendHex("08 03 01 00 000001F4 FE"); // bad check: dropped
            Thread.sleep(300);
            pty.sendHex("08 03 01 00 000001F4 FF");
            await(() -> results.size() == 2);
            // 05 in place of 01 changes the check to FF^01^05 = FB. The frame is accepted but
            // reports an empty string.
            pty.sendHex("08 03 05 00 000001F4 FB"); // a status with no card number
            await(() -> results.size() == 3);
            // 04 in place of 03 in the second byte goes to failed. The check FF^03^04 = F8 still
            // matches.
            pty.sendHex("08 04 01 00 000001F4 F8");
            await(() -> results.size() == 4);
            assertEquals(List.of("000001F4", "500", "", "failed"), results);

            reader.sendHexData("0102");
            pty.expect("0102");
            reader.closeNFCReader();
        }
    }

    @Test
    public void rfidPlateScannerReportsFramesWithAGoodCheck() throws Exception {
        List<String> results = new CopyOnWriteArrayList<>();
        RFIDPlateScanner scanner = new RFIDPlateScanner();
        try (PtyPair pty = new PtyPair()) {
            scanner.open(pty.port);
            scanner.addScannerListener(new RFIDPlateScanner.ScannerListener() {
                public void scanResult(String data) { results.add(data); }
                public void failed(String s) { }
            });
            // 01^02^A3 = A0, so A1 is dropped.
            pty.sendHex("55AA 0102A3 A1"); // bad xor: dropped
            Thread.sleep(300);
            pty.sendHex("55AA 0102A3 A0");
            await(() -> results.size() == 1);
            // The bytes between the 55AA header and the check are reported as hex.
            assertEquals("0102A3", results.get(0));
            scanner.close();
        }
    }

    @Test
    public void rangeFinderReportsCheckedDistances() throws Exception {
        List<Integer> results = new CopyOnWriteArrayList<>();
        try (PtyPair pty = new PtyPair()) {
            RangeFinder finder = new RangeFinder(pty.port, results::add);
            // The pause lets the bad frame be read and dropped before the good one arrives.
            pty.sendHex("FF 0102 01"); // sum wrong
            Thread.sleep(400);
            pty.sendHex("FF 0102 02"); // FF+01+02 = 0x102
            await(() -> results.size() == 1);
            // 0x0102 = 258.
            assertEquals(Integer.valueOf(258), results.get(0));
            finder.stopRead();
        }
    }

    @Test
    public void thermometerAsksAndReadsTemperaturesAndTriggersGpio2() throws Exception {
        List<Double> results = new CopyOnWriteArrayList<>();
        try (PtyPair pty = new PtyPair()) {
            Thermometer thermometer = new Thermometer(pty.port, results::add);
            thermometer.sendData();
            pty.expect("A55501FB");
            // The value is read low byte first and divided by 100: 3700 becomes 37.0.
            pty.sendHex("A555 740E 00"); // 0x0E74 = 3700
            await(() -> results.size() == 1);
            assertEquals(37.0, results.get(0), 0.001);
            thermometer.close();
        }
        Application app = RuntimeEnvironment.getApplication();
        // triggeringGPIO2 only sends a broadcast, which the shadow application keeps for
        // inspection.
        Thermometer.triggeringGPIO2(app, true);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("android.intent.action.GPIO2", sent.get(0).getAction());
        assertTrue(sent.get(0).getBooleanExtra("gpio2_open", false));
    }

    @Test
    public void rfCardConnectsDetectsCardsAndReadsAndWritesBlocks() throws Exception {
        List<String> results = new CopyOnWriteArrayList<>();
        // The one-element array lets the listener call back into the card it belongs to.
        RfCard[] card = new RfCard[1];
        card[0] = new RfCard(new RfCard.OnRfCardListener() {
            // Each UID reported starts a block read, which is why the read request is expected
            // right after the UID frame.
            public void readUid(String uid) { results.add("uid:" + uid); card[0].readUidBlock(uid); }
            public void readBlockData(String hex) { results.add("block:" + hex); }
            public void feedback(int feedback) { results.add("feedback:" + feedback); }
        });
        try (PtyPair pty = new PtyPair()) {
            card[0].open(pty.port, ok -> results.add("connect:" + ok));
            pty.expect("DD11EF090000000FA8");
            pty.sendHex("DD11EF0900000000");
            await(() -> results.contains("connect:true"));
            // Once connected, the card polls for a card.
            pty.expect("DD11EF09000100D7B1"); // polling for a card
            pty.sendHex("DD11EF0800019400");
            await(() -> results.contains("feedback:" + RfCard.CARD_NO_LABEL));
            pty.sendHex("DD11EF13010101010001020304050607080952"); // bad CRC: dropped
            // This frame differs from the dropped one only in the last byte, 51 against 52.
            pty.sendHex("DD11EF13010101010001020304050607080951");
            pty.expect("DD11EF13002301010203040506070800012142");
            pty.sendHex("DD11EF0C0023010400 0ADD0C0D"); // a DD inside the data
            await(() -> results.contains("feedback:" + RfCard.CARD_READ_SUCCESS));

            card[0].writeUidBlock("0102030405060708", "0a0b");
            // Length 0x16 = 22.
            pty.expect("DD11EF1600240101020304050607080001020A0B12BC"); // 22 bytes with two of data
            pty.sendHex("DD11EF0800245900");
            await(() -> results.contains("feedback:" + RfCard.CARD_WRITE_SUCCESS));
            assertEquals(List.of("connect:true", "feedback:148", "uid:0102030405060708", "block:0ADD0C0D",
                    "feedback:89", "feedback:104"), results);
            card[0].close();
        }
    }
}
