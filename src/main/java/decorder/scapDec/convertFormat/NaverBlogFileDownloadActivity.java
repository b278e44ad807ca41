/*
 * Shows a fixed blog page in a WebView and waits for the user to start a download from it. A
 * download is accepted only when its file name ends in ".zip", and it is always saved to
 * UseFreeImage.ZIP_FILE_PATH. The download goes through the system DownloadManager, or through an
 * in-app HTTP task if the switch field is flipped. A completion broadcast, or the end of the task,
 * closes the screen with RESULT_OK only if a non-empty file now sits at that path. The receiver is
 * registered in onCreate before any download can start and is released on completion or in
 * onDestroy.
 */
package decorder.scapDec.convertFormat;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.Logger;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.WebViewUtils;

/**
 * 프리 이미지 변환 라이브러리 zip 파일을 다운받기 위한 네이버 액티비티
 *
 */
public class NaverBlogFileDownloadActivity extends AppCompatActivity {
    private final String TAG = "NaverBlogFileDownload";
    private WebView mWebView;
    private BroadcastReceiver mDownloadCompleteReceiver;
    private ProgressBar mProgressBar;
    private DownloadFileTask mDownloadFileTask;
    /**
     * Because this is false, onDownloadStart takes the DownloadManager branch, and
     * DownloadFileTask is reached only if this is set to true.
     */
    private final boolean USE_URLCONNECT_ON_DOWNLOAD = false;
    /**
     * The page holding the library download link, loaded once by __initialize.
     */
    private static final String WEB_PAGE = "https://m.blog.naver.com/PostView.nhn?blogId=sampleuser&logNo=221680745461&navType=tl&proxyReferer=http%3A%2F%2Fm.blog.naver.com%2FPostList.nhn%3FblogId%3Dsampleuser%26currentPage%3D1";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.naver_blog_filedownload_activity);

        mWebView = findViewById(R.id.webView);
        mProgressBar = findViewById(R.id.progressBar);
        mProgressBar.setVisibility(View.GONE);

        // The receiver is registered right after the WebView is set up, so no completion broadcast
        // can arrive before it exists.
        __initialize();
        __registerReceiver();

        // Tells the user which zip file to fetch, using the same name that the install step later
        // reads.
        DialogHelper.showMessageDialog(this, getString(R.string.notice_caption), String.format(getString(R.string.img_format_convert_require_additional_library), UseFreeImage.ZIP_FILE));
    }

    @Override
    protected void onDestroy() {
        // This call does nothing if the receiver was already released on completion, because
        // __unRegisterReceiver nulls the field.
        __unRegisterReceiver();
        if (mWebView != null) {
            WebViewUtils.destroyWebView(mWebView);
            mWebView = null;
        }
        super.onDestroy();
    }

    private void __initialize() {
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setSaveFormData(true);
        mWebView.getSettings().setSavePassword(true);
        mWebView.getSettings().setAppCacheEnabled(true);
        mWebView.getSettings().setDatabaseEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);

        // Returning false keeps every navigation inside this WebView. The page callbacks only show
        // the progress bar while a page loads and hide it when it finishes.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                mProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                mProgressBar.setVisibility(View.GONE);
            }
        });

        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                try {
                    // The file name comes from stripping the inline prefix and then the quotes, so
                    // `inline; filename="lib.zip"` becomes `lib.zip`. A null header throws here,
                    // the catch below logs it, and nothing is downloaded.
                    String fileName = contentDisposition.replace("inline; filename=", "");
                    if (StringUtils.isNotEmpty(fileName)) {
                        fileName = fileName.replaceAll("\"", "");
                        // Any download that is not a zip is ignored without a message.
                        if (fileName.toLowerCase().endsWith(".zip")) {
                            File f = new File(UseFreeImage.ZIP_FILE_PATH);
                            // An old file at the target path is removed first, so the size check
                            // after completion can only see the new download. If there is no file
                            // and its folder is missing, the folders are created.
                            if (f.exists()) {
                                f.delete();
                            } else if (!f.getParentFile().exists()) {
                                f.getParentFile().mkdirs();
                            }

                            if (USE_URLCONNECT_ON_DOWNLOAD) {
                                __downloadFile(url, f);
                            } else {
                                DownloadManager.Request request = new DownloadManager.Request(
                                    Uri.parse(url));
                                // The parsed file name is used only as the notification title. The
                                // file itself always lands at the fixed path given to
                                // setDestinationUri.
                                request.setTitle(fileName);
                                request.setMimeType(mimetype);
                                // Passing the WebView's user agent makes the DownloadManager
                                // request look like the one the page would have sent.
                                request.addRequestHeader("User-Agent", userAgent);
                                request.setDescription("Downloading file");
                                request.setDestinationUri(Uri.fromFile(f));

                                DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                                dm.enqueue(request);

                                ToastUtil.showToastResWithDuration(getApplicationContext(), R.string.img_format_downloading_file, Toast.LENGTH_LONG);
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.error(e);
                }
            }
        });

        mWebView.loadUrl(WEB_PAGE);
    }

    private void __registerReceiver() {
        // The null check means the receiver is registered at most once for each activity instance.
        if (mDownloadCompleteReceiver == null) {
            mDownloadCompleteReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                        // Unregistering first keeps any later completion broadcast from running
                        // this again, and it makes the onDestroy call a no-op.
                        __unRegisterReceiver();

                        File f = new File(UseFreeImage.ZIP_FILE_PATH);
                        // Success is judged only by a non-empty file on disk. If the file is empty
                        // or missing, the activity finishes with Android's default
                        // RESULT_CANCELED.
                        if (f.exists() && f.length() > 0) {
                            NaverBlogFileDownloadActivity.this.setResult(RESULT_OK);
                            ToastUtil.showToastResWithDuration(getApplicationContext(), R.string.img_format_download_completed, Toast.LENGTH_LONG);
                        }

                        finish();
                    }
                }
            };

            IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            registerReceiver(mDownloadCompleteReceiver, filter);
        }
    }

    private void __downloadFile(final String urlText, final File targetFile) {
        // mDownloadFileTask is never reset, so at most one HTTP task runs per activity instance,
        // and any later call is ignored.
        if (mDownloadFileTask == null) {
            mDownloadFileTask = new DownloadFileTask(urlText, targetFile);
            mDownloadFileTask.startTask((Void) null);
        }
    }

    private void __unRegisterReceiver() {
        if (mDownloadCompleteReceiver != null) {
            unregisterReceiver(mDownloadCompleteReceiver);
            mDownloadCompleteReceiver = null;
        }
    }

    /**
     * Runs the HTTP transfer. doInBackground publishes pairs of (total KB, KB read so far),
     * onProgressUpdate turns them into the dialog's max and progress, and onPostExecute decides
     * the activity result from the file on disk.
     */
    @SuppressLint("StaticFieldLeak")
    class DownloadFileTask extends CommonTask<Void, Integer, Void> {
        String urlText;
        File targetFile;
        ProgressDialog progressDialog;

        public DownloadFileTask(String urlStr, File target) {
            urlText = urlStr;
            targetFile = target;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                // If the dialog cannot be created, progressDialog stays null. The later calls on
                // it then throw inside their own try blocks and are only logged.
                progressDialog = ProgressDialogs.createProgressDialog(NaverBlogFileDownloadActivity.this);
                progressDialog.setMessage(getString(R.string.img_format_downloading_file));
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.show();
            } catch (Exception e) {
                Logger.error(e);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if (values != null) {
                try {
                    // Only two-value updates are applied: index 0 sets the maximum and index 1 the
                    // current position, both in KB.
                    if (values.length == 2) {
                        progressDialog.setMax(values[0]);
                        progressDialog.setProgress(values[1]);
                    }
                } catch (Exception e1) {
                    Logger.error(e1);
                }
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            InputStream input = null;
            FileOutputStream output = null;
            try {
                URL url = new URL(urlText);
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                // Only the connect phase gets a 5000 ms limit. Any response other than 200 returns
                // before a file is created, so onPostExecute finds no file and does not report
                // success.
                c.setConnectTimeout(5000);
                c.setRequestMethod("GET");
                Logger.debug(TAG, "connection.getResponseCode()" + c.getResponseCode());
                if (c.getResponseCode() != 200)
                    return null;
                // The content length is counted in whole KB: 2,500,000 bytes gives 2441. An
                // unknown length of -1 gives 0 after integer division.
                int fileSize = c.getContentLength() / 1024;
                Logger.debug(TAG, "fileSize" + fileSize);
                publishProgress(fileSize, 0);
                input = c.getInputStream();
                output = new FileOutputStream(targetFile);
                byte[] buffer = new byte[4096];
                int readSize = 0;
                int totalReadSize = 0;
                while ((readSize = input.read(buffer)) != -1) {
                    output.write(buffer, 0, readSize);
                    // Whole KB are summed per read, so a full 4096-byte read adds 4 while a
                    // 1000-byte read adds 0. The progress shown can therefore stay below the real
                    // amount received.
                    totalReadSize += readSize / 1024;
                    publishProgress(fileSize, totalReadSize);
                }
                output.flush();
            } catch (Exception e) {
                Logger.error(e);
            } finally {
                // Each stream is closed in its own try block, so a failure closing the input still
                // lets the output be closed.
                try {
                    if (input != null) {
                        input.close();
                        input = null;
                    }
                } catch (IOException e2) {
                    Logger.error(e2);
                }
                try {
                    if (output != null) {
                        output.close();
                        output = null;
                    }
                } catch (IOException e2) {
                    Logger.error(e2);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                // Errors in doInBackground are only logged, so the result here rests only on
                // whether a non-empty file exists at ZIP_FILE_PATH.
                progressDialog.dismiss();
                File f = new File(UseFreeImage.ZIP_FILE_PATH);
                if (f.exists() && f.length() > 0) {
                    setResult(RESULT_OK);
                    ToastUtil.showToastResWithDuration(getApplicationContext(), R.string.img_format_download_completed, Toast.LENGTH_LONG);
                }
                finish();
            } catch (Exception e) {
                Logger.error(e);
            }
        }
    }

}
