/*
 * Stand-in for the dewo serial port library's SerialPortUtil singleton (not served by any
 * registry). startSerialPort opens the set path for reading and writing (a real tty, or one end of
 * a pseudo-terminal pair) and, after the given delay, reads it every period milliseconds in a
 * thread, handing each chunk to the result callback; sendData writes the bytes of a hex string.
 * The baud rate is taken and kept: plain Java cannot set it on a tty.
 */
package com.dewo.tzc.dewoserialport.util;

import com.dewo.tzc.dewoserialport.bean.ComBean;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class SerialPortUtil {
    private static final SerialPortUtil INSTANCE = new SerialPortUtil();
    private String mPath;
    private int mBaudrate;
    private volatile SerialPortResult mResult;
    private FileInputStream mInput;
    private FileOutputStream mOutput;
    private Thread mReadThread;

    public interface SerialPortResult {
        void onResult(ComBean comBean);
    }

    public static SerialPortUtil getInstance() {
        return INSTANCE;
    }

    public void setPath(String path) {
        mPath = path;
    }

    public void setBaudrate(int baudrate) {
        mBaudrate = baudrate;
    }

    public void setSerilaPortResult(SerialPortResult result) {
        mResult = result;
    }

    public synchronized void startSerialPort(int delay, long period) throws IOException {
        closeSerialPort();
        FileInputStream input = new FileInputStream(mPath);
        mInput = input;
        mOutput = new FileOutputStream(mPath);
        mReadThread = new Thread(() -> {
            try {
                Thread.sleep(delay);
                while (!Thread.currentThread().isInterrupted()) {
                    Thread.sleep(period);
                    int size = input.available();
                    if (size == 0) continue;
                    byte[] buffer = new byte[size];
                    size = input.read(buffer);
                    SerialPortResult result = mResult;
                    if (size > 0 && result != null) {
                        result.onResult(new ComBean(Arrays.copyOf(buffer, size)));
                    }
                }
            } catch (IOException | InterruptedException e) {
                // closed
            }
        });
        mReadThread.start();
    }

    public synchronized void sendData(String hex) {
        if (mOutput == null) return;
        if (hex.length() % 2 == 1) hex = "0" + hex;
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        try {
            mOutput.write(bytes);
            mOutput.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public synchronized void closeSerialPort() {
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
}
