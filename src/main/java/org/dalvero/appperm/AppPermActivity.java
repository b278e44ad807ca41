/*
 * Shows a menu of permissions and opens a detail screen for the one tapped, with an optional
 * banner ad below it. onCreate builds the menu through a MenuBuildTask: setupMenu registers each
 * title and permission string, then starts the task, whose listener receives the resulting
 * PermissionEntry list and hands it to a MenuView inside the container. The menuTask field is
 * non-null only while a build is running. onStop cancels a running build and sets reloadMenu. A
 * tapped entry's title and permission travel as the "title" and "permission" extras that
 * AppPermDetailActivity reads.
 */
package org.dalvero.appperm;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.Arrays;
import java.util.List;

import org.dalvero.appperm.controller.MenuBuildTask;
import org.dalvero.appperm.model.PermissionEntry;
import org.dalvero.appperm.view.MenuView;
import org.dalvero.zippertools.R;
import org.test.flashtest.util.ActivityUtils;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.NetworkState;

public class AppPermActivity extends AppCompatActivity {
    private static final String TAG = AppPermActivity.class.getSimpleName();
    /**
     * Holds the build in progress. The result listener clears it on completion and onStop clears
     * it on cancel, so a non-null value means the build is still running.
     */
    private MenuBuildTask menuTask;
    private ViewGroup container;
    /**
     * Set only when onStop cancels an unfinished build, and consumed by the next onResume.
     */
    private boolean reloadMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.apperm_main_activity);
        initViews();
        setupMenu();
        // The menu is already set up by this point, so any Throwable from ad setup, including
        // errors raised inside the ad library, is only logged and does not abort creation of the
        // screen.
        try {
            setupAd();
        } catch (Throwable th) {
            ErrorLogger.logException(th);
        }
    }

    private void initViews() {
        container = (ViewGroup) findViewById(R.id.layout_container);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (reloadMenu) {
            reloadMenu = false;
            setupMenu();
        }
    }

    @Override
    protected void onStop() {
        // Asks the background menu task to stop when the screen is no longer visible, before the
        // base class stops; onResume starts it again.
        if (menuTask != null) {
            menuTask.requestCancel();
            menuTask = null;
            reloadMenu = true;
        }
        super.onStop();
    }

    private void setupMenu() {
        // A new task is created on every call, so a rebuild after onStop never reuses the
        // cancelled one. Every item uses group 0 and pairs a localized title with a permission
        // name, and start runs only after all items are added.
        menuTask = new MenuBuildTask(this);
        menuTask.setCallback(menuListener);
        menuTask.addItem(0, getString(R.string.appperm_menu_camera), Manifest.permission.CAMERA);
        menuTask.addItem(0, getString(R.string.appperm_menu_gps), Manifest.permission.ACCESS_FINE_LOCATION);
        menuTask.addItem(0, getString(R.string.appperm_menu_log), Manifest.permission.READ_LOGS);
        menuTask.addItem(0, getString(R.string.appperm_menu_calendar), Manifest.permission.READ_CALENDAR);

        // joinParts concatenates the pieces in order, so this argument equals the string
        // android.permission.READ_SMS. The same applies to the next three permission names.
        menuTask.addItem(0, getString(R.string.appperm_menu_sms_read), joinParts(Arrays.asList("android.", "permission.", "READ_", "SMS")));
        menuTask.addItem(0, getString(R.string.appperm_menu_sms_send), joinParts(Arrays.asList("android.", "permission.", "SEND_", "SMS")));
        menuTask.addItem(0, getString(R.string.appperm_menu_call), joinParts(Arrays.asList("android.", "permission.", "CALL_", "PHONE")));
        menuTask.addItem(0, getString(R.string.appperm_menu_audio_record), Manifest.permission.RECORD_AUDIO);

        menuTask.addItem(0, getString(R.string.appperm_menu_privacy), joinParts(Arrays.asList("android.", "permission.", "READ_", "PHONE_STATE")));
        menuTask.addItem(0, getString(R.string.appperm_menu_contacts), Manifest.permission.READ_CONTACTS);
        menuTask.addItem(0, getString(R.string.appperm_menu_account), Manifest.permission.GET_ACCOUNTS);
        menuTask.addItem(0, getString(R.string.appperm_menu_boot), Manifest.permission.RECEIVE_BOOT_COMPLETED);
        menuTask.addItem(0, getString(R.string.appperm_menu_internet), Manifest.permission.INTERNET);
        // This permission name is passed as a literal string rather than as a Manifest constant.
        menuTask.addItem(0, getString(R.string.appperm_menu_push), "com.google.android.c2dm.permission.RECEIVE");

        menuTask.start();
    }

    private MenuBuildTask.ResultListener menuListener = new MenuBuildTask.ResultListener() {
        @Override
        public void onItemsLoaded(List<PermissionEntry> items) {
            // Clearing the field first marks the build as finished, so a later onStop neither
            // cancels it nor schedules a reload.
            menuTask = null;
            if (!ActivityUtils.isActivityAlive(AppPermActivity.this)) {
                // itemClickListener acts only on rows whose tag is a PermissionEntry, so that tag
                // is what links a row back to its title and permission.
                MenuView menuView = new MenuView(getApplicationContext());
                menuView.setItemClickListener(itemClickListener);
                menuView.populate(items);
                container.addView(menuView.getView());
            }
        }
    };

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() != null && v.getTag() instanceof PermissionEntry) {
                PermissionEntry pe = (PermissionEntry)v.getTag();
                // These extra keys must match the ones read in AppPermDetailActivity.onCreate. The
                // slide-left transition pairs with the slide-right one that the detail screen
                // applies in finish.
                Intent intent = new Intent(AppPermActivity.this, AppPermDetailActivity.class);
                intent.putExtra("title", pe.getTitle());
                intent.putExtra("permission", pe.getPermission());
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
            }
        }
    };

    /**
     * Appends each part in list order with no separator, and an empty list yields an empty string.
     */
    private String joinParts(List<String> parts) {
        StringBuilder sb = new StringBuilder();
        for (String ea: parts) {
            sb.append(ea);
        }

        return sb.toString();
    }

    private void setupAd() {
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.adLayout);

        int netType = NetworkState.getInstance().getNetworkType(this);
        // no ad for network types 0 and -1
        if (netType != 0 && netType != -1 && FileIntentHelper.isGingerbreadOrLater()) {
            // The ad strip and the local placeholder image are both shown up front, so the
            // placeholder stays visible until an ad actually loads.
            adLayout.setVisibility(View.VISIBLE);
            ImageView selfIv = (ImageView) findViewById(R.id.selfAdIv);
            selfIv.setVisibility(View.VISIBLE);

            try {
                AdView mAdView = new AdView(this);
                mAdView.setAdSize(AdSize.SMART_BANNER);
                mAdView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
                mAdView.setAdListener(new com.google.android.gms.ads.AdListener() {
                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                        try {
                            ImageView selfIv = (ImageView) findViewById(R.id.selfAdIv);
                            selfIv.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            ErrorLogger.logException(e);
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
                            ImageView selfIv = (ImageView) findViewById(R.id.selfAdIv);
                            selfIv.setVisibility(View.INVISIBLE);
                        } catch (Exception e) {
                            ErrorLogger.logException(e);
                        }
                    }
                });
                // The AdView is attached to adLayout before loadAd is called with a default
                // request built with no extra options.
                adLayout.addView(mAdView);

                AdRequest adRequest = new AdRequest.Builder()
                        .build();
                mAdView.loadAd(adRequest);
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        } else {
            // Otherwise the whole ad strip, placeholder included, is removed from the layout.
            adLayout.setVisibility(View.GONE);
        }
    }
}
