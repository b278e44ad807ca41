/*
 * Lets the user choose which of the passed-in images go into an animated GIF, preview it at a
 * chosen speed, and encode it. onCreate builds one selected ImageItem per id and thumbnail path.
 * Tapping a thumbnail toggles its item. Each toggle, seek bar change or first layout runs
 * refreshPreview, which resolves the selected ids to files and restarts the preview. The done
 * button encodes the selected files that exist into the public Pictures folder, waits for a
 * synchronous media scan, and returns the new image's id and path along with the ids used.
 */
package dranoto.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.devsmart.android.ui.HorizontalListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import dranoto.utils.GifEncPreview;
import dranoto.utils.GifEncoder;
import dranoto.utils.LegacyMediaUtils;
import dranoto.utils.MediaScanCommander;
import dranoto.utils.ScreenUtil;

import org.dalvero.zippertools.R;
import org.test.flashtest.util.DisplayUtil;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;

public class GifEditActivity extends Activity {

	private final String className = this.getClass().getCanonicalName();

	private ImageButton backButton;
	private Button doneButton;
	private SeekBar delaySeekBar;
	private HorizontalListView imageList;
	private GifEncPreview preview;
	private DisplayImageOptions displayOptions;

	/**
	 * Number of speed steps. getFrameDelay divides the delay range by one less than this, and the
	 * seek bar starts at half of it (7).
	 */
	private final int maxDelayStep = 15;

	/**
	 * Fewest selected images for which the preview runs and the done button is enabled.
	 */
	private final int minSelectCount = 2;

	/**
	 * One entry per passed id, in passed order. The adapter's positions index straight into this
	 * list, and selection state lives here.
	 */
	private ArrayList<ImageItem> items = new ArrayList<ImageItem>();
	/**
	 * Side of one thumbnail cell in pixels, set once in onCreate.
	 */
	private int itemSize = 0;

	private ProgressDialog progressDialog;

	private ImageAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_gif_edit);

		setTitle(R.string.mgif_edit_gif_title);

		Intent intent = getIntent();
		if (intent == null) {
			this.finish();
		} else {
			ArrayList<String> selectedIds = intent.getStringArrayListExtra("image_ids");
			ArrayList<String> selectedImageThumbUrls = intent.getStringArrayListExtra("image_thumb_urls");
			// Both lists must be present, non-empty and the same length, because they are paired
			// by index below.
			if (selectedIds == null || selectedIds.size() <= 0 || selectedImageThumbUrls == null || selectedImageThumbUrls.size() <= 0
					|| selectedIds.size() != selectedImageThumbUrls.size()) {
				// 전달 받은 정보가 없다면 그냥 종료한다.
				this.finish();
				return;
			}

			int selectedCount = selectedIds.size();
			// Integer division runs before rounding, so this is half the count rounded up. For
			// example, 5 images give 3, which is raised to the minimum of 4, while 9 images give
			// 5.
			int columnCount = Math.round((selectedCount + 1) / 2);
			if (columnCount < 4)
				columnCount = 4;
			// The usable width, which is the screen width less 30dp, is split evenly between the
			// columns.
			itemSize = ScreenUtil.getScreenWidth(this) - (int) DisplayUtil.dpToPx(30.0F);
			itemSize = itemSize / columnCount;

			backButton = (ImageButton) findViewById(R.id.btn_back);
			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			doneButton = (Button) findViewById(R.id.btn_done);
			doneButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					encodeGif();
				}
			});

			delaySeekBar = (SeekBar) findViewById(R.id.sb_delay);
			preview = (GifEncPreview) findViewById(R.id.gifEncPreview);

			imageList = (HorizontalListView) findViewById(R.id.rv_image);

			// The middle step, which getFrameDelay turns into 550 ms.
			delaySeekBar.setProgress(maxDelayStep / 2);

			// More than four images get a list two cells tall; otherwise it is one cell tall.
			if (selectedCount > 4) {
				imageList.getLayoutParams().height = itemSize * 2;
			} else {
				imageList.getLayoutParams().height = itemSize;
			}
			adapter = new ImageAdapter();
			imageList.setAdapter(adapter);

			// Every item starts selected, so with two or more images the first refresh enables the
			// done button.
			for (int i = 0; i < selectedIds.size(); i++) {
				ImageItem item = new ImageItem(selectedIds.get(i), new File(selectedImageThumbUrls.get(i)), true);
				items.add(item);
			}

			adapter.notifyDataSetChanged();

			// The preview is refreshed once it has been laid out, so it starts with the initial
			// selection.
			registerPreviewLayoutListener();

			delaySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// Shows the chosen delay in seconds; for example, 550 ms is shown as 0.55.
					int delay = getFrameDelay();
					ToastUtil.showToastWithDuration(GifEditActivity.this, getString(R.string.mgif_gif_speed_seconds, String.valueOf(delay / 1000.0)), Toast.LENGTH_SHORT);
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Each progress change restarts the preview with the new delay.
					refreshPreview();
				}
			});
			displayOptions = new DisplayImageOptions.Builder() //
					.showImageOnFail(R.drawable.gif_image_error) //
					.cacheInMemory(true) //
					.considerExifParams(true).build();
		}
	}

	/**
	 * Runs refreshPreview on the preview's first global layout and then unregisters itself, so
	 * later layouts do not restart it. The removal call differs by API level because Jelly Bean
	 * replaced the older method name.
	 */
	private void registerPreviewLayoutListener() {
		preview.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				try {
					refreshPreview();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						preview.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					} else {
						preview.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
				} catch (Exception e) {
					ErrorLogger.log(e);
				}
			}
		});
	}

	/**
	 * The dialog is not cancelable, so the user cannot dismiss it while encoding runs.
	 * dismissWaitDialog clears the field.
	 */
	private void showWaitDialog() {
		progressDialog = ProgressDialogs.showProgressDialog(this, "", getString(R.string.msg_wait_a_moment));
		progressDialog.setCancelable(false);
	}

	private void dismissWaitDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Posts to the UI thread so encoder callbacks can call it from any thread, and skips the toast
	 * once the activity is finishing.
	 */
	private void showCompleteFailedToast() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isFinishing() == false) {
					ToastUtil.showToastResWithDuration(GifEditActivity.this, R.string.mgif_gif_complete_failed, Toast.LENGTH_SHORT);
				}
			}
		});
	}

	/**
	 * Resolves each selected item's id to its full file, then either enables done and starts the
	 * preview or disables done and stops it. The start is posted 100 ms later on the preview view,
	 * so it runs on the UI thread and reads the delay current at that time.
	 */
	private void refreshPreview() {
		ArrayList<File> selectedItems = new ArrayList<File>();
		int selectCount = 0;
		for (ImageItem item : items) {
			if (item.selected) {
				selectCount++;
				File file = new File(LegacyMediaUtils.resolvePath(this, item.id));
				selectedItems.add(file);
			}
		}
		if (selectCount >= minSelectCount) {
			if (!doneButton.isEnabled()) {
				doneButton.setEnabled(true);
			}
			preview.postDelayed(new Runnable() {
				@Override
				public void run() {
					preview.setImageFileList(selectedItems);
					preview.startPreview(getFrameDelay());
				}
			}, 100);
		} else {
			if (doneButton.isEnabled()) {
				doneButton.setEnabled(false);
			}
			preview.stopPreview();
		}
	}

	/**
	 * Maps seek bar progress to milliseconds as (14 - progress) * 900 / 14 + 100. Progress 0 gives
	 * 1000 ms, 7 gives 550 ms and 14 gives 100 ms, so moving the bar right speeds the animation
	 * up.
	 */
	private int getFrameDelay() {
		int defaultDelay = 1000;
		int min = 100;
		final int max = defaultDelay - min;
		int wantDelayStep = maxDelayStep - 1;
		int delay = ((wantDelayStep - delaySeekBar.getProgress()) * max / wantDelayStep) + min;
		return delay;
	}

	/**
	 * Only selected items whose resolved file exists are encoded, and their ids are kept in the
	 * same order for the result. With fewer than two such files, nothing happens and no dialog
	 * appears.
	 */
	private void encodeGif() {
		ArrayList<String> selectedIds = new ArrayList<String>();
		ArrayList<File> selectedItems = new ArrayList<File>();
		for (ImageItem item : items) {
			if (item.selected) {
				File f = new File(LegacyMediaUtils.resolvePath(this, item.id));
				if (f.exists()) {
					selectedItems.add(f);
					selectedIds.add(item.id);
				}
			}
		}
		if (selectedItems.size() >= 2) {
			showWaitDialog();
			// A timestamped name keeps each output file separate in the public Pictures folder.
			final File outFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "image__" + System.currentTimeMillis() + ".gif");
			new GifEncoder().encode(selectedItems, getFrameDelay(), outFile, new GifEncoder.EncodeListener() {
				@Override
				public void onProgress(int progress, int total) {
				}

				@Override
				public void onComplete(final boolean success) {
					try {
						Uri tempUri = null;
						// The GIF is scanned synchronously so the returned content URI can be
						// queried at once. An interrupted scan leaves the URI null and a failure
						// message is shown.
						if (success) {
							try {
								tempUri = MediaScanCommander.scanFileSync(outFile);
							} catch (InterruptedException e) {
								ErrorLogger.log(e);
							}
						}
						if (tempUri != null) {
							final Uri uri = tempUri;
							// The last segment of the scanned content URI is returned as the new
							// image's id.
							final String lastPathSegment = uri.getLastPathSegment();
							final String dataPath;
							try {
								Cursor c = getContentResolver().query(uri, null, null, null, null);
								try {
									// The DATA column holds the path the media store recorded for
									// the scanned GIF. A null or empty cursor throws here, and
									// that falls through to the failure toast.
									c.moveToNext();
									dataPath = c.getString(c.getColumnIndex(MediaStore.Images.Media.DATA));
								} finally {
									c.close();
								}
							} catch (Exception e) {
								ErrorLogger.log(e);
								showCompleteFailedToast();
								return;
							}
							// The check is made both before posting and inside the runnable,
							// because the activity may begin finishing in between.
							if (isFinishing() == false) {
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										if (isFinishing() == false) {
											dismissWaitDialog();
											// The caller gets the new id and path plus the source
											// ids. If either value is empty, the failure toast is
											// shown instead.
											if (success && StringUtils.isNotEmpty(lastPathSegment) && StringUtils.isNotEmpty(dataPath)) {
												Intent intent = new Intent();
												intent.putExtra("image_id", lastPathSegment);
												intent.putExtra("image_path", dataPath);
												intent.putStringArrayListExtra("selected_image_ids", selectedIds);
												setResult(RESULT_OK, intent);
												finish();
											} else {
												ToastUtil.showToastResWithDuration(GifEditActivity.this, R.string.mgif_gif_complete_failed, Toast.LENGTH_SHORT);
											}
										}
									}
								});
							}
						} else {
							showCompleteFailedToast();
						}
					}

					finally {
						// This runs on every exit from onComplete, including the early return
						// after a failed query and a null scan URI. So the wait dialog is always
						// dismissed.
						if (isFinishing() == false) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									dismissWaitDialog();
								}
							});
						}
					}
				}

				@Override
				public void onError() {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (isFinishing() == false) {
								dismissWaitDialog();
								ToastUtil.showToastResWithDuration(GifEditActivity.this, R.string.mgif_gif_complete_err, Toast.LENGTH_SHORT);
							}
						}
					});

				}

			});
		}
	}

	/**
	 * One passed image: its media id, which is resolved to the full file for preview and encoding;
	 * its thumbnail file, used only for display; and whether it is in the GIF.
	 */
	class ImageItem implements Serializable {
		String id;
		File file;
		boolean selected = false;

		public ImageItem(String id, File file, boolean selected) {
			this.id = id;
			this.file = file;
			this.selected = selected;
		}
	}

	/**
	 * Shows the items as numbered thumbnails and toggles selection on tap, reading and changing
	 * the activity's items list directly.
	 */
	class ImageAdapter extends BaseAdapter implements View.OnClickListener {

		private final int viewType = 1;
		/**
		 * Set by a tap. The next getCount clears it and issues one more change notification.
		 */
		private AtomicBoolean dataChanged = new AtomicBoolean(false);

		public ImageAdapter() {
		}

		@Override
		public int getItemViewType(int position) {
			return viewType;
		}

		@Override
		public int getCount() {
			if (dataChanged.get()) {
				dataChanged.set(false);
				notifyDataSetChanged();
			}
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			if (position >= 0 && position < items.size()) {
				return items.get(position);
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Views are recycled through the holder stored as the view's tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.gif_item_gif_edit_image, parent, false);
				holder = new ViewHolder();
				holder.container = (ViewGroup) convertView.findViewById(R.id.vg_root);
				holder.photo = (ImageView) convertView.findViewById(R.id.iv_photo);
				holder.countText = (TextView) convertView.findViewById(R.id.tv_count);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			ImageItem item = (ImageItem) getItem(position);
			if (item != null) {
				// The number is the 1-based position, and its selected look follows the item's
				// state.
				holder.countText.setText(Integer.toString(position + 1));
				holder.countText.setSelected(item.selected);
				// The position is tagged on the photo so the shared click listener can find the
				// item.
				holder.photo.setTag(R.id.iv_photo, position);
				holder.photo.setOnClickListener(adapter);
				// Falls back to the media store content URI for the id when the thumbnail file is
				// missing.
				if (item.file.exists()) {
					com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(Uri.fromFile(item.file).toString(), holder.photo, displayOptions);
				} else {
					com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, item.id).toString(), holder.photo, displayOptions);
				}
			}
			return convertView;
		}

		@Override
		public void onClick(View v) {
			// Flips the tapped item, redraws the list, and then restarts or stops the preview
			// through refreshPreview.
			if (v.getId() == R.id.iv_photo && items != null) {
				Object posObj = v.getTag(R.id.iv_photo);
				if (posObj != null && posObj instanceof Integer) {
					int pos = (Integer) posObj;
					if (pos >= 0 && pos < items.size()) {
						ImageItem item = items.get(pos);
						item.selected = !item.selected;
						items.set(pos, item);
					}
				}

				dataChanged.set(true);
				notifyDataSetChanged();
				refreshPreview();

			}
		}

		class ViewHolder {
			ViewGroup container;
			ImageView photo;
			TextView countText;
		}

	}

}
