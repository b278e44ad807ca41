package org.test.flashtest.browser.stringsearch;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.regex.Pattern;

/**
 * The list of a text file's lines in TextViewer.
 */
public class TextPreview extends ListView {

	public TextPreview(Context context) {
		super(context);
	}

	public TextPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TextPreview(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Shows one line a row, with the matches of the search pattern highlighted.
	 */
	public static class TextPreviewAdapter extends ArrayAdapter<CharSequence> {
		private Pattern pattern;
		private int highlightFg;
		private int highlightBg;
		private int fontSize;

		public TextPreviewAdapter(Context context, int resource, int textViewResourceId, List<CharSequence> lines) {
			super(context, resource, textViewResourceId, lines);
		}

		public void setHighlightPattern(Pattern pattern, int highlightFg, int highlightBg, int fontSize) {
			this.pattern = pattern;
			this.highlightFg = highlightFg;
			this.highlightBg = highlightBg;
			this.fontSize = fontSize;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = super.getView(position, convertView, parent);
			TextView text = (row instanceof TextView) ? (TextView) row : null;
			CharSequence line = getItem(position);
			if (text != null && line != null) {
				if (fontSize > 0) {
					text.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
				}
				text.setText(StringSearch.highlight(line.toString(), pattern, highlightFg, highlightBg));
			}
			return row;
		}
	}
}
