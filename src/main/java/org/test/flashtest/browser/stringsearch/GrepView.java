/*
 * A list view for text search results that reports item taps and long presses to a GrepCallback by
 * position. Every constructor installs the same two listeners. setCallback can be called at any
 * time, because the listeners read the field on each event. GrepAdapter fills each row from a
 * FileLineEntry: the file name with its line number, and the line text highlighted by
 * StringSearch.highlight using the pattern, flags and context length given to setSearchParams.
 */
package org.test.flashtest.browser.stringsearch;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.dalvero.zippertools.R;

@Deprecated
public class GrepView extends ListView {

    private void setupListeners(Context context) {
        setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With no callback set, a tap is ignored.
                if (callback != null)
                    callback.onItemClicked(position);
            }
        });

        setOnItemLongClickListener(new OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // With no callback set, the long press returns false and leaves the event
                // unconsumed, so normal handling continues.
                boolean ret = false;
                if (callback != null)
                    ret = callback.onItemLongClicked(position);
                return ret;
            }
        });

    }

    public GrepView(Context context) {
        super(context);
        setupListeners(context);
    }

    public GrepView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupListeners(context);
    }

    public GrepView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupListeners(context);
    }

    private GrepCallback callback;

    public void setCallback(GrepCallback callback) {
        this.callback = callback;
    }

    public interface GrepCallback {
        public void onItemClicked(int position);
        public boolean onItemLongClicked(int position);
    }

    public static class GrepAdapter extends ArrayAdapter<FileLineEntry> {
        private Pattern pattern;
        private int searchFlags;
        private int contextLength;
        private int textSize;

        public GrepAdapter(Context context, int resource, int textViewResourceId, ArrayList<FileLineEntry> list) {
            super(context, resource, textViewResourceId, list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder h;
            // Recycled rows carry their ViewHolder as the tag, so the findViewById lookups happen
            // only when a row is first inflated.
            if (convertView != null) {
                h = (ViewHolder) convertView.getTag();
            } else {
                convertView = View.inflate(getContext(), R.layout.string_search_list_row, null);
                h = new ViewHolder();
                h.indexTv = (TextView) convertView.findViewById(R.id.indexTv);
                h.contentTv = (TextView) convertView.findViewById(R.id.contentTv);
                h.indexTv.setTextColor(Color.BLACK);
                h.contentTv.setTextColor(Color.BLACK);
                // Text size is applied only at inflation, so setSearchParams must run before rows
                // are built; recycled rows keep the size they were given earlier.
                h.indexTv.setTextSize(textSize);
                h.contentTv.setTextSize(textSize);
                convertView.setTag(h);
            }

            FileLineEntry entry = getItem(position);
            String foo = entry.file.getName() + "(" + entry.lineNumber + ")";
            h.indexTv.setText(foo);
            String text = entry.text.toString();
            // Highlighting runs on every bind, using whatever search parameters are current at
            // that moment.
            h.contentTv.setText(StringSearch.highlight(text, pattern, searchFlags, contextLength));
            return convertView;
        }

        /**
         * This only stores the values. Rows already on screen show them the next time they are
         * bound, and the text size affects only rows inflated afterwards.
         */
        public void setSearchParams(Pattern pattern, int searchFlags, int contextLength, int textSize) {
            this.pattern = pattern;
            this.searchFlags = searchFlags;
            this.contextLength = contextLength;
            this.textSize = textSize;
        }


        static class ViewHolder {
            TextView indexTv;
            TextView contentTv;
        }
    }
}
