/*
 * Connects to host:port on a new thread for each open(), and calls every registered listener from
 * that thread. The listeners hear either that the open failed, or that it opened, then data or
 * lines, then that it closed when the stream ends or fails. The socket field is set only after
 * connect succeeds, so getOutputStream returns null until then. close() closes the current socket,
 * which ends the read loop and so leads to onSocketClosed.
 */
package com.solvirio.dingdong.cloudcommand;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A client TCP socket with its own connect-and-read thread. Binary mode hands on each read as it
 * came; Text mode hands on whole lines.
 */
public class SocketClient {

    public enum Mode {
        Binary,
        Text
    }

    public interface Listener {
        void onSocketOpened();

        void onSocketOpenFailed();

        void onSocketClosed();

        void onSocketData(byte[] data, int length);

        void onTextMessage(String text);
    }

    /**
     * How many milliseconds connect may wait before the open counts as failed.
     */
    private static final int CONNECT_TIMEOUT = 10000;

    private final String host;
    private final int port;
    private final Mode mode;
    /**
     * Copy-on-write, so other threads can add or remove listeners while the read thread iterates.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private volatile Socket socket;

    public SocketClient(String host, int port, Mode mode) {
        this.host = host;
        this.port = port;
        this.mode = mode;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public OutputStream getOutputStream() throws IOException {
        Socket s = socket;
        return s == null ? null : s.getOutputStream();
    }

    public void open() {
        new Thread(this::run, "SocketClient " + host + ":" + port).start();
    }

    public void close() {
        Socket s = socket;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void run() {
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
        } catch (IOException e) {
            for (Listener l : listeners) l.onSocketOpenFailed();
            return;
        }
        // Published only after connect succeeds; from here getOutputStream and close see this
        // socket.
        socket = s;
        for (Listener l : listeners) l.onSocketOpened();
        char[] pending = new char[8192];
        int pendingLength = 0;
        try {
            InputStream in = s.getInputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) >= 0) {
                if (mode == Mode.Binary) {
                    // A fresh copy for each read, because buffer is reused by the next read;
                    // length always equals data.length.
                    byte[] data = new byte[n];
                    System.arraycopy(buffer, 0, data, 0, n);
                    for (Listener l : listeners) l.onSocketData(data, n);
                } else {
                    char[] text = new String(buffer, 0, n, StandardCharsets.UTF_8).toCharArray();
                    // pending holds the characters kept after the last whole line and grows to
                    // fit. For example, 8000 kept plus 500 new gives an 8500-character array.
                    if (pendingLength + text.length > pending.length) {
                        char[] bigger = new char[pendingLength + text.length];
                        System.arraycopy(pending, 0, bigger, 0, pendingLength);
                        pending = bigger;
                    }
                    System.arraycopy(text, 0, pending, pendingLength, text.length);
                    ArrayList<String> lines = new ArrayList<>();
                    // The result becomes pendingLength, the number of characters kept for the next
                    // read.
                    pendingLength = LineParser.parseLines(pending, pendingLength + text.length, false, lines);
                    for (String line : lines) {
                        for (Listener l : listeners) l.onTextMessage(line);
                    }
                }
            }
        } catch (IOException ignored) {
        } finally {
            // Runs both at end of stream and on a read error, so each opened connection ends in
            // one onSocketClosed to the listeners.
            close();
            for (Listener l : listeners) l.onSocketClosed();
        }
    }
}
