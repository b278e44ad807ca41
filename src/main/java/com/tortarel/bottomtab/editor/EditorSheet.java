/*
 * Shows a six-column grid of emoji in a bottom sheet and passes the tapped one to the listener
 * before dismissing. emojis builds the list from three ranges of code points each time the dialog
 * is created. The grid's adapter renders each entry as a large centred TextView.
 */
package com.tortarel.bottomtab.editor;

import android.app.Dialog;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A sheet of emojis from the bottom; a tap hands the emoji to the listener and closes the sheet.
 */
public class EditorSheet extends BottomSheetDialogFragment {

    public interface EditorSheetListener {
        void addEmoji(String emoji);
    }

    /** The emojis offered: the faces and the common symbols of Unicode's emoticon blocks. */
    static List<String> emojis() {
        List<String> list = new ArrayList<String>();
        // The ranges are inclusive and hold 80, 16 and 6 code points, 102 entries in all.
        // Character.toChars returns a surrogate pair for the first two ranges and a single char
        // for the last, so the strings differ in length.
        for (int cp = 0x1F600; cp <= 0x1F64F; cp++) {
            list.add(new String(Character.toChars(cp)));
        }
        for (int cp = 0x1F440; cp <= 0x1F44F; cp++) {
            list.add(new String(Character.toChars(cp)));
        }
        for (int cp = 0x2600; cp <= 0x2605; cp++) {
            list.add(new String(Character.toChars(cp)));
        }
        return list;
    }

    private EditorSheetListener listener;

    public void setListener(EditorSheetListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog dialog = new BottomSheetDialog(getActivity(), getTheme());
        final List<String> items = emojis();
        GridView grid = new GridView(getActivity());
        grid.setNumColumns(6);
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public Object getItem(int position) {
                return items.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled TextView is reused when the grid offers one; text size and gravity
                // are set again on every call.
                TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(parent.getContext());
                view.setText(items.get(position));
                view.setTextSize(28);
                view.setGravity(Gravity.CENTER);
                return view;
            }
        });
        grid.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    listener.addEmoji(items.get(position));
                }
                // The sheet closes after every tap, even when no listener is set.
                dismiss();
            }
        });
        dialog.setContentView(grid);
        return dialog;
    }
}
