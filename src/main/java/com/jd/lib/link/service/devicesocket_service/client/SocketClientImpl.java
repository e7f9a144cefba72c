/*
 * Keeps at most one TCP connection to the push server. connect runs run on TaskExecutor unless a
 * connect is under way, a socket is open or release was called. run connects with a 10 s timeout,
 * publishes the socket and reports onConnected. It then reads UTF-8 lines and passes each
 * non-empty one to onMessage until the stream ends or fails. send writes bytes on the caller's
 * thread. After release, run stops reporting failures.
 */
package com.jd.lib.link.service.devicesocket_service.client;

import com.jd.lib.link.log.Logger;
import com.jd.lib.link.service.devicesocket_service.SocketClient;
import com.jd.lib.link.service.devicesocket_service.TaskExecutor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * The push socket: a TCP link to the device cloud's push server (the setting "link.push.server",
 * host:port) that hands each line it reads (lines end in CRLF) to its listener. A link that fails
 * or ends is reported as onConnectFailed.
 */
public class SocketClientImpl implements SocketClient {

    public static final String SERVER = System.getProperty("link.push.server", "127.0.0.1:18082");
    private static final int CONNECT_TIMEOUT = 10000;

    private final SocketListener listener;
    private volatile Socket socket;
    /**
     * These are volatile because the background run thread and callers read them without a shared
     * lock. connecting covers the time from connect until the socket is published or the
     * connection fails.
     */
    private volatile boolean connecting, released;

    public SocketClientImpl(SocketListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void connect() {
        // Synchronized, and connecting is set before the task is handed off, so two quick calls
        // start only one run.
        if (connecting || isConnected() || released) return;
        connecting = true;
        TaskExecutor.execute(this::run);
    }

    private void run() {
        Socket s = new Socket();
        try {
            int colon = SERVER.lastIndexOf(':');
            s.connect(new InetSocketAddress(SERVER.substring(0, colon), Integer.parseInt(SERVER.substring(colon + 1))), CONNECT_TIMEOUT);
        } catch (IOException e) {
            connecting = false;
            Logger.debug("SocketClientImpl", "connect failed: " + e);
            if (!released) listener.onConnectFailed();
            return;
        }
        // socket is set before connecting is cleared, so a connect call never sees both flags off
        // while a link is open.
        socket = s;
        connecting = false;
        listener.onConnected();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                if (!line.isEmpty()) listener.onMessage(line);
            }
        } catch (IOException e) {
            // A read error reports onException and then, from the finally block, onConnectFailed.
            // A clean end of stream reports only onConnectFailed.
            if (!released) listener.onException(e);
        } finally {
            close(s);
            if (!released) listener.onConnectFailed();
        }
    }

    @Override
    public boolean send(String content) {
        Socket s = socket;
        if (s == null || s.isClosed()) return false;
        try {
            OutputStream out = s.getOutputStream();
            // The lock covers only write and flush, so concurrent sends do not interleave their
            // bytes. content is sent as given, with no line ending added.
            synchronized (this) {
                out.write(content.getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
            return true;
        } catch (IOException e) {
            listener.onException(e);
            return false;
        }
    }

    @Override
    public boolean isConnected() {
        Socket s = socket;
        return s != null && s.isConnected() && !s.isClosed();
    }

    public void release() {
        // released is set before closing, so the read loop's error and finally paths see it and
        // stay silent. It is never cleared, so this instance can no longer connect.
        released = true;
        Socket s = socket;
        if (s != null) close(s);
    }

    private void close(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
        // The field is cleared only if it still refers to this socket, so closing an old socket
        // cannot drop a newer one.
        if (socket == s) socket = null;
    }
}
