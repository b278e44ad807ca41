/*
 * Sends OutgoingPacket objects from a WaitQueue on its own thread. Each packet is serialized into
 * a 1024-byte buffer and written to the socket stream, and file packets (types 2 and 5) then
 * stream their file content. ConnectThread feeds the queue through enqueue. A write error closes
 * the output and tears the connection down through ConnectThread.
 */
package com.renvanix.connection;

import com.renvanix.WaitQueue;
import com.renvanix.message.FileSendPacket;
import com.renvanix.message.MultiFileEntryPacket;
import com.renvanix.message.OutgoingPacket;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.test.flashtest.util.ErrorLogger;

public class WriteThread extends Thread {
	private ConnectThread cm;
	private Socket socket;
	private OutputStream os;
	/**
	 * True once started; start3 uses it so start is called at most once, and shutdown acts on the
	 * queue only for a started thread.
	 */
	private boolean closed;	
	public boolean alive; 
	private WaitQueue<OutgoingPacket> queue = new WaitQueue<OutgoingPacket>();
	
	private byte[] buffer; 
	private ByteBuffer byteBuffer;
	
	public WriteThread(ConnectThread cm) {
		this.cm = cm;
		socket = cm.getSocket();
		try {
			os = socket.getOutputStream();
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
		closed = false;
		alive = false;
		buffer = new byte[1024];
		byteBuffer = ByteBuffer.wrap(buffer);
		byteBuffer.order(ByteOrder.BIG_ENDIAN);
	}
	
	public void start3() {
		if (!closed) {
			closed = true;
			start();
		}
	}
	
	public void shutdown() {
		if (closed) {
			interrupt();
			// Clearing and waking the queue lets a pop blocked in run return, so the interrupt can
			// end the loop.
			queue.clear();
			queue.wakeWaiters();
		}
		closed = false;
		alive = false;
	}

	public void closeOutput() {
		if (os != null) {
			try {
				os.close();
				os = null;
				queue.dispose();
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}
	}
	
	public void enqueue(OutgoingPacket packet) {
		if (queue != null) {
			queue.push(packet);
		}
	}
	
	public boolean isRunning() {
		return alive;
	}

	@Override
	public void run() {
		alive = true;
		boolean sock_error = false;
		while (!Thread.currentThread().isInterrupted() && alive) {
			try {
				// Blocks until a packet arrives or waiters are woken; null results and packets
				// already marked sent are skipped.
				OutgoingPacket packet = queue.pop();
				if (packet != null && !packet.isSent()) {
					writePacket(packet);
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex);
				sock_error = true;
				break;
			}
		}
		alive = false;
		closeOutput();
		// Same rule as the reader: only an error while still connected closes the socket and
		// reports the disconnect.
		if (sock_error && cm.isConnected()) {
			try {
				cm.closeSocket();
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
			cm.onDisconnected();
		}
	}
	
	public void writePacket(OutgoingPacket packet) throws IOException, InterruptedException {
		byteBuffer.clear();
		packet.write(byteBuffer); 
		byteBuffer.flip();
		while(byteBuffer.hasRemaining()) {
			int donotsent = 0;
			// Caps each write at 65535 bytes; with a 1024-byte buffer the whole serialized packet
			// goes out in one write.
			if(byteBuffer.remaining() >= Short.MAX_VALUE * 2 + 1) {
				donotsent = Short.MAX_VALUE * 2 + 1;
			} else {
				donotsent = byteBuffer.remaining();
			}
			int pos = byteBuffer.position();
			os.write(buffer, pos, donotsent);
			os.flush();
			// os.write reads the backing array directly, so the buffer position is moved by hand
			// to end the loop.
			byteBuffer.position(pos + donotsent);
		}
		if(packet.getType() == 2) {
			((FileSendPacket)packet).sendFile(cm, os);
		} else if(packet.getType() == 5) {
			// A 50 ms pause comes before the multi-file entry streams its file.
			Thread.sleep(50);
			((MultiFileEntryPacket)packet).sendFile(cm, os);
		}
	}
	
}
