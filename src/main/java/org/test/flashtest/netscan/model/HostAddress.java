package org.test.flashtest.netscan.model;

import java.net.InetAddress;

/**
 * An address that answered the network scan, with the name it resolved to.
 */
public class HostAddress {
	private InetAddress address;
	private String name;

	public HostAddress(InetAddress address, String name) {
		this.address = address;
		this.name = name;
	}

	public InetAddress getAddress() {
		return address;
	}

	public void setAddress(InetAddress address) {
		this.address = address;
	}

	public String getName() {
		return name;
	}
}
