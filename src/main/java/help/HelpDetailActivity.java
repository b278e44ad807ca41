/*
 * Renders one help page from a JSON file as a vertical stack of text, image and divider views.
 * onCreate takes the page title, JSON path and image folder from the intent extras sent by
 * HelpActivity, and closes at once if any is empty. loadContent reads the contents array and adds
 * one view per known entry type. Image files are resolved against the image folder and handed to
 * the shared ImageLoader, which onDestroy stops.
 */
package help;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

import org.dalvero.zippertools.R;
import org.json.JSONArray;
import org.json.JSONObject;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.HtmlSpanParser;
import org.test.flashtest.util.ToastUtil;

public class HelpDetailActivity extends Activity {

	private LinearLayout contentLayout;

	/**
	 * Shared by every image: cached in memory, decoded as RGB_565 and downsampled by whole-number
	 * factors.
	 */
	private DisplayImageOptions imageOptions;

	private String imageFolderPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_detail_activity);

		String title = "";
		String jsonFilePath = "";

		Intent intent = getIntent();
		if (intent != null) {
			title = intent.getStringExtra("extra_title");
			jsonFilePath = intent.getStringExtra("extra_json_fiepath");
			imageFolderPath = intent.getStringExtra("extra_image_folder_path");
		}

		// TextUtils.isEmpty also counts absent (null) extras as empty, so an incomplete launch
		// just closes the screen.
		if (TextUtils.isEmpty(title) || TextUtils.isEmpty(jsonFilePath) || TextUtils.isEmpty(imageFolderPath)) {
			finish();
		} else {
			imageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();

			initViews();

			loadContent(jsonFilePath);

			setTitle(title);
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// Stops the library-wide loader; any exception from it is only logged so teardown
			// still completes.
			ImageLoader.getInstance().stop();
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	private void initViews() {
		contentLayout = (LinearLayout) findViewById(R.id.content_layout);
	}

	/**
	 *
	 * @param jsonFilePath
	 */
	private void loadContent(String jsonFilePath) {
		File jsonFile = new File(jsonFilePath);
		// A missing page file closes the screen without any message.
		if (!jsonFile.exists()) {
			finish();
		} else {
			try {
				FileInputStream in = new FileInputStream(jsonFile);
				String strJson = readStream(in);
				JSONObject jObj = new JSONObject(strJson);
				// Each contents entry needs type and content. min_height is optional, and optInt
				// gives 0 when it is absent. Unknown types add no view, and the remaining entries
				// keep their order.
				JSONArray jArray = jObj.getJSONArray("contents");
				for (int i = 0; i < jArray.length(); i++) {
					JSONObject jsonObj = (JSONObject) jArray.get(i);
					String type = jsonObj.getString("type");
					String content = jsonObj.getString("content");
					int min_height = jsonObj.optInt("min_height");

					if ("image".equals(type)) {
						// content is trimmed so spaces around the file name still match the copied
						// PNG.
						File imageFile = new File(imageFolderPath, content.trim());
						addImageView(contentLayout, Uri.fromFile(imageFile), min_height);
					} else if ("text".equals(type)) {
						addTextView(contentLayout, content);
					} else if ("divider".equals(type)) {
						addDivider(contentLayout);
					}
				}
			} catch (Exception e) {
				// Any read or parse error, including a missing key, is logged, its message is
				// shown when present, and the screen closes. Views added before the error go away
				// with it.
				ErrorLogger.log(e);
				if (!TextUtils.isEmpty(e.getMessage()))
					ToastUtil.showToastWithDuration(HelpDetailActivity.this, e.getMessage(), Toast.LENGTH_SHORT);
				finish();
			}
		}
	}

	/**
	 *
	 * @param parent
	 * @param content
	 */
	private void addTextView(LinearLayout parent, String content) {
		int textColor = Color.parseColor("#6e6e6e");

		float density = getResources().getDisplayMetrics().density;

		TextView view = new TextView(this);
		view.setTextColor(textColor);
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		view.setGravity(Gravity.CENTER_VERTICAL);
		view.setText(HtmlSpanParser.fromHtml(content));
		// Pixel sizes are dp times density, rounded to the nearest whole number. For example,
		// density 2.0 gives 2*2+0.5 = 4.5, so 4 px of extra line spacing, and 20 px of left
		// padding.
		view.setLineSpacing((int) (2 * density + 0.5f), 1.0f);
		view.setPadding((int) (10 * density + 0.5f), 0, 0, 0);
		// Runs after setText so web addresses, emails, phone numbers and map addresses in the
		// parsed text become links.
		Linkify.addLinks(view, Linkify.ALL);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER_VERTICAL;
		parent.addView(view, lp);
	}

	/**
	 *
	 * @param parent
	 * @param imageUri
	 * @param min_height
	 */
	private void addImageView(LinearLayout parent, Uri imageUri, int min_height) {
		// A missing or non-positive min_height falls back to 50 dp. At density 1.5 that is
		// 50*1.5+0.5 = 75.5, so 75 px.
		min_height = min_height <= 0 ? 50 : min_height;
		float density = getResources().getDisplayMetrics().density;
		int min_height_px = (int) (min_height * density + 0.5f);
		ImageView view = new ImageView(this);
		view.setScaleType(ScaleType.FIT_CENTER);
		view.setMinimumHeight(min_height_px);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER_VERTICAL;
		parent.addView(view, lp);

		int screenWidth = getResources().getDisplayMetrics().widthPixels;

		// The decode target is the screen width by the minimum height, which bounds the bitmap
		// size asked of the loader.
		ImageSize targetImageSize = new ImageSize(screenWidth, min_height_px);
		ImageLoader.getInstance().displayImage(imageUri.toString(), new ImageViewAware(view), imageOptions, targetImageSize, null, null);
	}

	/**
	 *
	 * @param parent
	 */
	private void addDivider(LinearLayout parent) {
		float density = getResources().getDisplayMetrics().density;

		View divider = new View(this);
		divider.setBackgroundColor(Color.parseColor("#dcdcdc"));
		// Height is 0.6 dp rounded: density 1.0 gives 1.1, so 1 px, and density 3.0 gives 2.3, so
		// 2 px. The next lines add 8 dp margins above and below.
		ViewGroup.LayoutParams vlp = new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (0.6 * density + 0.5));
		MarginLayoutParams mlp = new MarginLayoutParams(vlp);
		mlp.setMargins(0, (int) (8 * density + 0.5f), 0, (int) (8 * density + 0.5f));
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(mlp);
		lp.gravity = Gravity.CENTER_VERTICAL;
		parent.addView(divider, lp);
	}

	/**
	 * Returns an empty string for a null stream. Otherwise it returns the whole text decoded as
	 * UTF-8, with the stream closed in finally.
	 */
	public String readStream(InputStream is)

	throws IOException {
		String json = "";
		if (is != null) {
			Writer writer = new StringWriter();

			char[] buffer = new char[1024];
			try {
				Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				int n;
				while ((n = reader.read(buffer)) != -1) {
					writer.write(buffer, 0, n);
				}
			} finally {
				is.close();
			}
			json = writer.toString();
		}

		return json;
	}

}
