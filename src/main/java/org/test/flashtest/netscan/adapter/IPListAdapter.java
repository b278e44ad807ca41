/*
 * Backs the list of scan results with the adapter's own list of hosts. replaceItems swaps in new
 * contents and refreshes the rows, and getView fills a new or reused row with a host's four texts.
 * getItem answers null outside the range, while getView assumes a valid position.
 */
package org.test.flashtest.netscan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.dalvero.zippertools.R;
import org.test.flashtest.netscan.model.HostInfo;

/**
 * Rows of the devices found by the network scan: IP, host name, MAC and vendor.
 */
public class IPListAdapter extends BaseAdapter {
	private final LayoutInflater inflater;
	private final ArrayList<HostInfo> items = new ArrayList<HostInfo>();

	public IPListAdapter(Context context) {
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * The hosts are copied into items, so later changes to the caller's list leave the rows alone
	 * until the next replaceItems.
	 */
	public void replaceItems(List<HostInfo> hosts) {
		items.clear();
		items.addAll(hosts);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return position >= 0 && position < items.size() ? items.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids do not follow a host across replaceItems.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// A row is inflated only when the list has none to reuse; a reused row has all four texts
		// overwritten below.
		if (v == null) {
			v = inflater.inflate(R.layout.ipscan_iplist_item, parent, false);
		}
		HostInfo host = items.get(position);
		((TextView) v.findViewById(R.id.ipTv)).setText(host.getIp());
		((TextView) v.findViewById(R.id.hostnameTv)).setText(host.getHostname());
		((TextView) v.findViewById(R.id.macTv)).setText(host.getMac());
		((TextView) v.findViewById(R.id.vendorTv)).setText(host.getVendor());
		return v;
	}
}
