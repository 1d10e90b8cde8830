package com.zennetra.wbintelligenthardwaresdk.utils;

import com.zennetra.wbintelligenthardwaresdk.model.ComBean;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 串口收发基类: opens the named port, reads in its own thread and hands every chunk to
 * onDataReceived. stopSend stops that thread; close also shuts the port, after which isOpen is
 * false. The port is used with the line settings it has: plain Java sets no baud rate.
 */
public abstract class SerialHelper {
    private final String sPort;
    private final int iBaudRate;
    private InputStream mInputStream;
    private OutputStream mOutputStream;
    private ReadThread mReadThread;
    private boolean mIsOpen = false;
    private int rDelay = 50;

    public SerialHelper(String sPort, int iBaudRate) {
        this.sPort = sPort;
        this.iBaudRate = iBaudRate;
    }

    public void open() throws SecurityException, IOException {
        mInputStream = new FileInputStream(sPort);
        mOutputStream = new FileOutputStream(sPort);
        mReadThread = new ReadThread();
        mReadThread.start();
        mIsOpen = true;
    }

    public void close() {
        stopSend();
        try {
            if (mInputStream != null) mInputStream.close();
            if (mOutputStream != null) mOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mIsOpen = false;
    }

    public boolean isOpen() {
        return mIsOpen;
    }

    public void sendHex(String sHex) {
        try {
            mOutputStream.write(MyFunc.HexToByteArr(sHex));
            mOutputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void stopSend() {
        if (mReadThread != null) {
            mReadThread.interrupt();
        }
    }

    /**
     * 读取间隔: how long a chunk may take to arrive whole, in milliseconds.
     */
    public void setrDelay(int rDelay) {
        this.rDelay = rDelay;
    }

    protected abstract void onDataReceived(ComBean ComRecData);

    private class ReadThread extends Thread {
        @Override
        public void run() {
            try {
                while (!isInterrupted()) {
                    if (mInputStream.available() == 0) {
                        Thread.sleep(10);
                        continue;
                    }
                    Thread.sleep(rDelay);
                    byte[] buffer = new byte[mInputStream.available()];
                    int size = mInputStream.read(buffer);
                    if (size > 0) {
                        onDataReceived(new ComBean(java.util.Arrays.copyOf(buffer, size)));
                    }
                }
            } catch (IOException | InterruptedException e) {
                // the port was closed or the thread stopped
            }
        }
    }
}
