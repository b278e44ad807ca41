/*
 * Shows a file named by the intent's data URI inside a WebView, using an HTML template from assets
 * with the file's URL inserted. onCreate resolves the URI to a readable file and loads the page.
 * If the file can't be resolved or read, it shows a toast and finishes. The WebView has plugins
 * and JavaScript enabled and opens at half zoom. Pausing blanks the page and finishes the
 * activity, so the viewer closes whenever it leaves the foreground. A menu item runs a
 * DetailFileTask for the shown file, and onDestroy cancels it.
 */
package org.test.flashtest.viewer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import dranoto.utils.ImageUtils;

import org.dalvero.zippertools.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.FileItem;
import org.test.flashtest.browser.task.DetailFileTask;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.FileIntentHelper;

public class SwfWebViewActivity extends Activity {
    /**
     * Assigned by initWebView, which onCreate calls before setWebView loads any page into it.
     */
    private WebView webView = null;
    /**
     * Page currently loaded into webView; onPause replaces it with an empty string.
     */
    private String html = null;
    /**
     * Set only after setWebView confirms the file exists and is readable; the details menu item
     * uses it.
     */
    private File file = null;
    private ProgressDialog progressDialog = null;

    /**
     * Only the latest details task is kept: showDetail cancels the previous one, and onDestroy
     * cancels whatever remains.
     */
    private DetailFileTask detailTask = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The hardware acceleration flag exists only from API 11, so it is requested only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
        setContentView(R.layout.webviewactivity);

        Uri uri = getIntent().getData();
        // Without a data URI there is nothing to show, so the activity ends before any view setup.
        if (uri == null) {
            finish();
            return;
        }
        // Must come before setWebView, which loads the page into the WebView created here.
        initWebView();
        if (setWebView(uri)==false)
        {
            ToastUtil.showToastWithDuration(this, getString(R.string.msg_failed_to_open_swf), Toast.LENGTH_SHORT);
            finish();
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Runs for configuration changes the activity handles itself, re-applying the locale
        // override each time.
        FileIntentHelper.applyLocaleOverride((ContextWrapper) this);
    }


    @Override
    protected void onPause() {
        super.onPause();
        dismissProgress();

        // Loading an empty page replaces the shown document so its embedded content stops before
        // finish closes the viewer.
        html = "";
        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        finish();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (detailTask!=null) {
            detailTask.cancel();
            detailTask=null;
        }
    }


    /**
     * Resolves the URI to a path with ImageUtils.getFilePathFromUri, then stores the file, builds
     * the page and loads it. Returns true only on that path. A missing or unreadable file returns
     * false, and so does an IllegalArgumentException from path resolution, which is also logged.
     */
    private boolean setWebView(Uri uri)
    {
        String filePath=null;
        try
        {
            filePath=ImageUtils.getFilePathFromUri(ImageViewerApp.getInstance(), uri);
            File file=new File(filePath);

            if (file.exists() && file.canRead() && file.canRead())
            {
                this.file=file;
                html = loadHtml(file);
                webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
                return true;
            }
        }
        catch (IllegalArgumentException ex)
        {
            ErrorLogger.log(ex);
        }
        return false;
    }


    private void initWebView() {
        webView = (WebView) findViewById(R.id.webview);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false keeps every navigation inside this WebView rather than passing
                // it to another app.
                return false;
            }
        });
        webView.setWebChromeClient(new WebChromeClient());
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                try {
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_UP:
                            if (!view.hasFocus()) {
                            }
                            break;
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
                // Returning false leaves the event unconsumed, so the WebView still scrolls and
                // zooms.
                return false;
            }
        });
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        WebSettings webSettings = webView.getSettings();
        // Plugins and JavaScript are on so the template page can run its embedded content.
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setBuiltInZoomControls(true);

        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(true);
        // With a wide viewport, an initial scale of 50 opens the page at half size; the built-in
        // zoom controls change it.
        webView.setInitialScale(50);
    }


    /**
     * Reads the swfview.html asset line by line, adding '\n' after each line. It then replaces
     * every "%S" with the file's URL. If the asset can't be read it returns "", so setWebView
     * still loads an empty page and returns true.
     */
    private String loadHtml(File file) {
        StringBuilder buf = new StringBuilder();
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(getAssets().open("swfview.html")));
            String line;
            while ((line = in.readLine()) != null)
                buf.append(line).append('\n');
        } catch (IOException e) {
            return "";
        } finally {
            if (in != null)
                try {
                    in.close();
                } catch (IOException ignored) {
                }
        }
        return buf.toString().replace("%S", "file://" + Uri.encode(file.getAbsolutePath(), "/"));
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.webviewactivity, menu);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.showinfo);

        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        int itemId=item.getItemId();

        switch (itemId)
        {
            case R.id.showinfo:
            {
                // Shows details for the file stored by setWebView.
                showDetail(file);
            }
            break;
        }
        return super.onMenuItemSelected(featureId, item);
    }



    private void showDetail(File file) {
        // Cancelling before replacing stops an earlier task from running on alongside the new one.
        if (detailTask!=null) {
            detailTask.cancel();
        }
        FileItem fileItem=new FileItem(file);
        fileItem.fileType=32;
        detailTask=new DetailFileTask(this, fileItem);
        detailTask.startTask((Void)null);
    }


    /**
     * dismiss progress dialog
     */
    private void dismissProgress() {
        // Clearing the field after dismissing makes a repeated call do nothing.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

}
