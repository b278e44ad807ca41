/*
 * Shows one GIF from the media store on screen and lets the user share its file. onCreate takes
 * the first id from the "image_ids" extra and starts LoadGifTask. The task resolves the id to a
 * file, reads the whole file into memory off the UI thread, and hands the bytes to the zoomable
 * GIF view. Once that view reports it has loaded, a GifPlayer drives it. onDestroy cancels the
 * task and releases the views and player.
 */
package dranoto.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import dranoto.giflib.GifImageView;
import dranoto.giflib.ZoomGifImageView;
import dranoto.utils.LegacyMediaUtils;
import dranoto.viewer.GifPlayer;

import org.dalvero.zippertools.R;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileUriUtil;

public class GifPictureActivity extends Activity implements View.OnClickListener {
	private ImageView imageView;
	private GifImageView gifView;
	private ZoomGifImageView zoomGifView;
	private GifPlayer player;
	private ProgressBar progressBar;
	private ImageButton shareButton;
	private ImageButton cancelButton;

	/**
	 * Kept so onDestroy can stop a load that is still running.
	 */
	private LoadGifTask loadTask;

	/**
	 * Set by the loading task when the file is found; the share button does nothing until then.
	 */
	private File gifFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_gif_picture);

		Intent intent = getIntent();
		if (intent == null) {
			this.finish();
		} else {
			ArrayList<String> selectedIds = intent.getStringArrayListExtra("image_ids");
			if (selectedIds == null || selectedIds.size() <= 0) {
				// 전달 받은 정보가 없다면 그냥 종료한다.
				this.finish();
				return;
			}

			zoomGifView = (ZoomGifImageView) findViewById(R.id.iv_movie_gif);
			gifView = (GifImageView) findViewById(R.id.iv_gif);
			progressBar = (ProgressBar) findViewById(R.id.pb_loading);
			shareButton = (ImageButton) findViewById(R.id.btn_share);
			cancelButton = (ImageButton) findViewById(R.id.btn_cancel);

			progressBar.setVisibility(View.VISIBLE);
			shareButton.setOnClickListener(this);
			cancelButton.setOnClickListener(this);

			loadTask = new LoadGifTask(selectedIds.get(0));
			// On Honeycomb and later, the thread pool is used so the load does not wait behind
			// other tasks on the default serial executor.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				loadTask.execute((Void) null);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (loadTask != null)
			loadTask.cancelLoading();
		if (zoomGifView != null) {
			zoomGifView.stopAnimation();
			zoomGifView.release();
		}
		if (gifView != null) {
			gifView.stopAnimation();
			gifView.release();
		}
		if (player != null) {
			player.cleanup();
		}

		if (imageView != null) {
			imageView.setImageDrawable(null);
		}
	}

	@Override
	public void onClick(View view) {
		if (view == shareButton) {
			if (gifFile != null) {
				shareFile(gifFile);
			}
		} else if (view == cancelButton) {
			finish();
		}
	}

	private void shareFile(File file) {
		Intent intent = new Intent();
		Uri uri = FileUriUtil.getUriForFile(file, intent);
		intent.setAction(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		// When the file provider supplies a content URI on Jelly Bean or later, the URI is also
		// attached to the intent as clip data.
		if (FileUriUtil.useFileProvider() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			intent.setClipData(ClipData.newRawUri("", uri));
		}

		intent.setType("image/*");

		startActivity(Intent.createChooser(intent, "Share"));
	}

	class LoadGifTask extends AsyncTask<Void, Void, byte[]> {
		String gifId;

		/**
		 * Set once the result is handled or loading is cancelled. It makes shouldStop true and
		 * turns cancelLoading into a no-op.
		 */
		boolean finished = false;

		LoadGifTask(String gifId) {
			this.gifId = gifId;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected byte[] doInBackground(Void... params) {
			byte[] result = null;
			if (shouldStop() == false) {
				File file = new File(LegacyMediaUtils.resolvePath(GifPictureActivity.this, gifId));
				if (file.exists()) {
					RandomAccessFile raf = null;
					try {
						gifFile = file;
						raf = new RandomAccessFile(file, "r");
						// The whole file is read into one array sized by its length. An
						// OutOfMemoryError on a large GIF is caught and leaves the result null,
						// which only hides the spinner.
						byte[] buffer = new byte[(int) raf.length()];
						raf.read(buffer);
						result = buffer;
					} catch (Exception e) {
						ErrorLogger.log(e);
					} catch (OutOfMemoryError e) {
						ErrorLogger.log(e);
					} finally {
						if (raf != null) {
							try {
								raf.close();
							} catch (Exception e) {
								ErrorLogger.log(e);
							}
						}
					}
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(byte[] result) {
			super.onPostExecute(result);
			if (shouldStop()) {
				finished = true;
			} else {
				finished = true;
				if (result != null) {
					zoomGifView.setOnGifImageLoadListener(new GifImageView.OnGifLoadListener() {
						@Override
						public void onLoaded() {
							if (isFinishing() == false) {
								try {
									// A movie with zero width and height is treated as unreadable:
									// the spinner and view are hidden and no player is created.
									if (zoomGifView.getMovie().width() == 0 && zoomGifView.getMovie().height() == 0) {
										progressBar.setVisibility(View.GONE);
										zoomGifView.setVisibility(View.GONE);
									} else {
										progressBar.setVisibility(View.GONE);
										zoomGifView.setVisibility(View.VISIBLE);
										player = new GifPlayer(zoomGifView);
										player.update();
										zoomGifView.requestLayout();
									}
								} catch (Exception e) {
									ErrorLogger.log(e);
								}
							}
						}
					});
					try {
						zoomGifView.setGifBytes(result);
					} catch (Exception e) {
						ErrorLogger.log(e);
					}
					zoomGifView.startAnimation();
				} else{
					progressBar.setVisibility(View.GONE);
				}
			}

		}

		/**
		 * True once the result is handled, the task is cancelled or the activity is finishing. It
		 * is checked both before reading and before touching views.
		 */
		private boolean shouldStop() {
			return finished || isCancelled() || isFinishing();
		}

		/**
		 * cancel(false) does not interrupt a read in progress, but a cancelled task skips
		 * onPostExecute, so the views are not touched after destroy.
		 */
		public void cancelLoading() {
			if (finished == false) {
				finished = true;
				cancel(false);
				progressBar.setVisibility(View.GONE);
			}
		}

	}
}
