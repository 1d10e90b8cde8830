/*
 * Stand-in for the Aclas scale driver's serial AclasScale (not served by any registry; there is no
 * scale here). It talks to a scale on the serial device path, one ASCII line per message:
 *   scale -> driver  W,<weight>,<unit>,<flags>[,<adWeight>,<adZero>,<adTare>[,<key>,<keyText>[,<price>,<total>]]]
 *                    flags: S stable, T tare on, Z at zero; the price fields are read in price mode only
 *                    T,<tare>   answer to GETTARE        F,<ad>   answer to FULLAD
 *   driver -> scale  TARE, ZERO, PRETARE,<value>, GETTARE, FULLAD
 * Each weight line becomes an St_Data for OnDataReceive while reading is started. A line that does
 * not parse gives OnError(-1), a read failure OnError(-3). The baud rate of the line is left as it
 * is: plain Java cannot set it on a tty.
 */
package aclasdriver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

public class AclasScale {
    public static final int CODE_NEED_UPDATE = -1;
    public static final int NO_DATA_RECEIVE = -2;
    public static final int STREAM_ERROR = -3;
    public static final int DISCONNECT = -4;

    private static final int MODE_PRICE = 1;

    private final File mPort;
    private final int mType;
    private final AclasScaleListener mListener;
    private FileInputStream mInput;
    private FileOutputStream mOutput;
    private Thread mReadThread;
    private volatile boolean mReading;
    private volatile CompletableFuture<Integer> mFullAd;

    public AclasScale(File port, int type, AclasScaleListener listener) {
        mPort = port;
        mType = type;
        mListener = listener;
    }

    /** The scale's port path, or "" when no scale can be reached there. */
    public String GetId() {
        return mPort.canRead() && mPort.canWrite() ? mPort.getAbsolutePath() : "";
    }

    public synchronized void open() throws IOException {
        close();
        try {
            mInput = new FileInputStream(mPort);
            mOutput = new FileOutputStream(mPort);
        } catch (IOException e) {
            mListener.OnError(DISCONNECT);
            throw e;
        }
        FileInputStream input = mInput;
        mReadThread = new Thread(() -> readLoop(input), "aclas-scale-read");
        mReadThread.setDaemon(true);
        mReadThread.start();
    }

    public synchronized void close() {
        mReading = false;
        if (mReadThread != null) {
            mReadThread.interrupt();
            mReadThread = null;
        }
        try {
            if (mInput != null) mInput.close();
            if (mOutput != null) mOutput.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mInput = null;
        mOutput = null;
    }

    public void StartRead() {
        mReading = true;
    }

    public void StopRead() {
        mReading = false;
    }

    public void SetTare() {
        send("TARE");
    }

    public void SetZero() {
        send("ZERO");
    }

    public void setPreTare(int value) {
        send("PRETARE," + value);
    }

    /** Asks the scale for its tare; the answer comes through OnReadTare. */
    public int getTareValue() {
        return send("GETTARE") ? 0 : DISCONNECT;
    }

    /** Asks the scale for its full-scale AD value and waits a second for it. */
    public int getFullWeightAd() {
        CompletableFuture<Integer> answer = new CompletableFuture<>();
        mFullAd = answer;
        if (!send("FULLAD")) {
            return DISCONNECT;
        }
        try {
            return answer.get(1, TimeUnit.SECONDS);
        } catch (Exception e) {
            mListener.OnError(NO_DATA_RECEIVE);
            return NO_DATA_RECEIVE;
        }
    }

    private synchronized boolean send(String command) {
        if (mOutput == null) {
            mListener.OnError(DISCONNECT);
            return false;
        }
        try {
            mOutput.write((command + "\r\n").getBytes(StandardCharsets.US_ASCII));
            mOutput.flush();
            return true;
        } catch (IOException e) {
            mListener.OnError(STREAM_ERROR);
            return false;
        }
    }

    private void readLoop(FileInputStream input) {
        StringBuilder line = new StringBuilder();
        try {
            while (!Thread.currentThread().isInterrupted()) {
                if (input.available() == 0) {
                    Thread.sleep(10);
                    continue;
                }
                int b = input.read();
                if (b == '\n' || b == '\r') {
                    if (line.length() > 0) {
                        handleLine(line.toString().trim());
                        line.setLength(0);
                    }
                } else if (b >= 0) {
                    line.append((char) b);
                }
            }
        } catch (InterruptedException e) {
            // closed
        } catch (IOException e) {
            if (!Thread.currentThread().isInterrupted()) {
                mListener.OnError(STREAM_ERROR);
            }
        }
    }

    private void handleLine(String line) {
        String[] f = line.split(",", -1);
        try {
            switch (f[0]) {
                case "W":
                    if (mReading) {
                        mListener.OnDataReceive(parseWeight(f));
                    }
                    break;
                case "T":
                    float tare = Float.parseFloat(f[1]);
                    mListener.OnReadTare(Math.abs(tare), tare < 0);
                    break;
                case "F":
                    CompletableFuture<Integer> answer = mFullAd;
                    if (answer != null) {
                        answer.complete(Integer.parseInt(f[1]));
                    }
                    break;
                default:
                    mListener.OnError(CODE_NEED_UPDATE);
            }
        } catch (RuntimeException e) {
            mListener.OnError(CODE_NEED_UPDATE);
        }
    }

    private St_Data parseWeight(String[] f) {
        St_Data data = new St_Data();
        float weight = Float.parseFloat(f[1]);
        data.m_fWeight = Math.abs(weight);
        data.m_bNegative = weight < 0;
        data.m_strUnit = f[2];
        data.m_bNormal = f[3].contains("S");
        data.m_bTare = f[3].contains("T");
        data.m_bZero = f[3].contains("Z");
        if (f.length > 6) {
            data.m_iAdWeight = Integer.parseInt(f[4]);
            data.m_iAdZero = Integer.parseInt(f[5]);
            data.m_iAdTare = Integer.parseInt(f[6]);
        }
        data.m_stKey = new St_Key();
        if (f.length > 8) {
            data.m_stKey.m_iValue = Integer.parseInt(f[7]);
            data.m_stKey.m_strKey = f[8];
        }
        if (mType == MODE_PRICE && f.length > 10) {
            data.m_fPrice = Double.parseDouble(f[9]);
            data.m_fTotal = Double.parseDouble(f[10]);
        }
        return data;
    }

    public interface AclasScaleListener {
        void OnError(int iErrCode);

        void OnDataReceive(St_Data stData);

        void OnReadTare(float fTare, boolean bNegative);
    }

    public static class St_Data {
        public int m_iStatus;
        public float m_fWeight;
        public String m_strUnit;
        public boolean m_bDestroy;
        public double m_fPrice;
        public double m_fTotal;
        public St_Key m_stKey;
        public boolean m_bNegative;
        public boolean m_bTare;
        public boolean m_bNormal;
        public boolean m_bZero;
        public int m_iAdTare;
        public int m_iAdZero;
        public int m_iAdWeight;
    }

    public static class St_Key {
        public int m_iValue;
        public String m_strKey = "";
    }
}
