/*
 * Feeds FileEntry rows to a list view, showing each entry's name, size text, share of a byte total
 * as a percent and progress bar, and a type-based icon loaded through Universal Image Loader, plus
 * a checkbox in selection mode. getView reuses inflated rows through FileItemHolder and fills the
 * size fields only while the activity's isLoading flag is clear. It also works out each entry's
 * kind and file type once and caches them on the entry. Checkbox clicks come back through onClick,
 * which flips the entry's selected flag, tells the SelectionListener and redraws.
 * setRefreshPending defers a notifyDataSetChanged until the next getCount call.
 */
package org.test.flashtest.sdcardstatus.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.aware.TaggedImageViewAware;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zippertools.R;
import org.test.flashtest.sdcardstatus.model.FileEntry;
import org.test.flashtest.systeminfo.DeviceInfo;
import org.test.flashtest.util.DisplayUtil;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIcons;
import org.test.flashtest.util.FileUtils2;

public class FileItemAdapter extends BaseAdapter implements View.OnClickListener {
	private static final String tag = FileItemAdapter.class.getSimpleName();

	private SDCardStatusActivity activity;
	private LayoutInflater inflater;
	private int layoutRes;
	private ArrayList<FileEntry> items;
	private Drawable checkedIcon;
	private Drawable uncheckedIcon;
	private BitmapDrawable upIcon;
	private boolean selectionMode = false;
	private SelectionListener selectionListener;
	private String mountedMessage;
	/**
	 * Two decimals with at least one integer digit, so 25.5 formats as "25.50" and 0.123 as
	 * "0.12".
	 */
	private DecimalFormat percentFormat = new DecimalFormat("##0.00");
	/**
	 * Divisor for each row's percentage; it starts as total minus free external bytes and
	 * setAvailableBytes can replace it, while zero or less leaves every row at 0.00%.
	 */
	private long availableBytes;
	private boolean darkTheme = false;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Set from outside to ask for a redraw and consumed by the next getCount call.
	 */
	private AtomicBoolean refreshPending = new AtomicBoolean(false);
	/**
	 * Icon target size, 30 dip square, computed lazily on the first getView.
	 */
	private ImageSize thumbSize;
	private DisplayImageOptions defaultOptions;
	private DisplayImageOptions folderOptions;
	private DisplayImageOptions imageOptions;
	private DisplayImageOptions movieOptions;
	private DisplayImageOptions audioOptions;

	public FileItemAdapter(SDCardStatusActivity activity, int layoutRes, ArrayList<FileEntry> items, boolean darkTheme, SelectionListener selectionListener) {
		super();
		this.layoutRes = layoutRes;
		this.activity = activity;
		this.items = items;
		this.darkTheme = darkTheme;
		this.selectionListener = selectionListener;
		this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		availableBytes = DeviceInfo.externalTotalBytes() - DeviceInfo.externalFreeBytes();
		this.checkedIcon = activity.getResources().getDrawable(R.drawable.st_btn_check_on);
		this.uncheckedIcon = activity.getResources().getDrawable(R.drawable.st_btn_check_off);
		if (this.darkTheme) {
			// The cast requires these drawables to be bitmap resources.
			this.upIcon = (BitmapDrawable) activity.getResources().getDrawable(R.drawable.ic_arrow_up_50);
		} else {
			this.upIcon = (BitmapDrawable) activity.getResources().getDrawable(R.drawable.ic_arrow_up_white_50);
		}
		mountedMessage = activity.getString(R.string.msg_this_is_a_mounted_folder);
		initDisplayOptions();
	}

	public void setAvailableBytes(long availableBytes) {
		this.availableBytes = availableBytes;
	}

	public void clearImageCache(){
		// The loader is the process-wide singleton, so stopping it stops its work for every other
		// user too.
		imageLoader.stop();
	}
	
	private void initDisplayOptions() {
		// imageOptions doubles as a built-once flag, since all option sets are created together on
		// the first call.
		if(imageOptions==null){
			defaultOptions = new DisplayImageOptions.Builder() //
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED) //
				.showImageOnLoading(R.drawable.file_default_icon) //
				.showImageOnFail(R.drawable.file_default_icon) //
				.showImageForEmptyUri(R.drawable.file_default_icon) //
				.cacheInMemory(true) //
				.build();
			
			folderOptions = new DisplayImageOptions.Builder() //
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED) //
				.showImageOnLoading(R.drawable.folder_basic) //
				.showImageOnFail(R.drawable.folder_basic) //
				.showImageForEmptyUri(R.drawable.folder_basic) //
				.cacheInMemory(true) //
				.build();
			
			// Only image thumbnails are also cached on disk and follow EXIF orientation.
			imageOptions = new DisplayImageOptions.Builder() //
				.showImageOnLoading(R.drawable.file_img_icon) //
				.showImageForEmptyUri(R.drawable.file_img_icon) //
				.showImageOnFail(R.drawable.file_img_icon) //
				.cacheInMemory(true) //
				.cacheOnDisk(true) //
				.considerExifParams(true) //
				.imageScaleType(ImageScaleType.EXACTLY) //
				.build();
			
		    // Below Android M movieOptions stays null, and getView then shows a fixed movie
		    // drawable instead of loading the file.
		    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
				movieOptions = new DisplayImageOptions.Builder() //
						.showImageOnLoading(R.drawable.file_movie_icon) //
						.showImageOnFail(R.drawable.file_movie_icon) //
						.showImageForEmptyUri(R.drawable.file_movie_icon) //
						.cacheInMemory(true) //
						.imageScaleType(ImageScaleType.EXACTLY) //
						.build();
		    }
			
			audioOptions = new DisplayImageOptions.Builder() //
				.showImageOnLoading(R.drawable.file_audio_icon) //
				.showImageOnFail(R.drawable.file_audio_icon) //
				.showImageForEmptyUri(R.drawable.file_audio_icon) //
				.cacheInMemory(true) //
				.imageScaleType(ImageScaleType.EXACTLY) //
				.build();
		}
	}

	@Override
	public int getCount() {
		// Any caller of getCount, including getEntry, can fire the deferred refresh; the flag is
		// cleared first so each request causes one notify.
		if (refreshPending.get()) {
			refreshPending.set(false);
			notifyDataSetChanged();
		}
		return items.size();
	}

	public int countEntries() {
		int cnt = 0;
		for (FileEntry l : items) {
			// The ".." parent-folder row is not counted.
			if (!"..".equals(l.name))
				cnt++;
		}
		return cnt;
	}

	public void setRefreshPending(boolean b) {
		refreshPending.set(b);
	}

	@Override
	public Object getItem(int position) {
		return getEntry(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Returns null for an out-of-range position instead of throwing; the range check goes through
	 * getCount, so it may also fire a pending refresh.
	 */
	public FileEntry getEntry(int position) {
		FileEntry l = null;
		try {
			if (position >= 0 && position < getCount()) {
				l = items.get(position);
			}
		} catch (ArrayIndexOutOfBoundsException ie) {
			ErrorLogger.logException(ie);
		}
		return l;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = null;
		FileEntry l = null;

		if (position >= 0 && position < getCount()) {
			l = getEntry(position);
		}

		FileItemHolder holder;
		// A row is inflated only when no recycled view is passed in; its child views are looked up
		// once and kept in the holder stored as the view's tag.
		if (convertView == null) {
			v = inflater.inflate(layoutRes, null, false);
		
			// From Ice Cream Sandwich on, the theme's selectableItemBackground attribute is
			// resolved to a resource id and the TypedArray is recycled right after reading; older
			// versions use the platform list selector.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				try {
					int[] attrs = new int[] { R.attr.selectableItemBackground };
					TypedArray ta = activity.obtainStyledAttributes(attrs);
					int selectableItemBackground = ta.getResourceId(0, 0);
					ta.recycle();
					v.setBackgroundResource(selectableItemBackground);
				} catch (Exception e) {
					ErrorLogger.logException(e);
				}
			} else {
				v.setBackgroundResource(android.R.drawable.list_selector_background);
			}

			holder = new FileItemHolder();
			holder.checkBox = v.findViewById(R.id.selectedCheckBox);
			holder.nameView = (TextView) v.findViewById(R.id.filename);
			holder.iconView = (ImageView) v.findViewById(R.id.fileicon);
			holder.sizeView = (TextView) v.findViewById(R.id.filesize);
			holder.percentView = (TextView) v.findViewById(R.id.filePercentage);
			holder.progressBar = (ProgressBar) v.findViewById(R.id.sizeProgress);
			v.setTag(holder);
		} else {
			v = convertView;
			holder = (FileItemHolder) v.getTag();
		}
		// The row position is stored on the icon view so a recycled view can be matched to the
		// load that belongs to it.
		holder.iconView.setTag(R.id.thumbImageUniversalLoader, Integer.valueOf(position));
		if(thumbSize==null){
			int thumbSz = (int) DisplayUtil.dipToPixel(30);
			thumbSize = new ImageSize(thumbSz, thumbSz);
		}

		if (l != null) {
			// Reset first because a recycled row may still carry the highlight of a selected
			// entry.
			v.setBackgroundColor(Color.TRANSPARENT);
			String path = l.getName();

			// The bar is reset to 0 on every bind, but its maximum of 10000 is set only once
			// loading has finished.
			if (!activity.isLoading.get()) {
				holder.progressBar.setMax(10000);
				holder.progressBar.setProgress(0);
			} else {
				holder.progressBar.setProgress(0);
			}

			holder.nameView.setText(path);

			// Rows marked unselectable never get a checkbox, even in selection mode; the position
			// put in the checkbox tag is what onClick later reads.
			if (selectionMode && !l.unselectable) {
				holder.checkBox.setVisibility(View.VISIBLE);
				holder.checkBox.setFocusable(false);
				holder.checkBox.setTag(Integer.valueOf(position));
				holder.checkBox.setOnClickListener(this);
				if (l.selected) {
					// Depending on the layout, the checkbox view is either an ImageButton drawn
					// with the two icons or a real CheckBox.
					if (holder.checkBox instanceof ImageButton) {
						((ImageButton) holder.checkBox).setImageDrawable(checkedIcon);
					} else if (holder.checkBox instanceof CheckBox) {
						((CheckBox) holder.checkBox).setChecked(true);
					}
					// Selected rows get a translucent grey background, stronger in the dark theme.
					if (darkTheme)
						v.setBackgroundColor(0x80cccccc);
					else
						v.setBackgroundColor(0x30aaaaaa);
				} else {
					if (holder.checkBox instanceof ImageButton) {
						((ImageButton) holder.checkBox).setImageDrawable(uncheckedIcon);
					} else if (holder.checkBox instanceof CheckBox) {
						((CheckBox) holder.checkBox).setChecked(false);
					}
				}
			} else {
				holder.checkBox.setVisibility(View.GONE);
			}

			// Precedence: a hidden size blanks both fields, then a mount point shows the mounted
			// message, and only other entries get size and percent text.
			if (l.hideSize) {
				holder.sizeView.setText("");
				holder.percentView.setText("");
			} else if (l.isMountPoint) {
				holder.sizeView.setText(mountedMessage);
				holder.percentView.setText("");
			} else {
				if (!activity.isLoading.get()) {
					String sz = "";
					// A negative size leaves the size text empty.
					if (l.size >= 0)
						sz = Formatter.formatFileSize(activity, l.size);
					String szTxt = "";
					if (l.showCount) {
						// Appends the entry count, for example the size followed by "in 3 files",
						// with "file" when the count is exactly 1.
						szTxt = sz + " in " + l.totalCount + " " + ((l.totalCount == 1) ? "file" : "files");
					} else {
						szTxt = sz;
					}
					holder.sizeView.setText(szTxt);
					String perTxt = "0.00%";
					if (availableBytes > 0) {
						// The percent is computed once and cached on the entry, a negative value
						// meaning not yet computed; for example 250,000,000 bytes against
						// 1,000,000,000 gives 25.0, text "25.00" and progress 2500 of 10000.
						if (l.percent < 0 && l.size > 0) {
							l.percent = (((double) l.size / (double) availableBytes) * 100);
							l.percentText = percentFormat.format(l.percent);
						}
						// If percentText is empty, the row keeps 0.00% and an empty bar.
						if (l.percentText.length() > 0) {
							perTxt = l.percentText + "%";
							holder.progressBar.setProgress((int) (l.percent * 100));
						}
					}
					holder.percentView.setText(perTxt);
				} else {
					holder.sizeView.setText("");
					holder.percentView.setText("");
				}
			}

			// resolve the entry kind (1 = file, 2 = folder) and file type once
			if (!l.typeResolved) {
				// Marked resolved before the checks, so an entry that is neither a file nor a
				// directory is not checked again and keeps whatever kind it had, which leads to
				// the unknown icon below.
				l.typeResolved = true;
				if (l.file.isFile()) {
					l.kind = 1;
					
					// The extension is the text after the last dot of the lowercased name:
					// "Photo.Backup.JPG" gives "jpg", while a name with no dot or a trailing dot
					// gets file type 0.
					String sExt = l.file.getName().toLowerCase();
					int idx = sExt.lastIndexOf('.');
					if (idx >= 0 && idx < sExt.length() - 1) {
						String ext = sExt.substring(idx + 1);
						l.fileType = FileUtils2.getFileTypeCodeByExtension(ext, sExt);
					} else {
						l.fileType = 0;
					}
				} else if (l.file.isDirectory()) {
					l.kind = 2;
					l.fileType = 2;
				}
			}

			if (l.kind == 2) {
				// The parent-folder row uses the theme's up arrow directly; other folders load the
				// folder drawable through the loader with the folder options.
				if ("..".equals(l.getName())) {
					holder.iconView.setImageDrawable(upIcon);
				} else {
					imageLoader.displayImage("drawable://" + R.drawable.folder_basic, new TaggedImageViewAware(holder.iconView, position), folderOptions, thumbSize, null, null);
				}
			} else if (l.kind == 1) {
				// the high nibble of the file type selects the type group
				int typeGroup = l.fileType & 0xf0;
				// Example: a file type of 0x12 masks to 0x10, which is 16, so the file itself is
				// loaded as an image thumbnail; 48 uses the audio options and 64 the movie
				// options.
				if (typeGroup == 16) {
					Uri thumbUri = Uri.fromFile(l.file);
					imageLoader.displayImage(thumbUri.toString(), new TaggedImageViewAware(holder.iconView, position), imageOptions, thumbSize, null, null);
				} else if (typeGroup == 48) {
					Uri thumbUri = Uri.fromFile(l.file);
					imageLoader.displayImage(thumbUri.toString(), new TaggedImageViewAware(holder.iconView, position), audioOptions, thumbSize, null, null);
				} else if (typeGroup == 64) {
					if (movieOptions != null) {
						Uri thumbUri = Uri.fromFile(l.file);
						imageLoader.displayImage(thumbUri.toString(), new TaggedImageViewAware(holder.iconView, position), movieOptions, thumbSize, null, null);
					} else
						imageLoader.displayImage("drawable://" + R.drawable.file_movie_icon, new TaggedImageViewAware(holder.iconView, position), defaultOptions, thumbSize, null, null);
				} else {
					// All other types go to FileIcons; a failure there is logged and leaves the
					// icon view as it was.
					try {
						FileIcons.displayThumbnail(imageLoader, l.fileType, holder.iconView, defaultOptions, thumbSize, position, null);
					} catch (Exception e) {
						ErrorLogger.logException(e);
						ErrorLogger.logError(tag, e.getMessage());
					}
				}
			} else {
				// Reached when the kind is neither file nor folder.
				imageLoader.displayImage("drawable://" + R.drawable.file_unknow_icon, new TaggedImageViewAware(holder.iconView, position), defaultOptions, thumbSize, null, null);
			}
		}
		return v;
	}

	@Override
	public void onClick(View v) {
		try {
			if (v.getId() == R.id.selectedCheckBox) {
				// The position comes from the tag set in getView and is checked against getCount
				// again, in case the list has shrunk since the row was bound.
				int pos = (Integer) v.getTag();
				if (pos >= 0 && pos < getCount()) {
					FileEntry l = getEntry(pos);
					if (l != null) {
						// The listener hears the new state of this one entry, then the list
						// redraws to update the checkbox and the highlight.
						l.selected = !l.selected;
						if (selectionListener != null)
							selectionListener.onSelectionChanged(l.selected);
						notifyDataSetChanged();
					}
				}
			}
		} catch (Exception e) {
			ErrorLogger.logException(e);
		}
	}

	public void setSelectionMode(boolean b) {
		this.selectionMode = b;
	}

	public void clearSelection() {
		// An exception stops clearing at that entry and is logged, but the redraw below still
		// happens.
		try {
			for (int i = 0; i < getCount(); i++)
				getEntry(i).selected = false;
		} catch (Exception e) {
			ErrorLogger.logException(e);
		}
		notifyDataSetChanged();
	}

	public int countSelected() {
		int cnt = 0;
		try {
			// On an exception the count reached so far is returned.
			for (int i = 0; i < getCount(); i++) {
				if (getEntry(i).selected)
					cnt++;
			}
		} catch (Exception e) {
			ErrorLogger.logException(e);
		}
		return cnt;
	}

	interface SelectionListener {
		public void onSelectionChanged(boolean selected);
	}

	/**
	 * One per inflated row, stored as the row view's tag.
	 */
	class FileItemHolder {
		View checkBox;
		TextView nameView;
		ImageView iconView;
		TextView sizeView;
		TextView percentView;
		ProgressBar progressBar;
	}
}
