/*
 * Photo album screen with three tabs: album, month and calendar, each an embedded activity inside
 * a TabHost. A sliding tab strip on top forwards its selection to the TabHost. onCreate checks
 * MediaScanUtil.hasExternalVolume. When that returns false, it starts LoadingDbAscTask and shows
 * the loading panel, and the public showLoading, showReadProgress and hideLoading methods drive
 * that panel. When it returns true, onResume asks the user to close the screen. A media broadcast
 * receiver registered in onCreate is unregistered in onPause once the activity is finishing.
 */
package org.dalvero.zipperplus.photocalendar;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.dalvero.zipperplus.photocalendar.loader.LoadingDbAscTask;
import org.dalvero.zippertools.R;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.mediascan.MediaScanUtil;
import org.test.flashtest.resizeimg.ResizeImgSlidingTabLayout;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIntentHelper;

public class PhotoAlbumTabActivity extends TabActivity implements View.OnClickListener {

  private final String logTag = "PhotoAlbumTabActivity";

  private TabHost tabHost;
  private LinearLayout loadingInfoLayout;
  private TextView readProgressView;
  private ProgressBar progressBar;
  private ResizeImgSlidingTabLayout tabLayout;
  private LoadingDbAscTask dbLoadTask;
  private FloatingActionButton fab;

  /**
   * Set once in onCreate. When true, no loading task starts and every onResume shows the close
   * prompt.
   */
  private boolean scanning = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Window features must be requested before the content view is set.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.photo_album_tab);

    loadingInfoLayout = (LinearLayout) findViewById(R.id.loadingInfoLayout);
    readProgressView = (TextView) findViewById(R.id.readProgressTv);
    progressBar = (ProgressBar) findViewById(R.id.readingPbar);
    tabLayout = (ResizeImgSlidingTabLayout) findViewById(R.id.tab);
    fab = (FloatingActionButton) findViewById(R.id.fab);
    fab.setOnClickListener(this);

    scanning = MediaScanUtil.hasExternalVolume(this);

    tabHost = getTabHost();
    tabHost.setup();

    String tab1_album = getString(R.string.ph_album_album);
    String tab2_month = getString(R.string.ph_album_month);
    String tab3_calendar = getString(R.string.ph_album_calendar);
    String[] titles = new String[]{tab1_album, tab2_month, tab3_calendar};
    int[] icons = new int[]{R.drawable.album_tab_album, R.drawable.album_tab_month, R.drawable.album_tab_calendar};
    // The dimension is truncated to whole pixels. Example: 48.6 becomes 48.
    float heightPx = (int) getResources().getDimension(R.dimen.photo_album_tab_height);

    addTab(0, "tag0", tab1_album, icons[0]);
    addTab(1, "tag1", tab2_month, icons[1]);
    addTab(2, "tag2", tab3_calendar, icons[2]);

    int childCount = tabHost.getTabWidget().getChildCount();
    // Forces every tab indicator to the same fixed height.
    for (int i = 0; i < childCount; i++) {
      tabHost.getTabWidget().getChildAt(i).getLayoutParams().height = (int) heightPx;
    }

    // Maps each tag back to the index it was added with in addTab.
    tabHost.setOnTabChangedListener(new android.widget.TabHost.OnTabChangeListener() {
      @Override
      public void onTabChanged(String tabId) {
        if (tabId.equals("tag0")) {
          tabHost.setCurrentTab(0);
        } else if (tabId.equals("tag1")) {
          tabHost.setCurrentTab(1);
        } else if (tabId.equals("tag2")) {
          tabHost.setCurrentTab(2);
        }
      }
    });

    tabLayout.setDistributeEvenly(true);
    tabLayout.setTabTitles(titles, new ResizeImgSlidingTabLayout.TabSelectListener() {
      public void onTabSelected(int position) {
        tabHost.setCurrentTab(position);
      }
    });

    tabHost.setCurrentTab(0);

    registerMediaReceiver();

    if (!scanning) {
      if (dbLoadTask != null) {
        dbLoadTask.cancelLoading();
      }
      showLoading();
      dbLoadTask = new LoadingDbAscTask(PhotoAlbumTabActivity.this);
      // Starts the task with a single null argument.
      dbLoadTask.startTask(new Void[]{null});
    }
  }

  @Override
  protected void onResume() {
    super.onResume();

    if (scanning) {
      // The callback finishes the activity whatever Boolean the dialog passes back.
      DialogHelper.showConfirmDialog(
        PhotoAlbumTabActivity.this,
        getString(R.string.notice_caption),
        getString(R.string.msg_mediascanner_is_running_close_photoalbum),
        new TaskWithExtras() {
          @Override
          public void run(Object obj) {
            onConfirmed((Boolean) obj);
          }

          public void onConfirmed(Boolean confrimd) {
            PhotoAlbumTabActivity.this.finish();
          }
        }
      );
    }
  }

  @Override
  protected void onPause() {
    super.onPause();

    // Cleanup runs only when the activity is leaving for good, matching the single registration in
    // onCreate.
    if (isFinishing()) {
      if (dbLoadTask != null) {
        dbLoadTask.cancelLoading();
      }

      unregisterReceiver(mediaScanReceiver);
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    try {
      // Clears the shared image loader's memory cache; any exception is logged instead of
      // propagating out of onDestroy.
      ImageLoader.getInstance().clearMemoryCache();
    } catch (Exception e) {
      ErrorLogger.logError(e);
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    FileIntentHelper.applyLocaleOverride((ContextWrapper) this);
  }

  @Override
  public void onClick(View v) {
    // The button opens the options menu of the activity in the selected tab, not this one; any
    // throwable is logged.
    if (fab == v) {
      if (this.getCurrentActivity() != null) {
        try {
          this.getCurrentActivity().openOptionsMenu();
        } catch (Throwable e) {
          ErrorLogger.logError(e);
        }
      }
    }
  }

  private void addTab(int index, String tag, String title, int resourceId) {
    TabHost.TabSpec tab = tabHost.newTabSpec(tag);
    // Inflating against the tab widget without attaching gives the view layout params from that
    // parent, which the height loop in onCreate then changes.
    View view = LayoutInflater.from(this).inflate(R.layout.album_tab_layout, getTabWidget(), false);
    TextView titleView = (TextView) view.findViewById(R.id.titleTv);
    titleView.setText(title);
    ImageView iconView = (ImageView) view.findViewById(R.id.icon);
    iconView.setImageResource(resourceId);

    tab.setIndicator(view);

    // Index picks the embedded activity; any index besides 0 to 2 leaves the tab without content.
    switch (index) {
      case 0:
        tab.setContent(new Intent(this, ShowAlbumActivity.class));
        break;
      case 1:
        tab.setContent(new Intent(this, ShowMonthActivity.class));
        break;
      case 2:
        tab.setContent(new Intent(this, ShowCalendarActivity.class));
        break;
      default:
        break;
    }

    tabHost.addTab(tab);
  }

  private void registerMediaReceiver() {
    IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_STARTED);
    intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
    intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
    intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
    // Media broadcasts carry file URIs, and a filter without a data scheme would not match intents
    // that carry data.
    intentFilter.addDataScheme("file");

    registerReceiver(mediaScanReceiver, intentFilter);
  }

  /**
   * Only logs the scanner and media events it receives; it changes no state.
   */
  private final BroadcastReceiver mediaScanReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (action == null) {
        return;
      }
      if (action.equals(Intent.ACTION_MEDIA_SCANNER_STARTED)) {
        ErrorLogger.debug(logTag, "Medai Scanner Started");
      } else if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
        ErrorLogger.debug(logTag, "Medai Scanner Finshed");
      } else if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
        ErrorLogger.debug(logTag, "Medai Scanner Finshed");
      } else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
        ErrorLogger.debug(logTag, "UnMounted");
      } else if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
        ErrorLogger.debug(logTag, "Ejected");
      }
    }
  };

  public void showLoading() {
    loadingInfoLayout.setVisibility(View.VISIBLE);
  }

  public void showReadProgress(int progress) {
    // Example: 42 is shown as "42%".
    readProgressView.setText(progress + "%");
  }

  public void hideLoading() {
    loadingInfoLayout.setVisibility(View.GONE);
  }

}
