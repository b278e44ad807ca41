/*
 * Sends the session's outgoing packets on its own thread. Each packet is taken from a WaitQueue
 * and serialized into a 1024-byte buffer, then written to the socket. For type-2 and type-5
 * packets the packet object then streams its file data on the same stream. On an exception the
 * output is closed and, if the session is still connected, it is closed and reported as
 * disconnected. stopWriting clears the queue and wakes anything waiting on it.
 */
package com.renvanix.session;

import com.renvanix.WaitQueue;
import com.renvanix.message.FileSendPacket;
import com.renvanix.message.MultiFileEntryPacket;
import com.renvanix.message.OutgoingPacket;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.test.flashtest.util.ErrorLogger;

// 소켓에 패킷을 송신하는 클래스, run() 에서 전용 스레드로 수행
public class SocketWriter extends Thread {

	private ClientSession session;

	private WaitQueue<OutgoingPacket> messageQueue = new WaitQueue<OutgoingPacket>();

	private Socket socket;

	private OutputStream output;

	private boolean started;

	public boolean running;

	private byte[] buffer;

	private ByteBuffer byteBuffer;

	public SocketWriter(ClientSession session) {
		this.session = session;
		this.socket = session.getSocket();
		try {
			this.output = socket.getOutputStream();
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
		this.started = false;
		this.running = false;
		this.buffer = new byte[1024];
		this.byteBuffer = ByteBuffer.wrap(buffer);
		this.byteBuffer.order(ByteOrder.BIG_ENDIAN);
	}

	public void startWriting() {
		if (!started) {
			started = true;
			start();
		}
	}

	public void stopWriting() {
		if (started) {
			interrupt();
			// The queue is cleared and waiters are woken, so packets not yet sent are discarded
			// when the writer stops.
			messageQueue.clear();
			messageQueue.wakeWaiters();
		}
		started = false;
		running = false;
	}

	public void closeOutput() {
		if (output != null) {
			try {
				output.close();
				output = null;
				messageQueue.dispose();
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}
	}

	public void enqueue(OutgoingPacket msg) {
		if (messageQueue != null) {
			messageQueue.push(msg);
		}
	}

	public boolean isRunning() {
		return running;
	}

	@Override
	public void run() {
		int error = 0;
		running = true;
		while (!Thread.currentThread().isInterrupted() && running) {
			try {
				OutgoingPacket msg = messageQueue.pop();
				// A null from pop and any packet already marked as sent are skipped.
				if (msg != null && !msg.isSent()) {
					writePacket(msg);
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex);
				error = 1;
				break;
			}
		}
		running = false;
		closeOutput();
		if (error != 0 && session.isConnected()) {
			try {
				session.closeStreams();
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
			session.onDisconnected();
		}
	}

	/**
	 * The buffer holds 1024 bytes, so remaining never exceeds 1024 and the 65535 cap never splits
	 * it. For example, a 40-byte packet goes out in one write and one flush.
	 */
	public void writePacket(OutgoingPacket msg) throws IOException, InterruptedException {
		((Buffer) byteBuffer).clear();

		msg.write(byteBuffer);
		((Buffer) byteBuffer).flip();
		while (byteBuffer.hasRemaining()) {
			final int size = byteBuffer.remaining() >= 65535 ? 65535 : byteBuffer.remaining();
			final int pos = byteBuffer.position();
			output.write(buffer, pos, size);
			output.flush();
			((Buffer) byteBuffer).position(pos + size);
		}
		// 헤더 전송 뒤, 파일 패킷이면 파일 본문을 이어서 보낸다.
		if (msg.getType() == 2) {
			FileSendPacket fileMsg = (FileSendPacket) msg;
			fileMsg.sendFile(session, output);
		}else if (msg.getType() == 5) {
			Thread.sleep(50);
			MultiFileEntryPacket loginAckMsg = (MultiFileEntryPacket) msg;
			loginAckMsg.sendFile(session, output);
		}
	}

}
