/*
 * Shows an image file inside a WebView. The path comes from the intent extra or from saved state,
 * and the activity closes if the path is empty or not an existing regular file. Otherwise a
 * background thread reads the image's pixel size, fits it to the window through RectFit, fills the
 * "player.html" asset template with an img attribute string and loads the result on the UI thread.
 * A touch closes the activity only after the page reports full progress. onSaveInstanceState keeps
 * the path for recreation, and onDestroy tears the WebView down.
 */
package org.test.flashtest.viewer.grid;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;

import org.dalvero.zippertools.R;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIntentHelper;

public class GifWebviewActivity extends Activity {

	private String imagePath = "";
	private Animation fadeAnimation;
	private WebView webView;
	private String html = "";
	/**
	 * Stays false until the WebChromeClient reports progress 100, so touches before that are
	 * consumed without closing.
	 */
	private boolean pageLoaded;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.grid_gif_preview);

		// initialize
		imagePath = "";
		pageLoaded = false;

		// get extras
		Intent intent = getIntent();
		if (intent.hasExtra("extra_imgpath")) {
			imagePath = intent.getStringExtra("extra_imgpath");
		}
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("current_imgpath")) {
				imagePath = savedInstanceState.getString("current_imgpath");
			}
		}

		// check image
		if (TextUtils.isEmpty(imagePath)) {
			finish();
		} else {
			File file = new File(imagePath);
			if (file.exists() && file.isFile()) {
				findViewById(R.id.gif_webact_main);
				webView = (WebView) findViewById(R.id.webview);
				// The view starts at 100 percent scale, so the width and height written into the
				// img tag are drawn unscaled.
				webView.setInitialScale(100);
				webView.setBackgroundColor(Color.TRANSPARENT);
				webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
				webView.setClickable(false); // disable webview's click function
				webView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						try {
							switch (event.getAction() & MotionEvent.ACTION_MASK) {
								case MotionEvent.ACTION_DOWN:
									// finish when page loaded
									if (pageLoaded) finish();
									break;
							}
						} catch (Exception e) {
							ErrorLogger.log(e);
						}
						// Returning true consumes every touch event, so the WebView itself never
						// scrolls or zooms from a touch.
						return true;
					}
				});
				webView.setWebChromeClient(new WebChromeClient() {
					@Override
					public void onProgressChanged(WebView view, int newProgress) {
						super.onProgressChanged(view, newProgress);
						// detect page load completed
						if (newProgress >= 100) {
							pageLoaded = true;
						}
					}
				});
				// initialize animation
				fadeAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
				// Overrides the duration from the fade_in resource with 100 ms.
				fadeAnimation.setDuration(100);
				// use animation
				webView.startAnimation(fadeAnimation);
				// show image
				showImage(imagePath);
			} else {
				finish();
			}
		}
	}

	@Override
	protected void onDestroy() {
		destroyWebView();
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// An empty path is not stored, so on restore onCreate falls back to the intent extra.
		if (outState != null) {
			if (!TextUtils.isEmpty(imagePath))
				outState.putString("current_imgpath", imagePath);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		FileIntentHelper.applyLocaleOverride((ContextWrapper) this);
	}

	/**
	 * When onCreate finished early, webView is still null, so the first webView call throws and
	 * the exception is only logged.
	 */
	public void destroyWebView() {
		try {
			onPause();
			webView.stopLoading();
			webView.clearView();
			webView.freeMemory();
			webView.destroyDrawingCache();
			webView.destroy();
			DeviceUtil.requestGc();
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	private void showImage(final String path) {
		new Thread() {
			@Override
			public void run() {
				// get image dimension
				BitmapFactory.Options options = new BitmapFactory.Options();
				// Only the header is read, filling outWidth and outHeight without allocating
				// pixels.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(path, options);
				// fit image to window size
				Rect r = RectFit.fitToWindow(getWindow(), new Rect(0, 0, options.outWidth, options.outHeight));
				// build image tag attributes
				String img = String.format("src=\"%s\" width=\"%d\" height=\"%d\"",
						TextUtils.htmlEncode("file://" + Uri.encode(path, "/")), r.width(), r.height());
				// build html
				html = buildHtml(img);
				// show image
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
					}
				});
			}
		}.start();
	}

	/**
	 * Reads the template line by line, adding back the newline that readLine strips. If reading
	 * fails, it returns an empty string, so the WebView loads an empty page.
	 */
	private String buildHtml(String img) {
		BufferedReader reader = null;
		try {
			StringBuilder buf = new StringBuilder();
			reader = new BufferedReader(new InputStreamReader(getAssets().open("player.html")));
			String str;
			while ((str = reader.readLine()) != null) {
				buf.append(str).append('\n');
			}
			// Every "%S" is replaced. quoteReplacement stops "$" or "\" in the attributes from
			// being read as group references.
			return buf.toString().replaceAll("%S", Matcher.quoteReplacement(img));
		} catch (IOException e) {
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
		return "";
	}
}
