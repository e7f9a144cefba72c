package com.solvirio.dingdong.localcmd;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.solvirio.dingdong.util.Logger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Owns one UDP socket. Socket start (67), stop (68) and send (69) run one at a time as messages on
 * a dedicated HandlerThread, through UdpHandler.
 */
public final class UdpSocket {
	/**
	 * 接收到数据监听
	 */
	public interface DataListener {
		void onReceive(byte[] buffer, int size);
	}

	private HandlerThread handlerThread;
	DatagramSocket socket;

	int port;
	public String remoteHost;
	public DataListener listener;
	private WifiManager.MulticastLock multicastLock;
	public Handler handler;

	public UdpSocket(WifiManager wifiManager)
	{
		// This constructor binds and sends on port 3333; the Context constructor uses 2345.
		initSocket(3333, wifiManager);
	}

	/**
	 * 构造方法
	 */
	public UdpSocket(Context context)
	{
		WifiManager wifiManager = null;
		if (context != null)
		{
			wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		}
		initSocket(2345, wifiManager);
	}

	/**
	 * The multicast lock is taken only when a WifiManager is given. With a null manager no lock is
	 * held, and release() skips it.
	 */
	private void initSocket(int udpPort, WifiManager wifiManager)
	{
		port = udpPort;
		if (wifiManager != null)
		{
			// 设置wifi多播锁
			multicastLock = wifiManager.createMulticastLock("wifi_udp");

			// 获取锁
			multicastLock.acquire();
		}

		// 初始特有的工作线程，用来接收从主线程过来的消息指令
		handlerThread = new HandlerThread("UdpSocket");
		handlerThread.start();
		// getLooper() waits until the thread is running. If it returns null, handler stays null
		// and startListening and release send nothing.
		Looper looper = handlerThread.getLooper();
		if (looper != null) handler = new UdpHandler(this, looper);
	}

	
	
	/**
	 * 释放资源
	 */
	public final void release()
	{
		// The stop is only queued here; the socket closes later on the worker thread. The
		// multicast lock is released at once.
		Logger.log("zpp", "UdpSocket_release");
		
		// 发送释放消息
		if (null != handler)
			handler.sendEmptyMessage(68);
		
		/**
		 * 释放wifi多播锁
		 */
		if (null != multicastLock)
		{
			try {
				// Failures are swallowed so the field is still cleared, and a second release()
				// skips the lock.
				multicastLock.release();
			} catch (Exception e) {
			}
			multicastLock = null;
		}
	}

	@Override
	protected final void finalize() throws Throwable {
		// Fallback for callers that never call release(); it also quits the worker thread.
		release();
		// 释放当前UDP工作线程
		handlerThread.quit();
		super.finalize();
	}

	/**
	 * One 4096-byte buffer is reused for every datagram, so a listener must copy the bytes before
	 * returning. Longer datagrams are truncated to 4096.
	 */
	final class ReceiveThread extends Thread {
		@Override
		public final void run()
		{
			byte[] revBuf = new byte[4096];
			DatagramPacket pack = new DatagramPacket(revBuf, revBuf.length);
			while (!isInterrupted()) {
				try {
					// IOExceptions are retried; the loop ends only when the thread's interrupt
					// flag is set.
					socket.receive(pack);
				} catch (IOException e) {
					e.printStackTrace();
					continue;
				}

				// 将接收到的报文抛出
				int size = pack.getLength();
				// Empty datagrams are not passed to the listener.
				if (listener != null && size > 0)
					listener.onReceive(revBuf, size);
			}

			// 关闭 UDP
			socket.disconnect();
			// This may repeat the close done in stopSocket; closing an already closed
			// DatagramSocket has no effect.
			socket.close();
		}
	}

	ReceiveThread receiveThread;

	public final void startListening()
	{
		if (null != handler)
		{
			Logger.log("zpp", "UdpSocket_start，isListen=true");
			
			Message msg = handler.obtainMessage();
			msg.what = 67;
			// Always 1, so UdpHandler always starts a receive thread after binding.
			msg.arg1 = 1;
			handler.sendMessage(msg);
		}
	}

	
	/**
	 * 停止并关闭UDPSocket连接
	 */
	final void stopSocket()
	{
        // Runs on the worker thread. Queued start and stop messages are dropped first; sends queued
        // behind a start stay for the new socket (a stop drops them in UdpHandler). The socket is
        // closed before interrupting, because a blocked receive() does not return on interrupt()
        // alone; join() then waits for the receive thread to finish.
        if(null != handler) {
            handler.removeMessages(67);
            handler.removeMessages(68);
        }
        try {
            if(null != socket) {
                socket.disconnect();
                socket.close();
            }
            if(null != receiveThread) {
                receiveThread.interrupt();
                receiveThread.join();
            }
        } catch(Exception e) {
            e.printStackTrace();
            Logger.log("zpp", "UdpSocket_stopInternal_exception：" + e.getMessage());
        }
	}

	/**
	 * send a udp message to remote host
	 * 
	 * @param sendBuf
	 *            message buffer
	 * @param sendSize
	 *            message size
	 */
	private boolean sendPacket(byte[] sendBuf, int sendSize)
	{
		// The packet is built on the caller's thread but sent on the worker thread. A true result
		// only means it was queued; send errors are just logged.
		DatagramPacket pack = null;
		try {
			// A null remoteHost sends a limited broadcast to the same port the socket binds.
			String ip = (remoteHost == null) ? "255.255.255.255": remoteHost;
			InetAddress serverAddr = InetAddress.getByName(ip);
			pack = new DatagramPacket(sendBuf, 0, sendSize, serverAddr, port);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		// 创建发送指令消息并发送
		Message msg = handler.obtainMessage();
		msg.what = 69;
		msg.obj = pack;
		handler.sendMessage(msg);
		return true;
	}

	/**
	 * send a UTF-8 string message to remote host
	 * 
	 * @param str
	 *            message string
	 */
	public final boolean sendString(String str)
	{
		boolean sendState = false;
		try
		{
			// UTF-8 is always supported, so this catch is not reached. A null str throws
			// NullPointerException to the caller.
			byte[] sendBuf = str.getBytes("UTF-8");
			sendState = sendPacket(sendBuf, sendBuf.length);
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		
		return sendState;
	}
}
