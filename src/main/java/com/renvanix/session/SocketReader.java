/*
 * Reads framed packets from the session socket on its own thread. Each frame begins with a 12-byte
 * header that may arrive over several reads. Once the header is complete, its getSize() value
 * picks the frame kind and getId() gives the body length. Kinds 1, 3 and 4 collect their body in
 * the shared 1024-byte buffer, perhaps over several readFrame calls, then parse it and hand it to
 * session.handlePacket. Kinds 2 and 5 let the packet object read its own header and file data, and
 * the reader blocks until that finishes. Any exception stops the loop, closes the input and, if
 * the session is still connected, tears the session down.
 */
package com.renvanix.session;

import com.renvanix.core.BodyBuffer;
import com.renvanix.core.FrameHeader;
import com.renvanix.message.ChatPacket;
import com.renvanix.message.FileRecvPacket;
import com.renvanix.message.JoinPacket;
import com.renvanix.message.LoginPacket;
import com.renvanix.message.MultiFileRecvPacket;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.test.flashtest.util.ErrorLogger;

// 소켓으로부터 패킷을 수신하는 클래스, run() 에서 전용 스레드로 수행
public class SocketReader extends Thread {

	private ClientSession session;

	private Socket socket;
	
	private InputStream input;

	private boolean started;

	public boolean running;

	/**
	 * Holds the packet for a kind-2 frame only while it is being received, and is null between
	 * frames.
	 */
	private FileRecvPacket chatMessage;
	
	private MultiFileRecvPacket loginAck;
	
	private long bytesReceived = 0;

	/**
	 * Wrapped by byteBuffer and shared with bodyDecoder, so parsed packets read the bytes that
	 * readBody stored here.
	 */
	private byte[] buffer;
	private ByteBuffer byteBuffer;
	private final int maxIdle = 50;
	private FrameHeader headerDecoder;
	private BodyBuffer bodyDecoder;

	/**
	 * If getInputStream fails, input stays null and the first read in run throws, which ends the
	 * thread through its error path.
	 */
	public SocketReader(ClientSession session) {
		this.session = session;
		this.socket = session.getSocket();
		try {
			input = socket.getInputStream();
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
		this.started = false;
		this.running = false;

		this.buffer = new byte[1024];
		this.byteBuffer = ByteBuffer.wrap(buffer);
		this.byteBuffer.order(ByteOrder.BIG_ENDIAN);
		this.headerDecoder = new FrameHeader();
		this.bodyDecoder = new BodyBuffer(byteBuffer);	
	}

	public void startReading() {
		if (!started) {
			started = true;
			start();
		}
	}

	/**
	 * Interrupting does not unblock a blocked socket read. A read that is in progress ends only
	 * when closeStreams closes the socket.
	 */
	public void stopReading() {
		if (started) {
			interrupt();
		}
		started = false;
		running = false;
	}

	public void closeInput() {
		if (input != null) {
			try {
				input.close();
				input = null;
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}
	}

	public boolean isRunning() {
		return running;
	}

	@Override
	public void run() {
		int error = 0;
		running = true;
		headerDecoder.reset();
		while (!Thread.currentThread().isInterrupted() && running) {
			try {	
				readFrame();
			} catch (Exception ex) {
				error = 1;
				ErrorLogger.log(ex);
				break;
			}
		}
		running = false;
		closeInput();
		// 예외 발생으로 빠져나왔고, 접속이 현재 연결된 상태라면 접속을 종료한다.
		if (error != 0 && session.isConnected()) {
			try {
				session.closeStreams();
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
			session.onDisconnected();
		}
	}
	
	// 12바이트 헤더를 채운 뒤, 헤더의 타입에 따라 본문을 읽는다.
	private int readFrame() throws Exception{
		int read = 0;
		
		if(headerDecoder.getPosition() < 12) {
			// Asks only for the header bytes still missing. For example, after a 5-byte read the
			// position is 5, and the next call requests 7 more.
			read = input.read(headerDecoder.getBytes(), headerDecoder.getBuffer().position(), 12 - headerDecoder.getPosition());
			if (read < 0) {
				throw new EOFException();
			}
			((Buffer) headerDecoder.getBuffer()).position(headerDecoder.getBuffer().position() + read);
			if(headerDecoder.getPosition() == 12) {
				headerDecoder.readHeader();
				// Runs once per frame, as soon as the 12th header byte arrives and before any body
				// bytes are read.
				bodyDecoder.clear2();
			}
		}
		if(headerDecoder.getPosition() == 12) {
			// Any frame other than kind 4 before login throws, which ends the reader and
			// disconnects the session.
			if(headerDecoder.getSize() != 4 && !session.isLoggedIn())
				throw new IOException("Not logged in, frame type: " + headerDecoder.getSize());
			if(headerDecoder.getSize() == 1){
				read = readBody();
				// The body is complete only when the offset reaches the length. Until then the
				// header stays full and the next readFrame call goes on with the body.
				if(bodyDecoder.getOffset() == headerDecoder.getId()) {
					ChatPacket packet = new ChatPacket(byteBuffer);
					packet.parse();
					session.handlePacket(packet);
					headerDecoder.reset();
				}
			}else if(headerDecoder.getSize() == 3){
				read = readBody();
				if(bodyDecoder.getOffset() == headerDecoder.getId()) {
					JoinPacket packet = new JoinPacket(byteBuffer);
					packet.parse();
					session.handlePacket(packet);
					headerDecoder.reset();
				}
			}else if(headerDecoder.getSize() == 2){
				if(chatMessage == null)
					chatMessage = new FileRecvPacket(byteBuffer);
				chatMessage.readHeader(input, bodyDecoder, buffer);
				chatMessage.receiveFile(session, input, bodyDecoder, buffer);
				session.handlePacket(chatMessage);
				// Both decoders are reset after a file frame and the packet is dropped, so the
				// next frame starts clean.
				headerDecoder.reset();
				chatMessage.reset();
				chatMessage = null;
			}else if(headerDecoder.getSize() == 5){
				loginAck = new MultiFileRecvPacket(byteBuffer);
				loginAck.readHeader(input, bodyDecoder, buffer);
				loginAck.receiveFile(session, input, bodyDecoder, buffer);
				session.handlePacket(loginAck);
				headerDecoder.reset();
				loginAck.reset();
				loginAck = null;
				try {
					Thread.sleep(50);
				}catch(Exception ex) {
					ErrorLogger.log(ex);
				}
			}else if(headerDecoder.getSize() == 4){
				read = readBody();
				if(bodyDecoder.getOffset() == headerDecoder.getId()) {
					LoginPacket packet = new LoginPacket(byteBuffer);
					packet.parse();
					session.handlePacket(packet);
					headerDecoder.reset();
				}
			}else{
				throw new IOException("Unknown frame type: " + headerDecoder.getSize());
			}
		}
		return read;
	}

	// 본문 길이가 수신 버퍼에 들어가는지 확인한 뒤, 남은 본문을 버퍼에 읽는다.
	private int readBody() throws IOException {
		// For example, a body length of 300 with offset 100 reads up to 200 bytes into
		// buffer[100..299]. A short read just moves the offset forward.
		long offset = bodyDecoder.getOffset();
		long bodyLength = headerDecoder.getId();
		// A body longer than the 1024-byte buffer, or an inconsistent offset, throws, which ends
		// the reader.
		if (bodyLength < 0 || bodyLength > buffer.length || offset < 0 || offset > bodyLength) {
			throw new IOException("Invalid body length: " + bodyLength);
		}
		int read = input.read(buffer, (int) offset, (int) (bodyLength - offset));
		if (read < 0) {
			throw new EOFException();
		}
		bodyDecoder.setOffset(offset + read);
		return read;
	}
}
