/*
 * Tests IDCardReader against a plain temporary file used as its port, where each test writes
 * key=value text describing the card on the reader. Before every test, connect must return -101
 * for a missing path and 0 for the real one. Listener calls are flattened into the shared results
 * list in call order, and the tests check the ID card read with photo unpacking, the M1 block
 * write and read with their input checks, the bank card read, and auto-read until the card is
 * removed.
 */
package com.zennetra.wbintelligenthardwaresdk.api;

import static com.zennetra.wbintelligenthardwaresdk.PtyPair.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.zennetra.wbintelligenthardwaresdk.model.IDCardInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class IDCardReaderTest {
    /**
     * Card description in the form the test port reads; unpack must return the photo hex byte for
     * byte.
     */
    private static final String ID_CARD = "type=id\nname=张三\nsex=男\nnation=汉\nbirthDay=19900101\n"
            + "address=北京市\nidCard=110101199001011234\ndepartment=北京市公安局\nstartDate=20200101\n"
            + "endDate=20300101\nphoto=0102A0FF\n";
    private static final String M1_CARD = "type=m1\nsnr=01020304\ntagType=0400\nkeyA=FFFFFFFFFFFF\n";
    private static final String KEY = "FF,FF,FF,FF,FF,FF";
    private static final String SNR = "01,02,03,04";

    private final List<Object> results = new CopyOnWriteArrayList<>();
    private File port;
    private IDCardReader reader;

    @Before
    public void connect() throws Exception {
        port = File.createTempFile("idreader", ".tty");
        reader = new IDCardReader(RuntimeEnvironment.getApplication(), "pkg", new IDCardReader.OnReadListener() {
            public void readIDCard(IDCardInfo info) { results.add(info); }
            public void readM1(String snr, String data) { results.add("m1:" + snr + "|" + data); }
            public void readBank(String cardId, String lifeData) { results.add("bank:" + cardId + "|" + lifeData); }
            public void autoRead(int code, String snr, String tagtype) { results.add("auto:" + code + ":" + snr + "|" + tagtype); }
        });
        assertEquals(-101, reader.connect(port.getPath() + ".missing", 115200));
        assertEquals(0, reader.connect(port.getPath(), 115200));
    }

    private void putCard(String card) throws Exception {
        // Overwrites the whole file, so the previous card disappears, and an empty string means no
        // card.
        Files.write(port.toPath(), card.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void readsAnIdCardAndUnpacksItsPhoto() throws Exception {
        assertEquals(1, reader.readIdCard()); // no card on the reader
        putCard(ID_CARD);
        assertEquals(0, reader.readIdCard());
        IDCardInfo info = (IDCardInfo) results.get(0);
        assertEquals("张三", info.name);
        assertEquals("110101199001011234", info.idCardNum);
        assertEquals("北京市公安局", info.department);
        File photo = new File(port.getPath() + ".wlt");
        byte[] image = new byte[4];
        // unpack fills image from the packed photo data and also writes the same bytes to the
        // given file, as the next two assertions check.
        assertEquals(0, reader.unpack(info.wltData, image, photo.getPath()));
        assertArrayEquals(new byte[]{1, 2, (byte) 0xA0, (byte) 0xFF}, image);
        assertArrayEquals(image, Files.readAllBytes(photo.toPath()));
        assertEquals(0, reader.close());
    }

    @Test
    public void writesAndReadsM1BlocksAndRefusesBadInput() throws Exception {
        putCard(M1_CARD);
        String data = "00,11,22,33,44,55,66,77,88,99,AA,BB,CC,DD,EE,FF";
        assertEquals(0, reader.writeM1((byte) 0x60, (byte) 4, KEY, SNR, data));
        assertEquals(0, reader.readM1((byte) 0x60, (byte) 4, KEY, SNR));
        // The serial and the data come back as lower-case hex bytes, each followed by a space.
        assertEquals("m1:01 02 03 04 |00 11 22 33 44 55 66 77 88 99 aa bb cc dd ee ff ", results.get(0));
        assertEquals(2, reader.readM1((byte) 0x60, (byte) 4, "FF,FF,FF,FF,FF,00", SNR)); // wrong key refused
        // A short key gives -1, a short serial -2 and short data -3, and none of these refused
        // calls reaches the listener.
        assertEquals(-1, reader.writeM1((byte) 0x60, (byte) 4, "FF,FF", SNR, data));
        assertEquals(-2, reader.writeM1((byte) 0x60, (byte) 4, KEY, "01,02", data));
        assertEquals(-3, reader.writeM1((byte) 0x60, (byte) 4, KEY, SNR, "00,11"));
        assertEquals(-1, reader.readM1((byte) 0x60, (byte) 4, "FF", SNR));
        assertEquals(1, results.size());
    }

    @Test
    public void readsABankCardNumber() throws Exception {
        putCard("type=bank\ncardNo=6222021234567890123\nexpiry=251231\n");
        assertEquals(0, reader.readBankCard());
        // The card number comes back in groups of four digits and the expiry in two-digit pairs,
        // each group followed by a space.
        assertEquals("bank:6222 0212 3456 7890 123 |25 12 31 ", results.get(0));
    }

    @Test
    public void autoReadReportsIdAndM1CardsUntilRemoved() throws Exception {
        Handler handler = new Handler(Looper.getMainLooper());
        putCard(ID_CARD);
        // Starts polling on the main looper; idling it runs the first pass, which reports the ID
        // card through readIDCard rather than autoRead.
        reader.startAutoRead(handler, 100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("张三", ((IDCardInfo) results.get(0)).name);
        putCard(M1_CARD);
        await(() -> results.size() == 2);
        // For an M1 card autoRead gets code 0 with the serial bytes reversed, so 01020304 arrives
        // as 04 03 02 01.
        assertEquals("auto:0:04 03 02 01 |04 00 ", results.get(1));
        putCard("");
        await(() -> results.size() == 3);
        // An empty port means the card was removed: code 1 with an empty serial and tag type.
        assertEquals("auto:1:|", results.get(2));
        reader.removeAutoRead();
        // A second of looper time with no new result shows that removeAutoRead stopped the
        // polling.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals(3, results.size());
    }
}
