/*
 * Stand-in for the card reader vendor's HsSerialPortSDK (vendor driver with its own lic file and
 * .so library, not served by any registry; there is no reader here). The card lying on the reader
 * is what is written at the port path, as Java properties (UTF-8); an empty file is no card:
 *   type=id    name, sex, nation, birthDay, address, idCard, department, startDate, endDate,
 *              photo (hex of the wlt photo data)
 *   type=m1    snr (4 bytes hex), tagType (2 bytes hex), keyA, keyB (6 bytes hex each),
 *              block.<n> (16 bytes hex; a block not given reads as zeros); M1_Write stores the
 *              block back at the port path, so the card keeps it
 *   type=bank  cardNo (digits), expiry (YYMMDD)
 * Failures: 1 no such card on the reader, 2 key refused, 3 bad block, -1 not initialized.
 */
package com.zennetra.wbintelligenthardwaresdk.huashi;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

public class HsSerialPortSDK {
    private static final int NO_CARD = 1;
    private static final int KEY_REFUSED = 2;
    private static final int BAD_BLOCK = 3;

    private File mPort;

    public HsSerialPortSDK(Context context, String packageName) {
    }

    /** 0 when the port path can be opened, -101 when it cannot. */
    public int init(String port, int baudrate, int flag) {
        File file = new File(port);
        if (!file.isFile() || !file.canRead() || !file.canWrite()) {
            return -101;
        }
        mPort = file;
        return 0;
    }

    public int close() {
        mPort = null;
        return 0;
    }

    /** Looks for an identity card on the reader: 0 when one is there. */
    public int Authenticate(long msec) {
        return "id".equals(card().getProperty("type")) ? 0 : NO_CARD;
    }

    public int Read_Card(HSIDCardInfo info, int timeout) {
        Properties card = card();
        if (!"id".equals(card.getProperty("type"))) {
            return noCard();
        }
        info.peopleName = card.getProperty("name", "");
        info.sex = card.getProperty("sex", "");
        info.nation = card.getProperty("nation", "");
        info.birthDay = card.getProperty("birthDay", "");
        info.addr = card.getProperty("address", "");
        info.idCard = card.getProperty("idCard", "");
        info.department = card.getProperty("department", "");
        info.startDate = card.getProperty("startDate", "");
        info.endDate = card.getProperty("endDate", "");
        info.wltData = hex(card.getProperty("photo", ""));
        return 0;
    }

    /** Hands the photo data on as given, and writes it to wltPath when one is given. */
    public int unpack(byte[] wltdata, byte[] imgByte, String wltPath) {
        if (wltdata == null || imgByte == null) {
            return -1;
        }
        System.arraycopy(wltdata, 0, imgByte, 0, Math.min(wltdata.length, imgByte.length));
        if (wltPath != null) {
            try {
                Files.write(new File(wltPath).toPath(), wltdata);
            } catch (IOException e) {
                return -1;
            }
        }
        return 0;
    }

    public int M1_Request(byte nMode, byte[] pSNR, byte[] pTagType) {
        Properties card = card();
        if (!"m1".equals(card.getProperty("type"))) {
            return noCard();
        }
        copy(hex(card.getProperty("snr", "")), pSNR);
        copy(hex(card.getProperty("tagType", "")), pTagType);
        return 0;
    }

    public int M1_Read(byte nMode, byte[] pSNR, byte nBlock, byte[] sKey, byte[] readBuff) {
        Properties card = card();
        int check = checkM1(card, nMode, pSNR, nBlock, sKey);
        if (check == 0) {
            byte[] block = hex(card.getProperty("block." + nBlock, ""));
            Arrays.fill(readBuff, (byte) 0);
            copy(block, readBuff);
        }
        return check;
    }

    public int M1_Write(byte nMode, byte[] pSNR, byte nBlock, byte[] sKey, byte[] writeBuff) {
        Properties card = card();
        int check = checkM1(card, nMode, pSNR, nBlock, sKey);
        if (check != 0) {
            return check;
        }
        StringBuilder data = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            data.append(String.format("%02X", i < writeBuff.length ? writeBuff[i] : 0));
        }
        card.setProperty("block." + nBlock, data.toString());
        try (Writer out = Files.newBufferedWriter(mPort.toPath(), StandardCharsets.UTF_8)) {
            card.store(out, null);
        } catch (IOException e) {
            return -1;
        }
        return 0;
    }

    /** The bank card number in BCD, padded with F, and the expiry date YYMMDD in BCD. */
    public int GetFisCardID(byte[] fisCardID, byte[] lifeEndData, byte[] fisCardIDLen) {
        Properties card = card();
        if (!"bank".equals(card.getProperty("type"))) {
            return noCard();
        }
        String number = card.getProperty("cardNo", "");
        byte[] id = hex(number.length() % 2 == 0 ? number : number + "F");
        copy(id, fisCardID);
        fisCardIDLen[0] = (byte) Math.min(id.length, fisCardID.length);
        copy(hex(card.getProperty("expiry", "")), lifeEndData);
        return 0;
    }

    private int checkM1(Properties card, byte nMode, byte[] pSNR, byte nBlock, byte[] sKey) {
        if (!"m1".equals(card.getProperty("type"))) {
            return noCard();
        }
        if (!Arrays.equals(hex(card.getProperty("snr", "")), pSNR)) {
            return NO_CARD;
        }
        if (nBlock < 0 || nBlock > 63) {
            return BAD_BLOCK;
        }
        String key = card.getProperty(nMode == 0x61 ? "keyB" : "keyA", "FFFFFFFFFFFF");
        return Arrays.equals(hex(key), sKey) ? 0 : KEY_REFUSED;
    }

    /** -1 before init, else no such card on the reader. */
    private int noCard() {
        return mPort == null ? -1 : NO_CARD;
    }

    private Properties card() {
        Properties card = new Properties();
        if (mPort != null) {
            try (Reader in = Files.newBufferedReader(mPort.toPath(), StandardCharsets.UTF_8)) {
                card.load(in);
            } catch (IOException e) {
                card.clear();
            }
        }
        return card;
    }

    private static void copy(byte[] from, byte[] to) {
        System.arraycopy(from, 0, to, 0, Math.min(from.length, to.length));
    }

    private static byte[] hex(String s) {
        byte[] bytes = new byte[s.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
