/*
 * Adapts a list of PackageInfo objects for a list widget. Each row shows the app label, the APK
 * file's last-modified date and an icon loaded asynchronously by Universal Image Loader. Recycled
 * rows keep their child views in a ViewHolder stored under a keyed tag. The plain tags on the row
 * and on its overflow area carry the bound PackageInfo, so the click listener can tell which
 * package was chosen.
 */
package org.dalvero.appperm.view;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.aware.TaggedImageViewAware;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.dalvero.zippertools.R;
import org.test.flashtest.settings.AppSettings;

public class PackageListAdapter extends BaseAdapter {
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd", Locale.KOREA);
	private List<PackageInfo> packages = new ArrayList<PackageInfo>();
	private DisplayImageOptions displayOptions;
	private ImageLoader imageLoader;
	private LayoutInflater inflater;
	private PackageManager packageManager;
	private View.OnClickListener clickListener;

	public PackageListAdapter(Context context) {
		imageLoader = ImageLoader.getInstance();
		inflater = LayoutInflater.from(context);
		packageManager = context.getPackageManager();
		// Keeps decoded icons in memory so rows scrolled back into view do not decode again.
		displayOptions = new DisplayImageOptions.Builder().cacheInMemory(true).build();
	}

	public void setPackages(List<PackageInfo> list) {
		packages.clear();
		// Copies the elements into the adapter's own list. It does not notify observers, so the
		// caller has to refresh the list view.
		packages.addAll(list);
	}

	public List<PackageInfo> getPackages() {
		return packages;
	}

	public void setClickListener(View.OnClickListener clickListener) {
		this.clickListener = clickListener;
	}

	@Override
	public int getCount() {
		return packages.size();
	}

	@Override
	public Object getItem(int position) {
		return packages.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids change whenever setPackages reorders or replaces
		// the data.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		PackageInfo packageInfo = packages.get(position);
		// The APK file at sourceDir supplies both the shown date and the icon source.
		File f = new File(packageInfo.applicationInfo.sourceDir);
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.appperm_item_package, null);
			holder = new ViewHolder();
			holder.overflowLayout = convertView.findViewById(R.id.layout_overflow);
			holder.iconView = (ImageView) convertView.findViewById(R.id.image_icon);
			holder.nameText = (TextView) convertView.findViewById(R.id.text_name);
			holder.dateText = (TextView) convertView.findViewById(R.id.text_date);
			// Keyed tag, so the plain tag stays free for the PackageInfo set below.
			convertView.setTag(R.id.package_list_adapter_view_id, holder);
		} else {
			holder = (ViewHolder) convertView.getTag(R.id.package_list_adapter_view_id);
		}
		// Reset on every bind because a recycled row still carries the tag of the package it
		// showed before.
		convertView.setTag(packageInfo);
		holder.overflowLayout.setOnClickListener(clickListener);
		holder.overflowLayout.setTag(packageInfo);
		holder.nameText.setText(packageInfo.applicationInfo.loadLabel(packageManager));
		// If the file cannot be read, lastModified returns 0 and the epoch date is shown.
		holder.dateText.setText(AppSettings.dateFormat.format(new Date(f.lastModified())));
		Uri iconUri = Uri.fromFile(f);
		// The file path is prefixed with the apk scheme and paired with the row position, with no
		// loading listener.
		imageLoader.displayImage("apk://" + iconUri.getPath(), new TaggedImageViewAware(holder.iconView, position),
				displayOptions, null);
		return convertView;
	}

	/**
	 * Holds a row's child views so rebinding a recycled row avoids repeated findViewById lookups.
	 */
	class ViewHolder {
		View overflowLayout;
		ImageView iconView;
		TextView nameText;
		TextView dateText;
	}

}
