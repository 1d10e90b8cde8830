/*
 * Tests the two scale drivers against fake devices. The serial scale runs on a socat pty: a
 * missing port fails checkConnect, lines sent before startRead never reach the listener, weight
 * lines turn into listener data or an error code, and tare, zero, preset tare, tare read and
 * full-scale AD each send their text command. The USB scale runs on UsbLine, where each registered
 * listener must get the same sequence of reports.
 */
package com.zennetra.wbintelligenthardwaresdk.api;

import static com.zennetra.wbintelligenthardwaresdk.PtyPair.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zennetra.wbintelligenthardwaresdk.PtyPair;
import com.zennetra.wbintelligenthardwaresdk.UsbLine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbLine.RecordingUsbManager.class)
public class AclasScaleTest {

    @Test
    public void serialScaleReadsWeightsAndTakesTareZeroAndPresetTare() throws Exception {
        // Each callback appends one string, so the test can compare a whole run with a single
        // ordered list.
        List<String> results = new CopyOnWriteArrayList<>();
        AclasScaleSet.AclasScaleListener listener = new AclasScaleSet.AclasScaleListener() {
            public void OnScaleError(int iErrCode) { results.add("error:" + iErrCode); }
            public void OnDataReceive(AclasScaleSet.St_Data d) {
                // Example: W,1.250,kg,S,5230,1000,0,3,F3,12.00,15.00 becomes "1.25kg stable ad5230
                // key3 total15.0"; a minus sign is appended after the unit, not before the number.
                results.add(d.m_fWeight + d.m_strUnit + (d.m_bNegative ? "-" : "") + (d.m_bNormal ? " stable" : "")
                        + " ad" + d.m_iAdWeight + " key" + d.m_stKey.m_iValue + " total" + d.m_fTotal);
            }
            public void OnReadTare(float fTare, boolean bNegative) { results.add("tare:" + fTare + bNegative); }
        };
        // A port that does not exist must fail checkConnect and give 0 for the full-scale AD,
        // without throwing.
        AclasScaleSet missing = new AclasScaleSet("/nonexistent/tty", AclasScaleSet.MODE_WEIGHT, listener);
        assertFalse(missing.checkConnect());
        assertEquals(0, missing.getFullWeightAd());

        try (PtyPair pty = new PtyPair()) {
            AclasScaleSet scale = new AclasScaleSet(pty.port, AclasScaleSet.MODE_PRICE, listener);
            assertTrue(scale.checkConnect());
            scale.open();
            // Sent after open but before startRead; the 300 ms wait lets it arrive, and the list
            // asserted below shows it was never reported.
            pty.send("W,1.000,kg,S\r\n".getBytes()); // not reading yet: dropped
            Thread.sleep(300);
            scale.startRead();
            // Three lines: a full stable reading, a negative unstable reading with the optional
            // fields missing, and a malformed line that must report CODE_NEED_UPDATE.
            pty.send("W,1.250,kg,S,5230,1000,0,3,F3,12.00,15.00\r\nW,-0.5,kg,\r\nW,x\r\n".getBytes());
            await(() -> results.size() == 3);
            assertEquals(List.of("1.25kg stable ad5230 key3 total15.0", "0.5kg- ad0 key0 total0.0",
                    "error:" + AclasScaleSet.CODE_NEED_UPDATE), results);

            scale.setTare();
            pty.expect("544152450D0A"); // TARE
            scale.setZero();
            pty.expect("5A45524F0D0A"); // ZERO
            scale.setPreTare(150);
            pty.expect(hexOf("PRETARE,150\r\n"));
            scale.getTareValue();
            pty.expect(hexOf("GETTARE\r\n"));
            // A tare reply of -0.2 is reported as 0.2 with the negative flag set.
            pty.send("T,-0.2\r\n".getBytes());
            await(() -> results.contains("tare:0.2true"));
            // getFullWeightAd waits for the scale's answer, so it runs on another thread while the
            // test plays the F,30000 reply.
            CompletableFuture<Integer> fullAd = CompletableFuture.supplyAsync(scale::getFullWeightAd);
            pty.expect(hexOf("FULLAD\r\n"));
            pty.send("F,30000\r\n".getBytes());
            assertEquals(Integer.valueOf(30000), fullAd.get(5, TimeUnit.SECONDS));
            scale.stopRead();
            scale.close();
        }
    }

    /**
     * Upper-case hex of the platform-default bytes, the form that expect takes.
     */
    private static String hexOf(String s) {
        StringBuilder hex = new StringBuilder();
        for (byte b : s.getBytes()) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    @Test
    public void usbScaleHandsWeightsToEveryListenerAndTakesZeroAndTare() {
        List<String> first = new CopyOnWriteArrayList<>();
        List<String> second = new CopyOnWriteArrayList<>();
        AclasScaleUsbSet scale = new AclasScaleUsbSet(RuntimeEnvironment.getApplication());
        // Both listeners are registered; the last assertion expects second to hold every report in
        // first plus the two early failures that are removed from first.
        for (List<String> results : List.of(first, second)) {
            scale.setUsbListener(new AclasScaleUsbSet.OnScaleListener() {
                public void onReturnInfo(AclasScaleUsbSet.RTNCODE rtncode, String strInfo) { results.add(rtncode.name()); }
                public void onRevWeight(AclasScaleUsbSet.RTNCODE rtncode, float fWeight, boolean bStable, String strInfo) {
                    results.add(rtncode.name() + ":" + fWeight + ":" + bStable);
                }
            });
        }
        scale.setZero();
        assertEquals("RTNCODE_SET_ZERO_FAIL", first.remove(0));
        scale.open();
        assertEquals("ERRCODE_OPENFAIL", first.remove(0)); // no scale attached yet

        UsbLine.attach(0x0A5D);
        scale.open();
        UsbLine line = UsbLine.opened();
        line.reply("W,1.235,kg,S\r\nW,0.5,kg,\r\n".getBytes());
        // Five reports in second: the two early failures, the open success and the two weights.
        await(() -> second.size() == 5);
        scale.setZero();
        line.expect("5A45524F0D0A");
        scale.setTare();
        line.expect("544152450D0A");
        // scan reports RTNCODE_DEVICENUM, and setTare after close reports failure.
        scale.scan();
        scale.close();
        scale.setTare();
        assertEquals(List.of("RTNCODE_OPENSUCCESS", "RTNCODE_GETDATESUCCESS:1.235:true", "RTNCODE_GETDATESUCCESS:0.5:false",
                "RTNCODE_SET_ZERO_SUCCESS", "RTNCODE_SET_TARE_SUCCESS", "RTNCODE_DEVICENUM", "RTNCODE_SET_TARE_FAIL"), first);
        assertEquals(first, second.subList(2, second.size()));
    }
}
