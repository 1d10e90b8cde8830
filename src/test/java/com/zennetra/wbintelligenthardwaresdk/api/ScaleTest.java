/*
 * Robolectric tests for the serial scale classes. Each scale opens a PtyPair pseudo-terminal, and
 * the test checks the exact frame written with expect, answers with sendHex, and waits with await
 * for the callback that records into a CopyOnWriteArrayList. In the SensorScale, SensorScale507
 * and WeigherTwo frames, the last byte is the low byte of the sum of the bytes before it, and
 * replies with a wrong sum or length give no callback. Continuous reads run in a loop until
 * stopped, so tests stop them and use assertSilent to prove no poll remains.
 */
package com.zennetra.wbintelligenthardwaresdk.api;

import static com.zennetra.wbintelligenthardwaresdk.PtyPair.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zennetra.wbintelligenthardwaresdk.PtyPair;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ScaleTest {
    /**
     * Locale.setDefault changes the whole JVM, so the old default is kept here and put back after
     * each test.
     */
    private final Locale locale = Locale.getDefault();

    @Before
    public void decimalComma() {
        // The results join doubles with Double.toString, which ignores the locale. So the German
        // default can only affect the scale's own number handling.
        Locale.setDefault(Locale.GERMANY); // weights still come through where a comma is the decimal mark
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    /** Waits out a last poll, then checks that nothing more is sent. */
    private static void assertSilent(PtyPair pty) throws InterruptedException {
        // The first pause lets a poll already under way reach the pty before counting. Growth
        // during the second pause would mean a loop is still running.
        Thread.sleep(300);
        int sent = pty.received().length;
        Thread.sleep(400);
        assertEquals(sent, pty.received().length);
    }

    @Test
    public void sensorScaleChecksTheDeviceReadsWeightsAndRunsCommands() throws Exception {
        List<String> results = new CopyOnWriteArrayList<>();
        SensorScale scale = new SensorScale(new SensorScale.OnScaleResult() {
            public void readWeight(int state, double weight) { results.add(state + ":" + weight); }
            public void readIdentify(int addr) { results.add("id:" + addr); }
            public void fail(int code) { results.add("fail:" + code); }
        });
        scale.readWeight();
        // Before openScale, readWeight fails with ERR_001 straight away, which is why no await is
        // needed.
        assertEquals("fail:" + SensorScale.ERR_001, results.remove(0));
        try (PtyPair pty = new PtyPair()) {
            scale.openScale(pty.port, SensorScale.BAUD_232, ok -> results.add("connect:" + ok));
            // The open probe ends in 00+05+05+05 = 0x0F. The reply makes the listener get true.
            pty.expect("000505050F");
            pty.sendHex("010605000C");
            await(() -> results.contains("connect:true"));

            scale.readWeight();
            pty.expect("000502050C");
            // 08+06+02+02+83+00+04+D2 = 0x16B, so 6B is right. The pause lets this frame be read
            // and dropped before the good one arrives.
            pty.sendHex("08060202830004D26C"); // bad sum: dropped
            Thread.sleep(300);
            // 0x0004D2 = 1234, reported as 1.234. This frame differs from the one below only in 83
            // against 03, and that difference flips the sign.
            pty.sendHex("08060202830004D26B");
            await(() -> results.contains("1:-1.234"));
            scale.zero(() -> results.add("zeroed"));
            pty.expect("006306036C");
            pty.sendHex("006406056F");
            await(() -> results.contains("zeroed"));
            scale.readIdentify();
            pty.expect("00052E0538");
            pty.sendHex("00062E073B");
            await(() -> results.contains("id:7"));
            scale.setIdentify(100, null);
            // setIdentify(100, null) reports ERR_004 at once, with no frame written.
            assertTrue(results.contains("fail:" + SensorScale.ERR_004));

            scale.startContinuousRead();
            pty.expect("000502050C");
            pty.sendHex("08060202030004D2EB");
            await(() -> results.contains("1:1.234"));
            pty.expect("000502050C"); // polling goes on after the reply
            scale.stopContinuousRead();
            // The port is reopened only after no SendThread is left, so the next expect sees the
            // probe and not a leftover poll.
            await(() -> Thread.getAllStackTraces().keySet().stream()
                    .noneMatch(t -> t.getClass().getName().endsWith("SensorScale$SendThread"))); // the loop ended
            // This overload takes a 300 ms timeout. With no reply, the listener gets false.
            scale.openScale(pty.port, SensorScale.BAUD_232, 300L, ok -> results.add("again:" + ok));
            pty.expect("000505050F"); // the sensor no longer answers
            await(() -> results.contains("again:false"));
            scale.closeScale();
        }
    }

    @Test
    public void sensorScale507ConfiguresAnAddressReadsWeightsAndCalibrates() throws Exception {
        List<String> results = new CopyOnWriteArrayList<>();
        SensorScale507 scale = new SensorScale507(new SensorScale507.OnScaleResult() {
            public void readWeight(int address, int state, double weight) { results.add(address + ":" + state + ":" + weight); }
            public void fail(int errorCode) { results.add("fail:" + errorCode); }
            public void readIdentify(int reg02Data) { results.add("id:" + reg02Data); }
        });
        try (PtyPair pty = new PtyPair()) {
            // Address 3 goes into the frame: 00 63 10 03 with sum 0x76. The reply starts with that
            // address.
            scale.config(pty.port, SensorScale507.BAUD_485, 2000L, ok -> results.add("config:" + ok), 3);
            pty.expect("0063100376");
            pty.sendHex("0364100077");
            await(() -> results.contains("config:true"));

            scale.openScale(pty.port, SensorScale507.BAUD_485, null); // no listener: the weight still comes
            pty.expect("000502050C");
            // The first byte, 01, is the address passed first to readWeight.
            pty.sendHex("01060202030004D2E4");
            await(() -> results.contains("1:1:1.234"));
            // This frame differs from the previous one only in 04 against 02, which gives ERR_003
            // instead of a weight.
            pty.sendHex("01060204030004D2E6"); // range alarm
            await(() -> results.contains("fail:" + SensorScale507.ERR_003));
            scale.startContinuousRead();
            // A second start while running adds no second loop: after one stop, assertSilent finds
            // no more writes.
            scale.startContinuousRead();
            pty.expect("000502050C");
            scale.stopContinuousRead();
            assertSilent(pty);

            scale.readParam(() -> results.add("param"));
            pty.expect("000523052D");
            pty.sendHex("0006234069"); // division 0.002
            await(() -> results.contains("param"));
            scale.rangeCalibrationValue(10, () -> results.add("calibrated"));
            // 5000 = 0x1388, written as 13 88. 63+25+00+13+88 = 0x123 gives the 23. The count
            // depends on the division read by readParam above.
            pty.expect("00632500138823"); // 10 / 0.002 = 5000 divisions
            pty.sendHex("006425058E");
            await(() -> results.contains("calibrated"));
            scale.fastFilter(() -> results.add("filter"), 1);
            pty.expect("006324010991");
            pty.sendHex("006424058D");
            await(() -> results.contains("filter"));
            scale.setIdentifyTwo(9, () -> results.add("identify set"), 2);
            // Address 2 leads the frame and the value 9 follows 2E.
            pty.expect("02632E099C");
            pty.sendHex("02642E0599");
            await(() -> results.contains("identify set"));
            scale.readIdentifyTwo(2);
            pty.expect("02052E053A");
            pty.sendHex("02062E073D");
            await(() -> results.contains("id:7"));
            scale.closeScale();
        }
    }

    @Test
    public void weigherTwoOpensReadsBothAddressesAndTares() throws Exception {
        List<String> results = new CopyOnWriteArrayList<>();
        // WeigherTwo is static, so the listener is set before init and stays set until replaced.
        // unInit at the end closes the port.
        WeigherTwo.setListener(new WeigherTwo.Listener() {
            public void onInit(boolean open) { results.add("init:" + open); }
            public void onZero() { results.add("zero"); }
            public void onTare() { results.add("tare"); }
            public void onSetIdentify() { }
            public void onGetWeight(int address, int stability, int weight) { results.add(address + ":" + weight); }
            public void onReadIdentify(int rate) { }
            public void onFail(int state) { results.add("fail:" + state); }
            public void onFastFilter() { }
            public void onReadParam() { }
            public void onRangCal() { }
        });
        try (PtyPair pty = new PtyPair()) {
            WeigherTwo.init(pty.port, 115200);
            pty.expect("000502050C");
            // both addresses answer in one chunk
            pty.sendHex("01060202030007DAEF" + "02060202030004D2E5");
            await(() -> results.contains("2:1234"));
            // The open result arrives before any weight.
            assertEquals(List.of("init:true", "1:2010", "2:1234"), results);
            WeigherTwo.tareTwo(2);
            pty.expect("026306016C");
            // The same reply bytes answer tare here and zero below. Which callback runs follows
            // the command that was just sent.
            pty.sendHex("0264060571");
            await(() -> results.contains("tare"));
            WeigherTwo.zeroTwo(2);
            pty.expect("026306036E");
            pty.sendHex("0264060571");
            await(() -> results.contains("zero"));
            WeigherTwo.unInit();
        }
    }

    @Test
    public void ttlScaleOpensAndReadsInfoAdAndWeightsPerAddress() throws Exception {
        List<String> results = new CopyOnWriteArrayList<>();
        TTLScale scale = new TTLScale(new TTLScale.OnScaleResult() {
            public void info(int address, int value) { results.add("info:" + address + ":" + value); }
            public void ad(int address, int value) { results.add("ad:" + address + ":" + value); }
            public void weight(int address, int value) { results.add("w:" + address + ":" + value); }
            public void fail(String message) { results.add("fail"); }
        });
        try (PtyPair pty = new PtyPair()) {
            scale.openScale(pty.port, 9600, ok -> results.add("connect:" + ok));
            // openScale and getInfo write the same frame. The reply gives address 1 and value 7.
            pty.expect("F1F2F3F4F5");
            pty.sendHex("AAF1010007FF");
            await(() -> results.contains("connect:true"));
            scale.getInfo();
            pty.expect("F1F2F3F4F5");
            pty.sendHex("AAF1010007FF");
            await(() -> results.contains("info:1:7"));
            scale.readAD(1);
            pty.expect("A101A0A2A2");
            pty.sendHex("AAA10100FF"); // cut short: dropped
            Thread.sleep(300);
            // B2 is the low byte of A1+01+00+00+10+00+00. The B3 frame, which differs only there,
            // is dropped.
            pty.sendHex("AAA1010000100000B3FF"); // bad sum: dropped
            Thread.sleep(300);
            pty.sendHex("AAA1010000100000B2FF");
            await(() -> results.contains("ad:1:4096"));
            scale.readWeight(1);
            pty.expect("A301A2A4A4");
            // After the address, 01 marks a negative value and 00 (below) a positive one. The
            // magnitude is 0x0004D2 = 1234.
            pty.sendHex("AAA301010004D2FF");
            await(() -> results.contains("w:1:-1234"));
            scale.zero(1);
            pty.expect("AA01A9ABA9");
            scale.tare(1);
            pty.expect("AB01AAACAC");
            scale.cancelTare(1);
            pty.expect("AC01ABADAB");
            scale.correction(1, 1000);
            // 1000 = 0x03E8.
            pty.expect("AD0103E847");
            scale.inputParam(1, 99); // out of range: the default filter 10 goes out
            pty.expect("FA01030AF2");

            scale.startContinuousRead(1);
            pty.expect("A301A2A4A4");
            // Two polls with no reply between them show that the loop repeats on its own.
            pty.expect("A301A2A4A4");
            pty.sendHex("AAA301000004D2FF");
            await(() -> results.contains("w:1:1234"));
            scale.startContinuousRead(1); // replaces the running loop
            scale.stopContinuousRead(1);
            assertSilent(pty);

            scale.startContinuousRead(1);
            scale.startContinuousRead(2);
            pty.expect("A302A2A4A7");
            scale.zero(1);
            // The pause keeps the two zero frames in call order for the expects.
            Thread.sleep(200);
            scale.zero(2); // one-off commands for both addresses at once
            pty.expect("AA01A9ABA9");
            pty.expect("AA02A9ABAA");
            pty.sendHex("AAAA0100FF");
            Thread.sleep(300);
            pty.sendHex("AAAA0200FF");
            pty.expect("A301A2A4A4"); // each address polls again after its own reply
            pty.expect("A302A2A4A7");
            scale.closeScale();
        }
    }
}
