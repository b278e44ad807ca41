/*
 * Feeds a RecyclerView with a timeline of FileEntry groups, optionally preceded by a single header
 * view. Each entry becomes either an image row of up to four thumbnails or a text row of up to
 * four named files; getItemViewType picks the row type from the type bits in each
 * ImageItem.position, and onBindViewHolder fills the row, loading pictures through loadThumbnail.
 * Selection state lives on the ImageItem objects themselves, so the bulk helpers, the click
 * handlers and the bound checkboxes all read and write the same flags. Clicks and long clicks on
 * row views come back to this adapter, which either toggles selection through SelectionCallback or
 * hands the file to ItemActionListener.
 */
package org.test.flashtest.startpage;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.aware.TaggedImageViewAware;
import org.dalvero.astrotheme.model.FileEntry;
import org.dalvero.astrotheme.control.TimeLineBarView;
import org.dalvero.astrotheme.datetime.DateFormatter;
import org.dalvero.zippertools.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.sort.AbstractFileComparator;
import org.test.flashtest.settings.ImageItem;
import org.test.flashtest.util.FileIcons;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.ViewUtil;

public class TimelineAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Receives file opens and title taps from onClick; onFileAction is asked first and onFileClick
     * is only called when it returns false.
     */
    public static interface ItemActionListener {
        public boolean onFileAction(File listFile, ImageItem imgItem, File file, View anchor, AbstractFileComparator fileComparator);

        public void onFileClick(File file);

        public void onTitleClick(String path, String title);
    }

    /**
     * Lets the adapter query and switch the host's selection mode and ask it to redraw its
     * selection UI after a flag changes.
     */
    public static interface SelectionCallback {
        public boolean isSelectionMode();

        public void enterSelectionMode();

        public void updateSelectionUi();
    }

    private Context context;
    private ArrayList<FileEntry> items = new ArrayList<FileEntry>();
    /**
     * Both callbacks are held weakly, so the adapter does not keep the host alive; every use
     * checks that get() still returns an object.
     */
    private WeakReference<SelectionCallback> selectionCallback;
    private WeakReference<ItemActionListener> listener;

    private LayoutInflater inflater;
    private ImageLoader imageLoader;
    private DisplayImageOptions thumbOptions;
    private DisplayImageOptions secondaryOptions;
    private DisplayImageOptions tertiaryOptions;
    private FileIcons thumbPlaceholders;
    private boolean lightTheme;
    private View headerView;
    private String searchQuery;
    /**
     * The constructor replaces this initial value with the app_primary resource colour, so that
     * resource is what searches actually highlight with.
     */
    private int highlightColor = 0xff8dfd73;
    /**
     * One shared instance, so setSearchQuery can cancel a pending refresh before posting a new
     * one.
     */
    private RefreshRunnable refreshRunnable;

    /**
     * opts0 is used for image thumbnails and package icons, opts1 for items in the 0x30 type group
     * and opts2 for the 0x40 group (see loadThumbnail).
     */
    public TimelineAdapter(Context ctx, SelectionCallback callback, ImageLoader loader,
                           DisplayImageOptions opts0, DisplayImageOptions opts1, DisplayImageOptions opts2, ItemActionListener l) {
        context = ctx;
        selectionCallback = new WeakReference<>(callback);
        listener = new WeakReference<>(l);

        imageLoader = loader;
        thumbOptions = opts0;
        secondaryOptions = opts1;
        tertiaryOptions = opts2;
        inflater = LayoutInflater.from(context);
        thumbPlaceholders = FileIcons.create(context);
        lightTheme = ThemeUtils.isLightTheme(context);
        refreshRunnable = new RefreshRunnable();
        highlightColor = ContextCompat.getColor(context, R.color.app_primary);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;

        // Type 0 is only returned while a header view is set, and it reuses that single view
        // instead of inflating a new one.
        if (viewType == 0) {
            headerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            holder = new HeaderViewHolder(headerView);
        } else {
            View v = null;
            if (lightTheme) {
                v = inflater.inflate(R.layout.item_timeline_light, parent, false);
            } else {
                v = inflater.inflate(R.layout.item_timeline, parent, false);
            }
            // The view type is passed on because the holder builds different child views for image
            // rows and text rows.
            holder = new TimelineViewHolder(v, viewType);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        if (viewType != 0) {

            // Adapter positions are shifted by one when a header occupies position 0; pos is the
            // index into items.
            int pos = position;
            if (hasHeader())
                pos--;

            if (pos >= 0 && pos < items.size()) {
                TimelineViewHolder viewHolder = (TimelineViewHolder) holder;
                FileEntry fileEntry = items.get(pos);

                String timeAgo = "";
                // The entry's size field is passed to formatTimeAgo as its time value; values of
                // zero or below get no date label at all.
                if (fileEntry.size > 0) {
                    Calendar cal = Calendar.getInstance();
                    timeAgo = DateFormatter.formatTimeAgo(context, fileEntry.size, cal);

                    // The label is hidden when it matches the previous entry's, so consecutive
                    // entries that format to the same text share one date marker; both use the
                    // same Calendar so they are compared against the same now.
                    if (pos > 0) {
                        FileEntry prevFileEntry = items.get(pos - 1);
                        String prevTimeAgo = DateFormatter.formatTimeAgo(context, prevFileEntry.size, cal);
                        if (timeAgo.equals(prevTimeAgo)) {
                            timeAgo = "";
                        }
                    }
                }

                if (StringUtils.isNotEmpty(timeAgo)) {
                    viewHolder.dateInfo.setVisibility(View.VISIBLE);
                    viewHolder.dateInfo.setText(timeAgo);
                    viewHolder.timeMarker.show();
                } else {
                    viewHolder.dateInfo.setVisibility(View.GONE);
                    viewHolder.dateInfo.setText("");
                    viewHolder.timeMarker.hide();
                }

                // Type 1 holders have the thumbnail fields and type 2 holders the text rows, so
                // the null checks below confirm the holder was built for this type.
                if (viewType == 1) {
                    //image list
                    if (viewHolder.thumbLayout1 != null) {

                        boolean visible1 = false;
                        boolean visible2 = false;
                        boolean visible3 = false;
                        boolean visible4 = false;
                        int count = fileEntry.files.size();

                        // The count is capped at 4 and the cases fall through on purpose: an entry
                        // of 3 files enters at case 3 and fills slots 3, 2 and 1, while 0 files
                        // fills nothing and leaves all four slots invisible.
                        switch (count > 4 ? 4 : count) {
                            case 4:
                            {
                                visible4 = true;
                                ImageItem item = fileEntry.files.get(3);
                                item.index = pos;
                                // The load tag glues the 1-based entry number to the slot index as
                                // text; for pos 4 and slot 3 it parses "53" into 53. loadThumbnail
                                // stores it on the view and hands it to the loader.
                                loadThumbnail(viewHolder.thumbIv4, item, Integer.parseInt((pos + 1) + String.valueOf(3)));
                                viewHolder.thumbIv4.setTag(item);
                                viewHolder.selChk4.setTag(item);
                                viewHolder.selChk4.setChecked(item.selected);
                            }
                            case 3:
                                visible3 = true;
                            {
                                ImageItem item = fileEntry.files.get(2);
                                item.index = pos;
                                loadThumbnail(viewHolder.thumbIv3, item, Integer.parseInt((pos + 1) + String.valueOf(2)));
                                viewHolder.thumbIv3.setTag(item);
                                viewHolder.selChk3.setTag(item);
                                viewHolder.selChk3.setChecked(item.selected);
                            }
                            case 2:
                                visible2 = true;
                            {
                                ImageItem item = fileEntry.files.get(1);
                                item.index = pos;
                                loadThumbnail(viewHolder.thumbIv2, item, Integer.parseInt((pos + 1) + String.valueOf(1)));
                                viewHolder.thumbIv2.setTag(item);
                                viewHolder.selChk2.setTag(item);
                                viewHolder.selChk2.setChecked(item.selected);
                            }
                            case 1:
                                visible1 = true;
                            {
                                ImageItem item = fileEntry.files.get(0);
                                item.index = pos;
                                loadThumbnail(viewHolder.thumbIv1, item, Integer.parseInt((pos + 1) + String.valueOf(0)));
                                viewHolder.thumbIv1.setTag(item);
                                viewHolder.selChk1.setTag(item);
                                viewHolder.selChk1.setChecked(item.selected);
                            }
                        }

                        // Every slot is updated, not only the filled ones, so a recycled holder
                        // hides slots left over from a previous, longer entry.
                        updateImageGroup(context, viewHolder.thumbLayout1, viewHolder.thumbIv1, viewHolder.selChk1, visible1);
                        updateImageGroup(context, viewHolder.thumbLayout2, viewHolder.thumbIv2, viewHolder.selChk2, visible2);
                        updateImageGroup(context, viewHolder.thumbLayout3, viewHolder.thumbIv3, viewHolder.selChk3, visible3);
                        updateImageGroup(context, viewHolder.thumbLayout4, viewHolder.thumbIv4, viewHolder.selChk4, visible4);
                    }
                } else if (viewType == 2) {
                    // item list
                    if (viewHolder.textRow1 != null) {

                        boolean visible1 = false;
                        boolean visible2 = false;
                        boolean visible3 = false;
                        boolean visible4 = false;

                        // Only the first four files get a row; later indices map to null and are
                        // skipped, yet their index field is still set to pos.
                        for (int i = 0; i < fileEntry.files.size(); i++) {
                            ImageItem imageItem = fileEntry.files.get(i);
                            // Remembering the entry position on the item lets onClick refresh only
                            // this row after a selection toggle.
                            imageItem.index = pos;

                            TextRowHolder row;
                            switch (i) {
                                case 0:
                                    row = viewHolder.textRow1;
                                    visible1 = true;
                                    break;
                                case 1:
                                    row = viewHolder.textRow2;
                                    visible2 = true;
                                    break;
                                case 2:
                                    row = viewHolder.textRow3;
                                    visible3 = true;
                                    break;
                                case 3:
                                    row = viewHolder.textRow4;
                                    visible4 = true;
                                    break;
                                default:
                                    row = null;
                                    break;
                            }

                            if (row != null) {
                                boolean sessionHighlightUsed = false;
                                if (StringUtils.isNotEmpty(searchQuery)) {
                                    String lowerCaseString = imageItem.name.toLowerCase();
                                    int start = lowerCaseString.indexOf(searchQuery);
                                    // The search query is already lower case; the highlight is
                                    // only applied when lowercasing kept the name's length, so the
                                    // match offsets also fit the original name. For name
                                    // "Photo.JPG" and query "jpg", start is 6 and end is 9.
                                    if (start != -1 && lowerCaseString.length() == imageItem.name.length()) {
                                        int end = start + searchQuery.length();
                                        SpannableStringBuilder wordToSpan = new SpannableStringBuilder(imageItem.name);
                                        wordToSpan.setSpan(new BackgroundColorSpan(highlightColor), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        wordToSpan.setSpan(new ForegroundColorSpan(0xffffffff), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        row.title.setText(wordToSpan);
                                        sessionHighlightUsed = true;
                                    }
                                }

                                if (!sessionHighlightUsed) {
                                    row.title.setText(imageItem.name);
                                }

                                loadThumbnail(row.icon, imageItem, Integer.parseInt((pos + 1) + String.valueOf(i)));
                                // Listeners and the tag are set on every bind, so onClick and
                                // onLongClick always receive the ImageItem this row currently
                                // shows.
                                ViewUtil.setViewSelector(row.root, context);
                                row.root.setOnClickListener(this);
                                row.root.setOnLongClickListener(this);
                                row.root.setTag(imageItem);
                                row.checkBox.setChecked(imageItem.selected);
                                row.checkBox.setTag(imageItem);
                                row.checkBox.setOnClickListener(this);
                            }
                        }

                        // Rows with no file are GONE, so a short entry takes less height, unlike
                        // thumbnail slots, which turn INVISIBLE.
                        viewHolder.textRow1.root.setVisibility(visible1 ? View.VISIBLE : View.GONE);
                        viewHolder.textRow2.root.setVisibility(visible2 ? View.VISIBLE : View.GONE);
                        viewHolder.textRow3.root.setVisibility(visible3 ? View.VISIBLE : View.GONE);
                        viewHolder.textRow4.root.setVisibility(visible4 ? View.VISIBLE : View.GONE);
                    }
                }

                viewHolder.titleView.setText(fileEntry.file.getName());
                // The path tag marks this view as the title for onClick, which reads the path from
                // here and the first file's name from the keyed tag set below.
                viewHolder.titleView.setTag(fileEntry.file.getAbsolutePath());

                // When the entry has no files the keyed tag is left unchanged and may still hold a
                // name from an earlier bind of this holder.
                if (fileEntry.files != null && fileEntry.files.size() > 0) {
                    ImageItem imageItem = fileEntry.files.get(0);
                    viewHolder.titleView.setTag(R.id.text_timeline_title, imageItem.name);
                }

                viewHolder.titleView.setOnClickListener(this);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // With a header, position 0 is type 0 and later positions are shifted down by one to index
        // items.
        if (hasHeader()) {
            if (position == 0)
                return 0;
            else
                position = position - 1;
        }

        if (position >= 0 && position < items.size()) {
            FileEntry fileEntry = items.get(position);

            boolean isImage = false;
            // An entry is an image row only if every file's high nibble equals 0x10; the first
            // other value breaks out. For positions 0x11 and 0x12 the result is 1; for 0x11 and
            // 0x31 it is 2; an empty files list also gives 2.
            for (int i = 0; i < fileEntry.files.size(); i++) {
                ImageItem imageItem = fileEntry.files.get(i);
                if ((imageItem.position & 0xf0) == 0x10) {
                    isImage = true;
                } else {
                    isImage = false;
                    break;
                }
            }

            return isImage ? 1 : 2;
        }

        // positions outside the list fall back to the text list type
        return 2;
    }

    /**
     * True once a header view is set; the count, view type and bind logic all shift positions by
     * one while this holds.
     */
    public boolean hasHeader() {
        return headerView != null;
    }

    @Override
    public int getItemCount() {
        return hasHeader() ? items.size() + 1 : items.size();
    }

    /**
     * Sets the flag on every file, including files beyond the four shown per row, then redraws
     * everything.
     */
    public void selectAll() {
        for (FileEntry entry : items) {
            if (entry.files != null && entry.files.size() > 0) {
                for (ImageItem file : entry.files) {
                    file.selected = true;
                }
            }
        }
        notifyDataSetChanged();
    }

    public void deselectAll() {
        for (FileEntry entry : items) {
            if (entry.files != null && entry.files.size() > 0) {
                for (ImageItem file : entry.files) {
                    file.selected = false;
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Counts flags across all entries, skipping entries whose files list is null or empty.
     */
    public int countSelected() {
        int count = 0;
        for (FileEntry entry : items) {
            if (entry.files != null && entry.files.size() > 0) {
                for (ImageItem file : entry.files) {
                    if (file.selected) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    /**
     * The returned list is new but holds the adapter's own ImageItem objects, so changes to them
     * show up in the timeline.
     */
    public ArrayList<ImageItem> getSelectedItems() {
        ArrayList<ImageItem> list = new ArrayList<>();
        for (FileEntry entry : items) {
            if (entry.files != null && entry.files.size() > 0) {
                for (ImageItem file : entry.files) {
                    if (file.selected) {
                        list.add(file);
                    }
                }
            }
        }
        return list;
    }

    /**
     * Counts files in every entry, not only the up to four that a row displays.
     */
    public int countImages() {
        int count = 0;
        for (FileEntry entry : items) {
            if (entry.files != null && entry.files.size() > 0) {
                count += entry.files.size();
            }
        }
        return count;
    }

    /**
     * The items are added by reference, so the list shares them with the adapter and its selection
     * flags.
     */
    public ArrayList<ImageItem> getAllImages() {
        ArrayList<ImageItem> list = new ArrayList<>();
        for (FileEntry entry : items) {
            if (entry.files != null && entry.files.size() > 0) {
                list.addAll(entry.files);
            }
        }
        return list;
    }

    /**
     * The entries are copied into the adapter's own list, so later changes to the caller's list do
     * not reach it until setItems runs again; null or empty input just empties the timeline.
     */
    public void setItems(List<FileEntry> data) {
        items.clear();
        if (data != null && data.size() > 0) {
            items.addAll(data);
        }

        notifyDataSetChanged();
    }

    /**
     * Holds the date label, title, marker and the row's content views; the content is built once
     * in the constructor for the given type and reused, since RecyclerView only recycles a holder
     * for the same view type.
     */
    class TimelineViewHolder extends RecyclerView.ViewHolder {

        TextView titleView;
        TextView dateInfo;
        TimeLineBarView timeMarker;

        //image content
        LinearLayout subLayout;
        ImageView thumbIv1;
        ImageView thumbIv2;
        ImageView thumbIv3;
        ImageView thumbIv4;
        ViewGroup thumbLayout1;
        ViewGroup thumbLayout2;
        ViewGroup thumbLayout3;
        ViewGroup thumbLayout4;
        CheckBox selChk1;
        CheckBox selChk2;
        CheckBox selChk3;
        CheckBox selChk4;

        //text content
        TextRowHolder textRow1;
        TextRowHolder textRow2;
        TextRowHolder textRow3;
        TextRowHolder textRow4;

        public TimelineViewHolder(View itemView, int viewType) {
            super(itemView);

            dateInfo = (TextView) itemView.findViewById(R.id.text_timeline_date_info);
            titleView = (TextView) itemView.findViewById(R.id.text_timeline_title);
            timeMarker = (TimeLineBarView) itemView.findViewById(R.id.time_marker);
            subLayout = (LinearLayout) itemView.findViewById(R.id.subLayout);

            // Image rows inflate one four-slot layout into subLayout; any other type builds four
            // text rows, so thumbnail fields stay null for text holders and text rows stay null
            // for image holders.
            if (viewType == 1) {
                //image content
                ViewGroup vg = null;
                if (lightTheme) {
                    vg = (ViewGroup) inflater.inflate(R.layout.item_timeline_imagelist_light, null);
                } else {
                    vg = (ViewGroup) inflater.inflate(R.layout.item_timeline_imagelist, null);
                }
                thumbLayout1 = (ViewGroup) vg.findViewById(R.id.thumbLayout1);
                thumbLayout2 = (ViewGroup) vg.findViewById(R.id.thumbLayout2);
                thumbLayout3 = (ViewGroup) vg.findViewById(R.id.thumbLayout3);
                thumbLayout4 = (ViewGroup) vg.findViewById(R.id.thumbLayout4);
                thumbIv1 = (ImageView) vg.findViewById(R.id.thumbIv1);
                thumbIv2 = (ImageView) vg.findViewById(R.id.thumbIv2);
                thumbIv3 = (ImageView) vg.findViewById(R.id.thumbIv3);
                thumbIv4 = (ImageView) vg.findViewById(R.id.thumbIv4);
                selChk1 = (CheckBox) vg.findViewById(R.id.selChk1);
                selChk2 = (CheckBox) vg.findViewById(R.id.selChk2);
                selChk3 = (CheckBox) vg.findViewById(R.id.selChk3);
                selChk4 = (CheckBox) vg.findViewById(R.id.selChk4);
                subLayout.addView(vg, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            } else {
                //item content
                textRow1 = new TextRowHolder((ViewGroup) inflater.inflate(R.layout.item_timeline_textlist, null));
                textRow2 = new TextRowHolder((ViewGroup) inflater.inflate(R.layout.item_timeline_textlist, null));
                textRow3 = new TextRowHolder((ViewGroup) inflater.inflate(R.layout.item_timeline_textlist, null));
                textRow4 = new TextRowHolder((ViewGroup) inflater.inflate(R.layout.item_timeline_textlist, null));
                subLayout.addView(textRow1.root, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                subLayout.addView(textRow2.root, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                subLayout.addView(textRow3.root, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                subLayout.addView(textRow4.root, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
        }
    }

    /**
     * Caches the views of one text-list row, found by id inside the inflated row layout.
     */
    class TextRowHolder {

        ViewGroup root;
        ImageView icon;
        TextView title;
        CheckBox checkBox;

        public TextRowHolder(ViewGroup parent) {
            root = parent;
            icon = (ImageView) parent.findViewById(R.id.iconIv);
            title = (TextView) parent.findViewById(R.id.titleTv);
            checkBox = (CheckBox) parent.findViewById(R.id.selChk);
        }
    }

    /**
     * Wraps the header view as is; onBindViewHolder does nothing for it.
     */
    class HeaderViewHolder extends RecyclerView.ViewHolder {

        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Hidden slots are INVISIBLE rather than GONE, so the remaining thumbnails keep their places
     * in the layout. Listeners and the foreground selector are only attached to slots that show a
     * file.
     */
    private void updateImageGroup(Context context, ViewGroup group, ImageView imgView, CheckBox chk, boolean visibility) {
        if (visibility) {
            group.setVisibility(View.VISIBLE);
            imgView.setOnClickListener(this);
            chk.setOnClickListener(this);
            imgView.setOnLongClickListener(this);
            ViewUtil.setForegroundSelector(imgView, context);
        } else {
            group.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sets a placeholder first, then asks ImageLoader for the real picture. The tag i is stored on
     * the view and handed to TaggedImageViewAware with the view. Which branch runs depends on the
     * high nibble of position, except the value 35, which is tested separately.
     */
    private void loadThumbnail(ImageView thumb, ImageItem fileItem, int i) {
        thumb.setTag(R.id.thumbImageUniversalLoader, i);

        int type = fileItem.position & 0xf0;
        if (type == 0x10) {
            //image
            thumb.setImageDrawable(thumbPlaceholders.imageIcon);

            // type 21, and type 16 files over 1 MB, keep the placeholder
            if (fileItem.position != 21
                    && (fileItem.position != 16 || fileItem.cacheFile.length() <= 1048576L)) {
                Uri imgUri = Uri.fromFile(fileItem.cacheFile);
                imageLoader.displayImage(imgUri.toString(), new TaggedImageViewAware(thumb, i), thumbOptions, null);
            }
        } else if (type == 0x30) {
            thumb.setImageDrawable(thumbPlaceholders.movieIcon);
            Uri imgUri = Uri.fromFile(fileItem.cacheFile);
            imageLoader.displayImage(imgUri.toString(), new TaggedImageViewAware(thumb, i), secondaryOptions, null);
        } else if (type == 0x40) {
            thumb.setImageDrawable(thumbPlaceholders.audioIcon);
            Uri imgUri = Uri.fromFile(fileItem.cacheFile);
            imageLoader.displayImage(imgUri.toString(), new TaggedImageViewAware(thumb, i), tertiaryOptions, null);
        } else if (fileItem.position == 35) {
            thumb.setImageDrawable(thumbPlaceholders.apkIcon);
            imageLoader.displayImage("apk://" + fileItem.path, new TaggedImageViewAware(thumb, i), thumbOptions, null);
        } else {
            // All remaining types show a static icon chosen by FileIcons from the position value,
            // with no loader request.
            thumbPlaceholders.showIcon(thumb, fileItem.position);
        }
    }

    /**
     * The query must not be null, as it is lowercased at once. Removing the pending refresh before
     * reposting it means that fast typing redraws only once, 100 ms after the last change.
     */
    public void setSearchQuery(String query) {
        searchQuery = query.toLowerCase().trim();
        ImageViewerApp.getInstance().uiHandler.removeCallbacks(refreshRunnable);
        ImageViewerApp.getInstance().uiHandler.postDelayed(refreshRunnable, 100);
    }

    /**
     * Redraws every row, which re-runs the search highlighting in onBindViewHolder.
     */
    class RefreshRunnable implements Runnable {
        @Override
        public void run() {
            notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        // Title taps are recognised by view id; every other clickable view carries an ImageItem
        // tag.
        switch (v.getId()) {
            case R.id.text_timeline_title:
                Object tag = v.getTag();
                if (tag != null && tag instanceof String) {
                    String path = (String) tag;
                    if (StringUtils.isNotEmpty(path)) {
                        if (listener != null && listener.get() != null) {
                            String title = "";
                            // The second tag is stored under the same id as a key and holds the
                            // first file's name, or an empty title when it is missing.
                            tag = v.getTag(R.id.text_timeline_title);
                            if (tag != null && tag instanceof String) {
                                title = (String) tag;
                            }
                            listener.get().onTitleClick(path, title);
                        }
                    }
                }
                break;
            default: {
                Object tagObj = v.getTag();
                if (tagObj != null && tagObj instanceof ImageItem) {
                    ImageItem imageItem = (ImageItem) tagObj;
                    // A checkbox has already changed its state when the click arrives, so the flag
                    // copies it; the first checked box switches the host into selection mode.
                    if (v instanceof CheckBox) {
                        imageItem.selected = ((CheckBox) v).isChecked();
                        if (selectionCallback != null && selectionCallback.get() != null) {
                            SelectionCallback callback = selectionCallback.get();
                            if (!callback.isSelectionMode()) {
                                callback.enterSelectionMode();
                            }
                            callback.updateSelectionUi();
                        }
                    } else {
                        if (selectionCallback != null && selectionCallback.get() != null) {
                            SelectionCallback callback = selectionCallback.get();
                            // In selection mode a tap on a thumbnail or row toggles the item
                            // instead of opening it; a negative index falls back to a full redraw.
                            if (callback != null && callback.isSelectionMode()) {
                                imageItem.selected = !imageItem.selected;

                                if (imageItem.index >= 0) {
                                    notifyItemChanged(imageItem.index);
                                } else {
                                    notifyDataSetChanged();
                                }

                                callback.updateSelectionUi();
                                // Returning here stops the tap from also opening the file.
                                return;
                            }
                        }

                        if (listener != null && listener.get() != null) {
                            File file = imageItem.cacheFile;
                            // Only existing files are passed on; the parent folder, a null anchor
                            // and a null comparator go to onFileAction first.
                            if (file != null && file.exists()) {
                                File listFile = file.getParentFile();
                                boolean handled = listener.get().onFileAction(listFile, imageItem, file, null, null);

                                if (!handled) {
                                    listener.get().onFileClick(file);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        boolean handled = false;

        final Object tagObj = v.getTag();
        if (tagObj != null && tagObj instanceof ImageItem) {
            final ImageItem imageItem = (ImageItem) tagObj;
            imageItem.selected = !imageItem.selected;

            // Unlike onClick, the weak reference itself is used without a null check; only the
            // object it returns is checked.
            SelectionCallback callback = selectionCallback.get();
            if (callback != null) {
                if (!callback.isSelectionMode()) {
                    callback.enterSelectionMode();
                }
                notifyDataSetChanged();
                callback.updateSelectionUi();
            }

            // Returning true consumes the long press whenever the view carries an ImageItem, so
            // Android does not deliver a click for it as well.
            handled = true;
        }

        return handled;
    }
}
