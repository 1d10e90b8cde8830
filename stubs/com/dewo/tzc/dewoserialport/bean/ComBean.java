/*
 * Stand-in for the dewo serial port library's received-data bean (not served by any registry).
 */
package com.dewo.tzc.dewoserialport.bean;

public class ComBean {
    public byte[] bRec;

    public ComBean(byte[] buffer) {
        bRec = buffer;
    }
}
