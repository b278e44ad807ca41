package org.test.flashtest.browser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileFilter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.control.StorageCapacityHeaderView;
import org.test.flashtest.browser.sort.AbstractFileComparator;
import org.test.flashtest.browser.sort.CachedFile;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.systeminfo.DeviceInfo;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIcons;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.otg.SafFile;

public class FileBrowserActivity extends ScrollKeepActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, DropListener
{

    private SwipeRefreshLayout swipeRefresh;

    private View emptyView;

    private LinearLayout headerContainer;
    private StorageCapacityHeaderView storageHeader;

    private LayoutInflater inflater;
    private int backgroundColor;

    // Current file directory that we're browsing
    public File currentDir;

    private DisplayImageOptions thumbOptions;
    private DisplayImageOptions audioImageOptions;

    private AbstractFileComparator sorter;

    private boolean selectionMode;

    // Icons for the various kinds of files (images, audio, apk, folders, ...)
    private FileIcons iconProvider;

    private BitmapDrawable checkIcon;

    private File homeDir;
    private File rootDir;

    private String lastPath;
    private String pasteDirPath;

    private boolean autoOpened;

    private boolean busy;

    // When true, dot files are listed as well
    private boolean filterEnabled;
    private HiddenFileFilter fileNameFilter;
    private int displayMode;

    private boolean isDarkTheme = false;

    private ImageLoader imageLoader;

    public enum StorageType {
        System,
        Device,
        SDCard,
        USB
    }

    private class MediaEventReceiver extends BroadcastReceiver
    {
        public IntentFilter createMediaFilter()
        {
            IntentFilter iF = new IntentFilter();
            iF.addAction("android.intent.action.MEDIA_EJECT");
            iF.addAction("android.intent.action.MEDIA_REMOVED");
            iF.addAction("android.intent.action.MEDIA_UNMOUNTED");
            iF.addAction("android.intent.action.MEDIA_SHARED");
            // Media broadcasts carry a file: URI as their data; a filter with no data scheme
            // matches only intents without data, so these events would never arrive without this
            // line.
            iF.addDataScheme("file");
            return iF;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            ErrorLogger.b("FileBrowserActivity", "Received MEDIA event: " + intent);
            // Restart, unless we're exiting
            if (!isFinishing())
                openSavedFolder();
        }
    }

    public static class HiddenFileFilter implements FileFilter
    {
        @Override
        public boolean accept(File file)
        {
            String name = file.getName();
            // Only names that begin with '.' are rejected; a null or empty name is accepted. For
            // example ".nomedia" is hidden and "a.txt" is shown.
            return name == null || name.length() < 1 || name.charAt(0) != '.';
        }
    }

    private class SearchTextWatcher implements TextWatcher
    {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        }

        @Override
        public void afterTextChanged(Editable s)
        {
            String newText = s.toString();
            // The search path is scheduled only when the text really differs from the last filter
            // text, so an edit that leaves the same string does not schedule again.
            if (!newText.equals(filterText))
            {
                filterText = newText;
                schedulePath(newText);
            }
        }
    }

    /**
     * Loads the contents of a directory in the background and fills the adapter.
     */
    private class DirectoryLoadTask extends CommonTask
    {
        private WeakReference<Runnable> onCompleteCallback;
        private boolean restoreScroll;
        private boolean noAutoScroll;
        private long totalBytes = 0;
        private long freeBytes = 0;
        DraggableGridView gridView;
        FileListAdapter adapter;
        DraggableListView listView;

        Boolean cancelled = false;

        // true if the directory matches one of AppSettings.storageRoots
        boolean foundInInternal = false;

        // true if the directory matches one of AppSettings.selectedFiles
        boolean foundInRemovable = false;

        boolean finished = false;

        @Override
        protected Object doInBackground(Object[] params)
        {
            return scanDirectory((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            publishResult((Void) result);
        }

        public DirectoryLoadTask(DraggableGridView gridView, FileListAdapter adapter, boolean restoreScroll, boolean noAutoScroll)
        {
            this.gridView = gridView;
            this.adapter = adapter;

            this.restoreScroll = restoreScroll;
            this.noAutoScroll = noAutoScroll;
        }


        public DirectoryLoadTask(DraggableListView listView, FileListAdapter adapter, boolean restoreScroll, boolean noAutoScroll)
        {
            this.listView = listView;
            this.adapter = adapter;

            this.restoreScroll = restoreScroll;
            this.noAutoScroll = noAutoScroll;
        }


        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // show busy indicator
            setMainFlag(true);
        }

        // Methods that run on background thread
        protected Void scanDirectory(Void... params)
        {
            try
            {
                ArrayList<File> tmp;
                File[] fileNames;

                tmp = new ArrayList<File>();

                File dir = adapter.dir;
                String[] names = dir.list();

                // A null result means the path could not be listed; it is handled the same way as
                // an empty directory.
                if (names != null && names.length > 0)
                {
                    for (int i = 0, e = names.length; i != e; ++i)
                    {
                        if (filterEnabled)
                        {
                            tmp.add(new CachedFile(dir, names[i]));
                        } else
                        {
                            // Screen out dot files unless requested
                            if (names[i].length() <= 0 || names[i].charAt(0) != '.')
                            {
                                tmp.add(new CachedFile(dir, names[i]));
                            }
                        }
                    }
                    // Returning early leaves allItems empty. publishResult still runs, so the view
                    // shows only what the adapter added before loading, such as the ".." entry.
                    if (cancelled || tmp.size() == 0)
                        return null;
                    fileNames = tmp.toArray(new CachedFile[tmp.size()]);
                    tmp.clear();
                } else
                {
                    // list() gives nothing here, so such files are listed directly
                    if (dir instanceof SafFile)
                    {
                        if (filterEnabled)
                            fileNames = adapter.dir.listFiles();
                        else
                            fileNames = adapter.dir.listFiles(fileNameFilter);
                    } else
                        fileNames = null;

                    // Null from listFiles() and an empty listing both end the scan with no
                    // entries.
                    if (fileNames == null || fileNames.length == 0)
                    {
                        return null;
                    }
                }
                // Sort them
                sorter.sort(fileNames);
                return_if_cancelled:
                {
                    if (cancelled) break return_if_cancelled;
                    for (int i = 0, k = fileNames.length, j = 0; i < k; i++)
                    {
                        File item = fileNames[i];

                        // release
                        if (item instanceof CachedFile)
                            ((CachedFile) item).lowerName = null;

                        FileItem entry = new FileItem(item);

                        if (item.isFile())
                        {
                            // itemType 1 marks a file and 2 a directory. An entry that is neither
                            // keeps its default type and gets unknownIcon in getView.
                            entry.itemType = 1;

                            // rootDir names one entry to reveal, and targetIsFile says whether a
                            // file or a folder is wanted. Its position is saved only when no
                            // position is already saved (-1 and 0). rootDir is then set to null,
                            // so the match is applied once.
                            if (adapter.rootDir != null && adapter.targetIsFile && adapter.rootDir.getName().equals(entry.name))
                            {
                                if (savedPosition == -1
                                        && savedOffset == 0)
                                {
                                    savedPosition = j;
                                    savedOffset = 0;
                                }
                                adapter.rootDir = null; // reset it.
                            }
                        } else if (item.isDirectory())
                        {
                            entry.itemType = 2;
                            FileUtils2.computeItemCount(FileBrowserActivity.this, entry);

                            if (adapter.rootDir != null && !adapter.targetIsFile && adapter.rootDir.getName().equals(entry.name))
                            {
                                entry.expanded = true;
                                if (savedPosition == -1
                                        && savedOffset == 0)
                                {
                                    savedPosition = j;
                                    savedOffset = 0;
                                }
                                adapter.rootDir = null; // reset it.
                            }
                        }

                        adapter.allItems.add(entry);
                        j++;

                        // Cancellation is checked after every entry. allItems may be left partly
                        // filled, but publishResult adds nothing once cancelled is set.
                        if (cancelled)
                        {
                            return null;
                        }
                    }

                    // A do/while(false) with a labelled break leaves the nested loop at the first
                    // match. Selected directories are checked first. When one matches, storage
                    // roots are not checked, so at most one of the two flags is set.
                    for_3:
                    do
                    {
                        if (AppSettings.selectedFiles.size() > 0)
                        {
                            for (File file : AppSettings.selectedFiles)
                            {
                                if (file.isDirectory())
                                {
                                    if (FileUtils2.isSameFile(dir, file))
                                    {
                                        foundInRemovable = true;
                                        break for_3;
                                    }
                                }
                            }
                        }
                    } while (false);

                    for_2:
                    do
                    {
                        if (!foundInRemovable)
                        {
                            for (File file : AppSettings.storageRoots)
                            {
                                // from API 23 on, the readable-directory check is skipped
                                if ((file.isDirectory() && file.canRead()) || Build.VERSION.SDK_INT >= 23)
                                {
                                    if (FileUtils2.isSameFile(dir, file))
                                    {
                                        foundInInternal = true;
                                        break for_2;
                                    }
                                }
                            }
                        }
                    } while (false);

                    if (!cancelled)
                    {
                        // normal directories -> no space data
                        if (foundInRemovable || foundInInternal)
                        {
                            if (dir.canRead())
                            {
                                try {
                                    long total = DeviceInfo.totalBytes(dir);
                                    long free = DeviceInfo.freeBytes(dir);
                                    // A result of -1 from either query ends the scan. Both byte
                                    // fields stay 0, yet a found flag is still set, so the header
                                    // is updated with 0 and 0.
                                    if(total == -1  || free == -1 )
                                        return null;

                                    // For example, a total of 64,000,000,000 and a free amount of
                                    // 16,000,000,000 give 48,000,000,000. That value is what
                                    // freeBytes receives and what updateStorage gets as its second
                                    // argument.
                                    long used = total - free;
                                    // Used is negative when free exceeds total; that case ends the
                                    // scan like a -1 result.
                                    if(total < 0 || used < 0 )
                                        return null;

                                    this.totalBytes = total;
                                    this.freeBytes = used;
                                }catch (Exception e)
                                {
                                    ErrorLogger.a(e);
                                }
                            } else
                            {
                                // For an unreadable storage root, AppSettings.lastScanTime is put
                                // into totalBytes, but only when it is positive. Selected
                                // directories get nothing here.
                                if (foundInInternal && AppSettings.lastScanTime > 0)
                                {
                                    this.totalBytes = AppSettings.lastScanTime;
                                }
                            }
                        }
                    }

                }
            } catch (Exception e)
            {
                // Any failure marks the task cancelled, so publishResult adds none of the partly
                // loaded items.
                cancelled = true;
                ErrorLogger.a(e);
            }
            return null;
        }

        // Update UI after directory data has been loaded on worker-thread
        protected void publishResult(Void result)
        {
            try
            {
                // The busy indicator and the swipe spinner are cleared before the cancel check, so
                // they stop even when the result is dropped.
                setMainFlag(false);
                final Runnable runnable;

                if (swipeRefresh.isRefreshing())
                {
                    swipeRefresh.setRefreshing(false);
                }

                return_if_cancelled:
                {
                    if (cancelled || isCancelled()) break return_if_cancelled;
                    // items may already hold the ".." entry from the adapter's constructor, so the
                    // loaded entries are appended after it.
                    adapter.items.addAll(adapter.allItems);

                    adapter.notifyDataSetChanged();
                    // The pending flag makes the next getCount() call notifyDataSetChanged() once
                    // more and then clear the flag.
                    adapter.setRefreshPending(true);

                    restoreScrollPosition(restoreScroll, cancelled);

                    // open the file that was asked for, if it is in this directory
                    if (StringUtils.isNotEmpty(lastPath))
                    {
                        try
                        {
                            int i = 0;
                            for (FileItem item : adapter.items)
                            {
                                if (item.file.isFile() && item.name.equals(lastPath))
                                {
                                    autoOpened = true;
                                    if (item.fileType == 0)
                                        item.fileType = FileUtils2.getFileTypeCodeOfFile(item.file);
                                    if (listView != null)
                                    {
                                        // The item position is offset by the list's header views,
                                        // because the click position counts the headers.
                                        int idx = i + listView.getHeaderCount();
                                        View vw = adapter.getView(idx, null, null);
                                        listView.performItemClick(vw, idx, idx);
                                    } else
                                    {
                                        int idx = i + listView.getHeaderCount();
                                        View vw = adapter.getView(idx, null, null);
                                        gridView.performItemClick(vw, idx, idx);
                                    }
                                    ToastUtil.showToastWithDuration(FileBrowserActivity.this, lastPath, Toast.LENGTH_SHORT);
                                    break;
                                }
                                i++;
                                if (cancelled) break;
                            }
                        } catch (Exception e)
                        {
                            ErrorLogger.a(e);
                        } finally
                        {
                            // lastPath is cleared in finally, so the file is opened automatically
                            // at most once, whether or not it was found.
                            lastPath = "";
                        }
                    }

                    // A directory is added to recents only when the load was not started with
                    // noAutoScroll.
                    if (adapter.dir != null && !noAutoScroll)
                    {
                        FileIntentHelper.addToRecents(adapter.dir);
                    }

                    if (FileBrowserActivity.this.emptyView != null)
                    {
                        // The count includes the ".." entry, so a subfolder with no visible
                        // entries has a size of 1 and shows the empty view.
                        if (adapter.items.size() > 1)
                        {
                            FileBrowserActivity.this.emptyView.setVisibility(View.GONE);
                        } else
                        {
                            FileBrowserActivity.this.emptyView.setVisibility(View.VISIBLE);
                        }
                    }

                    ErrorLogger.b("FileBrowserActivity", "[move] mOldScrollPos=" + savedPosition + ",mOldListTop=" + (-savedOffset));

                    // header update
                    if (storageHeader != null)
                    {
                        // Only storage roots and selected directories show capacity; any other
                        // folder collapses the header.
                        if (foundInRemovable || foundInInternal)
                        {
                            storageHeader.updateStorage(totalBytes, freeBytes);
                        } else
                        {
                            storageHeader.collapse();
                        }
                    }

                    if (onCompleteCallback != null)
                    {
                        // The callback is held weakly. It runs only if it is still reachable, and
                        // the reference is cleared in finally either way.
                        runnable = onCompleteCallback.get();
                        if (runnable != null)
                        {
                            runnable.run();
                        }
                    }
                }
            } finally
            {
                if (onCompleteCallback != null)
                {
                    onCompleteCallback.clear();
                }
                // Once finished is set, cancelLoad() does nothing.
                finished = true;
            }

        }

        @Override
        protected void onCancelled()
        {
            setMainFlag(false);
            super.onCancelled();
        }

        public void cancelLoad()
        {
            // Repeated calls cancel only once, and a load that has completed is never cancelled.
            if (!cancelled && !finished)
            {
                cancel(true);
                cancelled = true;
            }
        }
    }

    class ItemViewHolder {
        LinearLayout container = null;
        ImageView icon = null;
        TextView label = null;
        ImageView checkView = null;
    }

    /**
     * Adapter for files list.
     */
    private class DirectoryAdapter extends FileListAdapter
    {

        public DirectoryAdapter(File dir, File rootDir, boolean noAutoScroll)
        {
            super();
            // targetIsFile is set only when a reveal target is given.
            if (rootDir != null)
                this.targetIsFile = rootDir.isFile();
            released = false;
            items = new ArrayList<FileItem>(150);
            allItems = new ArrayList<FileItem>(150);

            ErrorLogger.d("FileBrowserActivity", "showDirectory( " + dir + " )");

            this.dir = dir;
            this.rootDir = rootDir;

            if (!this.dir.exists())
            {
                ErrorLogger.e("FileBrowserActivity", "Attepted traversing to non-existing path: " + dir);
            } else if (!this.dir.isDirectory())
            {
                ErrorLogger.e("FileBrowserActivity", "Attempted traversing to non-directory path: " + dir);
            } else
            {
                // Show an entry to the parent folder unless this is the root
                boolean root = FileBrowserActivity.this.rootDir.equals(this.dir);
                if (!root)
                {
                    FileItem upItem = new FileItem(this.dir.getParentFile(), 2, 0, true, "..");
                    // A checked item is skipped by fillFileInfoWithDefaults in getView, so the
                    // ".." entry keeps the values given here.
                    upItem.checked = true;
                    items.add(upItem);
                }

                // Start background loader to gather the folder contents
                scanTask = new DirectoryLoadTask(gridView, this, false, noAutoScroll);
                scanTask.startTask((Void) null);
            }

        }

        @Override
        public int getCount()
        {
            // A refresh requested by publishResult is delivered here and fires once, because the
            // flag is cleared before notifying.
            if (refreshPending.get())
            {
                refreshPending.set(false);
                notifyDataSetChanged();
            }

            return items.size();
        }

        @Override
        public Object getItem(int index)
        {
            // An out-of-range index gives null, and getView then returns the row view without
            // binding it.
            if (items == null || items.size() <= index || index < 0)
                return null;
            return items.get(index);
        }


        @Override
        public long getItemId(int position)
        {
            return position;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            RelativeLayout resultView = null;

            ItemViewHolder holder = null;
            if (convertView == null)
            {
                // When isDarkTheme is true, the layout named "_light" is used.
                if (isDarkTheme)
                    resultView = (RelativeLayout) inflater.inflate(R.layout.file_browser_grid_item_light, parent, false);
                else
                    resultView = (RelativeLayout) inflater.inflate(R.layout.file_browser_grid_item, parent, false);
                holder = new ItemViewHolder();
                holder.icon = (ImageView) resultView.findViewById(R.id.folderIcon);
                holder.label = (TextView) resultView.findViewById(R.id.folderName);
                holder.checkView = (ImageView) resultView.findViewById(R.id.file_selchk);
                resultView.setTag(holder);
            } else
            {
                resultView = (RelativeLayout) convertView;
                holder = (ItemViewHolder) resultView.getTag();
            }

            FileItem item = (FileItem) getItem(position);

            if (item != null)
            {
                // The index is rewritten on every bind, so it always follows the row's current
                // position.
                item.index = position;
                if (!item.checked)
                {
                    FileUtils2.fillFileInfoWithDefaults(FileBrowserActivity.this, item, false, displayMode);
                }

                if (item.pending)
                {
                    resultView.setBackgroundColor(sortMode);
                } else if (item.highlighted)
                {
                    if (isDarkTheme)
                        resultView.setBackgroundColor(0xffcccccc);
                    else
                        resultView.setBackgroundColor(0xff888888);
                } else
                {
                    // The background is reset only when one is set, so a recycled row does not
                    // keep a highlight from another item.
                    if (resultView.getBackground() != null)
                        resultView.setBackgroundDrawable(null);
                }

                holder.label.setText(item.displayName);
                holder.icon.setTag(position);
                // Both tags are overwritten on each bind, so a recycled icon view never keeps its
                // previous position.
                holder.icon.setTag(R.id.thumbImageUniversalLoader, position);

                if (item.itemType == 1)
                {
                    // The high four bits give the type group. For example, 21 (0x15) and 16 (0x10)
                    // fall in group 16, shown with the image icon; 48 (0x30) is the audio group;
                    // 35 (0x23) falls in group 32.
                    int fileType = item.fileType & 0xf0;
                    if (fileType == 16)
                    {
                        if (item.thumbnail != null)
                        {
                            holder.icon.setImageBitmap(item.thumbnail);
                        } else
                        {
                            holder.icon.setImageDrawable(iconProvider.imageIcon);
                            // No thumbnail is requested for type 21, or for type 16 when the file
                            // is over 1,048,576 bytes. Other image types are requested whatever
                            // their size.
                            if (item.fileType == 21 || (item.fileType == 16 && item.file.length() > (1024 * 1024)))
                            {
                                // no thumbnail for these
                            } else
                            {
                                holder.icon.setImageDrawable(iconProvider.imageIcon);

                                String imageUri = Uri.fromFile(item.file).toString();
                                imageLoader.c(imageUri, holder.icon, thumbOptions, position, null);
                            }
                        }
                    } else if (fileType == 48)
                    {
                        if (item.thumbnail != null)
                        {
                            holder.icon.setImageBitmap(item.thumbnail);
                        } else
                        {
                            holder.icon.setImageDrawable(iconProvider.audioIcon);

                            String uriStr = Uri.fromFile(item.file).toString();
                            imageLoader.b(uriStr, holder.icon, audioImageOptions, position, null);
                        }
                    } else
                    {
                        if (item.fileType == 35)
                        {
                            if (item.drawable != null)
                            {
                                holder.icon.setImageDrawable(item.drawable);
                            } else
                            {
                                holder.icon.setImageDrawable(iconProvider.apkIcon);

                                imageLoader.a(null, getPackageManager(), item.path, holder.icon, thumbOptions, position, null);
                            }
                        } else
                        {
                            iconProvider.showIcon(holder.icon, item.fileType);
                        }
                    }
                } else if (item.itemType == 2)
                {
                    holder.icon.setImageDrawable(iconProvider.folderIcon);
                    // The expanded folder, the one revealed through rootDir, is labelled in
                    // backgroundColor.
                    if (item.expanded)
                    {
                        SpannableString spanStr = new SpannableString(item.displayName);
                        spanStr.setSpan(new ForegroundColorSpan(backgroundColor), 0, item.displayName.length(), 0);
                        holder.label.setText(spanStr);
                    }
                } else
                {
                    holder.icon.setImageDrawable(iconProvider.unknownIcon);
                }

                // The check is hidden with INVISIBLE rather than GONE, so the row keeps its layout
                // when selection mode is toggled.
                if (selectionMode && item.marked)
                {
                    holder.checkView.setVisibility(View.VISIBLE);
                } else
                {
                    holder.checkView.setVisibility(View.INVISIBLE);
                }
            }
            return resultView;
        }

        public void clearSelection()
        {
            for (FileItem item : items)
            {
                item.marked = false;
            }
        }

        public void selectAll()
        {
            for (FileItem item : items)
            {
                // selectAll skips the ".." entry, while clearSelection unmarks every item,
                // including that entry.
                if (item.itemType == 2 && item.name.equals(".."))
                {
                    continue;
                }
                item.marked = true;
            }
        }
    }

    class DetailViewHolder
    {
        private ViewGroup container;

        private ImageView icon;

        private ImageView fileDepthIcon;

        private ImageView folderDepthIcon;

        private TextView nameText;

        private TextView sizeText;

        private ImageView badgeView;

        private TextView detailView;
    }
}
