/*
 * Stand-in for the kongqw serial port library's SerialPortManager (not served by any registry).
 * It opens the device path for reading and writing (a real tty, or one end of a pseudo-terminal
 * pair), reads in a thread and hands each chunk to the data listener. The baud rate is taken and
 * kept: plain Java cannot set it on a tty, so the line keeps the speed it has.
 */
package com.kongqw.serialportlibrary;

import com.kongqw.serialportlibrary.listener.OnOpenSerialPortListener;
import com.kongqw.serialportlibrary.listener.OnSerialPortDataListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class SerialPortManager {
    private FileInputStream mInput;
    private FileOutputStream mOutput;
    private Thread mReadThread;
    private int mBaudRate;
    private volatile OnSerialPortDataListener mDataListener;
    private OnOpenSerialPortListener mOpenListener;

    public SerialPortManager setOnSerialPortDataListener(OnSerialPortDataListener listener) {
        mDataListener = listener;
        return this;
    }

    public SerialPortManager setOnOpenSerialPortListener(OnOpenSerialPortListener listener) {
        mOpenListener = listener;
        return this;
    }

    public synchronized boolean openSerialPort(File device, int baudRate) {
        closeSerialPort();
        mBaudRate = baudRate;
        if (!device.canRead() || !device.canWrite()) {
            if (mOpenListener != null) {
                mOpenListener.onFail(device, OnOpenSerialPortListener.Status.NO_READ_WRITE_PERMISSION);
            }
            return false;
        }
        try {
            mInput = new FileInputStream(device);
            mOutput = new FileOutputStream(device);
        } catch (IOException e) {
            if (mOpenListener != null) {
                mOpenListener.onFail(device, OnOpenSerialPortListener.Status.OPEN_FAIL);
            }
            return false;
        }
        FileInputStream input = mInput;
        mReadThread = new Thread(() -> readLoop(input));
        mReadThread.start();
        if (mOpenListener != null) {
            mOpenListener.onSuccess(device);
        }
        return true;
    }

    private void readLoop(FileInputStream input) {
        try {
            while (!Thread.currentThread().isInterrupted()) {
                if (input.available() == 0) {
                    Thread.sleep(10);
                    continue;
                }
                Thread.sleep(30); // let the rest of the frame arrive
                byte[] buffer = new byte[input.available()];
                int size = input.read(buffer);
                OnSerialPortDataListener listener = mDataListener;
                if (size > 0 && listener != null) {
                    listener.onDataReceived(Arrays.copyOf(buffer, size));
                }
            }
        } catch (IOException | InterruptedException e) {
            // closed
        }
    }

    public synchronized boolean sendBytes(byte[] sendBytes) {
        if (mOutput == null) {
            return false;
        }
        try {
            mOutput.write(sendBytes);
            mOutput.flush();
        } catch (IOException e) {
            return false;
        }
        if (mDataListener != null) {
            mDataListener.onDataSent(sendBytes);
        }
        return true;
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
