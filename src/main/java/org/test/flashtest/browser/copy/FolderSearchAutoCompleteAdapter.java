/*
 * Backs the folder-search drop-down. The text view pushes finished results through
 * setSearchResults, which copies them, records the query and notifies listeners. getView then
 * shows each File's name and absolute path, colours the last match of the query inside the path,
 * and picks an icon by whether the path starts with startFolder. The constructor picks startFolder
 * from AppSettings.selectedFiles. Touching a row hides the soft keyboard of the linked text view.
 */
package org.test.flashtest.browser.copy;

import android.content.Context;
import android.os.Environment;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.ThemeUtils;

public class FolderSearchAutoCompleteAdapter extends ArrayAdapter {
    private Context context;
    private LayoutInflater inflater;
    private List<File> files = new ArrayList<File>();
    /**
     * Set by setSearchResults and consumed by getCount, which sends one more change notification
     * the next time the count is asked for.
     */
    private AtomicBoolean dataChanged = new AtomicBoolean(false);

    private File startFolder;
    private boolean darkTheme;
    private String searchText;
    private int iconTheme;
    /**
     * Colour of the span that marks the matched query inside a row's path.
     */
    private int highlightColor = 0xFF56D79B;
    private AutoCompleteTextView textView;

    public FolderSearchAutoCompleteAdapter(Context context, AutoCompleteTextView autoCompleteTextView, int textViewResourceId) {
        super(context, textViewResourceId);
        this.context = context;
        this.textView = autoCompleteTextView;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        darkTheme = ThemeUtils.isLightTheme(context);
        // The same 0-or-2 variant code is passed to every DialogHelper icon getter in getView.
        iconTheme = darkTheme ? 2 : 0;
        // Takes the first selected entry that is a directory and not the external storage root. If
        // none qualifies, startFolder stays null and every row gets the phone icon.
        if (AppSettings.selectedFiles.size() > 0) {
            for (File f : AppSettings.selectedFiles) {
                if (!FileUtils2.isSamePath(f, Environment.getExternalStorageDirectory()) && f.isDirectory()) {
                    startFolder = new File(f.getAbsolutePath());
                    break;
                }
            }
        }
    }

    @Override
    public Object getItem(int position) {
        // Goes through getFile, so an out-of-range position gives null instead of an exception.
        return this.getFile(position);
    }

    public void setSearchResults(String searchText, List<File> results) {
        this.searchText = searchText;
        // Copies the entries instead of keeping the caller's list. The search task clears its own
        // results right after this call, so keeping that reference would empty the adapter.
        files.clear();
        files.addAll(results);
        dataChanged.set(true);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A pending change from setSearchResults is announced again here, and only once, because
        // the flag is reset first.
        if (dataChanged.get()) {
            dataChanged.set(false);
            notifyDataSetChanged();
        }
        return files.size();
    }

    public File getFile(int position) {
        // With three files, positions 0 to 2 return entries, while 3 or -1 return null.
        return (position >= 0 && position < files.size()) ? files.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.file_copy_folder_search_autocomplete_item, parent, false);
            holder = new ViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.text1);
            holder.pathView = (TextView) convertView.findViewById(R.id.text2);
            holder.iconView = (ImageView) convertView.findViewById(R.id.locIconIv);
            holder.underlineView = convertView.findViewById(R.id.underlineView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        File f = getFile(position);
        if (f != null && holder != null) {
            holder.nameView.setText(f.getName());
            if (searchText.length() > 0) {
                // The path is lowercased because SearchTask lowercases the query. The index found
                // here is then applied to the original path. For example, "/sdcard/Music" with
                // query "mus" gives index 8, so characters 8 to 11 ("Mus") are coloured.
                String path = f.getAbsolutePath().toLowerCase();
                int index = path.lastIndexOf(searchText);
                // No match (-1) or a match at index 0 leaves the path uncoloured.
                if (index > 0) {
                    SpannableStringBuilder ssb = new SpannableStringBuilder(f.getAbsolutePath());
                    ssb.setSpan(new ForegroundColorSpan(highlightColor), index, index + searchText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.pathView.setText(ssb);
                } else {
                    holder.pathView.setText(f.getAbsolutePath());
                }
            } else {
                holder.pathView.setText(f.getAbsolutePath());
            }
            // A plain string-prefix test against startFolder's absolute path picks the storage
            // icon over the phone icon.
            boolean sdDir = (startFolder != null && f.getAbsolutePath().startsWith(startFolder.getAbsolutePath()));
            if (sdDir) {
                holder.iconView.setImageResource(DialogHelper.getSdStorageIcon(iconTheme));
            } else {
                holder.iconView.setImageResource(DialogHelper.getPhoneIcon72(iconTheme));
            }

            // Only the last row hides its underline, so there is no separator below the final
            // entry.
            if (position == files.size() - 1) {
                holder.underlineView.setVisibility(View.GONE);
            } else {
                holder.underlineView.setVisibility(View.VISIBLE);
            }
        }

        // A new listener is attached on every bind and replaces the previous one. Returning false
        // lets the row's normal touch and selection handling go on after the keyboard is hidden.
        convertView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
                }
                return false;
            }
        });
        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return super.getDropDownView(position, convertView, parent);
    }

    /**
     * Cached in the row view's tag so findViewById runs only when a row is first inflated.
     */
    class ViewHolder {
        TextView nameView;
        TextView pathView;
        ImageView iconView;
        View underlineView;
    }
}
