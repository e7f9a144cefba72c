/*
 * Keeps a binary socket connection to a cloud server, logs in with a signed packet, and exchanges
 * framed commands between this client's source id and one destination id. Incoming bytes go
 * through PacketReader, which calls back into the PacketListener methods here. Results go to a
 * CloudConnectorListener and an optional SocketConnectListener. Timeouts and retries are numbered
 * messages on a private HandlerThread's Handler. The login packet writes srcIdType and srcId, so
 * setSrcId should run before the socket opens.
 */
package com.solvirio.dingdong.cloudcommand;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Base64;

import com.solvirio.dingdong.ai.DingDongApi;
import com.solvirio.dingdong.cloudcmd.BindSuccessCmd;
import com.solvirio.dingdong.cloudcmd.CloudCmdManager;
import com.solvirio.dingdong.params.ApiType;
import com.solvirio.dingdong.params.BaseParams;
import com.solvirio.dingdong.postRequest.PostRequester;
import com.solvirio.dingdong.request.CloudInfoRequest;
import com.solvirio.dingdong.util.CryptoUtil;
import com.jd.smart.jdlink.config.ble.base.HashUtils;
import com.solvirio.dingdong.util.JsonUtils;
import com.solvirio.dingdong.util.Logger;
import com.solvirio.dingdong.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class CloudConnector implements PacketReader.PacketListener, SocketClient.Listener {
	/**
	 * Receives destination state, bind, error and relayed-message events, and is set once in the
	 * constructor.
	 */
	private CloudConnectorListener cloudConnectorCallback;

	public CloudConnector(CloudConnectorListener callback) {
		this.cloudConnectorCallback = callback;
		this.frameHandler = new PacketReader(this);
		this.useV2Protocol = false;
		// Each connector owns its own handler thread, which is quit only in finalize.
		this.handlerThread = new HandlerThread("CloudConnector");
		this.handlerThread.start();
		this.handler = new CloudConnectorHandler(this, this.handlerThread.getLooper());
	}

	/**
	 * Removes pending handler messages with codes 69 to 73, 80 and 81, so that none of the delayed
	 * ones queued here fires after a disconnect.
	 */
	private void clearHandlerMessages() {
        Logger.info("jdoe", "CloudConnector_clearHandlerMsg");
        this.handler.removeMessages(69);
        this.handler.removeMessages(71);
        this.handler.removeMessages(81);
        this.handler.removeMessages(70);
        this.handler.removeMessages(72);
        this.handler.removeMessages(73);
        this.handler.removeMessages(80);
    }

	/**
	 * Sends the bytes through the codec's encrypted path using the current source and destination
	 * ids and types. Any exception, including one from a null socket, is printed and reported as
	 * false.
	 */
	private boolean sendCompressed(byte[] data, int length) {
        Logger.info("msmith", "压缩前size:" + data.length);
        OutputStream outputStream;
		try {
			outputStream = this.socket.getOutputStream();
			if (outputStream != null) {
				this.codec.sendEncrypted(outputStream, this.srcIdType, this.srcId,
						this.dstIdType, this.dstId, data, length);
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Same as sendCompressed, but uses the codec's plain data path and logs the ids afterwards.
	 */
	private boolean sendRaw(byte[] data, int length) {
        Logger.info("msmith", "未压缩size:" + data.length);
        OutputStream outputStream;
		try {
			outputStream = this.socket.getOutputStream();
			if (outputStream != null) {
				this.codec.sendWithData(outputStream, this.srcIdType, this.srcId,
						this.dstIdType, this.dstId, data, length);
				Logger.info("msmith", "mSrcIdType:" + srcIdType + ",mSrcId：" + srcId
						+ ",mDstIdType:" + dstIdType + ",mDstId:" + dstId);
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

	}

	public final void closeSocket() {
		if (this.socket != null)
			this.socket.close();
	}

	/**
	 * Clears the timers and removes this listener before closing the socket. Unlike
	 * onSocketClosed, it queues no delayed message 69. Always returns true, even when there is no
	 * socket.
	 */
	public final boolean disconnect() {
        Logger.info("jdoe", "CloudConnector_disconnect");
        clearHandlerMessages();
        if (this.socket != null) {
			this.socket.removeListener(this);
			this.connectState = CloudState.Disconnected;
            if (this.listener != null)
                this.listener.socketConnect(false);
			dstConnectState = CloudState.Disconnected;
			this.cloudConnectorCallback.onDstConnectState(this.dstConnectState);
            this.loggedIn = false;
            this.socket.close();
        }
        return true;
    }

	/**
	 * Clears the timers and stops the handler thread when the object is garbage collected.
	 */
	@Override
	protected final void finalize() throws Throwable {
		Logger.info("jdoe", "CloudConnector_finalize");
		clearHandlerMessages();
		this.handlerThread.quit();
		super.finalize();
	}

	/**
	 * Detaches and closes any existing socket before opening a new one. Resetting loggedIn means
	 * the next return code 0 in onText is treated as the login answer.
	 */
	final boolean connectInternal() {
        Logger.debug("jdoe", "CloudConnector_connectInternal");
        if (this.socket != null) {
            this.socket.removeListener(this);
            this.socket.close();
		}
		this.socket = new SocketClient(this.host, this.port, SocketClient.Mode.Binary);
		this.socket.addListener(this);
		this.connectState = CloudState.Connecting;
		this.socket.open();
		this.loggedIn = false;
		return true;
	}

	/**
	 * Encodes the text as UTF-8 and sends it through the encrypted path. Returns false if encoding
	 * or sending fails.
	 */
	public final boolean sendCompressedText(String text) {
		try {
			byte[] bytes = text.getBytes("UTF-8");
			return sendCompressed(bytes, bytes.length);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Sends the destination id in a simple packet. It needs a socket and a non-empty dstId and
	 * otherwise returns false.
	 */
	public final boolean sendDstMessage() {
        boolean result = false;
        if (this.socket != null && StringUtils.isNotEmpty(this.dstId)) {
            try {
                OutputStream outputStream = this.socket.getOutputStream();
                if (outputStream != null) {
                    this.codec.sendSimple(outputStream, this.dstIdType,
                            this.dstId);
                    result = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }
        return false;
    }

	/**
	 * Sends each string as a simple packet under dstIdType. Returns false for a null socket, a
	 * null or empty list, or a null stream. An exception partway through also returns false after
	 * the earlier entries were already handed to the codec.
	 */
	public final boolean sendMessages(List<String> messages) {
		if ((this.socket != null) && (messages != null)) {
			if (messages.isEmpty())
				return false;
			try {
				OutputStream outputStream = this.socket.getOutputStream();
				if (outputStream == null)
					return false;
				for (String message : messages) {
					this.codec.sendSimple(outputStream, this.dstIdType,
							message);
				}
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;

		}
		return false;
	}

	/**
	 * Writes a heartbeat packet, and returns true only if the codec was handed one without an
	 * exception.
	 */
	final boolean sendKeepAlive() {
		boolean sent = false;
		if (this.socket != null)
			try {
				OutputStream outputStream = this.socket.getOutputStream();
				if (outputStream != null) {
					this.codec.sendHeartbeat(outputStream);
					sent = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		return sent;
	}

	public final boolean sendRawText(String text) {
		try {
			byte[] bytes = text.getBytes("UTF-8");
			return sendRaw(bytes, bytes.length);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Accepts a bind reply only when its cmdName equals the source id or bindTarget, ignoring
	 * case, and the manager is adding a new vbox. It then reports the destination as connected and
	 * retargets the connector: the reply's content becomes the new dstId, or its vboxid when
	 * content is empty.
	 */
	private void DealCloudCmdBindSuccess(CommandMessage message) {
		BindSuccessCmd bindSuccess = JsonUtils.parseBindSuccessCmd(CommandMessage.toUtf8String(message.body));
		if (StringUtils.isNotEmpty(this.srcId) && 
				(this.srcId.equalsIgnoreCase(bindSuccess.cmdName) || this.bindTarget.equalsIgnoreCase(bindSuccess.cmdName))
				&& CloudCmdManager.getInstance().mIsAddNewVbox) {
			Logger.info("jdoe", "cloud-bindsuccess1");
                
			this.dstConnectState = CloudState.Connected;
			this.cloudConnectorCallback.onBindSuccess(bindSuccess.vboxid,
					bindSuccess.content, this.dstConnectState);

			this.cloudConnectorCallback.onDstConnectState(this.dstConnectState);

			if (StringUtils.isEmpty(bindSuccess.content)) {
				Logger.info("jdoe", "setDstIdInfo1="+bindSuccess.vboxid);
				setDstId(bindSuccess.vboxid);
			} else {
				Logger.info("jdoe", "setDstIdInfo2="+bindSuccess.content);
				setDstId(bindSuccess.content);
			}
		}
	}

	/**
	 * A message counts as coming from the current destination when its target equals dstId and its
	 * channel equals dstIdType. Such a message marks the destination connected and is relayed. Any
	 * other message still restarts the heartbeat timer and is checked for a "bindsuccess" cmd.
	 */
	private void DealDstCloudCmd(CommandMessage message) {
		Logger.info("jdoe", "mDstId:" + this.dstId + ",cloud-msg:" + 
		CommandMessage.toUtf8String(message.body));
		
		if ((StringUtils.isNotEmpty(this.dstId)) && (this.dstId.equals(message.target)) 
				&& (message.channel == this.dstIdType)) {
			
			this.dstConnectState = CloudState.Connected;
			this.cloudConnectorCallback.onDstConnectState(this.dstConnectState);
			onHeartbeat();
			
			this.cloudConnectorCallback.onRetransMessage(message);
		} else {
			onHeartbeat();
			if (message != null) {
				try {
					// A body that isn't JSON or has no "cmd" key throws JSONException, which is
					// printed and ignored.
					JSONObject jsonObject = new JSONObject(CommandMessage.toUtf8String(message.body));
					String cmd = jsonObject.getString("cmd");
					if (cmd.equalsIgnoreCase("bindsuccess")) {
						Logger.info("jdoe", "cloud-bindsuccess0");
						DealCloudCmdBindSuccess(message);
					}
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public final void onClientConnected(DataCommand dataCommand) {
        Logger.info("jdoe", "onClientConnected");
        this.cloudConnectorCallback.onAllDstConnectState(
				dataCommand.text, CloudState.Connected);
	}

	@Override
	public final void onBytes() {
        // This callback closes the connection through disconnect, so the closing path here queues
        // no delayed message 69.
        Logger.debug("jdoe", "CloudConnector_onInitiativeDisconnect");
        disconnect();
	}

	@Override
	public final void onCommand(CommandMessage message) {
		DealDstCloudCmd(message);
	}

	@Override
	public final void onClientDisconnected(DisconnectCommand dataCommand) {
        Logger.info("jdoe", "onClientDisconnect");
        this.cloudConnectorCallback.onAllDstConnectState(
				dataCommand.text,
                CloudState.Disconnected);
	}

	@Override
	public final void onText(TextMessage textMessage) {
        Logger.info("jdoe", "CloudConnector_onReturnCode");
        onHeartbeat();
        int code = textMessage.code;
        // Codes 6 and 7 both post message 81, code 7 with the text as its payload, and both skip
        // the login and status handling below.
        if (code == 6) {
            this.handler.sendEmptyMessage(81);
            return;
        }
        if (code == 7) {
            this.handler.sendMessage(this.handler.obtainMessage(81, textMessage.text));
            return;
        }
        // Before login, only code 0 is the login answer. Any other code, or any code after login,
        // is a status: 1 or 4 marks the destination disconnected, 0 whose type byte equals
        // codec.lastSequence marks it connected, and every status reaches onError. For example,
        // code 4 after login reports Disconnected and then onError(4).
        if ((this.loggedIn) || (code != 0)) {
            if ((code == 1) || (code == 4)) {
                this.dstConnectState = CloudState.Disconnected;
                this.cloudConnectorCallback.onDstConnectState(this.dstConnectState);
            }
            if ((textMessage.getType() == this.codec.lastSequence) && (code == 0)) {
                this.dstConnectState = CloudState.Connected;
                this.cloudConnectorCallback.onDstConnectState(this.dstConnectState);
            }
            this.cloudConnectorCallback.onError(code);
            return;
        }
        // First success code after opening the socket means the login was accepted
        this.loggedIn = true;
        this.handler.sendEmptyMessage(73);
	}

	@Override
	public final void onHeartbeat() {
		// Restarts the timer, so message 72 fires only if no heartbeat, command or return code
		// arrives for 50000 ms.
		this.handler.removeMessages(72);
		this.handler.sendEmptyMessageDelayed(72, 50000L);

	}

	@Override
	public final void onLogin(LoginMessage loginMessage) {
		CloudConnector.CloudState state = CloudState.Disconnected;
		// A login state of 1 means connected, and any other value reports Disconnected for the
		// queried account.
		if (1 == loginMessage.state) {
			state = CloudState.Connected;
		}
		this.dstConnectState = state;
		this.cloudConnectorCallback.onAllQueryConnState(loginMessage.account, this.dstConnectState);
	}

	@Override
	public final void onSocketClosed() {
        // Unlike disconnect, this path queues message 69 after 5 s, as onSocketOpenFailed also
        // does.
        Logger.info("jdoe", "CloudConnector_onSocketClosed");
        this.connectState = CloudState.Disconnected;
        if (this.listener != null)
            this.listener.socketConnect(false);
		dstConnectState = CloudState.Disconnected;
		this.cloudConnectorCallback.onDstConnectState(this.dstConnectState);
        this.loggedIn = false;
        this.handler.sendEmptyMessageDelayed(69, 5000L);
	}

	@Override
	public final void onSocketData(byte[] data, int length) {
		this.frameHandler.feed(data, length);
	}

	@Override
	public final void onSocketOpenFailed() {
        Logger.info("jdoe", "CloudConnector_onSocketOpenFailed");
        this.handler.sendEmptyMessageDelayed(69, 5000L);
	}

	@Override
	public final void onSocketOpened() {
		this.connectState = CloudState.Connected;
        if (this.listener != null)
            this.listener.socketConnect(true);
		try {
			OutputStream osStream = this.socket.getOutputStream();
			if (osStream == null) {
				return;
			}
			PacketWriter packetWriter = this.codec;
			
			// The signature is computed from this random id and timestamp, and all three go into
			// the packet.
			long timestamp = packetWriter.serverTime();
			String randomId = PacketWriter.generateUuid();
			String signature = packetWriter.sign(randomId, timestamp);
			
			ByteArrayOutputStream baosStream = new ByteArrayOutputStream();
			DataOutputStream dosStream = new DataOutputStream(baosStream);
			
			// Login packet; the body length is patched in at offset 6 afterwards
			dosStream.writeInt(307656757);
			dosStream.writeByte(88);
			// The sequence is reset to 0 before nextSequence, so the login packet's sequence comes
			// from a reset counter.
			packetWriter.sequence = 0;
			dosStream.writeByte(packetWriter.nextSequence());
			// Four-byte slot for the body length, at offset 6 after the leading int and the two
			// single bytes.
			dosStream.writeInt(0);
			dosStream.writeBytes(packetWriter.token);
			dosStream.writeLong(timestamp);
			PacketWriter.writeString(dosStream, randomId);
			dosStream.writeBytes(signature);
			dosStream.writeByte(packetWriter.protocolVersion);
			dosStream.writeByte(packetWriter.clientType);
			dosStream.writeByte(this.srcIdType);
			PacketWriter.writeString(dosStream, this.srcId);
			dosStream.writeInt(0);
			dosStream.flush();
			
			int packetLen = baosStream.size();
			byte[] packet = baosStream.toByteArray();

			// The header is 10 bytes (4 + 1 + 1 + 4), so the body length is the total minus 10.
			// For example, a 74-byte packet stores 64 in bytes 6 to 9.
			byte[] arrBodyLen = PacketWriter.intToBytes(packetLen - 10);
			System.arraycopy(arrBodyLen, 0, packet, 6, 4);
			
			// Holding the writer's monitor keeps this enqueue from interleaving with other code
			// that synchronizes on the same writer.
			synchronized (packetWriter) {
				packetWriter.sender.enqueue(osStream, packet);
			}
			
			dosStream.close();
			baosStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Message 70 is queued 10 s out unless the output stream was null. An exception while
		// building the packet still reaches this line.
		this.handler.sendEmptyMessageDelayed(70, 10000L);
	}

	@Override
	public final void onTextMessage(String text) {

	}

	/**
	 * Connects at once from the stored BaseParams settings when the host, port and decrypted key
	 * are all non-empty. In every case it also posts a cloud-info request whose reply goes to
	 * CloudInfoCallback.
	 */
	public final void requestCloudInfo() {
        Logger.debug("jdoe", "CloudConnector_requestInfo");
        this.configHost = BaseParams.getInstance().extra1;
        this.configPort = BaseParams.getInstance().extra2;
        // extra3 is Base64-decoded and then decrypted with the first 8 characters of a fixed hash
        // as the key. A null result leaves configKey as it was.
        byte[] keyBytes = CryptoUtil.decrypt(Base64.decode(BaseParams.getInstance().extra3, 0),
                HashUtils.hash("SALT_PLACEHOLDER").substring(0, 8).getBytes());
        if (keyBytes != null)
            this.configKey = new String(keyBytes);
        if ((StringUtils.isNotEmpty(this.configHost)) && (StringUtils.isNotEmpty(this.configPort)) && (StringUtils.isNotEmpty(this.configKey))) {
            Logger.debug("jdoe", "CloudConnector_onCloudInfo");
            this.host = this.configHost;
            // Throws NumberFormatException if the stored port isn't an integer.
            this.port = Integer.parseInt(this.configPort);
            int protoVersion;
            // useV2Protocol selects version 11, and otherwise 21. The constructor sets it false,
            // so the version is 21 unless the flag is changed before this call.
            if (this.useV2Protocol)
				protoVersion = 11;
            else
				protoVersion = 21;
			this.codec = new PacketWriter(this.configKey, protoVersion, 0L);
			connectInternal();
		}
		String url = DingDongApi.getInstance().getCloudUrl();
		CloudInfoRequest cloudInfoRequester = new CloudInfoRequest(
				url, BaseParams.getInstance(), new CloudInfoCallback(this));
		PostRequester.getInstance().sendRequest(cloudInfoRequester, ApiType.Method.CLOUD);
	}

	/**
	 * Asks the server again for the destination's connection state, as after logging in; the
	 * answer comes back through onLogin.
	 */
	public final void refreshState() {
		this.handler.sendEmptyMessage(73);
	}

	/**
	 * Destination ids always get type 1 and source ids type 2. sendCompressed and sendRaw write
	 * both types with their ids.
	 */
	public final void setDstId(String dstId) {
		this.dstId = dstId;
		this.dstIdType = 1;
	}

	public final void setSrcId(String srcId) {
		this.srcId = srcId;
		this.srcIdType = 2;
	}

	/**
	 * Socket-level state, kept apart from dstConnectState, which follows destination messages,
	 * login answers and server codes.
	 */
	public CloudConnector.CloudState connectState = CloudState.Disconnected;

	public CloudConnector.CloudState dstConnectState = CloudState.Disconnected;

	String host;

	int port;

	PacketWriter codec;

	private PacketReader frameHandler;

	private SocketClient socket;

	/**
	 * Stays false until the first return code 0 after connectInternal, and decides how onText
	 * reads each code.
	 */
	private boolean loggedIn;

	private byte srcIdType;

	private String srcId;

	private byte dstIdType;

	private String dstId;

	/**
	 * Never reassigned in this class, so it stays empty. It is compared with a bind reply's
	 * cmdName.
	 */
	private String bindTarget = "";

	boolean useV2Protocol;

	private HandlerThread handlerThread;

	Handler handler;

	/**
	 * Optional. When null, socket open and close events are not reported.
	 */
	public CloudConnector.SocketConnectListener listener;

	String configHost;

	String configPort;

	String configKey;

	public enum CloudState {
		Connecting,
		Connected,
		Disconnected
	}

	public interface CloudConnectorListener {
		void onAllDstConnectState(String account, CloudState state);

		void onAllQueryConnState(String account, CloudState state);

		void onBindSuccess(String vboxid, String content, CloudState state);

		void onDstConnectState(CloudState state);

		void onError(int code);

		void onRetransMessage(CommandMessage message);
	}

	public interface SocketConnectListener {
		void socketConnect(boolean connected);
	}
}
