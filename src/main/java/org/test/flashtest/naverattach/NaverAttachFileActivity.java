/*
 * Takes files shared to the app through an intent, opens the mobile Naver mail site in a WebView
 * and hands those files to the page's upload prompts. onCreate turns the shared URIs into provider
 * URIs with loadSharedFiles and closes at once when none resolve; otherwise it configures the
 * WebView, loads the mail page and shows a guide dialog. When a new mail page finishes loading,
 * the client may click the page's write button once by script, and the attach flow (the script
 * button or the page's own control) ends in onShowFileChooser, whose callback
 * deliverFileChooserResult answers. The page callbacks and button handlers share lastUrl,
 * autoWriteMode, uploadIndex and uploadProceed; the JavaScript bridge posts back to the UI thread
 * before touching any of the view state.
 */
package org.test.flashtest.naverattach;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import dranoto.utils.ImageUtils;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.dialog.d.DrawableImageSpan;
import org.test.flashtest.customview.RainbowProgresssBar;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.provider.FileManagerProvider;
import org.test.flashtest.util.ActivityUtils;
import org.test.flashtest.util.DisplayUtil;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.WebViewUtils;

/**
 * Naver mail attach file activity
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class NaverAttachFileActivity extends AppCompatActivity implements View.OnClickListener {
	private String logTag = "NaverAttachFileActivity";

	private WebView webView;
	/**
	 * Provider URIs built from the shared files; filled only by loadSharedFiles and read whenever
	 * a file chooser is answered.
	 */
	private ArrayList<Uri> fileUriList = new ArrayList<Uri>();
	/**
	 * URL of the last finished page; onPageFinished compares against it to spot a new page, and
	 * the delayed write click checks it still points at the mail host.
	 */
	private String lastUrl;
	/**
	 * Pending multi-file callback from onShowFileChooser; it is set to null after one delivery so
	 * the same callback is never answered twice.
	 */
	private ValueCallback<Uri[]> filePathCallback;
	/**
	 * Single-URI chooser callback; deliverFileChooserResult hands it the file at uploadIndex and
	 * then clears it.
	 */
	private ValueCallback<Uri> uploadMessage;
	/**
	 * Allows at most one automatic write-button click; cleared when that click fires or when the
	 * user presses back.
	 */
	private boolean autoWriteMode = true;
	private Toolbar toolbar;
	private SwipeRefreshLayout swipelayout;
	private ImageButton backButton;
	private ImageButton forwardButton;
	private ImageButton reloadButton;
	private TextView locationView;
	private RainbowProgresssBar pbLoading;
	private ViewTreeObserver.OnScrollChangedListener onScrollChangedListener;
	private Runnable hideTask;
	/**
	 * URL-decoded form of the last finished URL, or empty when decoding fails; used to skip the
	 * auto click when the URL already mentions movetowrite.
	 */
	private String decodedUrl;
	/**
	 * While true, triggerAttach ignores script-button clicks; resetUploadState clears it on every
	 * new page.
	 */
	private AtomicBoolean uploadProceed = new AtomicBoolean(false);
	private Button scriptButton;
	/**
	 * Position in fileUriList of the file given to the single-URI callback; reset to 0 on every
	 * new page.
	 */
	private int uploadIndex = 0;
	/**
	 * Time in milliseconds of the last accepted script-button click, used to throttle attach
	 * requests.
	 */
	private long btnClickTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.naver_attach_file_activity);

		toolbar = (Toolbar)findViewById(R.id.toolbar);
		swipelayout = (SwipeRefreshLayout)findViewById(R.id.swipeLayout);

		backButton = (ImageButton)findViewById(R.id.browser_back);
		forwardButton = (ImageButton)findViewById(R.id.browser_forward);
		reloadButton = (ImageButton)findViewById(R.id.browser_refresh);
		locationView = (TextView)findViewById(R.id.browser_searchbar);
		pbLoading = (RainbowProgresssBar)findViewById(R.id.loadingPB);
		webView = (WebView)findViewById(R.id.webView);

		scriptButton = (Button)findViewById(R.id.scriptBtn);
		// From Lollipop on, the script button gets 5dp margins on all sides and a rounded
		// background.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			int margin = (int)DisplayUtil.dpToPx(5.0f);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)scriptButton.getLayoutParams();
			params.setMargins(margin, margin, margin, margin);
			scriptButton.setLayoutParams(params);

			scriptButton.setBackgroundResource(R.drawable.round_button_material_back_for_black_theme);
		}

		scriptButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		forwardButton.setOnClickListener(this);
		reloadButton.setOnClickListener(this);

		setSupportActionBar(toolbar);

		// Shared files are resolved first; if none maps to an existing file, the activity closes
		// without loading the mail page or showing the guide.
		boolean ret = loadSharedFiles();
		if (!ret) {
			finish();
		} else {
			setupSwipeAndProgress();

			loadMailPage();

			showGuideDialog();
		}
	}

	@Override
	public boolean onSupportNavigateUp() {
		finish();
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// sync cookie
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			// getInstance relies on the CookieSyncManager instance created in configureWebView;
			// from Lollipop on, cookie syncing is left to CookieManager.
			CookieSyncManager.getInstance().startSync();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// sync cookie
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			CookieSyncManager.getInstance().stopSync();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Pull-to-refresh is enabled only while the WebView is scrolled to the very top, so a
		// downward swipe mid-page scrolls the page instead of reloading it; the listener is kept
		// in a field so onStop removes this same instance.
		swipelayout.getViewTreeObserver().addOnScrollChangedListener(onScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
			@Override
			public void onScrollChanged() {
				if (webView.getScrollY() == 0) {
					swipelayout.setEnabled(true);
				} else {
					swipelayout.setEnabled(false);
				}
			}
		});
	}

	@Override
	protected void onStop() {
		swipelayout.getViewTreeObserver().removeOnScrollChangedListener(onScrollChangedListener);
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		// Any back press turns off the automatic write click, so going back to the mail list does
		// not reopen the composer.
		autoWriteMode = false;

		// Back first walks the WebView history; only when there is no page to go back to are
		// cookies flushed and the activity closed.
		if (navigateBack()) {
		} else {
			WebViewUtils.flushCookies();
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		// Cookies are flushed before the WebView is destroyed; the field is then set to null,
		// which the delayed runnables and the bridge check before using it.
		WebViewUtils.flushCookies();
		if (webView != null) {
			WebViewUtils.destroyWebView(webView);
			webView = null;
		}

		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.browser_back:
				navigateBack();
				break;
			case R.id.browser_forward:
				navigateForward();
				break;
			case R.id.browser_refresh:
				reloadPage();
				break;
			case R.id.scriptBtn:
				triggerAttach();
				break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.naver_attach_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuTop = menu.findItem(R.id.menu_top);
		MenuItem menuBottom = menu.findItem(R.id.menu_bottom);
		MenuItem menuClose = menu.findItem(R.id.menu_close);

		if (menuTop != null) {
			// add icon at left
			DrawableImageSpan imgSpanPdf = new DrawableImageSpan(this, R.drawable.ic_format_vertical_align_top_black_36);
			// The two leading spaces matter: the span replaces the first character with the icon
			// and the second remains as a gap, e.g. "  Top" shows icon, space, "Top".
			String text = "  " + "Top";
			SpannableStringBuilder ssb = new SpannableStringBuilder(text);
			ssb.setSpan(imgSpanPdf, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			menuTop.setTitle(ssb);
		}

		if (menuBottom != null) {
			// add icon at left
			DrawableImageSpan imgSpanPdf = new DrawableImageSpan(this, R.drawable.ic_format_vertical_align_bottom_black_36);
			String text = "  " + "Bottom";
			SpannableStringBuilder ssb = new SpannableStringBuilder(text);
			ssb.setSpan(imgSpanPdf, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			menuBottom.setTitle(ssb);
		}

		if (menuClose != null) {
			// add icon at left
			DrawableImageSpan imgSpanPdf = new DrawableImageSpan(this, R.drawable.ic_close_black_36);
			String text = "  " + this.getString(R.string.close_btn);
			SpannableStringBuilder ssb = new SpannableStringBuilder(text);
			ssb.setSpan(imgSpanPdf, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			menuClose.setTitle(ssb);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_close:
				finish();
				return true;
			case R.id.menu_top:
				webView.scrollTo(0, 0);
				return true;
			case R.id.menu_bottom:
				// pageDown(true) jumps straight to the bottom of the page rather than scrolling
				// one screen.
				webView.pageDown(true);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Setup swipe & progress
	 */
	private void setupSwipeAndProgress() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Trigger distance is 150dp converted to pixels, e.g. a density of 2.0 gives 300 pixels.
		swipelayout.setDistanceToTriggerSync((int)(150 * dm.density));
		swipelayout.setClipChildren(false);
		swipelayout.setClipToPadding(false);
		swipelayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// The swipe spinner is cleared at once; the loading bar driven by the WebView
				// client shows the reload progress instead.
				swipelayout.setRefreshing(false);
				reloadPage();
			}
		});

		// hideTask is posted on pbLoading so that a page start can cancel a pending hide with
		// removeCallbacks on the same view.
		hideTask = new Runnable() {
			@Override
			public void run() {
				if (pbLoading.getVisibility() != View.GONE) {
					pbLoading.setVisibility(View.GONE);
					pbLoading.stopAnimation();
				}
			}
		};

		configureWebView(webView);
	}

	/**
	 * Configure webview
	 * 
	 * @param webview target webview
	 */
	private void configureWebView(WebView webview) {
		WebViewClient webViewClient = new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap bitmap) {
				super.onPageStarted(view, url, bitmap);

				// Cancelling a pending hide from the previous page keeps the bar from vanishing in
				// the middle of the new load.
				if (pbLoading.getVisibility() != View.VISIBLE) {
					pbLoading.removeCallbacks(hideTask);
					pbLoading.setVisibility(View.VISIBLE);
					pbLoading.startAnimation();
				}

				if (url != null) {
					locationView.setText(url);
				}

				WebViewUtils.flushCookies();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				ErrorLogger.logDebug(logTag, url);

				if (pbLoading.getVisibility() != View.GONE) {
					pbLoading.removeCallbacks(hideTask);
					// The bar is hidden one second after the page finishes, and any earlier
					// pending hide is replaced, not added.
					pbLoading.postDelayed(hideTask, 1 * 1000);
				}

				if (url != null) {
					locationView.setText(url);
				}

				try {
					// URLDecoder rejects malformed percent escapes such as "%zz" with
					// IllegalArgumentException; decodedUrl then becomes empty, which lets the auto
					// click go ahead.
					decodedUrl = URLDecoder.decode(url, "UTF-8");
					ErrorLogger.logDebug(logTag, decodedUrl);
				} catch (UnsupportedEncodingException e) {
					ErrorLogger.logException(e);
					decodedUrl = "";
				} catch (IllegalArgumentException e) {
					ErrorLogger.logException(e);
					decodedUrl = "";
				}

				try {
					// Only a URL that differs from the previous finished one counts as a new page,
					// so a repeated report of the same URL neither resets the upload state nor
					// schedules another click.
					if (!url.equals(lastUrl)) {
						resetUploadState();

						// add support to auto click [write] button
						if (autoWriteMode) {
							if (url.startsWith("https://m.mail.naver.com")) {
								// After 500 ms the click still needs a live activity, a lastUrl on
								// the mail host (a later page may have finished meanwhile) and a
								// decoded URL without "movetowrite" in any case, e.g. one
								// containing "moveToWrite" is skipped; autoWriteMode is cleared
								// first so the click happens only once.
								webView.postDelayed(new Runnable() {
									@Override
									@TargetApi(Build.VERSION_CODES.KITKAT)
									public void run() {
										if (!ActivityUtils.isActivityDestroyed(NaverAttachFileActivity.this)) {
											if (StringUtils.isNotEmpty(lastUrl) && lastUrl.startsWith("https://m.mail.naver.com")) {
												if (!StringUtils.isNotEmpty(decodedUrl) || !decodedUrl.toLowerCase().contains("movetowrite")) {
													autoWriteMode = false;
													clickWriteButton();
												}
											}
										}
									}
								}, 500L);
							}
						}
					}
				} finally {
					// The finally block records the URL even if the reset or the scheduling
					// throws, keeping the new-page check in step.
					lastUrl = url;
				}
			}
		};
		webView.setWebViewClient(webViewClient);

		WebChromeClient webChromeClient = new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);

				if (StringUtils.isNotEmpty(title)) {
				}
			}

			@Override
			public void onCloseWindow(WebView window) {
				super.onCloseWindow(window);
			}

			@Override
			public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
				ErrorLogger.logDebug(logTag, "openFileChooser");

				// The callback is stored and answered later by deliverFileChooserResult; returning
				// true tells the WebView that the app will deliver the result itself.
				NaverAttachFileActivity.this.filePathCallback = filePathCallback;

				openFilePicker();

				return true;
			}
		};
		webView.setWebChromeClient(webChromeClient);

		CookieManager cookieManager = CookieManager.getInstance();
		// Before Lollipop, cookie syncing needs a CookieSyncManager instance; from Lollipop on,
		// mixed content is allowed in compatibility mode and third-party cookies are accepted for
		// this WebView.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			CookieSyncManager.createInstance(this);
		} else {
			webview.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			cookieManager.setAcceptCookie(true);
			cookieManager.setAcceptThirdPartyCookies(webview, true);
		}
		cookieManager.setAcceptCookie(true);

		// java script enable
		webview.getSettings().setJavaScriptEnabled(true);

		// use cache
		webview.getSettings().setSaveFormData(true);
		webview.getSettings().setSavePassword(true);
		webview.getSettings().setAppCacheEnabled(true);
		webview.getSettings().setDatabaseEnabled(true);
		webview.getSettings().setDomStorageEnabled(true);

		// adjust webview page
		webview.getSettings().setUseWideViewPort(true);
		webview.getSettings().setLoadWithOverviewMode(true);

		// zoom
		webview.getSettings().setBuiltInZoomControls(true);
		webview.getSettings().setSupportZoom(true);
		webview.getSettings().setDisplayZoomControls(false);

		// can open popup window
		webview.getSettings().setSupportMultipleWindows(true);
		webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// Text zoom is fixed at 100 percent so page text is not rescaled.
			webview.getSettings().setTextZoom(100);
		}

		// set html viewer
		webView.addJavascriptInterface(new HtmlViewerBridge(this), "HtmlViewer");
	}

	/**
	 * Load shared files list from this activity's intent
	 * 
	 * @return true if at least one shared file was found
	 */
	private boolean loadSharedFiles() {
		fileUriList.clear();

		Intent intent = getIntent();
		if (intent != null) {
			// A list of URIs under EXTRA_STREAM is used when present and non-empty, otherwise a
			// single URI under the same key. Each URI is resolved to a file path and kept only if
			// that file exists, rewritten as FileManagerProvider.BASE_URI followed by the path;
			// failures are logged and skipped, e.g. three shared URIs with one unresolvable give
			// two entries and a true result.
			ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			if (uris != null && uris.size() > 0) {
				for (int i = 0; i < uris.size(); i++) {
					Uri uri = uris.get(i);

					String filePath = null;
					try {
						filePath = ImageUtils.getFilePath(this, uri);
					} catch (Exception e) {
						ErrorLogger.logException(e);
					}
					if (StringUtils.isNotEmpty(filePath)) {
						File file = new File(filePath);
						if (file.exists()) {
							uri = Uri.parse(FileManagerProvider.BASE_URI + file);
							fileUriList.add(uri);
						}
					}
				}
			} else {
				Uri uri = (Uri)intent.getParcelableExtra(Intent.EXTRA_STREAM);
				if (uri != null) {
					String filePath = null;
					try {
						filePath = ImageUtils.getFilePath(this, uri);
					} catch (Exception e) {
						ErrorLogger.logException(e);
					}
					if (StringUtils.isNotEmpty(filePath)) {
						File file = new File(filePath);
						if (file.exists()) {
							uri = Uri.parse(FileManagerProvider.BASE_URI + file);
							fileUriList.add(uri);
						}
					}
				}
			}
		}

		if (fileUriList.size() > 0) {
			return true;
		}

		return false;
	}

	/**
	 * Load naver mail page
	 */
	private void loadMailPage() {
		// Extra headers go only with this initial request, and the User-Agent header presents a
		// desktop Firefox browser for it.
		Map<String, String> extraHeaders = new HashMap<String, String>();
		extraHeaders.put("Referer", "http://static.nid.naver.com/login.nhn?svc=wme&amp;url=http%3A%2F%2Fwww.naver.com&amp;t=20120425");
		extraHeaders.put("ContentType", "header_ConType = \"application/x-www-form-urlencoded\";");
		extraHeaders.put("User-Agent",
				"Mozilla/5.0 (Windows NT 10.0; WOW64; rv:48.0) Gecko/20100101 Firefox/48.0");
		webView.loadUrl("https://m.mail.naver.com", extraHeaders);
	}

	/**
	 * Show Guide Dialog
	 */
	private void showGuideDialog() {
		// Each img source name maps to a local drawable shown at half its intrinsic size; an
		// unknown source gets an empty LevelListDrawable, so nothing is drawn for it.
		CharSequence dmg = TextUtils.concat(Html.fromHtml(String.format("1) <img src=\"%s\" width=240 height=45> 글쓰기 모드로 이동합니다.<br/>" + " 2)[파일 업로드] 버튼을 클릭하거나, 화면에서 <img src=\"%s\" width=240 height=45> 아이콘을 클릭하면 파일 업로드가 시작됩니다.", "naver_write",
				"naver_attach"), new Html.ImageGetter() {
			@Override
			public Drawable getDrawable(String source) {
				LevelListDrawable d = new LevelListDrawable();
				if ("naver_write".equals(source)) {
					Drawable image = ResourcesCompat.getDrawable(getResources(), R.drawable.naver_write, null);
					d.addLevel(0, 0, image);
					d.setBounds(0, 0, image.getIntrinsicWidth() / 2, image.getIntrinsicHeight() / 2);
				} else if ("naver_attach".equals(source)) {
					Drawable image = ResourcesCompat.getDrawable(getResources(), R.drawable.naver_attach, null);
					d.addLevel(0, 0, image);
					d.setBounds(0, 0, image.getIntrinsicWidth() / 2, image.getIntrinsicHeight() / 2);
				}
				return d;
			}
		}, null));

		AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(this);
		builder.setMessage(dmg);
		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		AlertDialog dialog = builder.show();
		// Touching outside does not dismiss the guide; only the OK button or back closes it.
		dialog.setCanceledOnTouchOutside(false);
		TextView tv = (TextView)dialog.findViewById(android.R.id.message);
		if (tv != null) {
			tv.setText(tv.getText());
		}
	}

	/**
	 * reset upload state
	 */
	private void resetUploadState() {
		// Called for every new page, so the attach state always restarts at the first file.
		uploadProceed.set(false);
		uploadIndex = 0;
	}

	/**
	 * Hand the shared files to the web page's file chooser
	 */
	private void openFilePicker() {
		// The answer is delayed by 500 ms after the chooser request; with no shared files nothing
		// is scheduled.
		if (fileUriList.size() > 0) {
			webView.postDelayed(new Runnable() {
				@Override
				public void run() {
					deliverFileChooserResult();
				}
			}, 500);
		}
	}

	/**
	 * Deliver shared files to webview
	 */
	private void deliverFileChooserResult() {
		// The multi-file callback receives every file in one array. The single-URI path delivers
		// one file per prompt and, when files remain after uploadIndex, clicks attach again to
		// reopen the prompt, e.g. with 3 files and uploadIndex 0 it sends file 0 and, since 2 > 0,
		// calls clickAttachButton.
		if (filePathCallback != null) {
			Uri[] uriArray = new Uri[fileUriList.size()];
			uriArray = fileUriList.toArray(uriArray);
			filePathCallback.onReceiveValue(uriArray);
			filePathCallback = null;
		} else if (uploadMessage != null) {
			if (fileUriList.size() > uploadIndex) {
				uploadMessage.onReceiveValue(fileUriList.get(uploadIndex));
				uploadMessage = null;

				if (fileUriList.size() - 1 > uploadIndex) {
					clickAttachButton();
				}
			}
		}
	}

	/**
	 * write debug file
	 * 
	 * @param content file content
	 */
	private void writeDebugFile(String content) {
		// Output goes to the external storage root as config_ followed by the current milliseconds
		// and .txt; closing the writer pushes its buffered characters into fos, and the finally
		// block closes fos even if appending fails. Write errors are logged, not thrown.
		File topFolder = Environment.getExternalStorageDirectory();
		File file = new File(topFolder, "config_" + System.currentTimeMillis() + ".txt");
		try {
			FileOutputStream fos = new FileOutputStream(file);
			OutputStreamWriter writer = new OutputStreamWriter(fos);
			try {
				writer.append(content);
				writer.close();
				fos.flush();
			} finally {
				fos.close();
			}
		} catch (IOException e) {
			ErrorLogger.logError("Exception", "File write failed: " + e.toString());
		}
	}

	/**
	 * Check whether the url belongs to the naver mail page
	 * 
	 * @param url page url
	 * @return true if the url is on the naver mail host over https
	 */
	private boolean isMailPage(String url) {
		if (url == null) {
			return false;
		}
		Uri uri = Uri.parse(url);
		return "https".equalsIgnoreCase(uri.getScheme()) && "m.mail.naver.com".equalsIgnoreCase(uri.getHost());
	}

	/**
	 * Click the write button
	 */
	private void clickWriteButton() {
		// The script clicks every element with class btn_write, not only the first.
		StringBuilder sb = new StringBuilder();
		sb.append("javascript: {").append("var button = document.getElementsByClassName(\"btn_write\");").append("for (var i=0;i<button.length; i++) {\n").append("    button[i].click();\n").append("};}");
		WebViewUtils.evaluateScript(webView, sb.toString());

	}

	/**
	 * Click the attach menu button
	 */
	private void clickAttachButton() {
		// The first script opens the attach box; the second, run three seconds later, clicks the
		// write-attach button, giving the page time to show it. A missing element fails inside the
		// page's JavaScript, not in Java.
		final String[] scripts = new String[]{
				"document.getElementsByClassName('btn_attach_box')[0].children[0].click();",
				"document.getElementsByClassName('btn_write_attach')[0].click();"
		};

		if (webView != null) {
			WebViewUtils.evaluateScript(webView, scripts[0]);

			webView.postDelayed(new Runnable() {
				@Override
				public void run() {
					// The activity may be destroyed or the WebView released during the
					// three-second wait, so both are checked before running the script.
					if (!ActivityUtils.isActivityDestroyed(NaverAttachFileActivity.this)) {
						if (webView != null) {
							WebViewUtils.evaluateScript(webView, scripts[1]);
						}
					}
				}
			}, 3 * 1000);
		}
	}

	/**
	 * Navigate back
	 * 
	 * @return true if the webview went back
	 */
	private boolean navigateBack() {
		// The result tells onBackPressed whether the press was used for history or should close
		// the activity.
		boolean moved = false;

		if (webView != null) {
			if (webView.canGoBack()) {
				webView.goBack();
				moved = true;
			}
		}

		return moved;
	}

	/**
	 * Navigate forward
	 * 
	 * @return true if the webview went forward
	 */
	private boolean navigateForward() {
		boolean moved = false;

		if (webView != null) {
			if (webView.canGoForward()) {
				webView.goForward();
				moved = true;
			}
		}

		return moved;
	}

	/**
	 * Reload page
	 */
	private void reloadPage() {
		if (webView != null) {
			int progress = webView.getProgress();
			// A load that has not reached 100 percent progress is stopped before the reload
			// starts.
			if (progress != 100) {
				webView.stopLoading();
			}
			reloadWebView(webView);
		}
	}

	/**
	 * Refresh webview
	 */
	private void reloadWebView(WebView webView) {
		webView.reload();
	}

	/**
	 * Trigger to attach
	 */
	private void triggerAttach() {
		// Clicks are ignored while uploadProceed is set; otherwise one is accepted only if at
		// least two seconds have passed since the last accepted one, e.g. clicks at 0, 1500 and
		// 2100 ms accept the first and third, since a rejected click does not reset the timer.
		if (uploadProceed.get()) {
			return;
		}

		long diffTime = System.currentTimeMillis() - btnClickTime;
		if (diffTime >= 2 * 1000) {
			btnClickTime = System.currentTimeMillis();

			clickAttachButton();
		}
	}

	/**
	 * Html viewer class
	 */
	class HtmlViewerBridge {
		private Context context;

		HtmlViewerBridge(Context context) {
			this.context = context;
		}

		@JavascriptInterface
		public void showHTML(final String title, final String html) {
			final WebView view = webView;
			if (view == null) {
				return;
			}
			view.post(new Runnable() {
				@Override
				public void run() {
					if (webView == null || !isMailPage(webView.getUrl())) {
						return;
					}

					ErrorLogger.logDebug(logTag, html);

					// The output is the title between double asterisks, a blank line, then the raw
					// HTML.
					String content = "**" + title + "**" + "\n\n" + html;
					writeDebugFile(content);
				}
			});
		}
	}
}
