/*
 * Holds one chunk of bytes received from a serial port.
 */
package com.zennetra.wbintelligenthardwaresdk.model;

/**
 * 串口收到的一段数据
 */
public class ComBean {
    public byte[] bRec;

    public ComBean(byte[] buffer) {
        bRec = buffer;
    }
}
