package org.test.flashtest.netscan;

import android.os.Handler;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.test.flashtest.netscan.model.HostAddress;
import org.test.flashtest.util.ErrorLogger;

/**
 * Probes a run of addresses of a /24 subnet ("192.168.0" with start 10 and count 2 probes
 * 192.168.0.10 and .11) and keeps those that answer. Each probed address sends message 1 to the
 * handler, which advances the scan's progress.
 */
public class DiscoverRunner implements Runnable {
	private static final int TIMEOUT = 1000;

	private final Handler handler;
	private final String subnet;
	private final int start;
	private final int count;
	private final List<HostAddress> hosts = new ArrayList<HostAddress>();

	public DiscoverRunner(Handler handler, String subnet, int start, int count) {
		this.handler = handler;
		this.subnet = subnet;
		this.start = start;
		this.count = count;
	}

	@Override
	public void run() {
		for (int i = start; i < start + count && i < 256; i++) {
			try {
				InetAddress address = InetAddress.getByName(subnet + "." + i);
				if (address.isReachable(TIMEOUT)) {
					String name = address.getCanonicalHostName();
					synchronized (hosts) {
						hosts.add(new HostAddress(address, name));
					}
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
			if (handler != null) {
				handler.sendEmptyMessage(1);
			}
		}
	}

	public List<HostAddress> getHosts() {
		synchronized (hosts) {
			return new ArrayList<HostAddress>(hosts);
		}
	}
}
