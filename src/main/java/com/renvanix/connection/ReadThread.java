/*
 * Reads framed packets from the connection's socket input on its own thread. Each frame starts
 * with a 12-byte header kept in a FrameHeader across calls, because one read may return fewer
 * bytes than asked. Once the header is complete, getSize() picks the packet kind and getId() gives
 * the body length. Kinds 1 (chat) and 3 (join) collect their body in the shared 1024-byte buffer,
 * tracked by the BodyBuffer offset, then are parsed and passed to ConnectThread.dispatchMessage.
 * Kinds 2 and 5 hand the stream to packet objects that read their own header and file data. A read
 * error ends the loop and tears the connection down.
 */
package com.renvanix.connection;

import com.renvanix.core.BodyBuffer;
import com.renvanix.core.FrameHeader;
import com.renvanix.message.ChatPacket;
import com.renvanix.message.FileRecvPacket;
import com.renvanix.message.JoinPacket;
import com.renvanix.message.MultiFileRecvPacket;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.test.flashtest.util.ErrorLogger;

public class ReadThread extends Thread {
	private ConnectThread cm;
	private Socket socket;
	private InputStream is;
	/**
	 * True once started; start2 uses it so start is not called twice, and shutdown interrupts only
	 * a started thread.
	 */
	private boolean closed;
	/**
	 * Set by run and polled by ConnectThread while connecting; shutdown clears it so the loop
	 * stops at its next check.
	 */
	public boolean alive;
	
	private byte[] buffer;
	private ByteBuffer byteBuffer;
	private FrameHeader readState;
	private BodyBuffer counter;
	
	private final int bufferSize = 50;
	private long bytesRead = 0;
	// 2
	private FileRecvPacket pendingText;
	// 5
	private MultiFileRecvPacket pendingFile;
	
	
	public ReadThread(ConnectThread cm) {
		this.cm = cm;
		this.socket = cm.getSocket();
		try {
			is = socket.getInputStream();
		} catch(Exception ex) {
			ErrorLogger.log(ex);
		}
		closed = false;
		alive = false;
		// buffer, byteBuffer and counter share one array, so packet parsers see the bytes read
		// into buffer here.
		buffer = new byte[1024];
		byteBuffer = ByteBuffer.wrap(buffer);
		byteBuffer.order(ByteOrder.BIG_ENDIAN);
		readState = new FrameHeader();
		counter = new BodyBuffer(byteBuffer);
	}
	
	public void start2() {
		if(!closed) {
			closed = true;
			start();
		}
	}
	
	public void shutdown() {
		if(closed) {
			interrupt();
		}
		closed = false;
		alive = false;
	}
	
	public void closeInput() {
		if (is != null) {
			try {
				is.close(); 
				is = null;
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}
	}
	
	public boolean isRunning() {
		return alive;
	}

	@Override
	public void run() {
		alive = true;
		boolean shouldClose = false;
		readState.reset(); 
		while(!Thread.currentThread().isInterrupted() && alive) {
			try {
				readPacket();
			} catch(Exception ex) {
				shouldClose = true;
				ErrorLogger.log(ex);
				break;
			}
		}
		alive = false;
		closeInput();
		// Teardown happens only after an error while still connected; a closeSocket already in
		// progress clears connected first, so the resulting read failure does not tear down or
		// notify a second time.
		if(shouldClose && cm.isConnected()) {
			try {
				cm.closeSocket();
			} catch(Exception ex) {
				ErrorLogger.log(ex);
			}
			cm.onDisconnected();
		}
	}
	
	private int readPacket() throws Exception {
		int read = 0;
		// 헤더 처리 (12바이트)
		if (readState.getPosition() < 12) {
			byte[] b = readState.getBytes();
			int pos = readState.getBuffer().position();
			int len = 12 - readState.getPosition();
			// 읽기 
			read = is.read(b, pos, len);
			// 읽은만큼 ... 
			readState.getBuffer().position(pos + read);
			if (readState.getPosition() == 12) {
				readState.readHeader();
				// 프로토콜 바디에 따른 초기화
				counter.clear2();
			}
		}
		// 바디 처리 
		if (readState.getPosition() == 12) {
			
			int length;
			long wroteLength;
			// 1 채팅패킷
			if (readState.getSize() == 1) {
				// Body reads also build up: with length 40 and 25 bytes already held, this asks
				// for 15 more, and at offset 40 the packet is parsed and the header reset for the
				// next frame.
				wroteLength = counter.getOffset();
				length = remainingBodyLength(wroteLength);
				read = is.read(buffer, (int) wroteLength, length);
				wroteLength += read;
				counter.setOffset(wroteLength);
				if (counter.getOffset() == readState.getId()) {
					ChatPacket chatPacket = new ChatPacket(byteBuffer);
					chatPacket.parse();
					cm.dispatchMessage(chatPacket);
					readState.reset();
				}
			// 3 가입패킷
			} else if (readState.getSize() == 3) {
				wroteLength = counter.getOffset();
				length = remainingBodyLength(wroteLength);
				read = is.read(buffer, (int) wroteLength, length);
				wroteLength += read;
				counter.setOffset(wroteLength);
				if (counter.getOffset() == readState.getId()) {
					JoinPacket joinPacket = new JoinPacket(byteBuffer);
					joinPacket.parse();
					cm.dispatchMessage(joinPacket);
					readState.reset();
				}
			// 파일전송
			} else if (readState.getSize() == 2) {
				// File packets read their whole header and file inside this one call, blocking
				// until the transfer ends.
				if (pendingText == null) {
					pendingText = new FileRecvPacket(byteBuffer);
				}
				pendingText.readHeader(is, counter, buffer);
				pendingText.receiveFile(cm, is, counter, buffer);
				cm.dispatchMessage(pendingText);
				readState.reset();
				pendingText.reset();
				pendingText = null;
			// 다중파일전송
			} else if (readState.getSize() == 5) {
				pendingFile = new MultiFileRecvPacket(byteBuffer);
				pendingFile.readHeader(is, counter, buffer);
				pendingFile.receiveFile(cm, is, counter, buffer);
				cm.dispatchMessage(pendingFile);
				readState.reset(); 
				pendingFile.reset(); 
				pendingFile = null; 
				
				try {
					Thread.sleep(50);
				} catch(Exception ex) {
					ErrorLogger.log(ex);
				}
			} else {
				throw new IOException("Unknown packet type: " + readState.getSize());
			}
		}
		return read;
	} 
	
	/**
	 * Rejects body lengths beyond the 1024-byte buffer and offsets past the body, so is.read is
	 * never asked to write outside buffer; the IOException ends the read loop.
	 */
	private int remainingBodyLength(long wroteLength) throws IOException {
		long bodyLength = readState.getId();
		if (bodyLength < 0 || bodyLength > buffer.length) {
			throw new IOException("Invalid body length: " + bodyLength);
		}
		if (wroteLength < 0 || wroteLength > bodyLength) {
			throw new IOException("Invalid read position: " + wroteLength);
		}
		return (int) (bodyLength - wroteLength);
	}
	
}
