/*
 * Defines what DeviceService needs from a socket transport: connecting, sending text with a
 * success flag, a connection-state check, and callbacks for connect, failure, errors, incoming
 * lines and heartbeats.
 */
package com.jd.lib.link.service.devicesocket_service;

public interface SocketClient {


	interface SocketListener {
		void onMessage(String message);
		void onConnected();
		void onException(Throwable e);
		void onConnectFailed();
		void sendHeartbeat();
	}


	void connect();

	boolean send(String content);

	boolean isConnected();



}
