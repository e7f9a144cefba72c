/*
 * Writes outgoing packets on one daemon thread in the order they were queued. enqueue adds to the
 * list under the PacketSender monitor and wakes the thread; the thread takes the head under that
 * same monitor, writes and flushes it outside the lock, and waits when the list is empty.
 */
package com.solvirio.dingdong.cloudcommand;

import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;

public final class PacketSender {
    private SenderThread writerThread;
    List<QueuedPacket> queue;

    /**
     * Pairs each packet with its target stream, so one sender can serve more than one stream.
     */
    public final class QueuedPacket {
        public OutputStream stream;
        public byte[] data;

        public QueuedPacket(OutputStream os, byte[] data) {
            this.stream = os;
            this.data = data;
        }
    }

    private final class SenderThread extends Thread {
        private SenderThread() {
        }

        /**
         * wait and wakeUp use the thread's own monitor, not the queue lock. The queue is checked
         * again under that monitor, so a packet queued just before the wait is not slept on.
         */
        private synchronized void waitForData() {
            try {
                if (PacketSender.this.queue.isEmpty()) wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        public final synchronized void wakeUp() {
            notify();
        }

        @Override
        public final void run() {
            // The loop ends only when the thread is interrupted.
            while (!isInterrupted()) {
                QueuedPacket packet = null;
                synchronized (PacketSender.this) {
                    if (!PacketSender.this.queue.isEmpty()) {
                        packet = PacketSender.this.queue.remove(0);
                    }
                }
                if (packet == null) {
                    waitForData();
                } else {
                    OutputStream os = packet.stream;
                    byte[] data = packet.data;
                    try {
                        os.write(data);
                        os.flush();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    public PacketSender() {
        this.queue = new LinkedList<>();
        this.writerThread = new SenderThread();
        // A writer left behind does not keep the process alive.
        this.writerThread.setDaemon(true);
        this.writerThread.start();
    }

    public final void enqueue(OutputStream os, byte[] data) {
        // A null stream or empty data is not queued.
        if (os != null && data.length > 0) {
            synchronized (this) {
                this.queue.add(new QueuedPacket(os, data));
            }
            this.writerThread.wakeUp();
        }
    }
}
