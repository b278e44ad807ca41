/*
 * Hosts the two-tab server screen and relays transfer events to the server tab. onCreate builds
 * the toolbar, pager and a Wi-Fi state receiver; onResume stops the service when Wi-Fi is off,
 * then registers uiHandler with UiController and the receiver, and onPause undoes both
 * registrations. Each ConnectionCallback method posts its work with runOnUiThread and drops it
 * when the activity is finishing or the server fragment is not attached. The pager adapter keeps
 * serverFragment and receiveListener pointing at the fragments actually in use.
 */
package com.renvanix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;

import com.renvanix.message.IncomingPacket;
import com.renvanix.message.OutgoingPacket;
import com.renvanix.serverfrag.ServerFragment;
import com.renvanix.serverfrag.ServerReceiveFragment;
import com.renvanix.serverfrag.ServerUIHandler;
import com.renvanix.session.ClientSession;
import com.renvanix.ui.UiController;
import com.renvanix.ui.transfer.ConnectionCallback;
import com.viewpagerindicator.IconPagerAdapter;

import org.dalvero.zippertools.R;
import org.test.flashtest.customview.GalaxyMenuAppCompatActivity;
import org.test.flashtest.customview.SlidingTabLayout;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.util.NetworkState;

/**
 * Receiving side of the Wi-Fi transfer: a server tab (ServerFragment) and the list of received
 * files (ServerReceiveFragment). While shown, it is ServerService's UI listener and passes each
 * session, chat and progress event on to the server tab.
 */
public class ServerActivity3 extends GalaxyMenuAppCompatActivity implements ConnectionCallback {

	private Toolbar toolbar;
	private ViewPager viewPager;
	private SlidingTabLayout tabLayout;
	private ProgressBar progressBar;
	public String[] tabTitles;
	public int[] tabIcons;

	/**
	 * Filled by the pager adapter; null until the first tab is created or restored.
	 */
	public ServerFragment serverFragment;
	/** receives each new file row of the server tab */
	public ServerReceiveFragment receiveListener;

	private ServerUIHandler uiHandler;
	private BroadcastReceiver wifiReceiver;
	/**
	 * Mirrors ServerService.isRunning() at the last refresh and chooses the server tab's icon.
	 */
	private boolean serverRunning = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate and setContentView to apply.
		if (AppSettings.getInstance().clickCount == 1) {
			setTheme(R.style.AppCompat_NoActionBar_Black900);
		}
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wifi_server_act3);
		setTitle(R.string.server);

		tabTitles = new String[] { getString(R.string.server), getString(R.string.receive_list) };
		tabIcons = new int[] { R.drawable.ab_network_wifi, R.drawable.ab_download };

		toolbar = (Toolbar) findViewById(R.id.toolBar);
		setSupportActionBar(toolbar);
		initGalaxyMenu();
		viewPager = (ViewPager) findViewById(R.id.pager);
		tabLayout = (SlidingTabLayout) findViewById(R.id.tabs);
		progressBar = (ProgressBar) findViewById(R.id.loadingBar);
		// getItem fills the two fragment fields lazily, so both can still be null after this.
		viewPager.setAdapter(new ServerPagerAdapter(getSupportFragmentManager()));
		tabLayout.setDistributeEvenly(true);
		tabLayout.setViewPager(viewPager);
		// The title bar indicator stays off; busy states are shown on progressBar instead.
		setProgressBarIndeterminateVisibility(false);

		// One handler for the activity's lifetime, registered with UiController only between
		// onResume and onPause.
		uiHandler = new ServerUIHandler(this);
		// Any Wi-Fi state broadcast refreshes the server tab.
		wifiReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				refreshServerInfo();
			}
		};
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!NetworkState.getInstance().isWifiEnabled(this)) {
			// without wifi the server can't run: stop it and clear its notification
			Context ctx = getApplicationContext();
			ctx.stopService(new Intent(ctx, ServerService.class));
			ServerService.cancelNotification(ctx);
		} else if (!ServerService.isRunning()) {
			// With Wi-Fi on but no running service, a leftover notification is cleared.
			ServerService.cancelNotification(getApplicationContext());
		}
		UiController.register(uiHandler);
		// attach this screen to a running service
		uiHandler.sendEmptyMessage(2);
		refreshServerInfo();
		// Paired with unregisterReceiver in onPause, so each resume registers it once again.
		registerReceiver(wifiReceiver, new IntentFilter("android.net.wifi.WIFI_STATE_CHANGED"));
	}

	@Override
	protected void onPause() {
		super.onPause();
		UiController.unregister(uiHandler);
		unregisterReceiver(wifiReceiver);
	}

	/** refreshes the server tab from the service and Wi-Fi state */
	public void refreshServerInfo() {
		// setServerState also hides progressBar, so a refresh ends any starting indicator.
		setServerState(ServerService.isRunning());
		// The tab may not be attached yet when onResume or the broadcast arrives.
		if (serverFragment != null && serverFragment.isAdded()) {
			serverFragment.updateUi();
		}
	}

	public void onServerStarting() {
		progressBar.setVisibility(View.VISIBLE);
	}

	public void setServerState(boolean running) {
		serverRunning = running;
		progressBar.setVisibility(View.INVISIBLE);
	}

	public void setStatusText(String text) {
		// Without an action bar the text is dropped.
		if (getSupportActionBar() != null) {
			getSupportActionBar().setSubtitle(text);
		}
	}

	public void showNotice(String title, String message) {
		new RoundCornerAlertDialogBuilder(this).setTitle(title).setMessage(message)
				.setPositiveButton(R.string.ok, null).create().show();
	}

	public void showWaitDialog() {
		progressBar.setVisibility(View.VISIBLE);
	}

	public void hideWaitDialog() {
		progressBar.setVisibility(View.INVISIBLE);
	}

	/**
	 * Posted callbacks can run after finish() or before the pager attaches the tab; both cases are
	 * dropped.
	 */
	private boolean serverTabShown() {
		return !isFinishing() && serverFragment != null && serverFragment.isAdded();
	}

	// ConnectionCallback: the service calls these from its threads, the UI work runs here.

	@Override
	public void showTip(final int id, final String sender, final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The check runs when the Runnable executes on the main thread, not when the
				// service calls.
				if (serverTabShown()) {
					serverFragment.addMessage(id, sender, message);
				}
			}
		});
	}

	@Override
	public void updateSendProgress(final IncomingPacket packet, final int count, final int start, final int end) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (serverTabShown()) {
					// An incoming packet's block progress goes to the tab's receive row.
					serverFragment.updateReceiveItem(packet, count, start, end);
				}
			}
		});
	}

	@Override
	public void updateSendSpeed(final IncomingPacket packet, final long offset, final long packetLength,
			final long speedRatio, final long allTime) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (serverTabShown()) {
					// Offset, length, speed and elapsed time of an incoming packet go to the
					// receive progress display.
					serverFragment.updateReceiveProgress(packet, offset, packetLength, speedRatio, allTime);
				}
			}
		});
	}

	@Override
	public void updateReceiveProgress(final OutgoingPacket packet, final int count, final int start, final int end) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (serverTabShown()) {
					// An outgoing packet's block progress goes to the tab's send row.
					serverFragment.updateSendItem(packet, count, start, end);
				}
			}
		});
	}

	@Override
	public void updateReceiveSpeed(final OutgoingPacket packet, final long offset, final long currLength,
			final long speedRatio, final long allTime) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (serverTabShown()) {
					// Offset, current length, speed and elapsed time of an outgoing packet go to
					// the send progress display.
					serverFragment.updateSendProgress(packet, offset, currLength, speedRatio, allTime);
				}
			}
		});
	}

	@Override
	public void addTransferItem(final ClientSession clientSession) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (serverTabShown()) {
					// A newly connected client session is added to the tab.
					serverFragment.onClientAdded(clientSession);
				}
			}
		});
	}

	/** the client has logged in with the access key: it becomes the one the tab talks to */
	@Override
	public void updateItem(final ClientSession session) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (serverTabShown()) {
					serverFragment.selectClient(session);
				}
			}
		});
	}

	@Override
	public void removeTransferItem(final ClientSession clientSession) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (serverTabShown()) {
					serverFragment.onClientRemoved(clientSession);
				}
			}
		});
	}

	@Override
	public void cancelItem(ClientSession session) {
		// Cancelling goes the same way as a removal, including the main-thread post and the
		// attached check.
		removeTransferItem(session);
	}

	@Override
	public void showToast(String tips) {
	}

	@Override
	public Context getContext() {
		// Returns the activity itself, not the application context.
		return this;
	}

	/** ViewPager adapter for the server and receive list tabs */
	class ServerPagerAdapter extends FragmentPagerAdapter implements IconPagerAdapter {

		public ServerPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int i) {
			// Position 0 is the server tab; any other is the receive list. Each fragment is
			// created once and kept in its field.
			if (i == 0) {
				if (serverFragment == null) {
					serverFragment = new ServerFragment();
				}
				return serverFragment;
			}
			if (receiveListener == null) {
				receiveListener = new ServerReceiveFragment();
			}
			return receiveListener;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// after a restore the pager hands back the fragments it kept
			Object fragment = super.instantiateItem(container, position);
			// After a restore getItem is not called for fragments the pager kept, so without this
			// the fields would stay null.
			if (position == 0) {
				serverFragment = (ServerFragment) fragment;
			} else {
				receiveListener = (ServerReceiveFragment) fragment;
			}
			return fragment;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return tabTitles[position];
		}

		@Override
		public int getCount() {
			// Two tabs, one per title.
			return tabTitles.length;
		}

		@Override
		public int getIconResId(int index) {
			// While the server runs, the server tab shows the alternative Wi-Fi icon, following
			// the last setServerState.
			if (serverRunning && index == 0) {
				return R.drawable.ab_network_wifi2;
			}
			return tabIcons[index];
		}
	}
}
