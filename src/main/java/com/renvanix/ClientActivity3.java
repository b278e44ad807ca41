/*
 * Hosts a two-tab pager, with a connection tab and a receive list tab, and serves as the
 * ClientCallback for the transfer code. Each callback is reposted with runOnUiThread and then
 * forwarded to the connection fragment, but only while the activity is not finishing and the
 * fragment is added. A ClientHandler is registered with UiController from onStart/onResume until
 * onPause/onStop. It turns numeric codes into changes to AppContextHolder's enabled flag, the
 * fragment's transfer buttons and the service's UI listener. A wifi-state receiver, active between
 * onResume and onPause, refreshes the connection fragment, and the menu lets the user pick and
 * save a download folder.
 */
package com.renvanix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.renvanix.core.AppContextHolder;
import com.renvanix.core.DownloadPath;
import com.renvanix.wifisend.WifiSendFragment;
import com.renvanix.wifisend.ServerItemListener;
import com.renvanix.message.IncomingPacket;
import com.renvanix.message.OutgoingPacket;
import com.renvanix.connection.ConnectThread;
import com.renvanix.ui.UiController;
import com.renvanix.ui.transfer.ClientCallback;
import com.viewpagerindicator.IconPagerAdapter;

import java.io.File;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.dialog.CmdBrowserDialog;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.customview.GalaxyMenuAppCompatActivity;
import org.test.flashtest.customview.SlidingTabLayout;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.mediascan.MediaScanUtil;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.NetworkState;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;

/** receive activity */
public class ClientActivity3 extends GalaxyMenuAppCompatActivity implements ClientCallback {
	
	private final String tag = "WifiSend";
	
	private Toolbar toolbar;
    private ViewPager viewPager;
    private SlidingTabLayout tabLayout;
    public String[] tabTitles;
    public int[] tabIcons;
    private ProgressBar progressBar;
	
    private ClientPagerAdapter pagerAdapter;
	public WifiSendFragment connectionFragment;
	public ServerItemListener receiveFragment;
	
	// UI handler
	private ClientHandler clientHandler;
	/** wifi activity on/off broadcast receiver */
	private BroadcastReceiver wifiReceiver;
	
	/**
	 * True when the last showErrorCode call had a non-empty hostname.
	 */
	private boolean hasTarget;
	
	/**
	 * Together with lastBackPressTime, this means the activity only closes on a second back press
	 * within 2000 ms.
	 */
	private boolean backPressedOnce = false;
	private long lastBackPressTime = 0;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// The theme is set before super.onCreate so it applies to the views that get inflated.
		if (AppSettings.getInstance().clickCount == 1) {
            setTheme(R.style.AppCompat_NoActionBar_Black900);
        }
		
		
		// Window features must be requested before content is added, so this comes before
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);  
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wifi_server_act3);
		setTitle(R.string.client);
		
		// Must run before initViews, because the pager adapter's getCount and getPageTitle read
		// tabTitles.
		initData();
		initViews();
		
		// The handler and receiver must exist before onStart and onResume register them.
		initReceiver();
		
	}
	
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater menuInflater = getMenuInflater();
	    menuInflater.inflate(R.menu.wt_mainactionbarmenu, menu);
	    return true;
    }


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;

		switch (item.getItemId()) {
		case R.id.menu_mediascanner: {
			MediaScanUtil.showScanDialog(ClientActivity3.this);
			break;
		}

		case R.id.menu_downloadfolder: {
			// Falls back to the default path when no folder has been chosen yet.
			String dirPath = DownloadPath.storagePath;
			if (TextUtils.isEmpty(dirPath)) {
				dirPath = DownloadPath.DEFAULT_PATH;
			}
			// A chosen path is saved only if it is an existing, writable directory. It is stored
			// both in DownloadPath.storagePath and under the same preference key used in
			// onActivityResult.
			CmdBrowserDialog.show(ClientActivity3.this, getString(R.string.fav_select_folder), dirPath, 4, "", new File("/"), false, new TaskWithExtras<String[]>() {
				// A null or empty array, or an empty first entry, is ignored; only the first path
				// is used.
				public void saveDownloadDir(String[] paths) {
                    if (paths != null && paths.length >= 1) {
                        if (StringUtils.isNotEmpty(paths[0])) {
                            File f = new File(paths[0]);
                            if (f.exists() && f.isDirectory() && f.canWrite()) {
                                DownloadPath.storagePath = paths[0];
                                
                                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ClientActivity3.this);
                                SharedPreferences.Editor editor = pref.edit();
                                editor.putString("pref_download_root_dir", paths[0]);
                                editor.apply();
                            }
                        }
                    }
                }

				@Override
				public void run(String[] t) {
					saveDownloadDir(t);
				}
			});
			break;
		}

		default:
			// Any other item is handled by the superclass, which decides the return value.
			ret = super.onOptionsItemSelected(item);
		}

		return ret;
	}


	private void initData() {
		// Index 0 is the connection tab and index 1 the receive list; this order must match
		// getItem and tabIcons.
		this.tabTitles = new String[] { getString(R.string.connection), getString(R.string.receive_list) };
		this.tabIcons = new int[] { R.drawable.ab_network_wifi, R.drawable.ab_download };
	}
	
	private void initViews() {
		this.toolbar = (Toolbar) findViewById(R.id.toolBar);
        toolbar.inflateMenu(R.menu.wt_mainactionbarmenu);
        setSupportActionBar(toolbar);
        initGalaxyMenu();

        // Initializing ViewPager
        this.viewPager = (ViewPager) findViewById(R.id.pager);

        // Initializing Tab Layout
        this.tabLayout = (SlidingTabLayout) findViewById(R.id.tabs);

        this.progressBar = (ProgressBar) findViewById(R.id.loadingBar);

        // Fragments come from getItem, which caches them in connectionFragment and
        // receiveFragment.
        this.pagerAdapter = new ClientPagerAdapter(getSupportFragmentManager());

        viewPager.setAdapter(this.pagerAdapter);
        tabLayout.setDistributeEvenly(true); // To make the Tabs Fixed set this true, This makes the tabs Space Evenly in Available width
        tabLayout.setViewPager(viewPager);
        tabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				// Position 1 is the receive list tab, so its contents are reloaded each time the
				// user switches to it.
				if (position == 1) {
					// refresh the receive list when its tab is shown
					if (receiveFragment != null && receiveFragment.isAdded()) {
						receiveFragment.refresh();
					}
				}
				
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
				
			}
		});
        
        setProgressBarIndeterminateVisibility(false);
	}
	
	/**
	 * The Handler has no Looper argument, so it binds to the thread running onCreate, which is the
	 * main thread, and its messages run on the UI thread.
	 */
	private void initReceiver() {
		// UI handler so we can send messages from anywhere
		clientHandler = new ClientHandler(this);
		// wifi network listener
		wifiReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Any change in wifi state only updates the connection fragment's display.
				refreshConnectionFragment();
			}
		};
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// With wifi off, the service is stopped and its notification removed; with wifi on but the
		// service not running, a leftover notification is cancelled.
		if (!NetworkState.getInstance().isWifiEnabled(this)) {
			// wifi has entered disabled state so stop service
			Context ctx = getApplicationContext();
			ctx.stopService(new Intent(ctx, ClientService.class));
			ClientService.cancelNotification(ctx);
		} else if (!ClientService.isRunning()) {
			ClientService.cancelNotification(getApplicationContext());
		}
		// register with ui controller
		UiController.register(clientHandler);
		// refresh the connection fragment state
		refreshConnectionFragment();
		// regsiter with wifi network changes so we can display if wifi is enabled or not
		registerReceiver(wifiReceiver, new IntentFilter("android.net.wifi.WIFI_STATE_CHANGED"));
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// register with ui controller
		UiController.register(clientHandler);
		// refresh the connection fragment state
		refreshConnectionFragment();
    }
	
	/**
	 * The wifi receiver is unregistered here because it is registered in onResume;
	 * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered, so
	 * the two must stay paired.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// unregister from ui listener
		UiController.unregister(clientHandler);
		// unregister with network state changes
		unregisterReceiver(wifiReceiver);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// unregister from ui listener
		UiController.unregister(clientHandler);
	}
	
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Any other key breaks the double-press sequence.
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			backPressedOnce = false;
		}
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	public void onBackPressed() {
		// Example: a press at 1000 ms shows the toast and sets the time to 1000; a second press at
		// 2500 closes, because 3000 > 2500; a second press at 3500 instead re-arms and shows the
		// toast again.
		if (backPressedOnce && (lastBackPressTime + 2000) > System.currentTimeMillis()) {
			try {
				super.onBackPressed();
			} catch (Exception e) {
				// When the superclass back handling throws, the error is logged only if the
				// animated setting is on, and the activity is finished anyway.
				if (AppSettings.getInstance().animated)
					ErrorLogger.log(e);
				finish();
			}
		} else {
			backPressedOnce = false;
		}

		if (!backPressedOnce) {
			backPressedOnce = true;
			ToastUtil.showToastResWithDuration(this, R.string.msg_pressed_backkey_close_wnd, Toast.LENGTH_SHORT);
			lastBackPressTime = System.currentTimeMillis();
		}
	}
	
	
	/** refresh the connection fragment if it has been added */
	private void refreshConnectionFragment() {
		// Skips the refresh while the fragment is missing or detached, for example before the
		// pager has created it.
		if (connectionFragment != null && connectionFragment.isAdded()) {
			connectionFragment.refreshState();
		}
	}
	
	public void setServiceRunning(boolean running) {
		
	}
	
	public void showLoading() {
		this.progressBar.setVisibility(View.VISIBLE);
	}

	public void hideLoading() {
		this.progressBar.setVisibility(View.INVISIBLE);
	}

	public void setConnectedHost(String hostname) {
		// addTransferItem passes an empty string here to clear the last host.
		AppContextHolder.setCurrentPath(hostname);
	}

	public void showMessageDialog(String title, String message) {
		RoundCornerAlertDialogBuilder builder = new RoundCornerAlertDialogBuilder(this);
		builder.setTitle(title).setMessage(message).setPositiveButton(R.string.ok, null).create().show();
	}

	public void checkStorageMounted() {
		// Shows a warning but does not block anything when external storage is not mounted.
		boolean storageMounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		if (!storageMounted) {
			ToastUtil.showToastResWithDuration(this, R.string.storage_warning, Toast.LENGTH_LONG);
		}
	}

	
	@Override
	public void showTip(final int id, final String title, final String message) {
		// runOnUiThread runs the task at once when already on the UI thread and posts it
		// otherwise, so transfer threads can call this directly.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) {
					// report error to connection fragment
					if (connectionFragment != null && connectionFragment.isAdded()) {
						connectionFragment.addMessage(id, title, message);
					}
				}
			}
		});
	}
	
	@Override
	public void updateReceiveProgress(final OutgoingPacket packet, final int index, final int size, final int total) {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) {
					// report progress to connection fragment
					if (connectionFragment != null && connectionFragment.isAdded()) {
						connectionFragment.onUploadProgress(packet, index, size, total);
					}
				}
			}
		});
	}
	
	
	@Override
	public void updateSendProgress(final IncomingPacket packet, final int index, final int size, final int total) {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) {
					// report progress to connection fragment
					if (connectionFragment != null && connectionFragment.isAdded()) {
						connectionFragment.onDownloadProgress(packet, index, size, total);
					}
				}
			}
		});
	}
	
	@Override
	public void updateReceiveSpeed(final OutgoingPacket packet, final long bytesRead, final long bytesTotal, final long bytesPerSec, final long timeLeft) {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) {
					// report progress to connection fragment
					if (connectionFragment != null && connectionFragment.isAdded()) {
						connectionFragment.onUploadBytes(packet, bytesRead, bytesTotal, bytesPerSec, timeLeft);
					}
				}
			}
		});
	}

	@Override
	public void updateSendSpeed(final IncomingPacket packet, final long bytesRead, final long bytesTotal, final long bytesPerSec, final long timeLeft) {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) {
					// report progress to connection fragment
					if (connectionFragment != null && connectionFragment.isAdded()) {
						connectionFragment.onDownloadBytes(packet, bytesRead, bytesTotal, bytesPerSec, timeLeft);
					}
				}
			}
		});
	}
	
	
	@Override
	public void showToast(String message) {
	}
	
	@Override
	public void addTransferItem(final ConnectThread connectThread) {
		// The connectThread argument is not read; the host is cleared and code 8 is broadcast, the
		// code ClientHandler handles by disabling the transfer buttons.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) {
					// reset the last connected hostname
					setConnectedHost("");
					UiController.broadcastMessage(8);
				}
			}
		});
	}

	@Override
	public void showDialog(final String title, final String hostname, final String message) {
		// Code 7 is broadcast before the tip; ClientHandler handles it by re-enabling the transfer
		// buttons.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) {
					// update the last connect hostname
					setConnectedHost(hostname);
					// update the UI state to reflect this change
					UiController.broadcastMessage(7);
					// finally show the user the message
					showTip(-1, title, message);
				}
			}
		});
	}
	
	
	@Override
	public void showErrorCode(final String hostname, final int port) {
		// An empty hostname only clears hasTarget and sends no status update.
		if (!TextUtils.isEmpty(hostname)) {
			hasTarget = true;
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!isFinishing() && connectionFragment != null && connectionFragment.isAdded()) {
						connectionFragment.onStatusUpdate(hostname, port);
					}
				}
			});
		} else {
			hasTarget = false;
		}
	}


	@Override
	public Context getContext() {
		return this;
	}


	@Override
	public void closeView() {

	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The folder chosen with request code 1 is checked and saved under the same preference key
		// as the menu folder picker.
		if (resultCode == RESULT_OK) {
			// get extras & path
			switch (requestCode) {
			case 1:
				String dirPath = data.getExtras().getString("DIRPATH");
				File f = new File(dirPath);
				if (f.exists() && f.isDirectory() && f.canWrite()) {
					DownloadPath.storagePath = dirPath;
					
					SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
					SharedPreferences.Editor editor = pref.edit();
					editor.putString("pref_download_root_dir", dirPath);
					editor.apply();
				}
				break;
			}
		}
	}
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The locale override is reapplied after a configuration change.
		FileIntentHelper.applyLocaleOverride((ContextWrapper) this);
	}
	

	/** ViewPager adapter for the connection and receive list tabs */
	class ClientPagerAdapter extends FragmentPagerAdapter implements IconPagerAdapter {

		public ClientPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			return super.instantiateItem(container, position);
		}

		@Override
		public Fragment getItem(int i) {
			// Fragments are created on demand and kept in activity fields so callbacks can reach
			// them; any index other than 0 or 1 returns null, but getCount only allows those two.
			Fragment fragment = null;
			if (i == 0) {
				if (connectionFragment == null) {
					connectionFragment = new WifiSendFragment();
				}
				fragment = connectionFragment;
			} else if (i == 1) {
				if (receiveFragment == null) {
					receiveFragment = new ServerItemListener();
				}
				fragment = receiveFragment;
			}
			return fragment;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object obj) {
			super.destroyItem(container, position, obj);
			// The cached field is cleared so callbacks stop targeting a destroyed fragment and
			// getItem creates a new one.
			if (position == 0) {
				connectionFragment = null;
			} else if (position == 1) {
				receiveFragment = null;
			}
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return tabTitles[position];
		}

		@Override
		public int getCount() {
			return tabTitles.length;
		}

		@Override
		public int getIconResId(int index) {
			// While AppContextHolder is enabled, tab 0 shows the alternate wifi icon; every other
			// case uses tabIcons.
			if (AppContextHolder.isEnabled()) {
				if (index == 0) {
					return R.drawable.ab_network_wifi2;
				}
			}
			return tabIcons[index];
		}
    }
	
	
	/** handler so that threads from service can update the UI thread */
	static class ClientHandler extends Handler {
		/**
		 * Holds a strong reference to the activity, so the handler only reaches a live activity
		 * while it is registered with UiController.
		 */
		ClientActivity3 activity;
		public ClientHandler(ClientActivity3 activity) {
			this.activity = activity;
		}
		
		@Override
		public void handleMessage(Message msg) {
			if (activity.isFinishing())
				return;
			
			try {
				// Codes 6, 4 and 8 clear the enabled flag, and 7 sets it; code 2 attaches this
				// activity as the service's UI listener and 4 detaches it; 0 triggers a refresh.
				switch (msg.what) {
					case 6:
						AppContextHolder.setEnabled(false);
						activity.setServiceRunning(false);
						break;
					case 7:
						AppContextHolder.setEnabled(true);
						activity.setServiceRunning(true);
						activity.connectionFragment.enableTransferButtons();
						activity.setProgressBarIndeterminateVisibility(false);
						break;
					case 8:
						AppContextHolder.setEnabled(false);
						activity.setServiceRunning(false);
						activity.connectionFragment.disableTransferButtons();
						break;
					case 0:
						// remove any previous message, so we update to the current one
						removeMessages(0);
						activity.refreshConnectionFragment();
						break;
					case 4:
						if (ClientService.getInstance() != null) {
							ClientService.getInstance().setUiListener((ClientCallback) null);
						}
						AppContextHolder.setEnabled(false);
						activity.setServiceRunning(false);
						break;
					case 2:
						if (ClientService.getInstance() != null) {
							ClientService.getInstance().setUiListener((ClientCallback) activity);
						}
						break;
				}
			} catch (Exception e) {
				// Any exception from a case, such as a null connectionFragment in codes 7 or 8, is
				// logged and the message is dropped.
				ErrorLogger.log(e);
			}
		}
	}
}
