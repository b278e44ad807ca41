/*
 * Runs a background lookup that posts a file extension, an empty MIME type and the system language
 * to a remote endpoint, then reads paging counts from any JSON reply. doInBackground hands its
 * arguments to findAssociatedApps, which logs any failure and returns null.
 */
package belviren;

import android.content.Context;
import android.content.res.Resources;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.test.flashtest.minecraft.archive.HttpPoster;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.StringUtils;

@Deprecated
public class FindOpenAsAppInMarketTask extends CommonTask {
	private Context context;

	private boolean stopRequested;

	@Override
	protected Object doInBackground(Object... params) {
		// This cast throws unless the caller passed a String array, and it sits outside the try
		// that would log it.
		String[] args = (String[]) params;
		return findAssociatedApps(args);
	}

	protected Void findAssociatedApps(String... params) {
		try {
			// An empty argument array throws here, and the catch below only logs it.
			String ext = params[0];
			String mimetype = "";

			queryAssociatedApps(ext, mimetype);
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
		return null;
	}

	private void queryAssociatedApps(String ext, String mimetype) throws JSONException {
		// Takes the language from the system configuration, not the app's resources, for example
		// "en".
		String lanCode = Resources.getSystem().getConfiguration().locale.getLanguage();

		HashMap<String, String> parameter = new HashMap<String, String>();
		parameter.put("lancode", lanCode);
		parameter.put("ext", ext);
		parameter.put("mimetype", mimetype);

		HttpPoster httpPoster = new HttpPoster();
		String url = "http://api.example/api/findAssociateApp.php";
		String responseText = httpPoster.post(url, parameter);
		// Parsing is skipped after cancellation or on an empty reply; malformed JSON throws a
		// JSONException, which the caller logs.
		if (shouldStop() == false && StringUtils.isNotEmpty(responseText)) {
			JSONObject rootNode = new JSONObject(responseText);

			int now_page = rootNode.optInt("now_page");
			int total_list = rootNode.optInt("total_list");
			int view_list = rootNode.optInt("view_list");
		}
	}

	private boolean shouldStop() {
		if (stopRequested || isCancelled()) {
			return true;
		}
		return false;
	}

}
