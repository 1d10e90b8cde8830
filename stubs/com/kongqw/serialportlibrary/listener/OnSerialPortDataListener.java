/*
 * Stand-in for the kongqw serial port library's data listener (not served by any registry).
 */
package com.kongqw.serialportlibrary.listener;

public interface OnSerialPortDataListener {
    void onDataReceived(byte[] bytes);

    void onDataSent(byte[] bytes);
}
