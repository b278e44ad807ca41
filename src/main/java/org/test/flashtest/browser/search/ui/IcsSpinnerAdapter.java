/*
 * Spinner adapter over a String array that inflates the platform simple_spinner_item for both the
 * closed view and the dropdown rows. It sets the text color from the lightTheme flag. Dropdown
 * rows also get a 48dp height, vertical centering and 5dp side padding. Color and layout are
 * applied only when a row is first inflated, so recycled rows keep what they were given then.
 */
package org.test.flashtest.browser.search.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import org.dalvero.zippertools.R;
import org.test.flashtest.util.DisplayUtil;

public class IcsSpinnerAdapter extends ArrayAdapter<String> {

    private Context context;
    private LayoutInflater inflater;
    private boolean lightTheme = false;

    public IcsSpinnerAdapter(final Context context,
                             final int textViewResourceId, final String[] objects) {
        super(context, textViewResourceId, objects);

        this.context = context;
        inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = null;

        if (convertView == null) {
            view = (TextView) inflater.inflate(
                            android.R.layout.simple_spinner_item, parent, false);

            // Android 4.0 Color
            if (!lightTheme) {
                view.setTextColor(context.getResources().getColor(R.color.abs__primary_text_holo_dark));
            } else {
                view.setTextColor(context.getResources().getColor(R.color.abs__primary_text_holo_light));
            }
        } else {
            // A recycled view keeps its earlier text color; only the text is updated.
            view = (TextView) convertView;
        }

        view.setText(getItem(position));

        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView view = null;

        if (convertView == null) {
            view = (TextView) inflater.inflate(
            android.R.layout.simple_spinner_item, parent, false);
            // Inflating against the parent without attaching gives the view layout params, so
            // getLayoutParams() is not null here and the height can be set.
            view.getLayoutParams().height = (int) DisplayUtil.dipToPx(context, 48);
            view.setGravity(Gravity.CENTER_VERTICAL);
            int paddingHorizontal = (int) DisplayUtil.dipToPx(context, 5);
            view.setPadding(paddingHorizontal, 0, paddingHorizontal, 0);
            if (!lightTheme) {
                view.setTextColor(context.getResources().getColor(R.color.abs__primary_text_holo_dark));
            } else {
                view.setTextColor(context.getResources().getColor(R.color.abs__primary_text_holo_light));
            }

        } else {
            view = (TextView) convertView;
        }

        view.setText(getItem(position));

        return view;
    }

    /**
     * Affects only rows inflated after the call, since recycled views are not recolored.
     */
    public void setLightTheme(boolean lightTheme) {
        this.lightTheme = lightTheme;
    }

}
