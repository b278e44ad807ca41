/*
 * Shows one GIF file in a GifMovieView. The path comes from the "extra_imgpath" intent extra, and
 * a "current_imgpath" entry in saved state replaces it. The activity closes at once if the path is
 * empty or does not name an existing regular file.
 */
package org.test.flashtest.viewer.grid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.File;

import org.dalvero.zippertools.R;
import org.test.flashtest.viewer.anigif.GifMovieView;

public class GifMovieActivity extends Activity {
	private String imagePath = "";
	private GifMovieView movieView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.grid_gif_movie_activity);
		Intent intent = getIntent();
		if (intent.hasExtra("extra_imgpath")) {
			imagePath = intent.getStringExtra("extra_imgpath");
		}
		// Saved state is read after the intent, so a restored path wins over the one the activity
		// was launched with.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("current_imgpath")) {
				imagePath = savedInstanceState.getString("current_imgpath");
			}
		}
		if (TextUtils.isEmpty(imagePath)) {
			finish();
		} else {
			movieView = (GifMovieView) findViewById(R.id.image_preview);
			// load gif image
			File file = new File(imagePath);
			// A directory or missing path fails this check and ends the activity, so setMovie only
			// ever receives an existing regular file.
			if (file.exists() && file.isFile()) {
				movieView.setMovie(file);
			} else {
				finish();
			}
		}
	}
}
