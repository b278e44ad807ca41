/*
 * Opens the intent's data uri in a LocalWebView and wires up page search, screenshot saving and
 * hand-off to another browser. onCreate sets up the web view's clients, the find bar and its
 * buttons before loading the uri, and finishes at once when there is none. The find bar's
 * visibility is shared by the back key and the options menu: while the bar is open, back closes it
 * and clears the matches. A new capture and onDestroy both stop the previous capture task first.
 */
package org.test.flashtest.viewer;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import org.dalvero.zippertools.R;
import org.test.flashtest.sdcardcleaner.callback.ResultCallback;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.viewer.web.BackKeyDetectEditText;
import org.test.flashtest.viewer.web.DialogFactory;
import org.test.flashtest.viewer.web.LocalWebToolbar;
import org.test.flashtest.viewer.web.LocalWebView;
import org.test.flashtest.viewer.web.WebViewCaptureTask;

/**
 * Shows a local HTML file (the intent's data) in a web view: links are followed in place, intent:
 * and market: links go to the app they name, the page can be searched, saved as a picture (the
 * visible part or the whole page) and opened in another browser.
 */
public class LocalWebViewActivity extends AppCompatActivity {

    /**
     * Menu item ids, added in onCreateOptionsMenu and matched in onOptionsItemSelected next to
     * android.R.id.home for the up button.
     */
    private static final int MENU_FIND = 1, MENU_CAPTURE = 2, MENU_CAPTURE_ALL = 3, MENU_BROWSER = 4;

    private LocalWebView webView;
    private ProgressBar progressBar;
    private View findBar;
    private BackKeyDetectEditText findEdit;
    private TextView findCountView;
    /**
     * The capture started last, or null; kept so it can be stopped.
     */
    private WebViewCaptureTask captureTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.local_webview_activity);
        LocalWebToolbar toolbar = (LocalWebToolbar) findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        webView = (LocalWebView) findViewById(R.id.webView);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        findBar = findViewById(R.id.findBar);
        findEdit = (BackKeyDetectEditText) findViewById(R.id.findEdit);
        findCountView = (TextView) findViewById(R.id.findCountTv);
        ImageButton prev = (ImageButton) findViewById(R.id.findPrevBtn);
        ImageButton next = (ImageButton) findViewById(R.id.findNextBtn);

        // Pinch zoom works without the on-screen zoom buttons, and file access lets the web view
        // load file: uris from the intent.
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setAllowFileAccess(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true keeps the web view from loading the url itself; handleIntentUrl
                // decides what counts as handled.
                return webView.handleIntentUrl(LocalWebViewActivity.this, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The page's own title replaces the file name set before loading.
                setTitle(view.getTitle());
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                // The bar shows only while loading and is hidden once progress reaches 100.
                progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            }
        });
        webView.setFindListener(new WebView.FindListener() {
            @Override
            public void onFindResultReceived(int activeMatchOrdinal, int numberOfMatches, boolean isDoneCounting) {
                // activeMatchOrdinal is zero-based, so the second of five matches reads "2/5"; no
                // match reads "0".
                findCountView.setText(numberOfMatches > 0 ? (activeMatchOrdinal + 1) + "/" + numberOfMatches : "0");
            }
        });

        findEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit starts a fresh asynchronous search; the count arrives through the find
                // listener above.
                webView.findAllAsync(s.toString());
            }
        });
        findEdit.setBackKeyListener(new BackKeyDetectEditText.BackKeyListener() {
            @Override
            public void onBackKeyPressed() {
                // A back key seen by the edit field closes the find bar, matching the activity's
                // own back handling.
                showFindBar(false);
            }
        });
        prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.findNext(false);
            }
        });
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.findNext(true);
            }
        });

        Uri uri = getIntent() != null ? getIntent().getData() : null;
        if (uri != null) {
            setTitle(uri.getLastPathSegment());
            webView.loadUrl(uri.toString());
        } else {
            // Without a uri there is nothing to show, so the activity closes.
            finish();
        }
    }

    private void showFindBar(boolean show) {
        findBar.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            findEdit.requestFocus();
        } else {
            // Closing clears the highlights and the typed text, so the next opening starts empty;
            // setText also triggers afterTextChanged.
            webView.clearMatches();
            findEdit.setText("");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_FIND, 0, "Find in page");
        menu.add(0, MENU_CAPTURE, 0, "Save the screen as a picture");
        menu.add(0, MENU_CAPTURE_ALL, 0, "Save the whole page as a picture");
        menu.add(0, MENU_BROWSER, 0, "Open in a browser");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case MENU_FIND:
                // The same item toggles the bar: it opens when hidden and closes when shown.
                showFindBar(findBar.getVisibility() != View.VISIBLE);
                return true;
            case MENU_CAPTURE:
            case MENU_CAPTURE_ALL:
                capture(item.getItemId() == MENU_CAPTURE_ALL);
                return true;
            case MENU_BROWSER:
                try {
                    // The intent's data is non-null here, since onCreate finishes the activity
                    // without it; a failure to start the chooser is only logged.
                    startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, getIntent().getData()), getString(R.string.open_btn)));
                } catch (Exception e) {
                    org.test.flashtest.util.ErrorLogger.log(e);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void capture(boolean wholePage) {
        // A capture still running is stopped before the new one replaces it in captureTask.
        if (captureTask != null) {
            captureTask.stopTask();
        }
        captureTask = new WebViewCaptureTask(this, webView, wholePage, new ResultCallback<File>() {
            @Override
            public void accept(final File file) {
                // On success the saved file's path is shown in a confirm dialog whose Send button
                // shares that one file.
                DialogFactory.showConfirmDialog(LocalWebViewActivity.this, getString(R.string.save),
                        file.getAbsolutePath(), "Send", new Runnable() {
                            @Override
                            public void run() {
                                ArrayList<File> files = new ArrayList<File>();
                                files.add(file);
                                FileIntentHelper.sendFiles(LocalWebViewActivity.this, files, "");
                            }
                        }, getString(android.R.string.ok), null, null);
            }
        });
        captureTask.startTask();
    }

    @Override
    public void onBackPressed() {
        // Back first closes the find bar, then steps back through the web view's history, and only
        // then leaves the activity.
        if (findBar.getVisibility() == View.VISIBLE) {
            showFindBar(false);
        } else if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // The capture is stopped before the web view it was given is destroyed.
        if (captureTask != null) {
            captureTask.stopTask();
        }
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
        }
        super.onDestroy();
    }
}
