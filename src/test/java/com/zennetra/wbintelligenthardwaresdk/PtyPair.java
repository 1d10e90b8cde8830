package com.zennetra.wbintelligenthardwaresdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** A socat pseudo-terminal pair: the SDK opens {@link #port}, the test plays the device on the other end. */
public class PtyPair implements AutoCloseable {
    public final String port;
    private final Process socat;
    private final FileInputStream deviceIn;
    private final FileOutputStream deviceOut;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private int mark;

    public PtyPair() throws Exception {
        File dir = Files.createTempDirectory("pty").toFile();
        port = new File(dir, "app").getPath();
        String device = new File(dir, "device").getPath();
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port, "pty,raw,echo=0,link=" + device)
                .redirectErrorStream(true).start();
        long end = System.currentTimeMillis() + 5000;
        while (!(new File(port).exists() && new File(device).exists()) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        deviceIn = new FileInputStream(device);
        deviceOut = new FileOutputStream(device);
    }

    /** The device sends these bytes to the SDK. */
    public void send(byte[] bytes) throws IOException {
        deviceOut.write(bytes);
        deviceOut.flush();
    }

    public void sendHex(String hex) throws IOException {
        send(hex(hex));
    }

    /** Everything the SDK has sent to the device so far. */
    public synchronized byte[] received() {
        try {
            while (deviceIn.available() > 0) {
                byte[] chunk = new byte[deviceIn.available()];
                received.write(chunk, 0, deviceIn.read(chunk));
            }
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return received.toByteArray();
    }

    /** Waits (running the main looper) until the SDK has sent these bytes after what was expected before. */
    public void expect(String hex) {
        mark = awaitSent(this::received, hex, mark);
    }

    /** Waits until the bytes of hex stand in what sent gives, at or after from; returns where they end. */
    static int awaitSent(java.util.function.Supplier<byte[]> sent, String hex, int from) {
        byte[] wanted = hex(hex);
        int[] end = {-1};
        await(() -> {
            byte[] all = sent.get();
            for (int i = from; end[0] < 0 && i + wanted.length <= all.length; i++) {
                if (java.util.Arrays.equals(java.util.Arrays.copyOfRange(all, i, i + wanted.length), wanted)) {
                    end[0] = i + wanted.length;
                }
            }
            return end[0] >= 0;
        });
        return end[0];
    }

    public static byte[] hex(String hex) {
        hex = hex.replace(" ", "");
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** Runs the main looper until the condition holds, or fails after five seconds. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Override
    public void close() throws IOException {
        deviceIn.close();
        deviceOut.close();
        socat.destroy();
    }
}
