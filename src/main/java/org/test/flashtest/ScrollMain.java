/*
 * Entry screen that sets up three tabs (file browser, search and history) by filling the
 * tabIntents and tabTitles maps inherited from ScrollableTabActivity. Optional path extras from
 * the launching intent are copied onto the browser tab's intent, and the browser is marked as a
 * picker when launched for GET_CONTENT or the ringtone picker. ImageViewerApp.ready stays true
 * from create until destroy, when the image loader's memory cache is also cleared. openFolder ends
 * the activity, returning a provider URI for the chosen folder.
 */
package org.test.flashtest;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import java.io.File;

import org.dalvero.zippertools.R;
import org.test.flashtest.provider.FileManagerProvider;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.tab.ScrollableTabActivity;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.Logger;
import org.test.flashtest.util.ToastUtil;

import com.nostra13.universalimageloader.core.ImageLoader;

public class ScrollMain extends ScrollableTabActivity {

    private boolean isGetContentMode = false;
    private String startPath;
    private String browserRoot;
    private String launchFile;
    private String fileToFocus;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // custom theme
        switch (AppSettings.getInstance().clickCount) {
            case 1:
                break;
            case 2:
            case 3:
                setTheme(R.style.AppCompat_NoActionBar_White);
                break;
        }
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            try {
                if (intent.hasExtra("startpath")) {
                    startPath = intent.getStringExtra("startpath");
                }
                if (intent.hasExtra("browserroot")) {
                    browserRoot = intent.getStringExtra("browserroot");
                }
                if (intent.hasExtra("lauchfile")) {
                    launchFile = intent.getStringExtra("lauchfile");
                }
                if (intent.hasExtra("file_to_focus")) {
                    fileToFocus = intent.getStringExtra("file_to_focus");
                }
                // Either action turns on picker mode, which is forwarded to the browser tab.
                if (intent.getAction() != null && (intent.getAction().equals(Intent.ACTION_GET_CONTENT) || intent.getAction().equals(RingtoneManager.ACTION_RINGTONE_PICKER))) {
                    isGetContentMode = true;
                }
            } catch (Exception e) {
                // A failure reading extras is logged only when the animate setting is on, and its
                // message, if any, is shown as a short toast.
                if (AppSettings.getInstance().animate) {
                    Logger.logException(e);
                }
                if (e.getMessage() != null) {
                    ToastUtil.showToastWithDuration(this, e.getMessage(), Toast.LENGTH_SHORT);
                }
            }
        }

        Intent i = new Intent(this, org.test.flashtest.browser.FileBrowserActivity.class);
        // Only non-empty values are forwarded, under the same keys they arrived with.
        if (startPath != null && startPath.length() > 0) {
            i.putExtra("startpath", startPath);
        }
        if (browserRoot != null && browserRoot.length() > 0) {
            i.putExtra("browserroot", browserRoot);
        }
        if (launchFile != null && launchFile.length() > 0) {
            i.putExtra("lauchfile", launchFile);
        }
        if (fileToFocus != null && fileToFocus.length() > 0) {
            i.putExtra("file_to_focus", fileToFocus);
        }
        // Always set, so the browser tab reads false when the activity was not launched as a
        // picker.
        i.putExtra("is_get_contentmode", isGetContentMode);
        tabIntents.put(10, i);
        tabTitles.put(10, getString(R.string.tab_explorer_id));

        i = new Intent(this, org.test.flashtest.browser.SearchActivity.class);
        tabIntents.put(11, i);
        tabTitles.put(11, getString(R.string.tab_search_id));

        i = new Intent(this, org.test.flashtest.browser.HistoryActivity.class);
        tabIntents.put(12, i);
        tabTitles.put(12, getString(R.string.tab_history_id));

        setupToolbarListeners();

        ImageViewerApp.ready.set(true);

        FileIntentHelper.applyLocaleOverride(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        ImageViewerApp.ready.set(false);

        try {
            ImageLoader.getInstance().clearMemoryCache();
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    public void openFolder(File folder) {
        Intent result = new Intent(Intent.ACTION_VIEW);
        // The data is BASE_URI followed by the folder's path string; RESULT_OK then goes back to
        // the caller.
        result.setData(Uri.parse(FileManagerProvider.BASE_URI + folder));
        setResult(Activity.RESULT_OK, result);
        finish();
    }
}
