package org.test.flashtest.netscan.model;

/**
 * A device found on the local network: its IP and MAC address, host name and the MAC's vendor.
 * gateway marks this device itself, active the network's gateway.
 */
public class HostInfo {
	private String ip;
	private String mac;
	private String hostname;
	private String vendor = "";
	private boolean gateway;
	private boolean active;

	public HostInfo(String ip, String mac, String hostname) {
		this.ip = ip;
		this.mac = mac;
		this.hostname = hostname;
	}

	public String getIp() {
		return ip;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public String getVendor() {
		return vendor;
	}

	public void setVendor(String vendor) {
		this.vendor = vendor;
	}

	public void setGateway(boolean gateway) {
		this.gateway = gateway;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * The first three bytes of the MAC address, upper case, as the vendor table lists them
	 * ("00:1A:11"); empty without a MAC.
	 */
	public String getVendorPrefix() {
		if (mac == null || mac.length() < 8) {
			return "";
		}
		return mac.substring(0, 8).toUpperCase();
	}

	@Override
	public String toString() {
		return ip + " " + mac + " " + hostname + " " + vendor;
	}
}
