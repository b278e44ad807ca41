/*
 * Binds a list of FileItem or ImageItem entries to a RecyclerView, using a grid cell or a list row
 * layout chosen from the current layout manager, with an optional header view at adapter position
 * 0. onBindViewHolder shifts positions past the header and hands each entry to bindFileItem or
 * bindListItem. Those methods set the name text, the thumbnail, the size and info lines, and the
 * selection state, and they store the items index in the row's tag so onClick and onLongClick can
 * map a tapped view back to the list. Thumbnails start as a type icon and may be replaced
 * asynchronously by the shared ImageLoader, using one of three DisplayImageOptions built once in
 * initOptions. Selection state lives on the items themselves (FileItem.marked,
 * ImageItem.selected), and setFilter only highlights matching name text after a 100 ms debounced
 * refresh; it never hides rows.
 */
package org.dalvero.astrotheme.filelist;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.aware.TaggedImageViewAware;
import com.nostra13.universalimageloader.core.ImageLoader;
import org.dalvero.astrotheme.sub.FileListFragmentResource;
import org.dalvero.zippertools.R;
import org.test.flashtest.browser.FileItem;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.settings.ImageItem;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ViewUtil;

/**
 * Only FileItem and ImageItem entries are rendered; entries of any other type are counted in
 * getItemCount, but their rows are not bound.
 */
public class FileListAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements View.OnClickListener, View.OnLongClickListener {
    private final LayoutInflater inflater;
    private Context context;
    private RecyclerView recyclerView;
    /**
     * The adapter's own list: setItems copies into it and getItems returns it directly, so changes
     * a caller makes through getItems need a notify call before they show.
     */
    private ArrayList<T> items = new ArrayList<T>();
    private FileListFragmentResource resource;
    /**
     * setFilter stores it lowercased and trimmed, and it is matched against lowercased names for
     * highlighting only.
     */
    private String filterText; // 필터 텍스트

    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;
    /**
     * The constructor replaces this literal with the app_primary color resource.
     */
    private int highlightColor = 0xff8dfd73;    // 검색에서 파일명 하이라이트 시킬 때의 배경색
    /**
     * Written in onCreateViewHolder and read while binding, so it reflects the layout manager in
     * use when the last item row was created.
     */
    private boolean listMode = false;   // layoutmanager가 리스트 매니저이면 true, 그리드이면 false

    private View headerView;

    /**
     * Process-wide ImageLoader instance that performs every asynchronous thumbnail load in this
     * adapter.
     */
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions defaultOptions;
    private DisplayImageOptions audioOptions;
    private DisplayImageOptions movieOptions;

    /**
     * A single reusable instance, so setFilter can cancel a pending refresh with removeCallbacks
     * before posting a new one.
     */
    private RefreshRunnable refreshRunnable;

    /**
     * Uses the US locale, so 12345 formats as "12,345". It stays null if creation throws, and
     * bindListItem then skips formatting.
     */
    private NumberFormat numberFormat; // 숫자 표시를 위한 format

    /**
     * The RecyclerView is kept for its layout manager (row layout choice and scrolling) and as the
     * view that the debounced filter refresh is posted to.
     */
    public FileListAdapter(Context c, RecyclerView r, FileListFragmentResource resource) {
        this.context = c;
        this.recyclerView = r;
        this.resource = resource;
        this.inflater = LayoutInflater.from(c);
        this.refreshRunnable = new RefreshRunnable();
        this.highlightColor = ContextCompat.getColor(c, R.color.app_primary);
        try {
            numberFormat = NumberFormat.getNumberInstance(Locale.US);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        // Builds the three image option sets before any bind can request a load.
        initOptions();
    }

    /**
     * A plain wrapper around the caller's header view, used only for view type 1.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {

        public HeaderViewHolder(View v) {
            super(v);
        }
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbView;
        public TextView nameView;
        public TextView sizeView;
        public TextView infoView;
        public ImageView folderMarkView;

        /**
         * folderMarkView is looked up only in list mode, so it stays null for grid rows, and
         * bindListItem checks it before use.
         */
        public ItemViewHolder(View v, boolean listMode) {
            super(v);
            thumbView = (ImageView) v.findViewById(R.id.thumbIv);
            nameView = (TextView) v.findViewById(R.id.file_name);
            sizeView = (TextView) v.findViewById(R.id.file_size);
            infoView = (TextView) v.findViewById(R.id.file_info);
            if (listMode) {
                folderMarkView = (ImageView) v.findViewById(R.id.folder_mark_iv);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 is the header at position 0 when one is set; every other position is an item row
        // of type 0.
        return (hasHeader() && position == 0) ? 1 : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            // Every header holder wraps the single headerView instance passed to setHeaderView.
            return new HeaderViewHolder(headerView);
        } else {
            View v;
            ItemViewHolder holder;
            // A GridLayoutManager selects the grid cell layout and any other manager selects the
            // list row layout; listMode is updated here as a side effect for the binds that
            // follow.
            if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
                v = inflater.inflate(R.layout.atheme_file_list_griditem, parent, false);
                listMode = false;
            } else {
                v = inflater.inflate(R.layout.atheme_file_list_listitem, parent, false);
                listMode = true;
            }
            holder = new ItemViewHolder(v, listMode);
            // A state-list background, so that the setSelected call made during binding changes
            // how the row looks.
            StateListDrawable drawable = ViewUtil.createStateListDrawable(0x00000000, 0xfffbc02d, 0x90fdd835);
            holder.itemView.setBackgroundDrawable(drawable);
            return holder;
        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Converts the adapter position to an index into items. For the header row the index
        // becomes -1, and the range check below returns before the cast to ItemViewHolder, which
        // would fail for a HeaderViewHolder.
        if (hasHeader()) {
            position--;
        }

        if (position < 0 || position >= items.size()) {
            return;
        }

        ItemViewHolder mHolder = (ItemViewHolder) holder;

        T item = items.get(position);

        if (item instanceof FileItem) {
            bindFileItem(mHolder, position, (FileItem) item);
        } else if (item instanceof ImageItem) {
            bindListItem(mHolder, position, (ImageItem) item);
        }
    }

    @Override
    public int getItemCount() {
        // Adds one row for the header; for example, 10 items with a header gives a count of 11.
        return hasHeader() ? items.size() + 1 : items.size();
    }

    /**
     * The row's type comes from itemType: type 1 gets a content-based thumbnail, type 2 gets the
     * folder icon and an item count, and any other value hides both text lines.
     */
    private void bindFileItem(ItemViewHolder mHolder, int position, FileItem item) {
        item.index = position;

        // Info is filled only while checked is false, so the helper is skipped for items whose
        // checked flag is already set.
        if (!item.checked) {
            FileUtils2.fillFileInfoWithDefaults(context, item, listMode, AppSettings.getInstance().fileNameDisplayType);
        }

        // Sets a base icon by type so the row never keeps a recycled thumbnail; the type-specific
        // branches below may replace it.
        if (item.itemType == 2) {
            mHolder.thumbView.setImageDrawable(resource.fileManager.folderIcon);
        } else if (item.itemType == 1) {
            mHolder.thumbView.setImageDrawable(resource.fileManager.defaultIcon);
        } else {
            mHolder.thumbView.setImageDrawable(resource.fileManager.unknownIcon);
        }

        boolean highlight = false;

        // Highlights only when lowercasing leaves the length unchanged, because the match offsets
        // are found in the lowercased string but applied to the original. For example, the name
        // "Report.txt" with filter "port" gives pos 2 and end 6, which colors "port".
        if (StringUtils.isNotEmpty(filterText)) {
            int pos = item.displayName.toLowerCase().indexOf(filterText);
            if (pos != -1 && item.displayName.toLowerCase().length() == item.displayName.length()) {
                int end = pos + filterText.length();
                SpannableStringBuilder sasb = new SpannableStringBuilder(item.displayName);
                sasb.setSpan(new BackgroundColorSpan(highlightColor), pos, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sasb.setSpan(new ForegroundColorSpan(0xffffffff), pos, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                mHolder.nameView.setText(sasb);
                highlight = true;
            }
        }

        // With no filter or no match, plain text is set, which also clears a highlight left on a
        // recycled holder.
        if (!highlight) {
            mHolder.nameView.setText(item.displayName);
        }
        // The untagged Integer tag is the items index that onClick and onLongClick read back; the
        // keyed tag lets other code reach the holder from the view.
        mHolder.itemView.setTag(position);
        mHolder.itemView.setTag(R.id.itemViewHolder, mHolder);
        mHolder.itemView.setSelected(item.marked);

        // Tags the thumbnail with the same position that is passed to TaggedImageViewAware for the
        // load below.
        mHolder.thumbView.setTag(R.id.thumbImageUniversalLoader, position);

        if (item.itemType == 1) {
            // 콘텐츠 타입에 따라 아이콘을 구분한다.
            int fileInfo = item.fileType & 0xf0;

            // Masking with 0xf0 keeps only bits 4 to 7, so any fileType from 16 to 31 lands in the
            // image group; for example, 21 & 0xf0 = 16.
            if (fileInfo == 16) {//image file
                // A thumbnail the item already holds is shown directly, and a load starts only
                // when there is none.
                if (item.thumbnail != null) {
                    mHolder.thumbView.setImageBitmap(item.thumbnail);
                } else {
                    mHolder.thumbView.setImageDrawable(resource.fileManager.imageIcon);
                    // No load starts for fileType 21, or for fileType 16 files over 1024 * 1024 =
                    // 1,048,576 bytes; those rows keep the image icon.
                    if (item.fileType != 21 && !(item.fileType == 16 && item.file.length() > 1024 * 1024)) {
                        Uri uri = Uri.fromFile(item.file);
                        imageLoader.displayImage(uri.toString(), new TaggedImageViewAware(mHolder.thumbView, position), defaultOptions, null);
                    }
                }
            } else if (fileInfo == 48) { //audio file
                if (item.thumbnail != null) {
                    mHolder.thumbView.setImageBitmap(item.thumbnail);
                } else {
                    mHolder.thumbView.setImageDrawable(resource.fileManager.audioIcon);
                    Uri uri = Uri.fromFile(item.file);
                    // audioOptions shows the audio icon while loading and on an empty URI or
                    // failure, so the row never goes blank.
                    imageLoader.displayImage(uri.toString(), new TaggedImageViewAware(mHolder.thumbView, position), audioOptions, null);
                }
            } else if (fileInfo == 64) { //movie file
                // Movie rows always request a load; there is no check for a thumbnail already held
                // by the item.
                mHolder.thumbView.setImageDrawable(resource.fileManager.movieIcon);
                Uri uri = Uri.fromFile(item.file);
                imageLoader.displayImage(uri.toString(), new TaggedImageViewAware(mHolder.thumbView, position), movieOptions, null);
            } else if (item.fileType == 35) {// apk file
                if (item.drawable != null) {
                    mHolder.thumbView.setImageDrawable(item.drawable);
                } else {
                    mHolder.thumbView.setImageDrawable(resource.fileManager.apkIcon);
                    imageLoader.displayImage("apk://" + item.path, new TaggedImageViewAware(mHolder.thumbView, position), defaultOptions, null);
                }
            } else {
                // Any other fileType takes its icon from the file manager resource.
                resource.fileManager.showIcon(mHolder.thumbView, item.fileType);
            }
            // The inflated layouts may lack the size or info view, hence these null checks.
            if (mHolder.sizeView != null) {
                mHolder.sizeView.setText(item.summary);
                mHolder.sizeView.setVisibility(View.VISIBLE);
            }
            if (mHolder.infoView != null) {
                mHolder.infoView.setText(item.title);
                mHolder.infoView.setVisibility(View.VISIBLE);
            }
        } else if (item.itemType == 2) {
            mHolder.thumbView.setImageDrawable(resource.fileManager.folderIcon);
            if (mHolder.sizeView != null) {
                // A sortKey of -1 hides the count with INVISIBLE, which keeps its space in the
                // layout; any other value is shown as a count, for example 5 becomes "5 Items".
                if (item.sortKey == -1)
                    mHolder.sizeView.setVisibility(View.INVISIBLE);
                else {
                    mHolder.sizeView.setText(String.valueOf(item.sortKey) + " Items");
                    mHolder.sizeView.setVisibility(View.VISIBLE);
                }
            }
            if (mHolder.infoView != null) {
                mHolder.infoView.setText(item.title);
                mHolder.infoView.setVisibility(View.VISIBLE);
            }
        } else {
            // For an unknown type, both text lines are hidden with INVISIBLE so the row keeps its
            // height.
            mHolder.thumbView.setImageDrawable(resource.fileManager.unknownIcon);
            if (mHolder.sizeView != null) {
                mHolder.sizeView.setVisibility(View.INVISIBLE);
            }
            if (mHolder.infoView != null) {
                mHolder.infoView.setVisibility(View.INVISIBLE);
            }
        }

        // Listeners are attached only if they are set when the row is bound, so a listener set
        // later takes effect only on rows bound after that.
        if (itemClickListener != null) {
            mHolder.itemView.setOnClickListener(this);
        }
        if (itemLongClickListener != null) {
            mHolder.itemView.setOnLongClickListener(this);
        }

    }


    /**
     * The ImageItem's position field acts as its type code: 2 shows the folder icon and mark, and
     * any other value picks a file icon. For folders, count supplies the content group; label and
     * summary fill the two text lines.
     */
    private void bindListItem(ItemViewHolder mHolder, int position, ImageItem item) {
        item.index = position;

        // After the first bind, title holds the name, so info generation is skipped on later binds
        // unless the name is empty.
        if (TextUtils.isEmpty(item.title)) {
            // 항목 정보 생성
            FileUtils2.fillTransferItemInfo(context, item, false, AppSettings.getInstance().fileNameDisplayType);
        }

        // title is rebuilt from name on every bind, so truncation never stacks on a title that was
        // already cut.
        item.title = item.name;
        if (listMode && AppSettings.getInstance().fileNameDisplayType == 1) {
            // In list mode with fileNameDisplayType 1, the name is cut to spacing characters. For
            // example, with spacing 10, a 14-character name shows 10 characters plus "...". A
            // spacing of 0 or less means no cut.
            if (AppSettings.getInstance().spacing > 0 && item.name.length() > AppSettings.getInstance().spacing)
                item.title = item.name.substring(0, AppSettings.getInstance().spacing) + "...";
        } else if (!listMode && item.name.length() > 15) {
            // Grid cells cut names longer than 15 characters; for example, a 20-character name
            // becomes its first 15 characters plus "...", 18 characters in all.
            item.title = item.name.substring(0, 15) + "...";
        }

        // The mark is shown or hidden on every bind because holders are recycled between folder
        // and file entries.
        if (item.position == 2) {
            mHolder.thumbView.setImageDrawable(resource.fileManager.folderIcon);
            if (mHolder.folderMarkView != null) {
                mHolder.folderMarkView.setVisibility(View.VISIBLE);
            }
        } else {
            mHolder.thumbView.setImageDrawable(resource.fileManager.defaultIcon);
            if (mHolder.folderMarkView != null) {
                mHolder.folderMarkView.setVisibility(View.GONE);
            }
        }

        boolean highlight = false;

        // This uses the same highlight rule as bindFileItem but applies it to the possibly
        // truncated title, so a match that falls in the cut part is not highlighted.
        if (StringUtils.isNotEmpty(filterText)) {
            int pos = item.title.toLowerCase().indexOf(filterText);
            if (pos != -1 && item.title.toLowerCase().length() == item.title.length()) {
                int end = pos + filterText.length();
                SpannableStringBuilder sasb = new SpannableStringBuilder(item.title);
                sasb.setSpan(new BackgroundColorSpan(highlightColor), pos, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sasb.setSpan(new ForegroundColorSpan(0xffffffff), pos, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                mHolder.nameView.setText(sasb);
                highlight = true;
            }
        }

        if (!highlight) {
            mHolder.nameView.setText(item.title);
        }
        mHolder.itemView.setTag(position);
        mHolder.itemView.setTag(R.id.itemViewHolder, mHolder);
        mHolder.itemView.setSelected(item.selected);

        mHolder.thumbView.setTag(R.id.thumbImageUniversalLoader, position);

        // For folders the content group comes from count rather than position, and the load reads
        // from item.file.
        if (item.position == 2) {
            // 콘텐츠 타입을 구분한다.
            int fileInfo = item.count & 0xf0;

            if (fileInfo == 16) {//image file
                mHolder.thumbView.setImageDrawable(resource.fileManager.imageIcon);
                Uri uri = Uri.fromFile(item.file);
                imageLoader.displayImage(uri.toString(), new TaggedImageViewAware(mHolder.thumbView, position), defaultOptions, null);
            } else if (fileInfo == 48) { //audio file
                mHolder.thumbView.setImageDrawable(resource.fileManager.audioIcon);
                Uri uri = Uri.fromFile(item.file);
                imageLoader.displayImage(uri.toString(), new TaggedImageViewAware(mHolder.thumbView, position), audioOptions, null);
            } else if (fileInfo == 64) { //movie file
                mHolder.thumbView.setImageDrawable(resource.fileManager.movieIcon);
                Uri uri = Uri.fromFile(item.file);
                imageLoader.displayImage(uri.toString(), new TaggedImageViewAware(mHolder.thumbView, position), movieOptions, null);
            } else {
                mHolder.thumbView.setImageDrawable(resource.fileManager.folderIcon);
            }

            if (mHolder.sizeView != null) {
                // The label is built once from itemIndex (for example, 12345 becomes "12,345") and
                // stored back on the item; an itemIndex of zero or less leaves label unchanged.
                if (TextUtils.isEmpty(item.label) && item.itemIndex > 0 && numberFormat != null) {
                    item.label = numberFormat.format(item.itemIndex);
                }
                mHolder.sizeView.setText(item.label);
                mHolder.sizeView.setVisibility(View.VISIBLE);
            }
            if (mHolder.infoView != null) {
                mHolder.infoView.setText(item.summary);
                mHolder.infoView.setVisibility(View.VISIBLE);
            }
        } else {
            // Non-folder entries use position as their file type and load from cacheFile rather
            // than file.
            int fileInfo = item.position & 0xf0;

            if (fileInfo == 16) {
                // softBitmap.get() can return null, in which case the icon is shown and a load is
                // started instead.
                if (item.softBitmap != null && item.softBitmap.get() != null) {
                    mHolder.thumbView.setImageBitmap(item.softBitmap.get());
                } else {
                    mHolder.thumbView.setImageDrawable(resource.fileManager.imageIcon);
                    // The same skip rule as for FileItem applies here, checked against cacheFile:
                    // no load for type 21 or for type 16 files over 1,048,576 bytes.
                    if (item.position != 21 && !(item.position == 16 && item.cacheFile.length() > 1024 * 1024)) {
                        Uri uri = Uri.fromFile(item.cacheFile);
                        imageLoader.displayImage(uri.toString(), new TaggedImageViewAware(mHolder.thumbView, position), defaultOptions, null);
                    }
                }
            } else if (fileInfo == 48) { //audio file
                if (item.softBitmap != null && item.softBitmap.get() != null) {
                    mHolder.thumbView.setImageBitmap(item.softBitmap.get());
                } else {
                    mHolder.thumbView.setImageDrawable(resource.fileManager.audioIcon);
                    Uri uri = Uri.fromFile(item.cacheFile);
                    imageLoader.displayImage(uri.toString(), new TaggedImageViewAware(mHolder.thumbView, position), audioOptions, null);
                }
            } else if (fileInfo == 64) { //movie file
                mHolder.thumbView.setImageDrawable(resource.fileManager.movieIcon);
                Uri uri = Uri.fromFile(item.cacheFile);
                imageLoader.displayImage(uri.toString(), new TaggedImageViewAware(mHolder.thumbView, position), movieOptions, null);
            } else if (item.position == 35) {// apk file
                if (item.drawable != null) {
                    mHolder.thumbView.setImageDrawable(item.drawable);
                } else {
                    mHolder.thumbView.setImageDrawable(resource.fileManager.apkIcon);
                    imageLoader.displayImage("apk://" + item.path, new TaggedImageViewAware(mHolder.thumbView, position), defaultOptions, null);
                }
            } else {
                // Any other type takes its icon from the file manager resource, keyed by position.
                resource.fileManager.showIcon(mHolder.thumbView, item.position);
            }
            if (mHolder.sizeView != null) {
                mHolder.sizeView.setText(item.label);
                mHolder.sizeView.setVisibility(View.VISIBLE);
            }
            if (mHolder.infoView != null) {
                mHolder.infoView.setText(item.summary);
                mHolder.infoView.setVisibility(View.VISIBLE);
            }
        }

        // As in bindFileItem, listeners are attached only if they are set at bind time.
        if (itemClickListener != null) {
            mHolder.itemView.setOnClickListener(this);
        }
        if (itemLongClickListener != null) {
            mHolder.itemView.setOnLongClickListener(this);
        }
    }


    public interface OnItemClickListener {
        /**
         * position is the items index with the header excluded, and item is items.get(position).
         */
        void onItemClick(View view, int position, Object item);
    }

    public interface OnItemLongClickListener {
        /**
         * The return value becomes onLongClick's result, which decides whether the long press is
         * consumed.
         */
        boolean onItemLongClick(View view, int position, Object item);
    }


    /**
     * Replaces the contents by copying into the adapter's own list; null or empty input clears it,
     * and a full refresh is always notified.
     */
    public void setItems(ArrayList<T> newItems) {
        items.clear();
        if (newItems != null && newItems.size() > 0) {
            items.addAll(newItems);
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the live internal list, not a copy.
     */
    public ArrayList<T> getItems() {
        return items;
    }

    public void setOnItemClickListener(OnItemClickListener l) {
        itemClickListener = l;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener l) {
        itemLongClickListener = l;
    }

    /**
     * Flags every FileItem and ImageItem, and the refresh lets bound rows pick up the new state
     * through setSelected.
     */
    public void selectAll() {
        for (T obj : items) {
            if (obj instanceof FileItem) {
                ((FileItem) obj).marked = true;
            } else if (obj instanceof ImageItem) {
                ((ImageItem) obj).selected = true;
            }
        }
        notifyDataSetChanged();
    }

    public void deselectAll() {
        for (T obj : items) {
            if (obj instanceof FileItem) {
                ((FileItem) obj).marked = false;
            } else if (obj instanceof ImageItem) {
                ((ImageItem) obj).selected = false;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Counts marked FileItems and selected ImageItems; an empty list gives 0.
     */
    public int getSelectedCount() {
        int result = 0;
        for (T obj : items) {
            if (obj instanceof FileItem) {
                if (((FileItem) obj).marked) {
                    result++;
                }
            } else if (obj instanceof ImageItem) {
                if (((ImageItem) obj).selected) {
                    result++;
                }
            }
        }
        return result;
    }

    /**
     * Returns a new list in items order, but the elements are the same objects held by the
     * adapter.
     */
    public ArrayList<T> getSelectedItems() {
        ArrayList<T> result = new ArrayList<T>();
        for (T obj : items) {
            if (obj instanceof FileItem) {
                if (((FileItem) obj).marked) {
                    result.add(obj);
                }
            } else if (obj instanceof ImageItem) {
                if (((ImageItem) obj).selected) {
                    result.add(obj);
                }
            }
        }
        return result;
    }

    /**
     * text must be non-null because it is lowercased directly. Calls within 100 ms cancel the
     * earlier pending refresh, so only the last one rebinds; for example, typing three letters
     * quickly causes one refresh.
     */
    public void setFilter(String text) {
        this.filterText = text.toLowerCase().trim();
        recyclerView.removeCallbacks(refreshRunnable);
        recyclerView.postDelayed(refreshRunnable, 100);
    }

    /**
     * No refresh is triggered here, yet getItemCount, the view types and the position mapping all
     * depend on this value, so notify after changing it.
     */
    public void setHeaderView(View v) {
        this.headerView = v;
    }

    /**
     * position is passed unchanged as an adapter position, so it counts the header row. A positive
     * offset uses scrollToPositionWithOffset when the manager is a LinearLayoutManager, which
     * includes GridLayoutManager; otherwise the position is just scrolled into view, and negative
     * positions are ignored.
     */
    public void scrollToPosition2(int position, int offset) {
        if (position >= 0) {
            if (offset > 0) {
                if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                    ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(position, offset);
                } else {
                    recyclerView.getLayoutManager().scrollToPosition(position);
                }
            } else {
                recyclerView.getLayoutManager().scrollToPosition(position);
            }
        }
    }

    /**
     * Posted by setFilter; it rebinds all rows so that highlighting follows the new filter text.
     */
    class RefreshRunnable implements Runnable {
        @Override
        public void run() {
            notifyDataSetChanged();
        }
    }

    public boolean hasHeader() {
        return headerView != null;
    }


    @Override
    public void onClick(View v) {
        // The tag holds the items index stored during binding. It is checked against the current
        // size because the list may have changed since the row was bound.
        Object tag = v.getTag();
        if (tag != null && tag instanceof Integer) {
            int position = (Integer) tag;
            if (position >= 0 && position < items.size()) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(v, position, items.get(position));
                }
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Returns false, leaving the event unconsumed, when the tag is missing, the index is out
        // of range or no listener is set.
        Object tag = v.getTag();
        if (tag != null && tag instanceof Integer) {
            int position = (Integer) tag;
            if (position >= 0 && position < items.size()) {
                if (itemLongClickListener != null) {
                    return itemLongClickListener.onItemLongClick(v, position, items.get(position));
                }
                return false;
            }
            return false;
        }
        return false;
    }

    private void initOptions() {
        // The option sets are built once, guarded by defaultOptions. defaultOptions caches in
        // memory and on disk, applies EXIF orientation and shows the default icon for an empty URI
        // or a failure; the movie and audio options cache in memory only and show their type icon
        // while loading, on an empty URI and on failure.
        if (defaultOptions == null) {
            defaultOptions = new DisplayImageOptions.Builder()
                    .showImageForEmptyUri(R.drawable.file_default_icon)
                    .showImageOnFail(R.drawable.file_default_icon)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .build();

            movieOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.file_movie_icon)
                    .showImageForEmptyUri(R.drawable.file_movie_icon)
                    .showImageOnFail(R.drawable.file_movie_icon)
                    .cacheInMemory(true)
                    .build();

            audioOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.file_audio_icon)
                    .showImageForEmptyUri(R.drawable.file_audio_icon)
                    .showImageOnFail(R.drawable.file_audio_icon)
                    .cacheInMemory(true)
                    .build();
        }
    }

}
