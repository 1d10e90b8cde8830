/*
 * Hands out one shared SerialPortManager per tag, created on first request and kept for the life
 * of the process.
 */
package com.zennetra.wbintelligenthardwaresdk.utils;

import com.kongqw.serialportlibrary.SerialPortManager;

import java.util.HashMap;
import java.util.Map;

/**
 * One SerialPortManager per tag, so each driver keeps its own port.
 */
public class SerialPortUtils {
    private static final Map<String, SerialPortManager> MANAGERS = new HashMap<>();

    /**
     * Synchronized so that two first calls with the same tag cannot create two managers.
     */
    public static synchronized SerialPortManager getInstance(String tag) {
        SerialPortManager manager = MANAGERS.get(tag);
        if (manager == null) {
            manager = new SerialPortManager();
            MANAGERS.put(tag, manager);
        }
        return manager;
    }
}
