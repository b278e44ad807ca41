/*
 * Shows a list of device facts gathered by DeviceInfo, and some rows open a details dialog.
 * onCreate wires the views and the adapter, onResume starts one LoadInfoTask and registers a
 * battery receiver, and onPause unregisters that receiver. The task collects data in the
 * background and then turns the helper's Bundle into InfoItem rows for InfoAdapter. Battery facts
 * arrive separately through ACTION_BATTERY_CHANGED broadcasts into the shared infoValues table,
 * which both the list build and the battery details read. A row tap opens a dialog built from
 * stored keys, while the refresh menu item or a swipe restarts loading through reloadIfNeeded.
 */
package org.test.flashtest.systeminfo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.os.BatteryManager;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Hashtable;

import org.sellatec.app.PackageUtils;
import org.dalvero.zippertools.R;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.dialog.DialogItem;
import org.test.flashtest.customview.CircleButton;
import org.test.flashtest.customview.GalaxyMenuAppCompatActivity;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.NetworkState;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.ViewUtil;

/**
 * Acts as its own swipe-refresh listener (onRefresh) and list click listener (onItemClick), so
 * both gestures are handled by methods of this activity.
 */
public class SystemInfoAct extends GalaxyMenuAppCompatActivity implements SwipeRefreshLayout.OnRefreshListener,
        AdapterView.OnItemClickListener {
    private Toolbar toolbar;
    private SwipeRefreshLayout refreshLayout;
    private ListView listView;
    private ProgressBar progressBar;
    private CircleButton fab;
    /**
     * Backs listView; it stays empty until LoadInfoTask.onPostExecute hands it a row list.
     */
    private InfoAdapter adapter;
    /**
     * Created in onCreate and used by the battery receiver, the load task and every details branch
     * of onItemClick; the receiver and onItemClick skip their work while it is null.
     */
    private DeviceInfo infoHelper;
    private LayoutInflater inflater;
    /**
     * Battery facts keyed by fixed English labels ("Battery", "Level", "Health", "Status",
     * "Technology", "Voltage", "Temperature", "Plugged"). The receiver writes them and
     * onPostExecute and the battery details read them. Hashtable rejects null values, so every
     * value written here is a non-null string.
     */
    private Hashtable<String, String> infoValues;
    /**
     * Holds the running or last load; onResume only starts a new task while this is null, so
     * resuming during a load does not start a second one.
     */
    private LoadInfoTask loadTask = null;
    /**
     * Set by onPostExecute; onResume skips loading once it is true, and reloadIfNeeded only
     * reloads when it is true, so a swipe during an active load is ignored.
     */
    private boolean dataLoaded = false;
    /**
     * Created lazily by ensureDetailDialog and reused for every details view opened through
     * showDetails.
     */
    private SystemDetailDialog deatilDialog;
    /**
     * No-op callback passed to the details dialog; it is created once together with the dialog.
     */
    private TaskWithExtras<Integer> dialogCallback;

    /**
     * Fills infoValues from each battery broadcast. Because ACTION_BATTERY_CHANGED is a sticky
     * broadcast, registering in onResume delivers the current state at once, so values exist soon
     * after the screen appears.
     */
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            if (infoHelper != null) {
                try {
                    String action = intent.getAction();
                    if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {

                        // Level is relative to scale, and the missing-extra defaults (0 of 100)
                        // give "0%".
                        int level = intent.getIntExtra("level", 0);
                        int scale = intent.getIntExtra("scale", 100);
                        // Integer percentage, for example level 45 with scale 50 gives 4500 / 50 =
                        // 90, so "90%". A zero scale would throw ArithmeticException, and the
                        // catch at the bottom would log it.
                        String status = String.valueOf((level * 100) / scale) + "%";
                        int value = intent.getIntExtra("health", BatteryManager.BATTERY_HEALTH_UNKNOWN);
                        // Health starts as "unknown"; codes outside the five listed cases leave it
                        // that way.
                        String healthStr = getString(R.string.unknown);
                        switch (value) {
                            case BatteryManager.BATTERY_HEALTH_GOOD:
                                healthStr = getString(R.string.good);
                                break;
                            case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                                healthStr = getString(R.string.over_heat);
                                break;
                            case BatteryManager.BATTERY_HEALTH_DEAD:
                                healthStr = getString(R.string.dead);
                                break;
                            case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                                healthStr = getString(R.string.over_voltage);
                                break;
                            case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                                healthStr = getString(R.string.failure);
                                break;
                        }
                        // Combined summary such as "Good (90%)", used as the Battery row text when
                        // the list is built. Level and Health are also stored separately for the
                        // details dialog.
                        infoValues.put("Battery", healthStr + " (" + status + ")");
                        infoValues.put("Level", status);
                        infoValues.put("Health", healthStr);

                        // Same pattern as health: the status code maps to a localized word, and
                        // unlisted codes stay "unknown".
                        value = intent.getIntExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN);
                        String statusStr = context.getString(R.string.unknown);
                        switch (value) {
                            case BatteryManager.BATTERY_STATUS_CHARGING:
                                statusStr = getString(R.string.charging);
                                break;
                            case BatteryManager.BATTERY_STATUS_DISCHARGING:
                                statusStr = getString(R.string.discharging);
                                break;
                            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                                statusStr = getString(R.string.not_charging);
                                break;
                            case BatteryManager.BATTERY_STATUS_FULL:
                                statusStr = getString(R.string.full);
                                break;
                        }
                        infoValues.put("Status", statusStr);
                        String technology = intent.getStringExtra("technology");
                        // A missing or blank technology extra is replaced with the localized
                        // "unknown" text, so put() always gets a non-null value.
                        technology = StringUtils.defaultIfBlank(technology, getString(R.string.unknown));
                        infoValues.put("Technology", technology);

                        // The voltage extra is taken as millivolts and printed unchanged, for
                        // example 4123 becomes "4123mV".
                        String voltage = String.valueOf(intent.getIntExtra("voltage", 0)) + "mV";
                        infoValues.put("Voltage", voltage);

                        // temperature is reported in tenths of a degree Celsius
                        int temp = intent.getIntExtra("temperature", 0);
                        // Splits tenths of a degree into whole and fractional parts, for example
                        // 253 gives 25 and 3, so "25.3".
                        int temperatureIntCelsius = temp / 10;
                        int temperatureFloatCelsius = temp - (temperatureIntCelsius * 10);
                        String degreeC = Integer.toString(temperatureIntCelsius) + "."
                                + Integer.toString(temperatureFloatCelsius);
                        // Fahrenheit is computed in hundredths without floating point: temp * 18
                        // equals hundredths of a degree above 32, because tenths * 1.8 * 10 =
                        // tenths * 18. For 253: 4554 / 100 = 45, remainder 54, plus 32 gives
                        // "77.54".
                        int temperatureIntFahrenheit = (temp * 18) / 100;
                        int temperatureFloatFahrenheit = (temp * 18) - (temperatureIntFahrenheit * 100);
                        temperatureIntFahrenheit += 32;
                        // A fractional part below 10 gets a leading zero so it reads as
                        // hundredths, for example temp 256 gives 4608, so 46 with remainder 8,
                        // printed "78.08".
                        String degreeF = Integer.toString(temperatureIntFahrenheit) + "."
                                + (temperatureFloatFahrenheit >= 0 && temperatureFloatFahrenheit < 10 ? "0" : "")
                                + Integer.toString(temperatureFloatFahrenheit);
                        String temp2 = degreeC + "\u00B0" + "C" + " / " + degreeF + "\u00B0" + "F";
                        infoValues.put("Temperature", temp2);
                        // A plugged value of 0 means no power source. AC and USB are bit flags, so
                        // both together equal their OR ("AC USB"). Any other value keeps the
                        // localized "unknown" text.
                        int plugValue = intent.getIntExtra("plugged", 0);
                        String plugType = context.getString(R.string.unknown);
                        switch (plugValue) {
                            case 0:
                                plugType = getString(R.string.unplugged);
                                break;
                            case BatteryManager.BATTERY_PLUGGED_AC:
                                plugType = "AC";
                                break;
                            case BatteryManager.BATTERY_PLUGGED_USB:
                                plugType = "USB";
                                break;
                            case BatteryManager.BATTERY_PLUGGED_AC | BatteryManager.BATTERY_PLUGGED_USB:
                                plugType = "AC USB";
                                break;
                        }
                        infoValues.put("Plugged", plugType);
                    }
                } catch (Exception e) {
                    // Any failure while parsing one broadcast is logged and dropped. Values
                    // already stored from earlier broadcasts stay in infoValues.
                    ErrorLogger.log(e);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below, or every lookup returns null.
        setContentView(R.layout.system_act);

        toolbar = (Toolbar) findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.sysinfo_system_information);
        // Runs after setSupportActionBar so the galaxy menu is set up on an existing action bar.
        initGalaxyMenu();

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshView);
        listView = (ListView) findViewById(R.id.list);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        fab = (org.test.flashtest.customview.CircleButton) findViewById(R.id.fab);
        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        // The adapter is attached empty; getCount returns 0 until setItems is called.
        adapter = new InfoAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setDrawSelectorOnTop(true);
        listView.setItemsCanFocus(false);

        refreshLayout.setOnRefreshListener(this);

        // Created before onResume registers the receiver, so the receiver always has a table to
        // write into.
        infoValues = new Hashtable<String, String>();
        infoHelper = new DeviceInfo(this);

        // The floating button only sends a menu key event, which opens the same options menu built
        // in onCreateOptionsMenu.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtil.sendMenuKeyEvent(SystemInfoAct.this);
            }
        });
        // Ad setup is wrapped in a Throwable catch so that any failure there, including errors,
        // cannot abort onCreate.
        try {
            loadAds();
        } catch (Throwable e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loads only on the first resume, or after a task that never finished; a completed load is
        // kept across pause and resume.
        if (!dataLoaded) {
            if (loadTask == null) {
                loadTask = new LoadInfoTask();
                loadTask.startTask((Void) null);
            }
        }
        // Registered on every resume and paired with the unregister in onPause, so the receiver is
        // active only while the screen is in the foreground.
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Must match the registration in onResume; unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        unregisterReceiver(batteryReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (loadTask != null) {
                // The flag set by requestCancel is checked in doInBackground and onPostExecute,
                // and cancel(true) also cancels the task itself. The field is cleared so no later
                // callback reuses the task.
                loadTask.requestCancel();
                loadTask.cancel(true);
                loadTask = null;
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids 103, 106 and 112 are the values matched in onOptionsItemSelected.
        menu.add(0, 103, 0, R.string.refresh).setIcon(android.R.drawable.ic_menu_rotate);
        // The usage-stats item is added only when the settings activity resolves to an intent on
        // this device.
        if (PackageUtils.getActivityIntent(getPackageManager(), "com.android.settings.UsageStats") != null) {
            menu.add(0, 106, 0, R.string.usage_stats).setIcon(android.R.drawable.ic_menu_recent_history);
        }

        // Same check for the battery-usage screen, so item 112 never appears without a target
        // intent.
        if (PackageUtils.getActivityIntent(getPackageManager(), "com.android.settings.fuelgauge.PowerUsageSummary") != null) {
            menu.add(0, 112, 0, R.string.battery_use_stats).setIcon(android.R.drawable.ic_menu_info_details);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true for the three known ids; other items return false so the framework or
        // superclass can handle them.
        boolean processed = true;
        if (item.getItemId() == 106) {
            Intent intent = PackageUtils.getActivityIntent(getPackageManager(), "com.android.settings.UsageStats");
            if (intent != null) {
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    // The exception is logged only when the app's animate setting is on, but a
                    // toast is shown whenever the exception carries a message.
                    if (AppSettings.getInstance().animate) {
                        ErrorLogger.log(e);
                    }
                    if (e.getMessage() != null)
                        ToastUtil.showToastWithDuration(SystemInfoAct.this, e.getMessage(), Toast.LENGTH_SHORT);
                }
            }
        } else if (item.getItemId() == 112) {
            Intent intent = PackageUtils.getActivityIntent(getPackageManager(), "com.android.settings.fuelgauge.PowerUsageSummary");
            if (intent != null) {
                // Unlike the usage-stats branch, this launch has no try/catch of its own.
                startActivity(intent);
            }
        } else if (item.getItemId() == 103) {
            // Refresh from the menu returns true even when reloadIfNeeded declines because a load
            // is still running.
            reloadIfNeeded();
        } else {
            processed = false;
        }
        return processed;
    }

    /**
     * Runs DeviceInfo.collectDeviceInfo off the UI thread, then builds the list rows in
     * onPostExecute. The cancel flag lets callers stop it even before the task's own cancellation
     * takes effect.
     */
    private class LoadInfoTask extends CommonTask<Void, Void, Void> {
        private String[] keys;
        private boolean cancel;

        public LoadInfoTask() {
            // The order of this array is the order of rows in the list. Keys missing from the
            // bundle are skipped, except "Features" and "Battery", which get a row anyway in
            // onPostExecute.
            this.keys = new String[]{"CPU", "RAM memory", "sd card", "sd card2",
                    "internal memory", "A2SD storage", "System storage",
                    "System cache", "Build ID", "Screen", "Network",
                    "Sensor", "Battery", "Android platform version", "Touch",
                    "Navigation", "OpenGLES version", "camera picture size",
                    "camera preview size", "Features"};
            this.cancel = false;
        }

        public void requestCancel() {
            this.cancel = true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(final Void... params) {
            // Checking the flag before and after the long collect call means a cancel requested at
            // either point marks the task cancelled.
            if (cancel) {
                cancel(true);
            } else {
                try {
                    infoHelper.collectDeviceInfo();
                } catch (Exception e) {
                    ErrorLogger.log(e);
                } catch (Error e) {
                    ErrorLogger.log(e);
                }
                if (cancel)
                    cancel(true);
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(final Void result) {
            // Rows are rebuilt only for a load that was not cancelled. The code after this block
            // runs either way, so the spinner and refresh indicator are cleared even then.
            if (!cancel && !isCancelled()) {
                Bundle data = infoHelper.getBundle();
                ArrayList<InfoItem> list = new ArrayList<InfoItem>();
                for (int i = 0; i < keys.length; i++) {
                    if (data.containsKey(keys[i])) {
                        String title = "";
                        // Rows with an arrow are ones that onItemClick can expand into a details
                        // view.
                        boolean show_arrow = false;
                        if (keys[i].equals("RAM memory")) {
                            title = getString(R.string.ram_memory);
                            show_arrow = true;
                        } else if (keys[i].equals("sd card")) {
                            title = getString(R.string.external_stroage);
                            // With the korean2 setting on, the "sd card" row uses the
                            // internal-sdcard title and "sd card2" takes the plain
                            // external-storage title.
                            if (AppSettings.getInstance().korean2) {
                                title = getString(R.string.internal_sdcard);
                            }
                        } else if (keys[i].equals("sd card2")) {
                            title = getString(R.string.external_stroage2);
                            show_arrow = true;
                            if (AppSettings.getInstance().korean2) {
                                title = getString(R.string.external_stroage);
                                show_arrow = true;
                            }
                        } else if (keys[i].equals("internal memory")) {
                            title = getString(R.string.internal_stroage);
                        } else if (keys[i].equals("A2SD storage")) {
                            title = getString(R.string.a2sd_stroage);
                        } else if (keys[i].equals("System storage")) {
                            title = getString(R.string.system_storage);
                        } else if (keys[i].equals("System cache")) {
                            title = getString(R.string.system_cache);
                        } else if (keys[i].equals("Build ID")) {
                            title = getString(R.string.build_id);
                            show_arrow = true;
                        } else if (keys[i].equals("Network")) {
                            title = getString(R.string.network);
                            show_arrow = true;
                        } else if (keys[i].equals("Sensor")) {
                            title = keys[i];
                            show_arrow = true;
                        } else if (keys[i].equals("CPU")) {
                            title = keys[i];
                            show_arrow = true;
                        } else if (keys[i].equals("Screen")) {
                            title = getString(R.string.screen);
                            show_arrow = true;
                        } else {
                            title = keys[i];
                        }
                        // The value goes through toString because bundle entries are not always
                        // strings. Only keys present in the bundle reach this line, so get()
                        // returns a value.
                        list.add(new InfoItem(keys[i], title, data.get(keys[i]).toString(), show_arrow));
                    } else if (keys[i].equals("Features")) {
                        list.add(new InfoItem(keys[i], keys[i], "", true));
                    } else if (keys[i].equals("Battery")) {
                        String s = infoValues.get("Battery");
                        if (s == null)
                            s = "";
                        list.add(new InfoItem(keys[i], getString(R.string.battery), s, true));
                    }
                }
                adapter.setItems(list);
                adapter.notifyDataSetChanged();
            }
            // Marks loading as finished even when the rows were not rebuilt, which re-enables
            // reloadIfNeeded.
            dataLoaded = true;
            progressBar.setVisibility(View.GONE);
            if (refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            // Repaints the list unless cancellation was requested.
            if (!cancel) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Simple row adapter over a list of InfoItem. Out-of-range or null positions yield no item
     * instead of throwing.
     */
    private class InfoAdapter extends BaseAdapter {
        /**
         * These view fields are reassigned on every getView call, so they only refer to the row
         * currently being bound.
         */
        private TextView label;
        private TextView content;
        private ImageView arrowView;
        private ArrayList<InfoItem> items;

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        public InfoItem getItemAt(int position) {
            return items != null && position >= 0 && position < items.size() ? items.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id; items have no stable identity across reloads.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout itemView = null;
            // Reuses a recycled row when the list offers one and inflates a new one otherwise.
            // There is no view holder, so the three findViewById calls run for every bind.
            if (convertView == null) {
                itemView = (LinearLayout) inflater.inflate(R.layout.system_list_item, parent, false);
            } else {
                itemView = (LinearLayout) convertView;
            }
            label = (TextView) itemView.findViewById(R.id.label);
            content = (TextView) itemView.findViewById(R.id.content);
            arrowView = (ImageView) itemView.findViewById(R.id.rightarrow);

            InfoItem item = getItemAt(position);
            if (item != null) {
                label.setText(item.title);
                content.setText(item.value);
                if (item.showArrow) {
                    arrowView.setVisibility(View.VISIBLE);
                } else {
                    arrowView.setVisibility(View.GONE);
                }
            } else {
                // A missing item leaves the recycled row's old texts in place and only hides the
                // arrow.
                arrowView.setVisibility(View.GONE);
            }
            return itemView;
        }

        public void setItems(final ArrayList<InfoItem> values) {
            // The given list is stored by reference, so later changes to it show up after the next
            // notify.
            items = values;
            notifyDataSetChanged();
        }
    }

    /**
     * One list row: key is the stable English bundle key that onItemClick matches on, title is the
     * displayed label, value is the displayed text and showArrow controls the arrow icon.
     */
    private class InfoItem {
        public String key;
        public String title;
        public String value;
        public boolean showArrow;

        public InfoItem(final String k, final String t, final String v, final boolean a) {
            key = k;
            title = t;
            value = v;
            showArrow = a;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps outside the item range, or before the helper exists, do nothing.
        InfoItem item = adapter.getItemAt(position);
        if (item == null || infoHelper == null) {
            return;
        }
        Bundle data = infoHelper.getBundle();
        // Each branch turns a fixed key list into "label\nvalue" entries and skips keys the bundle
        // lacks, so the dialog can show fewer entries or even none.
        if ("Build ID".equals(item.key)) {
            String[] keys = new String[]{"Build version", "Build name", "Build device",
                    "Build board", "Build manufacturer", "Build brand",
                    "Build model", "Build type", "Build fingerprint"};
            ArrayList<String> list = new ArrayList<String>();
            for (int i = 0; i < keys.length; i++) {
                StringBuilder sb = new StringBuilder();
                String key = keys[i];
                if (data.containsKey(key)) {
                    sb.append(key).append("\n");
                    // Unlike the other branches, this one reads the values with getString.
                    sb.append(data.getString(key));
                    list.add(sb.toString());
                }
            }
            showDetails(list.toArray(new String[list.size()]));
        } else if ("Screen".equals(item.key)) {
            String[] keys = new String[]{"Screen width", "Screen height", "Screen size",
                    "Screen density", "Screen density bucket", "Xdpi", "Ydpi"};
            ArrayList<String> list = new ArrayList<String>();
            for (int i = 0; i < keys.length; i++) {
                StringBuilder sb = new StringBuilder();
                String key = keys[i];
                if (data.containsKey(key)) {
                    sb.append(key).append("\n");
                    sb.append(data.get(key).toString());
                    list.add(sb.toString());
                }
            }
            showDetails(list.toArray(new String[list.size()]));
        } else if ("Features".equals(item.key)) {
            // Only shown when the helper stored "Features details"; the single entry uses the row
            // title, "Features", as its heading.
            if (data.get("Features details") != null) {
                ArrayList<String> list = new ArrayList<String>();
                StringBuilder sb = new StringBuilder();
                sb.append(item.title).append("\n");
                sb.append(data.get("Features details").toString());
                list.add(sb.toString());
                showDetails(list.toArray(new String[list.size()]));
            }
        } else if ("Network".equals(item.key)) {
            String[] keys = new String[]{"Network type", "Extra Info", "Roaming State",
                    "Network address", "Wifi State"};
            ArrayList<String> list = new ArrayList<String>();
            for (int i = 0; i < keys.length; i++) {
                StringBuilder sb = new StringBuilder();
                String key = keys[i];
                if (data.containsKey(key)) {
                    // Three network keys get localized labels; "Extra Info" and "Roaming State"
                    // keep their English key as the label.
                    String key2 = key;
                    if (key.equals("Network address")) {
                        key2 = getString(R.string.local_address);
                    } else if (key.equals("Network type")) {
                        key2 = getString(R.string.network_type);
                    } else if (key.equals("Wifi State")) {
                        key2 = getString(R.string.wifi_state);
                    }
                    sb.append(key2).append("\n");
                    sb.append(data.get(key).toString());
                    list.add(sb.toString());
                }
            }
            showDetails(list.toArray(new String[list.size()]));
        } else if ("Sensor".equals(item.key)) {
            // The sensor list comes directly from the helper instead of the bundle, so the dialog
            // opens only when there is at least one sensor.
            if (infoHelper.getSensors() != null && infoHelper.getSensors().size() > 0) {
                ArrayList<String> list = new ArrayList<String>();
                for (int i = 0; i < infoHelper.getSensors().size(); i++) {
                    StringBuilder sb = new StringBuilder();
                    Sensor sensor = infoHelper.getSensors().get(i);
                    // Blank sensor names and vendors are shown as the localized "unknown";
                    // version, power, resolution and maximum range are formatted through the
                    // sensor_msg string resource.
                    sb.append(TextUtils.isEmpty(sensor.getName()) ? getString(R.string.unknown) : sensor.getName())
                            .append("\n");
                    sb.append(
                            getString(R.string.sensor_msg,
                                    TextUtils.isEmpty(sensor.getVendor()) ? getString(R.string.unknown)
                                            : sensor.getVendor(), sensor.getVersion(), sensor.getPower(),
                                    sensor.getResolution(), sensor.getMaximumRange()));
                    list.add(sb.toString());
                }
                showDetails(list.toArray(new String[list.size()]));
            }
        } else if ("CPU".equals(item.key)) {
            String[] keys = new String[]{"Model", "Current Frequency", "CPU Frequency Range",
                    "Scaling Range", "Scaling Governor"};
            // Collects CPU details again on each tap, before the keys are looked up in data.
            infoHelper.collectCpu(this);
            ArrayList<String> list = new ArrayList<String>();
            for (int i = 0; i < keys.length; i++) {
                StringBuilder sb = new StringBuilder();
                String key = keys[i];
                if (data.containsKey(key)) {
                    String key2 = key;
                    if (key.equals("Model")) {
                        key2 = getString(R.string.model);
                    } else if (key.equals("Current Frequency")) {
                        key2 = getString(R.string.cur_freq);
                    } else if (key.equals("CPU Frequency Range")) {
                        key2 = getString(R.string.cpu_freq_range);
                    } else if (key.equals("Scaling Range")) {
                        key2 = getString(R.string.scaling_range);
                    } else if (key.equals("Scaling Governor")) {
                        key2 = getString(R.string.scaling_governor);
                    }
                    sb.append(key2).append("\n");
                    sb.append(data.get(key).toString());
                    list.add(sb.toString());
                }
            }
            // CPU details open in their own CpuFrequencyDialog rather than the shared detail
            // dialog.
            CpuFrequencyDialog dialog = new CpuFrequencyDialog();
            dialog.show(SystemInfoAct.this, list.toArray(new String[list.size()]));
        } else if ("Battery".equals(item.key)) {
            String[] keys = new String[]{"Level", "Health", "Status", "Technology", "Voltage", "Temperature", "Plugged"};
            ArrayList<String> list = new ArrayList<String>();
            for (int i = 0; i < keys.length; i++) {
                StringBuilder sb = new StringBuilder();
                String key = keys[i];
                // Battery details read infoValues, kept current by the receiver, instead of the
                // bundle. The English key is used as the label.
                if (infoValues.containsKey(key)) {
                    sb.append(key).append("\n");
                    sb.append(infoValues.get(key).toString());
                    list.add(sb.toString());
                }
            }
            showDetails(list.toArray(new String[list.size()]));
        } else if ("RAM memory".equals(item.key)) {
            String[] keys = new String[]{"Total", "Free", "Idle",
                    "Threshold", "Buffers", "Cached",
                    "Swap Total", "Swap Free"};
            // Memory figures are collected again on each tap before the keys are read.
            infoHelper.collectMemInfo(this);
            ArrayList<String> list = new ArrayList<String>();
            for (int i = 0; i < keys.length; i++) {
                StringBuilder sb = new StringBuilder();
                String key = keys[i];
                if (data.containsKey(key)) {
                    sb.append(key).append("\n");
                    sb.append(data.get(key).toString());
                    list.add(sb.toString());
                }
            }
            showDetails(list.toArray(new String[list.size()]));
        } else if ("sd card2".equals(item.key)) {
            String[] keys = new String[]{"sd card2 path"};
            // Parallel to keys by index: strs[i] is the label shown for keys[i], so "sd card2
            // path" is shown as "Path".
            String[] strs = new String[]{"Path"};
            ArrayList<String> list = new ArrayList<String>();
            for (int i = 0; i < keys.length; i++) {
                StringBuilder sb = new StringBuilder();
                String key = keys[i];
                if (data.containsKey(key)) {
                    sb.append(strs[i]).append("\n");
                    sb.append(data.get(key).toString());
                    list.add(sb.toString());
                }
            }
            showDetails(list.toArray(new String[list.size()]));
        }

    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the app's locale override after a configuration change, which would otherwise
        // restore the system locale to this context.
        FileIntentHelper.applyLocaleOverride((ContextWrapper) this);
    }

    /**
     * Opens the shared detail dialog with one plain DialogItem per string. An empty array still
     * opens the dialog with no entries.
     */
    public void showDetails(String[] strs) {
        ensureDetailDialog();
        ArrayList<DialogItem> list = new ArrayList<DialogItem>();
        for (int i = 0; i < strs.length; i++) {
            DialogItem item = new DialogItem(strs[i], 0, null, null);
            list.add(item);
        }
        // Callback, items, tag and scroll position are reset on every call because the dialog
        // instance is reused; without this a previous view's tag or scroll offset would carry
        // over.
        deatilDialog.setCallback(dialogCallback);
        deatilDialog.setItems(list);
        deatilDialog.setTag(null);
        deatilDialog.scrollToTop();
        deatilDialog.show();
    }

    @Override
    public void onRefresh() {
        // When no reload starts (a load is already running), the swipe indicator is stopped here;
        // otherwise onPostExecute stops it.
        if (!reloadIfNeeded()) {
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Restarts loading only after a finished load and returns whether a new task was started.
     */
    private boolean reloadIfNeeded() {
        boolean doReload = false;
        if (dataLoaded) {
            try {
                // Cleared first so that onResume and a second refresh do not start another load
                // while this one runs.
                dataLoaded = false;
                if (loadTask != null) {
                    loadTask.requestCancel();
                    loadTask.cancel(true);
                }
                // Helper data is cleared after the old task is cancelled and before the new one
                // starts, so the new task collects from an empty state.
                infoHelper.clearInfo();
                loadTask = new LoadInfoTask();
                loadTask.startTask((Void) null);
                // Set only if every step succeeded; an exception leaves it false, so onRefresh
                // stops the indicator.
                doReload = true;
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
        return doReload;
    }

    private void ensureDetailDialog() {
        // The dialog and its callback are created once and kept for the activity's lifetime.
        if (deatilDialog == null) {
            if (dialogCallback == null) {
                dialogCallback = new TaskWithExtras<Integer>() {

                    @Override
                    public void run(Integer result) {
                    }
                };
            }
            deatilDialog = new SystemDetailDialog(SystemInfoAct.this, null, dialogCallback);
            // Requested right after construction, before the dialog is first shown, so a left icon
            // can be shown in its window.
            deatilDialog.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
        }
    }

    private void loadAds() {
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.adLayout);
        int networkType = NetworkState.getInstance().getNetworkType(this);
        // Ads are shown only when the network type is neither 0 nor -1 and the platform check
        // passes; otherwise the whole ad area is hidden.
        if (networkType != 0 && networkType != -1 && FileIntentHelper.isGingerbreadOrLater()) {
            adLayout.setVisibility(View.VISIBLE);
            // The selfAdIv image is visible while the banner loads. onAdLoaded hides it with
            // INVISIBLE, which keeps its space, and onAdFailedToLoad shows it again.
            findViewById(R.id.selfAdIv).setVisibility(View.VISIBLE);
            try {
                AdView mAdView = new AdView(this);
                mAdView.setAdSize(AdSize.SMART_BANNER);
                mAdView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
                mAdView.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                        try {
                            findViewById(R.id.selfAdIv).setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            ErrorLogger.log(e);
                        }
                    }

                    @Override
                    public void onAdLeftApplication() {
                        super.onAdLeftApplication();
                    }

                    @Override
                    public void onAdOpened() {
                        super.onAdOpened();
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        try {
                            findViewById(R.id.selfAdIv).setVisibility(View.INVISIBLE);
                        } catch (Exception e) {
                            ErrorLogger.log(e);
                        }
                    }
                });
                // The banner is added to the layout before the request is sent, so the listener's
                // callbacks find it in place.
                adLayout.addView(mAdView);
                AdRequest adRequest = new AdRequest.Builder().build();
                mAdView.loadAd(adRequest);
            } catch (Exception e) {
                // Any exception while building or requesting the banner is logged and leaves the
                // ad area visible.
                ErrorLogger.log(e);
            }
        } else {
            adLayout.setVisibility(View.GONE);
        }
    }
}
