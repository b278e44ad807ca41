/*
 * Runs one peer connection on its own thread. connect() stores the socket and starts the thread.
 * run() then builds a SocketReader and a SocketWriter on that socket, registers the session with
 * the callback and waits on this object's monitor until disconnect() or onDisconnected() notifies
 * it. The reader passes parsed packets to handlePacket, and sendMessage queues outgoing packets on
 * the writer. The reader refuses every frame except login frames until the peer's LoginPacket
 * matches the stored password, and a mismatch disconnects. closeStreams is the shared shutdown
 * used here and by both worker threads.
 */
package com.renvanix.session;

import com.renvanix.ServerService;
import com.renvanix.message.ChatPacket;
import com.renvanix.message.FileRecvPacket;
import com.renvanix.message.FileSendPacket;
import com.renvanix.message.IncomingPacket;
import com.renvanix.message.LoginPacket;
import com.renvanix.message.MultiFileEntryPacket;
import com.renvanix.message.MultiFileRecvPacket;
import com.renvanix.message.OutgoingPacket;
import com.renvanix.message.PacketFactory;
import com.renvanix.message.SendChatPacket;
import com.renvanix.progress.TransferListener;
import com.renvanix.ui.transfer.ConnectionCallback;

import java.net.Socket;

import org.test.flashtest.util.ErrorLogger;

public class ClientSession extends Thread implements TransferListener {

	/**
	 * Filled from the socket in connect, so it is null until then.
	 */
	public String address;	// 연결된 상대방 주소.

	private Socket socket;

	private SocketReader reader;

	private SocketWriter writer;

	private boolean running = false;

	/**
	 * Read by the reader and writer threads through isConnected; it is set true in startTransport
	 * and cleared by closeStreams or onDisconnected.
	 */
	private boolean connected = false;

	private ConnectionCallback listener;

	private PacketFactory packetFactory;
	
	private String username;
	
	private String password;
	
	/**
	 * The SocketReader accepts only frames of kind 4 while this is false; handlePacket is the only
	 * place that sets it.
	 */
	private boolean loggedIn;

	/**
	 * The password is the value that a received LoginPacket's accessText must equal for login to
	 * succeed.
	 */
	public ClientSession(ConnectionCallback sessionManager, String username, String password) {
		this.listener = sessionManager;
		this.packetFactory = new PacketFactory();
		this.username = username;
		this.password = password;
		this.loggedIn = false;
	}

	// 소켓이 연결된 뒤, 호출
	public void connect(Socket socket) {
		this.socket = socket;
		this.address = this.socket.getInetAddress().getHostAddress();
		running = true;
		// Thread.start may run only once per thread object, so a second connect on the same
		// session throws IllegalThreadStateException.
		this.start();
	}

	/**
	 * Clears running, then under the monitor wakes run() from its wait and interrupts it, before
	 * closeStreams unregisters the session and shuts the socket.
	 */
	public void disconnect() {
		running = false;
		synchronized (this) {
			try {
				this.notify();
				interrupt();
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
			closeStreams();
		}
	}

	public Socket getSocket() {
		return socket;
	}

	public boolean isConnected() {
		synchronized (this) {
			return connected;
		}
	}

	public String getUsername() {
		return username;
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}

	@Override
	public void run() {
		if (running) {
			startTransport();
			synchronized (this) {
				// Waits only when startTransport left the session connected; otherwise run()
				// returns and the thread ends at once.
				if (connected) {
					try {
						this.wait();
					} catch (Exception ex) {
						ErrorLogger.log(ex);
					}
				}
			}
		}
	}

	/**
	 * Stops any earlier reader and writer first, so a repeated call does not leave two threads
	 * working the same socket.
	 */
	public boolean startTransport() {
		connected = false;
		try {
			if(reader != null) {
				reader.stopReading();
				reader = null;
			}
			if(writer != null) {
				writer.stopWriting();
				writer = null;
			}
			
			reader = new SocketReader(this);
			reader.setPriority(Thread.MAX_PRIORITY);
			reader.setName("TReadSock");
			reader.startReading();

			writer = new SocketWriter(this);
			writer.setPriority(Thread.NORM_PRIORITY);
			writer.setName("TWriteSock");
			writer.startWriting();

			// Connected from here on: a login that the reader hands on during the wait below must
			// find the session connected, or the welcome to the client is dropped.
			connected = true;
			// Polls up to 40 times at 200 ms, about 8 seconds. Even if neither thread reports
			// running by then, the session is still registered and true is returned.
			for (int i = 0; i < 40; i++) { // 8초동안 리더와 라이터 생성을 기다린다.
				Thread.sleep(200);
				if (reader.isRunning() && writer.isRunning()) { // 양쪽다 수행 중이면 성공
					break;
				}
			}
			listener.addTransferItem(this);
			return true;
		} catch (Exception ex) {
			connected = false;
			ErrorLogger.log(ex);
		}
		return false;
	}

	/**
	 * The body runs only while connected is true and clears the flag first, so of several
	 * concurrent callers only one unregisters and closes. Each socket direction is shut before the
	 * close, exceptions are swallowed, and socket becomes null in every case.
	 */
	public synchronized void closeStreams() {
		if (connected) {
			connected = false;
			listener.removeTransferItem(this);
			if (reader != null) {
				reader.stopReading();
				reader = null;
			}
			if (writer != null) {
				writer.stopWriting();
				writer = null;
			}
			if (socket != null) {
				try {
					socket.shutdownInput();
					socket.shutdownOutput();
					socket.close();
				} catch (Exception ex) {
					// 종료 중 발생한 예외는 무시한다.
				} finally {
					socket = null;
				}
			}
		}
	}

	// 메시지를 전송
	public void sendMessage(OutgoingPacket msg) {
		// A packet sent before the writer exists or after closing is dropped without notice.
		if (connected && writer != null) {
			writer.enqueue(msg);
		}
	}

	// 소켓 리더나 라이터등에서 에러가 나서 접속을 더이상 유지할 수 없는 경우에 스레드로 부터 호출됨.
	public void onDisconnected() {
		// Reached from a worker thread after it has called closeStreams. Notifying here lets run()
		// leave its wait so the session thread ends.
		connected = false;
		listener.removeTransferItem(this);
		listener.showToast("Client Disconnected");
		listener.cancelItem(this);
		synchronized (this) {
			try {
				this.notify();
				interrupt();
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}
	}
	
	// 패킷이 도착하였을 때 처리하는 부분. 특정 명령을 처리할 때 여기서 처리한다.
	public void handlePacket(IncomingPacket msg) {
		if (msg instanceof ChatPacket) {
			// 메시지 수신이 완료된 경우 -->> 화면에 출력하고 응답 패킷을 보낸다.
			ChatPacket cmd = (ChatPacket) msg;
			listener.showToast(cmd.sender+":" + cmd.message);
			listener.showTip(cmd.cmdId, cmd.sender, cmd.message);
			// The reply uses the same sender and text. transferCounter is post-incremented, so
			// each reply takes the current value and the next reply gets one more.
			SendChatPacket rt = packetFactory.createChatPacket(cmd.sender, cmd.message, ServerService.transferCounter++);
			if(rt != null) {
				this.sendMessage(rt);
			}				
			
		} else if (msg instanceof FileRecvPacket) {
			// 파일수신이 완료된 경우 --> 결과를 출력한다.
			FileRecvPacket cmd = (FileRecvPacket) msg;
			listener.showToast(cmd.json);
		} else if (msg instanceof MultiFileRecvPacket) {
			// 파일수신이 완료된 경우 --> 결과를 출력한다.
			MultiFileRecvPacket cmd = (MultiFileRecvPacket) msg;
			listener.showToast(cmd.json);
		} else if (msg instanceof LoginPacket) {
			// 로그인 응답 --> 접근 문자열을 비교한다.
			listener.showToast("LoginAck");
			LoginPacket cmd = (LoginPacket) msg;
			
			// With a null password every login fails and the session disconnects.
			if(password != null && password.equals(cmd.accessText)) {
				listener.showToast("Login Success");
				loggedIn = true;
				listener.updateItem(this);
			}else {
				listener.showToast("Login Fail");
				loggedIn = false;
				this.disconnect();
			}
		} 
	}

	@Override
	public void onProgress(OutgoingPacket obj, int total, int complete, int percent) {
		if (obj instanceof FileSendPacket) {
			// 파일 송신에서의 진행상황을 표시
			FileSendPacket cmd = (FileSendPacket) obj;
			listener.showToast(cmd.file.getAbsolutePath() + ", " + complete + "/" + total + " " + percent + "%");
			listener.updateReceiveProgress(obj, total, complete, percent);
		}
	}

	@Override
	public void onProgress(IncomingPacket obj, int total, int complete, int percent) {
		if (obj instanceof FileRecvPacket) {
			// 파일 수신에서의 진행상황을 표시
			FileRecvPacket cmd = (FileRecvPacket) obj;
			listener.showToast(cmd.file.getAbsolutePath() + ", " + complete + "/" + total + " " + percent + "%");
			listener.updateSendProgress(obj, total, complete, percent);
		}
	}

	@Override
	public void onProgress(OutgoingPacket obj, long allTotal, long allComplete, long total, long complete) {
		if (obj instanceof MultiFileEntryPacket) {
			// 파일 송신에서의 진행상황을 표시
			int percent = (total > 0 ? (int) (((double) complete / (double) total) * 100) : 0);
			MultiFileEntryPacket cmd = (MultiFileEntryPacket) obj;
			listener.showToast(cmd.file.getAbsolutePath() + ", " + complete + "/" + total + "," + allComplete + "/" + allTotal
					+ " " + percent + "%");
			listener.updateReceiveSpeed(obj, allTotal, allComplete, total, complete);
		}
	}

	@Override
	public void onProgress(IncomingPacket obj, long allTotal, long allComplete, long total, long complete) {
		if (obj instanceof MultiFileRecvPacket) {
			// 파일 수신에서의 진행상황을 표시
			int percent = (total > 0 ? (int) (((double) complete / (double) total) * 100) : 0);
			MultiFileRecvPacket cmd = (MultiFileRecvPacket) obj;
			listener.showToast(cmd.file.getAbsolutePath() + ", " + complete + "/" + total + "," + allComplete + "/" + allTotal
					+ " " + percent + "%");
			listener.updateSendSpeed(obj, allTotal, allComplete, total, complete);
		}
	}		

}
