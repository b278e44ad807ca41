/*
 * Adapts a list of activity items to rows showing each item's label and icon, with type-to-find
 * support. setFilter stores the filter text and refreshes the rows, so getView can highlight the
 * matching part of each label. It also starts a LabelSearchTask whose doInBackground finds the
 * first item whose label contains the filter, and whose onPostExecute moves the list to that item.
 * Each new filter stops the previous search, so a stale result does not move the list.
 */
package org.test.flashtest.browser.dialog;

import android.app.Activity;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.dalvero.zippertools.R;
import org.test.flashtest.util.ActivityUtils;
import org.test.flashtest.util.CommonTask3;
import org.test.flashtest.util.DisplayUtil;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.StringUtils;

public class PickActivityForIntentAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<PickActivityDialog.ActivityItem> items;
    private final Context context;
    private ListView listView;
    private String filterText;
    private LabelSearchTask searchTask;

    public PickActivityForIntentAdapter(Context context, ListView listView, List<PickActivityDialog.ActivityItem> items) {
        this.context = context;
        this.listView = listView;
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        // A null list shows as empty instead of failing.
        return items != null ? items.size() : 0;
    }

    public Object getItem(int pos) {
        if (items == null || pos < 0 || pos >= items.size())
            return null;
        return items.get(pos);
    }

    public long getItemId(int pos) {
        return 0;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        ViewHolder vh = null;
        ViewGroup convView;
        // Holder pattern: the views are looked up once per inflated row and kept in its tag, so
        // recycled rows reuse them.
        if (convertView == null) {
            convView = (ViewGroup) inflater.inflate(R.layout.pick_activities_list_item, parent, false);
            vh = new ViewHolder();
            vh.label = (TextView) convView.findViewById(R.id.appNameTv);
            vh.icon = (ImageView) convView.findViewById(R.id.appIconIv);
            convView.setTag(vh);
        } else {
            convView = (ViewGroup) convertView;
            vh = (ViewHolder) convertView.getTag();
        }

        try {
            PickActivityDialog.ActivityItem ri = (PickActivityDialog.ActivityItem) getItem(pos);
            if (ri != null) {
                boolean matched = false;
                // The filter is searched for, as given, within the lower-cased label, and its last
                // occurrence is highlighted. For example, label "Photo Editor" with filter "o"
                // gives index 10, so the character at index 10 gets the colours.
                if (StringUtils.isNotEmpty(filterText)) {
                    String label = ri.label;
                    if (StringUtils.isNotEmpty(label)) {
                        SpannableStringBuilder sb = new SpannableStringBuilder(label);
                        int s = -1;
                        if (filterText.length() >= 0)
                            s = label.toLowerCase().lastIndexOf(filterText);
                        if (s >= 0) {
                            sb.setSpan(new BackgroundColorSpan(0xffeae646), s, s + filterText.length(),
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            sb.setSpan(new ForegroundColorSpan(0xff606060), s, s + filterText.length(),
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            vh.label.setText(sb);
                            matched = true;
                        }
                    }
                }
                // Rows with no filter, no label or no occurrence show the plain label, which also
                // clears an earlier highlight from a recycled row.
                if (!matched) {
                    vh.label.setText(ri.label);
                }

                vh.icon.setImageDrawable(ri.icon);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }

        return convView;
    }

    /**
     * Rows refresh at once so the highlighting follows the new text; an empty or null filter only
     * clears highlights and starts no search.
     */
    public void setFilter(String filter) {
        this.filterText = filter;
        notifyDataSetChanged();
        if (searchTask != null) {
            // Stopping the old search means its later result is ignored, because both the scan and
            // scrollToMatch check isStopped.
            searchTask.stopTask();
        }
        if (StringUtils.isNotEmpty(filter)) {
            searchTask = new LabelSearchTask();
            searchTask.startTask(filter);
        }
    }

    class LabelSearchTask extends CommonTask3<String, Integer> {
        @Override
        protected Integer doInBackground(String... params) {
            return findMatchIndex(params);
        }

        @Override
        protected void onPostExecute(Integer result) {
            scrollToMatch(result);
        }

        /**
         * Returns the index of the first item whose label contains the filter, comparing both in
         * lower case. Returns null when nothing matches, the filter is empty, the task is stopped
         * or an error occurs.
         */
        protected Integer findMatchIndex(String... params) {
            try {
                if (params != null && params.length > 0 && StringUtils.isNotEmpty(params[0])) {
                    String lowerFilter = params[0].toLowerCase();
                    for (int i = 0; i < items.size(); i++) {
                        if (isStopped()) {
                            return null;
                        }
                        PickActivityDialog.ActivityItem ra = items.get(i);
                        String label = ra.label;
                        if (StringUtils.isNotEmpty(label)) {
                            if (label.toLowerCase().contains(lowerFilter)) {
                                return i;
                            }
                        }
                    }
                    return null;
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
            return null;
        }

        /**
         * onPostExecute runs this, and it calls the superclass hook itself. The finished flag is
         * set on every path, including early returns and errors.
         */
        protected void scrollToMatch(Integer matchIndex) {
            super.onPostExecute(matchIndex);
            try {
                if (isStopped()) {
                    return;
                }
                if (matchIndex == null) {
                    return;
                }
                if (!(context instanceof Activity) || !ActivityUtils.isActivityAlive((Activity) context)) {
                    // Puts the matched row 10 dp below the top edge of the list.
                    listView.setSelectionFromTop(matchIndex, (int) DisplayUtil.dpToPx(10.0F));
                    return;
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            } finally {
                finished.set(true);
            }
        }
    }

    class ViewHolder {
        TextView label;
        ImageView icon;
    }

}
