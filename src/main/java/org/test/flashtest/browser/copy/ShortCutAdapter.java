/*
 * Feeds a spinner with storage and folder shortcuts: the closed view shows only the item's path,
 * and each dropdown row shows icon, name, path and a size text. replaceItems swaps the list and
 * starts a FolderSizeThread that writes "used/total" text into storage items off the UI thread,
 * then posts one notifyDataSetChanged to the UI handler. The thread iterates over a copy of the
 * list but writes sizeText into the shared ShortcutItem objects. A later replaceItems or
 * stopSizeCalculation stops the running thread before its next item.
 */
package org.test.flashtest.browser.copy;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import org.dalvero.zippertools.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.systeminfo.DeviceInfo;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.otg.OtgFileUtils;

public class ShortCutAdapter extends BaseAdapter implements SpinnerAdapter {
    protected Context context;
    protected LayoutInflater inflater;
    protected FolderSizeThread sizeThread;
    protected ArrayList<ShortcutItem> items = new ArrayList<ShortcutItem>();
    /**
     * 0 by default; values above 1 let the closed view wrap up to that many lines.
     */
    protected int maxLines = 0;
    protected boolean showDivider = false;
    /**
     * Set through setLightTheme; it picks the text color on every bind but the divider drawable
     * only when a row is inflated.
     */
    protected boolean lightTheme = false;

    public ShortCutAdapter(Context context) {
        this.context = context;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public ShortCutAdapter(Context context, int maxLines, boolean showDivider) {
        this(context);
        this.maxLines = maxLines;
        this.showDivider = showDivider;
    }

    /**
     * The previous thread is cancelled, and the new one is created after the list is replaced, so
     * its snapshot holds the new items. addItem and removeItem start no thread, so items added
     * that way get no size text.
     */
    public void replaceItems(ArrayList<ShortcutItem> list) {
        items.clear();
        items.addAll(list);
        notifyDataSetChanged();
        if (sizeThread != null)
            sizeThread.cancel();
        sizeThread = new FolderSizeThread();
        sizeThread.start();
    }

    public void addItem(ShortcutItem item) {
        items.add(item);
        notifyDataSetChanged();
    }

    public void removeItem(int position) {
        // An out-of-range index is ignored, but listeners are still notified.
        if (0 <= position && position < items.size()) {
            items.remove(position);
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the live list, so changes by the caller show up in the adapter without a notify.
     */
    public ArrayList<ShortcutItem> getItems() {
        return items;
    }

    @Override
    public int getCount() {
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
        TextView tv;
        if (convertView == null) {
            convertView = inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
            tv = (TextView) convertView;
            // Applied only when the view is inflated; maxLines then caps the wrapped lines.
            if (maxLines > 1) {
                tv.setSingleLine(false);
                tv.setMaxLines(maxLines);
            }
        } else {
            tv = (TextView) convertView;
        }
        ShortcutItem item = (ShortcutItem) getItem(position);
        if (item != null) {
            // Applied on each bind, so recycled views follow the current theme.
            if (!lightTheme) {
                tv.setTextColor(context.getResources().getColor(R.color.abs__primary_text_holo_dark));
            } else {
                tv.setTextColor(context.getResources().getColor(R.color.abs__primary_text_holo_light));
            }
            tv.setText(item.path);
        }
        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.file_copy_spinner_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.icon = (ImageView) convertView.findViewById(R.id.iconIv);
            viewHolder.name = (TextView) convertView.findViewById(R.id.nameTv);
            viewHolder.path = (TextView) convertView.findViewById(R.id.pathTv);
            viewHolder.size = (TextView) convertView.findViewById(R.id.sizeTv);
            viewHolder.divider = convertView.findViewById(R.id.dividerView);
            if (showDivider) {
                viewHolder.divider.setVisibility(View.VISIBLE);
                // Only the light theme swaps the divider drawable; otherwise the layout's own
                // background stays.
                if (lightTheme) {
                    viewHolder.divider.setBackgroundResource(R.drawable.abs__list_divider_holo_light);
                }
            } else {
                viewHolder.divider.setVisibility(View.GONE);
            }
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        ShortcutItem item = (ShortcutItem) getItem(position);
        if (item != null && viewHolder != null) {
            viewHolder.icon.setImageDrawable(ContextCompat.getDrawable(context, item.iconResId));
            viewHolder.name.setText(item.name);
            // An empty or null path hides the path line; its text is still set so a recycled row
            // shows no stale path.
            if (TextUtils.isEmpty(item.path)) {
                viewHolder.path.setVisibility(View.GONE);
            } else {
                viewHolder.path.setVisibility(View.VISIBLE);
            }
            viewHolder.path.setText(item.path);
            // Stays null until the size thread fills it, so the size line is blank at first.
            viewHolder.size.setText(item.sizeText);
        }
        return convertView;
    }

    public void stopSizeCalculation() {
        if (sizeThread != null) {
            sizeThread.cancel();
        }
    }

    class FolderSizeThread extends Thread {
        private volatile boolean running = true;
        /**
         * Captured when the thread object is built, so later addItem or removeItem calls do not
         * change what it iterates.
         */
        private final ArrayList<ShortcutItem> snapshot = new ArrayList<ShortcutItem>(items);

        public void cancel() {
            running = false;
        }

        @Override
        public void run() {
            try {
                for (final ShortcutItem item : snapshot) {
                    if (!running)
                        break;
                    // Only the three storage types get a size; other types keep whatever sizeText
                    // they have.
                    if (item.storageType == ShortcutItem.StorageType.INNER_STORAGE
                            || item.storageType == ShortcutItem.StorageType.EXTERNAL_STORAGE
                            || item.storageType == ShortcutItem.StorageType.OTG_STORAGE) {
                        File f = new File(item.path);
                        if (f.canRead()) {
                            try {
                                long total = DeviceInfo.totalBytes(f);
                                long free = DeviceInfo.freeBytes(f);

                                // A -1 from either call skips the item. For total 64,000,000,000
                                // and free 16,000,000,000, used is 48,000,000,000 and sizeText
                                // becomes the formatted used size, "/", then the formatted total.
                                if (total != -1 && free != -1) {
                                    long used = total - free;
                                    // Rules out a negative total, and a negative used when free
                                    // exceeds total.
                                    if (total >= 0 && used >= 0) {
                                        item.sizeText = Formatter.formatFileSize(ImageViewerApp.instance, used)
                                                + "/" + Formatter.formatFileSize(ImageViewerApp.instance, total);
                                    }
                                }

                            } catch (Exception e) {
                                ErrorLogger.log(e);
                            }
                        } else {
                            // For an unreadable OTG path, the text is the "unknown" string, "/",
                            // and lastScanTime passed through the file-size formatter, set only
                            // when that value is positive.
                            if (item.storageType == ShortcutItem.StorageType.OTG_STORAGE && OtgFileUtils.isOtgPath(item.path)) {
                                if (AppSettings.lastScanTime > 0) {
                                    try {
                                        item.sizeText = ImageViewerApp.instance.getString(R.string.unknown)
                                                + "/" + Formatter.formatFileSize(ImageViewerApp.instance, AppSettings.lastScanTime);

                                    } catch (Exception e) {
                                        ErrorLogger.log(e);
                                    }
                                }
                            }
                        }
                    }
                }
                // One refresh for the whole pass; running is checked again on the UI thread so a
                // cancel after posting suppresses it. Sizes already written still appear on the
                // next redraw.
                if (running) {
                    ImageViewerApp.instance.uiHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                if (running) {
                                    notifyDataSetChanged();
                                }
                            } catch (Exception e) {
                                ErrorLogger.log(e);
                            }
                        }
                    });
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

    }

    class ViewHolder {
        ImageView icon;
        TextView name;
        TextView path;
        TextView size;
        View divider;
    }

    /**
     * Triggers no refresh; rows drawn afterwards use the new theme.
     */
    public void setLightTheme(boolean lightTheme) {
        this.lightTheme = lightTheme;
    }

}
