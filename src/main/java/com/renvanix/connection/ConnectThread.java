/*
 * Keeps one TCP client connection to host:port alive and reconnects it when it drops. run loops
 * while running: connectSocket opens the socket, starts a ReadThread and a WriteThread on it,
 * marks the connection as connected and queues a login packet, then the thread waits on its own
 * monitor. onDisconnected (from a worker) or disconnect wakes that wait, and after a 2 s pause the
 * loop tries again. The reader hands parsed packets to dispatchMessage, and both workers report
 * transfer progress through the TransferListener methods, which forward to the ClientCallback.
 * connectTo calls start, so it can be called only once per instance.
 */
package com.renvanix.connection;

import com.renvanix.message.ChatPacket;
import com.renvanix.message.FileRecvPacket;
import com.renvanix.message.FileSendPacket;
import com.renvanix.message.IncomingPacket;
import com.renvanix.message.JoinPacket;
import com.renvanix.message.MultiFileEntryPacket;
import com.renvanix.message.MultiFileRecvPacket;
import com.renvanix.message.OutgoingPacket;
import com.renvanix.message.PacketFactory;
import com.renvanix.progress.TransferListener;
import com.renvanix.ui.transfer.ClientCallback;

import java.net.InetSocketAddress;
import java.net.Socket;

import org.test.flashtest.util.ErrorLogger;

public class ConnectThread extends Thread implements TransferListener {
	private ClientCallback listener;
	private String host;
	private int port;
	/**
	 * Connect timeout in milliseconds, passed to Socket.connect.
	 */
	private int timeoutMs = 3000;

	private Socket socket;

	private WriteThread writeThread;
	private ReadThread readThread;
	/**
	 * Loop flag for run; connectTo sets it and disconnect clears it, which ends the reconnect loop
	 * and aborts an attempt in progress.
	 */
	private boolean running = false;
	/**
	 * Set true only inside the synchronized block in connectSocket, after both workers exist;
	 * sendMessage drops packets and closeSocket skips addTransferItem while it is false.
	 */
	private boolean connected = false;

	private PacketFactory packetCodec;
	private String request;

	public ConnectThread(ClientCallback listener, String requestId) {
		this.listener = listener;
		packetCodec = new PacketFactory();
		request = requestId;
	}

	public void connectTo(String host, int port) {
		running = true;
		this.host = host;
		this.port = port;
		start();
	}

	public void disconnect() {
		// Cleared before taking the lock so that a connectSocket already past its blocking steps
		// sees it in its own synchronized check and closes what it opened.
		running = false;
		synchronized (this) {
			try {
				// notify wakes run from its wait; interrupt also breaks its 2 s sleep so the loop
				// can see running is false.
				notify();
				interrupt();
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
			closeSocket();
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

	@Override
	public void run() {
		// If the connect fails, connected stays false, so the wait is skipped and the next attempt
		// comes after the 2 s sleep.
		while (running) {
			connectSocket();
			synchronized (this) {
				if (connected) {
					try {
						wait();
					} catch (Exception ex) {
						ErrorLogger.log(ex);
					}
				}
			}
			try {
				Thread.sleep(2000);
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}
	}

	public boolean connectSocket() {
		if (!running) {
			return false;
		}
		listener.showToast("TCP Connecting..");
		connected = false;
		try {
			// Workers from an earlier attempt still hold the old socket's streams, so they are
			// stopped before a new socket is made.
			if (readThread != null) {
				readThread.shutdown();
				readThread = null;
			}
			if (writeThread != null) {
				writeThread.shutdown();
				writeThread = null;
			}
			InetSocketAddress remote = new InetSocketAddress(host, port);
			socket = new Socket();
			// Linger is turned off, so close returns at once and the 20 is not used.
			socket.setSoLinger(false, 20);
			socket.connect(remote, timeoutMs);

			// Each worker reads getSocket() in its constructor, so socket must already hold the
			// connected socket here.
			readThread = new ReadThread(this);
			readThread.setPriority(Thread.MAX_PRIORITY);
			readThread.setName("TReadSock");
			readThread.start2();
			writeThread = new WriteThread(this);
			writeThread.setPriority(Thread.NORM_PRIORITY);
			writeThread.setName("TWriteSock");
			writeThread.start3();

			// Polls up to 40 times at 200 ms, so at most about 8 s, for both workers to report
			// alive; it goes on even if they never do.
			for (int i = 0; i < 40; i++) {
				Thread.sleep(200);
				if (readThread.isRunning() && writeThread.isRunning()) {
					break;
				}
			}
			// A disconnect during the attempt closes what it made; the lock is not held while
			// connecting, so isConnected never waits for the connect.
			synchronized (this) {
				if (!running) {
					closeSocket();
					return false;
				}
				connected = true;
			}
			listener.showToast("TCP Connected");

			// Sent only after connected is true, because sendMessage drops packets before then.
			OutgoingPacket packet = packetCodec.createLoginPacket(request);
			sendMessage(packet);
			return true;
		} catch (Exception ex) {
			// Any failure (unresolvable host, timeout, refused) leaves connected false, and run
			// retries after its sleep.
			connected = false;
			ErrorLogger.log(ex);
		}
		return false;
	}

	public synchronized void closeSocket() {
		// addTransferItem is called only on the connected-to-closed change, so closing an already
		// closed connection does not call it again.
		if (connected) { listener.addTransferItem(this); }
		connected = false;
		if (readThread != null) {
			readThread.shutdown();
			readThread = null;
		}

		if (writeThread != null) {
			writeThread.shutdown();
			writeThread = null;
		}
		if (socket != null) {
			// Shutdown errors are ignored; close always runs, and socket is nulled either way.
			try {
				// Shutdown errors are ignored; close always runs, and socket is nulled either way.
				socket.shutdownInput();
				socket.shutdownOutput();
			} catch (Exception ex) {
			} finally {
				try {
					socket.close();
				} catch (Exception ex) {
					ErrorLogger.log(ex);
				}
				socket = null;
			}
		}
	}

	public void sendMessage(OutgoingPacket packet) {
		if (connected && writeThread != null) {
			writeThread.enqueue(packet);
		}
	}

	/**
	 * Called by a worker after it has run closeSocket; notify wakes run's wait so the loop
	 * reconnects.
	 */
	public void onDisconnected() {
		connected = false; 
		listener.showToast("Tcp Disconnected !!"); 
		try {
			synchronized (this) {
				notify();
				interrupt();
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Runs on the reader thread, so every callback here comes from that thread; packet types not
	 * listed are ignored.
	 */
	public void dispatchMessage(IncomingPacket packet) {
		if (packet instanceof ChatPacket) {
			ChatPacket chatPacket = (ChatPacket) packet;
			listener.showToast(chatPacket.sender + ":" + chatPacket.message);
			listener.showTip(chatPacket.cmdId, chatPacket.sender, chatPacket.message);
		} else if (packet instanceof FileRecvPacket) {
			FileRecvPacket filePacket = (FileRecvPacket) packet;
			listener.showToast(filePacket.json);
		} else if (packet instanceof MultiFileRecvPacket) {
			MultiFileRecvPacket multiFilePacket = (MultiFileRecvPacket) packet;
			listener.showToast(multiFilePacket.json);
		} else if (packet instanceof JoinPacket) {
			JoinPacket join = (JoinPacket) packet;
			listener.showDialog(join.sender, join.nickname, join.message);
		}
	}

	@Override
	public void onProgress(OutgoingPacket packet, int total, int completed, int percent) {
		if (packet instanceof FileSendPacket) {
			FileSendPacket filepacket = (FileSendPacket) packet;
			listener.showToast(filepacket.file.getAbsolutePath() + ", " + completed + "/" + total + " " + percent + "%");
			listener.updateReceiveProgress(packet, total, completed, percent);
		}
	}

	@Override
	public void onProgress(IncomingPacket packet, int total, int completed, int percent) {
		if (packet instanceof FileRecvPacket) {
			FileRecvPacket filePacket = (FileRecvPacket) packet;
			listener.showToast(filePacket.file.getAbsolutePath() + ", " + completed + "/" + total + " " + percent + "%");
			listener.updateSendProgress(packet, total, completed, percent);
		}
	}

	@Override
	public void onProgress(OutgoingPacket packet, long total, long completed, long totalFiles, long completedFiles) {
		if (packet instanceof MultiFileEntryPacket) {
			// Share of finished files, for example 3 of 4 gives 75; zero totalFiles gives 0 rather
			// than dividing by zero.
			int percent = totalFiles > 0 ? (int) ((double) completedFiles / totalFiles * 100.f) : 0;
			MultiFileEntryPacket entryPacket = (MultiFileEntryPacket) packet;
			listener.showToast(entryPacket.file.getAbsolutePath() + ", " + completedFiles + "/" + totalFiles + "," + completed + "/" + total + " " + percent + "%");
			listener.updateReceiveSpeed(packet, total, completed, totalFiles, completedFiles);
		}
	}

	@Override
	public void onProgress(IncomingPacket packet, long total, long completed, long totalFiles, long completedFiles) {
		if (packet instanceof MultiFileRecvPacket) {
			// Same file-count share as the outgoing case, for example 1 of 5 gives 20.
			int percent = totalFiles > 0 ? (int) ((double) completedFiles / totalFiles * 100.f) : 0;
			MultiFileRecvPacket filePacket = (MultiFileRecvPacket) packet;
			listener.showToast(filePacket.file.getAbsolutePath() + ", " + completedFiles + "/" + totalFiles + "," + completed + "/" + total + " " + percent + "%");
			listener.updateSendSpeed(packet, total, completed, totalFiles, completedFiles);
		}
	}
}
