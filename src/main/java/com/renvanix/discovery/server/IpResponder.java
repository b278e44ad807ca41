/*
 * Answers discovery requests on the serving side. run listens on UDP port 2673 and, for each
 * datagram from another address whose text starts with the request string, broadcasts back
 * "ip=<this device's Wi-Fi address>,port=3355" to port 2673 on the subnet, the port the requesting
 * side reads from. A failure on one packet is logged and listening goes on, so the loop ends only
 * when running is false or the socket cannot be created.
 */
package com.renvanix.discovery.server;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.renvanix.WifiAddressHelper;
import com.renvanix.ui.transfer.ConnectionCallback;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

import org.test.flashtest.util.ErrorLogger;

public class IpResponder extends Thread {
	private final int sendPort;
	private final int listenPort;
	private final String requestMessage;
	private boolean running;
	private ConnectionCallback ui;
	private DatagramSocket socket;

	public IpResponder( ConnectionCallback ui) {
		sendPort = 5000;
		listenPort = 2673;
		requestMessage = "req_ip_addr";
		this.running = false;
		socket = null;
		this.ui = ui;
	}

	public void startResponding() {
		running = true;
		start();
	}

	/**
	 * Closing the socket makes the blocked receive throw; the inner catch logs it and the next
	 * check of running ends the loop.
	 */
	public void stopResponding() {
		running = false;
		this.interrupt();
		if (socket != null) {
			socket.close();
		}
	}

	private void log(String msg, boolean append) {
		ui.showToast(msg);
	}

	private void sendReply(final DatagramSocket socket, String message) throws IOException {
		log("Sending data " + message, true);
		byte[] bytes = message.getBytes("UTF-8");
		// The reply is broadcast rather than sent to the requester, so this socket also receives
		// it; the own-address check below drops it.
		DatagramPacket packet = new DatagramPacket(bytes, bytes.length, getBroadcastAddress(), 2673);
		socket.send(packet);
	}

	public InetAddress getBroadcastAddress() throws UnknownHostException {
		WifiManager wifi = (WifiManager) ui.getContext().getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcp = wifi.getDhcpInfo();
		if (dhcp == null) {
			ErrorLogger.logError("WifiRecv", "Could not get dhcp info");
			return null;
		}

		int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
		byte[] quads = new byte[4];
		for (int k = 0; k < 4; k++)
			quads[k] = (byte) ((broadcast >> k * 8) & 0xff);
		return InetAddress.getByAddress(quads);
	}

	@Override
	public void run() {
		InetAddress wifiAddress = WifiAddressHelper.getWifiAddress(ui.getContext());
		log("Starting server..", true);
		if (wifiAddress != null) {
			log(wifiAddress.getHostAddress(), true);
		} else {
			log("No connected with wifi", true);
		}
		try {
			socket = new DatagramSocket(listenPort);
			socket.setBroadcast(true);
			byte[] bytes = new byte[256];
			DatagramPacket packet = new DatagramPacket(bytes, bytes.length);
			while (true) {
				if (running == false) break;
				try {
					socket.receive(packet);
					String receivedFrom = ((InetSocketAddress) packet.getSocketAddress()).getAddress().getHostAddress();
					// The address is looked up again when Wi-Fi was not available at start; until
					// one is found every packet is ignored.
					if (wifiAddress == null) {
						wifiAddress = WifiAddressHelper.getWifiAddress(ui.getContext());
					}
					if (wifiAddress != null && !wifiAddress.getHostAddress().equals(receivedFrom)) {
						String receiving = new String(packet.getData(), 0, packet.getLength());
						log("R: Receiving... : " + receiving, true);
						log("R: Received address ... : " + new String(packet.getAddress().toString()), true);
						if (receiving.startsWith(requestMessage)) {
							// Read again so the reply carries the current address; if it is now
							// null, the call below throws and the catch skips the packet.
							wifiAddress = WifiAddressHelper.getWifiAddress(ui.getContext());
							String ipAddressWithPort = "ip=" + wifiAddress.getHostAddress() + ",port=" + 3355;
							sendReply(socket, ipAddressWithPort);
							log("S:" + ipAddressWithPort, true);

						}
					}
				} catch (Exception e) {
					// a failed packet is logged and listening goes on
					ErrorLogger.logException(e);
				}

			}
		} catch (Exception e) {
			ErrorLogger.logException(e);
		} finally {
			if (socket != null) {
				socket.close();
			}
		}
	}
}
