/*
 * Wraps an HsSerialPortSDK serial reader for identity cards, M1 cards and bank IC cards, and
 * passes results to the OnReadListener given at construction. connect initializes the port and, on
 * success, sets a search interval. The read and write methods return the SDK status code and call
 * the listener only when that code is 0. startAutoRead posts a Runnable to the caller's Handler.
 * On each tick it tries an identity card, falls back to an M1 request, reports through the
 * listener and reposts itself after mSleepTime.
 */
package com.zennetra.wbintelligenthardwaresdk.api;

import android.content.Context;
import android.os.Handler;

import com.zennetra.wbintelligenthardwaresdk.huashi.HSIDCardInfo;
import com.zennetra.wbintelligenthardwaresdk.huashi.HsSerialPortSDK;
import com.zennetra.wbintelligenthardwaresdk.model.IDCardInfo;

public class IDCardReader {

    /**
     * May be null; every callback site checks it before use.
     */
    private final OnReadListener mOnReadListener;
    HsSerialPortSDK ComApi;
    /**
     * Null until startAutoRead sets it, so startAutoRead must run before removeAutoRead.
     */
    private Handler mHandler;
    /**
     * Delay in milliseconds between auto-read ticks; only startAutoRead sets it, and setSleepTime
     * does not change it.
     */
    private long mSleepTime;


    public IDCardReader(final Context c, final String packageStr, final OnReadListener listener) {
        if (ComApi == null) {
            ComApi = new HsSerialPortSDK(c, packageStr);
        }
        this.mOnReadListener = listener;
    }

    /**
     * 连接读卡器
     *
     * @param portName 串口名称
     * @param baudrate 波特率
     * @return result  0连接成功;
     * 负数连接失败,参考具体含义
     * -101:串口路径错误
     * -102:参数错误
     * -103:lic文件错误
     * -104:没有操作串口的权限
     * -105:其他错误
     */
    public int connect(String portName, int baudrate) {
        int result = ComApi.init(portName, baudrate, 0);
        if (result == 0) {
            // The status of setting the 1000 ms interval is ignored; connect returns only the init
            // result.
            setSleepTime(1000);
        }
        return result;
    }

    /**
     * 非接认证间隔,即寻卡间隔时间
     *
     * @param msec 寻卡间隔时间
     * @return result
     */
    private int setSleepTime(long msec) {
        return ComApi.Authenticate(msec);
    }

    public int close() {
        // Returns the SDK status unchanged; a pending auto-read tick is not cancelled here, only
        // by removeAutoRead.
        return ComApi.close();
    }

    /**
     * 解析身份证wlt照片数据包
     *
     * @param wltdata 加密照片数据1284字节
     * @param imgByte 用户接收解密后照片位图数据
     * @param wltPath 照片路径,为 null 时文件不保存
     * @return 0:解码成功.
     * -999:SO library not loaded
     * -1:解码失败
     */
    public int unpack(byte[] wltdata, byte[] imgByte, String wltPath) {
        return ComApi.unpack(wltdata, imgByte, wltPath);
    }

    public int readIdCard() {
        HSIDCardInfo cardInfo = new HSIDCardInfo();
        // On 0 the listener gets an IDCardInfo built from the filled HSIDCardInfo; any other code
        // is only returned.
        int result = ComApi.Read_Card(cardInfo, 2300);

        if (result == 0) {
            if (mOnReadListener != null) {
                mOnReadListener.readIDCard(new IDCardInfo(cardInfo));
            }
        }
        return result;
    }

    /**
     * 读M1卡的指定数据块数据
     *
     * @param nMode   密钥类型
     *                0x60:KeyA
     *                0x61:KeyB
     * @param nBlock  数据块(可取值范围:0-63)
     * @param str_Key 密钥(字符串存放格式: 十六进制  6字节 例：AA,AA,AA,AA,AA,AA)
     * @param StrSNR  卡号 (字符串存放格式: 十六进制  4字节 例：01,02,03,04)
     * @return 等于0 :成功（Success）；
     * -1 :密钥格式错误; -2 :卡号格式错误;
     * 其他 :读卡失败
     */
    public int readM1(byte nMode, byte nBlock, String str_Key, String StrSNR) {
        byte[] pSNR = new byte[4];
        byte[] sKey = new byte[6]; //密钥

        byte[] ReadBuff = new byte[16];   //接收缓冲区

        // The key is parsed before the card number, so input with both parts malformed returns -1;
        // in either case the reader is never called.
        if (String2byte(sKey, str_Key) == -1)
            return -1;

        if (String2byte(pSNR, StrSNR) == -1)
            return -2;

        int Eor = ComApi.M1_Read(nMode, pSNR, nBlock, sKey, ReadBuff);

        if (Eor == 0) {
            String pSNRStr = "";
            String ReadBuffStr = "";
            // Bytes become lowercase hex with a trailing space: {0x01, 0xAA} gives "01 aa ". The
            // Formatter prints negative bytes as unsigned.
            for (byte aPSNR : pSNR) {
                pSNRStr += String.format("%02x ", aPSNR);
            }

            for (byte aReadBuff : ReadBuff)
                ReadBuffStr += String.format("%02x ", aReadBuff);

            if (mOnReadListener != null) {
                mOnReadListener.readM1(pSNRStr, ReadBuffStr);
            }

        }
        return Eor;
    }

    /**
     * 将逗号分隔的十六进制字符串写入b,个数与b长度不符或有一段不是十六进制时返回-1
     */
    private int String2byte(byte[] b, String StrBuf) {
        int Itmp;
        // The number of parts must equal b.length exactly: "AA,AA,AA,AA,AA,AA" fills a 6-byte key,
        // while a 5-part string returns -1 and leaves b untouched.
        String[] CutBuf = StrBuf.split(",");
        int Len = CutBuf.length;
        int i = 0;
        if (Len == b.length) {
            for (i = 0; i < Len; i++) {
                try {
                    // Each part is read as hex and cast to byte, which keeps its low 8 bits: "AA"
                    // is 170 and is stored as -86, and "1FF" stores 0xFF.
                    Itmp = Integer.valueOf(CutBuf[i], 16);
                    b[i] = (byte) Itmp;
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    return -1;
                }
            }
            return Len;
        }
        return -1;
    }


    /**
     * 写M1卡的指定数据块数据
     *
     * @param nMode   密钥类型
     *                0x60:KeyA
     *                0x61:KeyB
     * @param nBlock  数据块(可取值范围:0-63)
     * @param str_Key 密钥(字符串存放格式: 十六进制  6字节 例：AA,AA,AA,AA,AA,AA)
     * @param StrSNR  卡号 (字符串存放格式: 十六进制  4字节 例：01,02,03,04)
     * @param WriteBuf 写入的数据,长度:16 字节
     * @return
     * 			 等于0 :成功（Success）；
     * 			 -1 :密钥格式错误; -2 :卡号格式错误; -3 :写入数据格式错误;
     * 			 其他 :写卡失败
     */
    public int writeM1(byte nMode, byte nBlock, String str_Key, String StrSNR, String WriteBuf)
    {
        byte[] pSNR=new byte[4];

        byte[] sKey=new byte[6];			//密钥

        byte[] WriteBuff=new byte[16];		//写入缓冲区

        // Inputs are checked in the order key, card number, data, and the first bad one returns
        // -1, -2 or -3. WriteBuf must split into 16 hex parts. Unlike readM1, this method calls no
        // listener.
        if(String2byte(sKey,str_Key)==-1)
        {
            return -1;
        }
        if(String2byte(pSNR,StrSNR)==-1)
        {
            return -2;
        }
        if(String2byte(WriteBuff,WriteBuf)==-1)
        {
            return -3;
        }
        return ComApi.M1_Write(nMode, pSNR, nBlock, sKey, WriteBuff);
    }

    /**
     * 读金融IC卡
     *
     * @return result
     */
    public int readBankCard() {
        byte[] FisCardID = new byte[64];
        byte[] LifeEndData = new byte[6];
        byte[] FisCardIDLen = new byte[1];
        int Eor = ComApi.GetFisCardID(FisCardID, LifeEndData, FisCardIDLen);
        if (Eor == 0) {
            String idStr = "";
            String lifeDataStr = "";
            // A space follows every odd index, so bytes pair up: 62 22 02 12 becomes "6222 0212 ".
            for (int i = 0; i < FisCardIDLen[0]; i++) {
                if (i % 2 > 0) {
                    idStr += String.format("%02x ", FisCardID[i]);
                } else {
                    idStr += String.format("%02x", FisCardID[i]);
                }
            }

            // Removes every lowercase f anywhere in the string, so "6222 34ff " becomes "6222 34
            // ".
            idStr = idStr.replaceAll("f", "");

            // Only the first three of the six LifeEndData bytes are reported.
            for (int i = 0; i < 3; i++) {
                lifeDataStr += String.format("%02x ", LifeEndData[i]);
            }
            if (mOnReadListener != null) {
                mOnReadListener.readBank(idStr, lifeDataStr);
            }
        }
        return Eor;
    }

    /**
     * 每间隔fdelytime自动读取,返回数据通过OnReadListener返回
     *
     * @param handler   执行读取的Handler
     * @param fdelytime 读取间隔
     */
    public void startAutoRead(Handler handler, long fdelytime) {
        mHandler = handler;
        this.mSleepTime = fdelytime;
        // The first tick runs as soon as the Handler gets to it. Each call starts another
        // self-reposting chain, and removeAutoRead removes all pending ticks.
        mHandler.post(autoRead);
    }

    /**
     * remove auto read runnable
     */
    public void removeAutoRead() {
        mHandler.removeCallbacks(autoRead);
    }

    /**
     * 定时进行自动读取操作
     */
    private final Runnable autoRead = new Runnable() {
        @Override
        public void run() {
            // A 0 from Authenticate(200) takes the identity-card path, and any other result falls
            // back to an M1 request. This is the call setSleepTime makes with 1000.
            if (ComApi.Authenticate(200) == 0) {//自动识别为身份证
                HSIDCardInfo cardInfo = new HSIDCardInfo();
                // A failed read reports autoRead code 1 with empty strings instead of calling
                // readIDCard.
                int Eor = ComApi.Read_Card(cardInfo, 1000);
                if (Eor == 0) {
                    if (mOnReadListener != null) {
                        mOnReadListener.readIDCard(new IDCardInfo(cardInfo));
                    }
                } else {
                    if (mOnReadListener != null) {
                        mOnReadListener.autoRead(1, "", "");
                    }
                }
            } else {//自动识别为M1、CPU卡

                byte nMode = 0;
                byte[] pSNR = new byte[4];
                byte[] pTagType = new byte[2];
                int Eor = ComApi.M1_Request(nMode, pSNR, pTagType);
                if (Eor == 0) {
                    // The card number is printed in reverse byte order, so {01,02,03,04} gives "04
                    // 03 02 01 ", while the tag type keeps its order.
                    String pSNRStr = "";
                    String pTagTypeStr = "";
                    // 高低位调换
                    for (int i = 0; i < pSNR.length; i++)
                        pSNRStr += String.format("%02x ", pSNR[pSNR.length - 1 - i]);

                    for (byte aPTagType : pTagType)
                        pTagTypeStr += String.format("%02x ", aPTagType);

                    if (mOnReadListener != null) {
                        mOnReadListener.autoRead(0, pSNRStr, pTagTypeStr);
                    }

                } else {
                    if (mOnReadListener != null) {
                        mOnReadListener.autoRead(1, "", "");
                    }
                }
            }
            // Reposts on every path, success or failure, so the loop stops only through
            // removeAutoRead.
            mHandler.postDelayed(autoRead, mSleepTime);
        }
    };

    public interface OnReadListener {
        void readIDCard(IDCardInfo idCardInfo);

        void readM1(String snr, String data);

        void readBank(String cardId, String lifeData);

        void autoRead(int code, String snr, String tagtype);
    }
}
