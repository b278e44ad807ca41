/*
 * Scans the Wi-Fi subnet the device is on and lists the hosts it finds in a pull-to-refresh list.
 * A pull or a startScan call creates an IPScanTask. Its onPreExecute reads Wi-Fi and DHCP data on
 * the UI thread and tells UIHandler to open a progress dialog. loadDevices then runs one
 * DiscoverRunner for each last octet 0–255 on a thread pool, attaches MAC addresses from the ARP
 * table and vendors from a raw resource, and publishResults hands the list to the adapter. The
 * task writes fragment fields (subnet, localIp, gateway, devices, arpTable); cancelScan, called
 * from onDestroyView, marks it finished so later stages drop their results.
 */
package org.test.flashtest.netscan.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.netscan.DiscoverRunner;
import org.test.flashtest.netscan.NetScanActivity;
import org.test.flashtest.netscan.model.HostAddress;
import org.test.flashtest.netscan.model.HostInfo;
import org.test.flashtest.netscan.adapter.IPListAdapter;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.NetworkState;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.StringUtils;
import com.common.util.text.clipboard.ClipboardHelper;

/**
 * Function - 이 Fragment는 IP List Fragment Class이다.
 */
public class IPListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
	/**
	 * Used only as the debug log tag when each found device is printed in publishResults.
	 */
	private final String TAG = "IPListFragment";

	private SwipeRefreshLayout refreshLayout;
	private ProgressBar loadingBar;
	private ListView listView;
	private TextView ssidView;
	private TextView bssidView;
	private TextView foundCountView;
	private ViewGroup explainLayout;
	private IPListAdapter adapter = null;

	/**
	 * Holds at most one scan; startScan replaces it only when it is null or no longer running.
	 */
	private IPScanTask scanTask;
	/**
	 * Created in onCreateView, so startScan must not be called before the view exists.
	 */
	private UIHandler uiHandler;
	/**
	 * Written by loadDevices on the background thread and read in publishResults; stays null when
	 * there is no Wi-Fi or the scan was cancelled.
	 */
	private ArrayList<HostInfo> devices;

	// 내부 IP Address
	private String localIp = "";
	/**
	 * Shown in ssidView with all double quotes removed, or the text "No Wifi Connection" when the
	 * supplicant is uninitialized.
	 */
	private String ssid = "";
	// First three octets of the local IP address
	private String subnet = "";
	// 네트워크 인터페이스 이름
	private String interfaceName = "";
	// 랜카드 MAC Address
	private String macAddress = "";

	// Store DHCP info
	private String dns1 = "";
	private String dns2 = "";
	/**
	 * Each scanned host whose IP equals this string is flagged with setActive(true).
	 */
	private String gateway = "";
	private String netmask = "";
	private String serverAddress = "";

	// Store ARP Table
	private HashMap<String, String> arpTable = new HashMap<String, String>();
	private HashMap<String, String[]> hostExtras = new HashMap<String, String[]>();

	public IPListFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.ipscan_iplist_fragment, container, false);

		refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refreshView);
		refreshLayout.setOnRefreshListener(this);

		loadingBar = (ProgressBar) rootView.findViewById(R.id.loadingPb);
		listView = (ListView) rootView.findViewById(R.id.ipListview);
		ssidView = (TextView) rootView.findViewById(R.id.mySsidTv);
		bssidView = (TextView) rootView.findViewById(R.id.bssidTv);
		foundCountView = (TextView) rootView.findViewById(R.id.foundDeviceCntTv);
		explainLayout = (ViewGroup) rootView.findViewById(R.id.clickExplainLayout);

		// Progress is shown through UIHandler's dialog, so this bar starts hidden.
		loadingBar.setVisibility(View.GONE);

		clearLabels();

		// The handler keeps only a weak reference, so queued messages do not keep a destroyed
		// fragment alive.
		uiHandler = new UIHandler(this);
		return rootView;
	}

	private void clearLabels() {
		ssidView.setText("");
		bssidView.setText("");
		foundCountView.setText("");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The adapter is built here, where getActivity() is available; the item listeners below
		// depend on it.
		adapter = new IPListAdapter(getActivity());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				HostInfo item = (HostInfo) adapter.getItem(position);
				if (item != null) {
					getScanActivity().showHostInfo(item);
				}
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Returning true only when an item exists consumes the long press, so a normal
				// click is not also fired for it.
				boolean processed = false;
				HostInfo item = (HostInfo) adapter.getItem(position);
				if (item != null) {
					ClipboardHelper.copyText(item.getIp(), getContext());
					processed = true;
				}
				return processed;
			}
		});

		((NetScanActivity) getActivity()).setIPListFragment(IPListFragment.this);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cancelling here stops a running scan from updating views that no longer exist; clearing
		// the field lets the next startScan create a new task.
		if (scanTask != null) {
			scanTask.cancelScan();
			scanTask = null;
		}
	}

	/**
	 * Checked by the handler and by the task before touching the UI, because both can outlive the
	 * attached activity.
	 */
	public boolean isUnavailable() {
		if (getActivity() == null || isDetached())
			return true;
		return false;
	}

	public NetScanActivity getScanActivity() {
		return (NetScanActivity) getActivity();
	}

	public void startScan() {
		explainLayout.setVisibility(View.GONE);
		if (NetworkState.getInstance().isWifiConnected(getActivity()) == false) {
			DialogHelper.showMessageDialogSafe(getActivity(), getString(R.string.notice_caption), getString(R.string.wifi_not_enable));
			return;
		}

		// A refresh that arrives while a scan is running is ignored rather than starting a second
		// pool of 256 probes.
		if (scanTask == null || scanTask.isRunning() == false) {
			scanTask = new IPScanTask();
			scanTask.runScan((Void) null);
		}
	}

	@Override
	public void onRefresh() {
		startScan();
		// hide the pull-to-refresh indicator shortly after the scan has been started
		refreshLayout.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					// One second after startScan, the swipe spinner is hidden, because the
					// progress dialog reports the scan itself.
					if (refreshLayout.isRefreshing()) {
						refreshLayout.setRefreshing(false);
					}
				} catch (Exception e) {
					ErrorLogger.log(e);
				}
			}
		}, 1000);
	}

	/**
	 * Message codes: 0 opens a horizontal progress dialog with max arg1, 1 advances it by one, 2
	 * closes it, and 3 replaces its text with a String in obj.
	 */
	public static class UIHandler extends Handler {
		private WeakReference<IPListFragment> fragmentRef;
		private ProgressDialog progressDialog;
		/**
		 * Counts code 1 messages since the last code 0 and is reset when a new dialog opens.
		 */
		private int progressCount = 0;

		public UIHandler(IPListFragment mainActivity) {
			fragmentRef = new WeakReference<IPListFragment>(mainActivity);
		}

		@Override
		public void handleMessage(Message msg) {
			// The fragment may have been collected or detached while messages were queued, so any
			// such message is dropped.
			if (fragmentRef == null || fragmentRef.get() == null || fragmentRef.get().isUnavailable())
				return;

			try {
				switch (msg.what) {
					case 0:
						// Progress Bar
						progressCount = 0;
						fragmentRef.get().getScanActivity().setSupportProgressBarIndeterminateVisibility(true);

						{
							// Any dialog left from a previous scan is closed before a new one
							// opens, so only one is shown at a time.
							if (progressDialog != null) {
								progressDialog.dismiss();
								progressDialog = null;
							}

							String msg1 = fragmentRef.get().getString(R.string.msg_wait_a_moment) + "\n\n" + "("
									+ fragmentRef.get().getString(R.string.ipscan_take_ten_seconds_complete_ipscan) + ")";
							// The size span runs from the final newline to the end, so only the
							// bracketed note on the last line is drawn at 12sp while the wait
							// message keeps the default size.
							int pt2Pos = msg1.lastIndexOf("\n");
							int scaledPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, fragmentRef.get().getResources().getDisplayMetrics());

							Spannable span = new SpannableStringBuilder(msg1);
							span.setSpan(new AbsoluteSizeSpan(scaledPixels), pt2Pos, msg1.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

							progressDialog = ProgressDialogs.createProgressDialog(fragmentRef.get().getScanActivity());
							progressDialog.setMessage(span);
							progressDialog.setIndeterminate(false);
							progressDialog.setMax(msg.arg1);
							progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
							progressDialog.setCancelable(false);
							progressDialog.setCanceledOnTouchOutside(false);
							progressDialog.show();
						}
						break;
					// Only counted while the dialog is showing; when progressCount reaches the max
					// set by code 0, the bar is full.
					case 1:
						// Progress Bar
						if (progressDialog != null && progressDialog.isShowing()) {
							progressCount++;
							progressDialog.setProgress(progressCount);
						}
						break;
					// Sent by both publishResults and cancelScan, so it can arrive twice; the
					// second time progressDialog is already null and only the indicator is reset.
					case 2:
						// Progress Bar
						{
							if (progressDialog != null) {
								progressDialog.dismiss();
								progressDialog = null;
							}
						}
						fragmentRef.get().getScanActivity().setSupportProgressBarIndeterminateVisibility(false);
						break;
					case 3:
						// ProgressDialog Message
						if (progressDialog != null && msg.obj != null && msg.obj instanceof String) {
							String message = (String) msg.obj;
							if (StringUtils.isNotEmpty(message)) {
								progressDialog.setMessage(message);
							}
						}
						break;
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}
	}

	class IPScanTask extends CommonTask {
		/**
		 * finished becomes true after results are published or on cancelScan; running is true from
		 * runScan until either of those.
		 */
		boolean finished = false;
		boolean hasWifi = false;
		boolean running = false;

		@Override
		protected Object doInBackground(Object... params) {
			// Bridges the Object-typed CommonTask callbacks to the Void-typed methods below.
			return loadDevices((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			publishResults((Void) result);
		}

		/**
		 * Routing startTask through runScan keeps the running flag set whichever entry point is
		 * used.
		 */
		@Override
		public void startTask(Object[] params) {
			runScan((Void[]) params);
		}

		public void runScan(Void... params) {
			super.startTask(params);
			running = true;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// A task cancelled before it started, or a detached fragment, skips all setup, and
			// loadDevices repeats the same check.
			if (isFinished() || isUnavailable()) {
				return;
			}

			String bssid = "";
			// arg1 256 sets the dialog max to the number of last-octet values scanned in
			// scanSubnet.
			uiHandler.sendMessage(uiHandler.obtainMessage(0, 256, 0));

			WifiManager wifiMgr = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
			DhcpInfo dhcpInfo = wifiMgr.getDhcpInfo();

			if (dhcpInfo != null) {
				dns1 = formatIp(dhcpInfo.dns1);
				dns2 = formatIp(dhcpInfo.dns2);
				gateway = formatIp(dhcpInfo.gateway);
				netmask = formatIp(dhcpInfo.netmask);
				serverAddress = formatIp(dhcpInfo.serverAddress);
			}

			if (wifiInfo != null) {
				macAddress = wifiInfo.getMacAddress();
				localIp = String.format("%d.%d.%d.%d", (wifiInfo.getIpAddress() & 0xff), (wifiInfo.getIpAddress() >> 8 & 0xff), (wifiInfo.getIpAddress() >> 16 & 0xff), (wifiInfo.getIpAddress() >> 24 & 0xff));
				int i = localIp.lastIndexOf(".");
				subnet = localIp.substring(0, i).trim();

				// In this branch hasWifi stays false, so loadDevices skips the scan and devices
				// keeps its previous value.
				if (wifiInfo.getSupplicantState().equals(SupplicantState.UNINITIALIZED)) {
					ssid = "No Wifi Connection";
				} else {
					ssid = wifiInfo.getSSID();
					if (StringUtils.isNotEmpty(ssid)) {
						ssid = ssid.trim();
						ssid = StringUtils.replaceAll(ssid, "\"", "");
					}

					if (TextUtils.isEmpty(wifiInfo.getBSSID()) == false) {
						bssid = wifiInfo.getBSSID();
					}

					hasWifi = true;

					NetworkInterface iface = null;
					try {
						// Names are tried in this order and the first that exists wins; if none
						// exists the enumeration below picks the first interface not named "lo".
						String[] targetInterfaceArray = new String[] {
								"wlan0", "wlan1", "eth0", "eth1", "tiwlan0"
						};

						for (int k = 0; k < targetInterfaceArray.length; k++) {
							try {
								iface = NetworkInterface.getByName(targetInterfaceArray[k]);
								if (iface != null) {
									interfaceName = targetInterfaceArray[k];
									break;
								}
							} catch (Exception ex) {
								ErrorLogger.log(ex);
							}
						}

						if (iface == null) {
							Enumeration<NetworkInterface> ifaceList = NetworkInterface.getNetworkInterfaces();
							if (ifaceList != null && ifaceList.hasMoreElements()) {
								while (ifaceList.hasMoreElements()) {
									iface = ifaceList.nextElement();
									if (iface != null && iface.getName().trim().equals("lo") == false) {
										interfaceName = iface.getName();
										break;
									}
								}
							}
						}
					} catch (SocketException e) {
						ErrorLogger.log(e);
					}
				}

				// Runs on the UI thread in onPreExecute, so the labels can be set directly.
				ssidView.setText(ssid);
				bssidView.setText(bssid);
			}
		}

		protected Void loadDevices(Void... params) {
			if (isFinished() || isUnavailable()) {
				return null;
			}

			if (hasWifi) {
				// Runs on the background thread and blocks until every probe finishes, so devices
				// is complete when publishResults reads it.
				devices = scanSubnet(subnet); // 검색
			}
			return null;
		}

		protected void publishResults(Void result) {
			super.onPostExecute(result);

			running = false;

			// The dialog is closed even for a cancelled task, while the list is only replaced for
			// a scan that finished normally.
			if (isUnavailable() == false) {
				uiHandler.sendEmptyMessage(2);
			}

			if (isFinished()) {
				return;
			}

			if (devices != null) {
				foundCountView.setText(String.valueOf(devices.size()));
				for (HostInfo device : devices) {
					ErrorLogger.debug(TAG, device.toString());
				}
				adapter.replaceItems(devices);
			}

			finished = true;
		}

		public void cancelScan() {
			running = false;

			// The finished flag makes isFinished true right away, so every stage of scanSubnet
			// discards its results even if the current step is still running.
			if (!finished) {
				uiHandler.sendEmptyMessage(2);
				finished = true;

				cancel(false);
			}
		}

		public boolean isRunning() {
			return running;
		}

		private boolean isFinished() {
			return finished || isCancelled();
		}

		private ArrayList<HostInfo> scanSubnet(String subnet) {
			LinkedList<HostAddress> ppHosts = new LinkedList<HostAddress>();
			ArrayList<HostInfo> hosts = null;

			// Build the ThreadPool
			ArrayList<DiscoverRunner> tasksList = new ArrayList<DiscoverRunner>();
			// 100 threads serve the 256 probes, so at most 100 run at once and the rest wait in
			// the queue.
			ExecutorService executor = Executors.newFixedThreadPool(100);
			int count;
			for (count = 0; count < 256; count++) {
				DiscoverRunner scan = new DiscoverRunner(uiHandler, subnet, count, 1);
				tasksList.add(scan);
				executor.execute(scan);
			}

			executor.shutdown();
			try {
				// Waits with no practical time limit; cancelling the task does not shorten this
				// wait, only the isFinished checks afterwards act on it.
				executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
			} catch (InterruptedException e1) {
				ErrorLogger.log(e1);
			}

			if (isFinished() == false) {
				for (DiscoverRunner task : tasksList) {
					for (HostAddress host : task.getHosts()) {
						try {
							// Each found address is rebuilt from its text form; on failure the
							// original address is kept and the host is still added.
							host.setAddress(InetAddress.getByName(host.getAddress().getHostAddress()));
						} catch (UnknownHostException e) {
							ErrorLogger.log(e);
						}
						ppHosts.add(host);
					}
				}

				hosts = new ArrayList<HostInfo>(ppHosts.size());
				InetAddress host;
				for (HostAddress ppHost : ppHosts) {
					host = ppHost.getAddress();

					HostInfo hostInfo = new HostInfo(host.getHostAddress(), "", ppHost.getName());
					// The device's own IP gets its Wi-Fi MAC and the "my device" label and is
					// flagged with setGateway(true), while the DHCP gateway IP is flagged with
					// setActive(true).
					if (localIp.equals(hostInfo.getIp()) && TextUtils.isEmpty(macAddress) == false) {
						hostInfo.setMac(macAddress);
						hostInfo.setHostname(getString(R.string.ipscan_my_device));
						hostInfo.setGateway(true);
					}

					if (hostInfo.getIp().equals(gateway)) {
						hostInfo.setActive(true);
					}

					hosts.add(hostInfo);
				}
			}

			// Each later stage runs only while the task is not finished, and any cancellation
			// along the way makes the method return null instead of a partial list.
			if (isFinished() == false) {
				fillMacAddresses(hosts);

				if (isFinished() == false) {
					removeUnknownVendors(hosts);

					if (isFinished() == false) {
						fillVendors(hosts);

						if (isFinished() == false) {
							tasksList.clear();
							tasksList = null;
							ppHosts.clear();
							ppHosts = null;
						} else {
							hosts = null;
						}
					} else {
						hosts = null;
					}
				} else {
					hosts = null;
				}
			} else {
				hosts = null;
			}

			return hosts;
		}

		private void fillMacAddresses(ArrayList<HostInfo> hosts) {
			BufferedReader br = null;
			try {
				// Lines are split on runs of spaces and field 3 is the MAC column; the header line
				// fails the MAC pattern below and is skipped.
				br = new BufferedReader(new FileReader("/proc/net/arp"));
				String line;
				while ((line = br.readLine()) != null) {
					String[] splitted = line.split(" +");
					if (splitted != null && splitted.length >= 4) {
						// Basic sanity check
						String mac = splitted[3];
						// Accepts any 17-character value of six colon-separated pairs, including
						// an all-zero entry.
						if (mac.matches("..:..:..:..:..:..")) {
							arpTable.put(splitted[0], mac);
						}
					}
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
			} finally {
				if (br != null) {
					try {
						br.close();
					} catch (IOException e) {
						ErrorLogger.log(e);
					}
				}
			}

			// arpTable is a field and is not cleared between scans, so entries read during earlier
			// scans can still match hosts here.
			for (int i = 0; i < hosts.size(); i++) {
				HostInfo o = hosts.get(i);
				String mac = arpTable.get(o.getIp());
				if (mac != null) {
					o.setMac(mac);
					if (TextUtils.isEmpty(o.getMac())) {
						hosts.remove(i);
						i--;
					}
				}
			}
		}

		/**
		 * Each resource line is "prefix=vendor"; the prefix is upper-cased and compared with each
		 * host's getVendorPrefix(), and a matched host is taken out of the copy so it keeps the
		 * first vendor found.
		 */
		private void fillVendors(ArrayList<HostInfo> hosts) {
			// Removing matches from this copy shortens later searches without changing the
			// caller's list.
			ArrayList<HostInfo> devicesCopy = new ArrayList<HostInfo>(hosts);

			BufferedReader br = null;
			try {
				InputStream is = getResources().openRawResource(R.raw.ipscan_mac_vendor);
				br = new BufferedReader(new InputStreamReader(is));
				String line;
				while ((line = br.readLine()) != null) {
					int separator = line.indexOf("=");
					if (separator > 0) {
						String find = line.substring(0, separator).toUpperCase();

						HostInfo o;
						for (int i = 0; i < devicesCopy.size(); i++) {
							o = devicesCopy.get(i);
							if (o.getVendorPrefix().equals(find)) {
								o.setVendor(line.substring(separator + 1).trim());
								devicesCopy.remove(i);
								i--;
							}
						}
					}
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
			} finally {
				if (br != null) {
					try {
						br.close();
					} catch (IOException e) {
						ErrorLogger.log(e);
					}
				}
			}
			devicesCopy.clear();
			devicesCopy = null;
		}

		/**
		 * Runs before fillVendors and drops every host whose MAC is still empty, so the results
		 * keep only hosts with a MAC from the ARP table or the local Wi-Fi MAC.
		 */
		private void removeUnknownVendors(ArrayList<HostInfo> hosts) {
			for (int i = 0; i < hosts.size(); i++) {
				HostInfo hostInfo = hosts.get(i);
				if (TextUtils.isEmpty(hostInfo.getMac())) {
					hosts.remove(i);
					i--;
				}
			}
		}

		private String formatIp(int value) {
			return new StringBuilder().append((value >>> 0) & 0xFF).append(".").append((value >>> 8) & 0xFF).append(".").append((value >>> 16) & 0xFF).append(".")
					.append((value >>> 24) & 0xFF).toString();
		}
	}
}
