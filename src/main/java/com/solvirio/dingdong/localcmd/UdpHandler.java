/*
 * Carries out UdpSocket's commands on its worker looper, one message at a time in queue order.
 * Message 67 closes any old socket, opens a broadcast socket bound to the owner's port, and starts
 * a receive thread when arg1 is 1. Message 68 drops queued sends and closes the socket. Message 69
 * sends the DatagramPacket held in obj. Because creating, sending and closing all run on this one
 * looper, none of them interleave with each other.
 */
package com.solvirio.dingdong.localcmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.solvirio.dingdong.util.Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;

final class UdpHandler extends Handler {
    /**
     * The owner's socket and receiveThread fields are read and replaced from this handler.
     */
    final UdpSocket owner;

    UdpHandler(UdpSocket udpSocket, Looper looper) {
        super(looper);
        owner = udpSocket;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
        case 68:
            Logger.log("zpp", "UdpSocket_msg_stop");

            // Sends still queued behind the stop are dropped, so none is attempted after the
            // socket closes.
            removeMessages(69);
            owner.stopSocket();
            break;
        case 69:
            Logger.log("zpp", "UdpSocket_msg_send");

            DatagramPacket pack = (DatagramPacket) msg.obj;
            try {
                owner.socket.send(pack);
            } catch (IOException e) {
                Logger.log("zpp", "UdpSocket_msg_send exception=" + e.getMessage());
                e.printStackTrace();
            }
            break;
        case 67:
            // An arg1 of 1 asks for a receive thread; any other value opens a send-only socket.
            boolean isListen = msg.arg1 == 1;
            Logger.log("zpp", "UdpSocket_msg_start,isListen=" + isListen);

            // Closes the earlier socket and joins its receive thread first, so a restart does not
            // leave two sockets on the port.
            owner.stopSocket();
            try {
                // The socket is created unbound so that address reuse can be set before bind,
                // which is the only point where it takes effect.
                owner.socket = new DatagramSocket(null);
                owner.socket.setReuseAddress(true);
                owner.socket.setBroadcast(true);
                // Binds to the wildcard address on the owner's port, so outgoing packets also
                // leave from that port.
                owner.socket.bind(new InetSocketAddress(owner.port));
            }
            catch (SocketException e) {
                e.printStackTrace();
                Logger.log("zpp", "UdpSocket_startInternal_exception：" + e.getMessage());
            }

            // No receive thread on a socket that could not bind.
            if (null != owner.socket && owner.socket.isBound() && isListen) {
                owner.receiveThread = owner.new ReceiveThread();
                owner.receiveThread.start();
            }
            break;
        }
    }
}
