/*
 * Callback that reports whether a serial device check found the port open.
 */
package com.zennetra.wbintelligenthardwaresdk.interf;

/**
 * 串口设备检测结果
 */
public interface CheckPortListener {
    void result(boolean open);
}
