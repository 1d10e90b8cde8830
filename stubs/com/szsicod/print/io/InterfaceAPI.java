/*
 * Stand-in for the szsicod printer library's InterfaceAPI (not served by any registry): the link
 * that PrinterAPI writes the printer's ESC/POS bytes through and reads its replies from.
 */
package com.szsicod.print.io;

public interface InterfaceAPI {
    /** Opens the link: 0 on success, negative on failure. */
    int openDevice();

    int closeDevice();

    boolean isOpen();

    /** Writes the bytes: the count written, or negative on failure. */
    int writeBuffer(byte[] data);

    /** Reads up to buffer.length bytes within timeoutMs: the count read, or negative on failure. */
    int readBuffer(byte[] buffer, int timeoutMs);
}
