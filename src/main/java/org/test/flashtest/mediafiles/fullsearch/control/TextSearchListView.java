/*
 * A ListView for text-search results: item clicks and long clicks are passed by position to an
 * optional ResultCallback. The nested adapter renders each FileLineEntry as a file name with its
 * line number, plus the matched text produced by StringSearch.highlightMatch. The adapter reads
 * the pattern, lengths and text size stored by setSearchOptions, so those options should be set
 * before rows are drawn. setCallback may be called at any time, because the listeners read the
 * field only when a click happens.
 */
package org.test.flashtest.mediafiles.fullsearch.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.stringsearch.FileLineEntry;
import org.test.flashtest.browser.stringsearch.StringSearch;

public class TextSearchListView extends ListView {
	private ResultCallback callback;

	public TextSearchListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initListeners(context);
	}

	public TextSearchListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initListeners(context);
	}

	public TextSearchListView(Context context) {
		super(context);
		initListeners(context);
	}

	/**
	 * Every constructor calls this, so both listeners exist however the view is created. A null
	 * callback makes clicks do nothing.
	 */
	private void initListeners(final Context context) {
		setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (callback != null) {
					callback.onResultClick(position);
				}
			}
		});

		setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if (callback != null) {
					// The callback's return value decides whether the long click is consumed. With
					// no callback, false is returned, so the framework treats the long click as
					// unhandled.
					return callback.onResultLongClick(position);
				} else {
					return false;
				}
			}
		});
	}

	public void setCallback(ResultCallback callback) {
		this.callback = callback;
	}

	static public class TextResultAdapter extends ArrayAdapter<FileLineEntry> {
		private Pattern pattern;
		private int contextLength;
		private int maxLength;
		/**
		 * Applied only when a row view is first inflated, so rows recycled from before a later
		 * setSearchOptions call keep the older size.
		 */
		private int textSize;

		public TextResultAdapter(final Context context, final int layout, final int textRes, ArrayList<FileLineEntry> data) {
			super(context, layout, textRes, data);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Recycled rows already carry their ViewHolder in the tag, which avoids repeating the
			// findViewById lookups.
			if (convertView != null) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.string_search_list_row, null);
				holder = new ViewHolder();
				holder.indexView = (TextView) convertView.findViewById(R.id.indexTv);
				holder.contentView = (TextView) convertView.findViewById(R.id.contentTv);

				holder.indexView.setTextSize(textSize);
				holder.contentView.setTextSize(textSize);
				convertView.setTag(holder);
			}

			FileLineEntry fle = getItem(position);
			String indexText = fle.file.getName() + "(" + fle.lineNumber + ")";
			holder.indexView.setText(indexText);
			// The pattern and both lengths come from setSearchOptions and stay null and 0 until it
			// is called.
			holder.contentView.setText(StringSearch.highlightMatch(fle.text.toString(), pattern, contextLength, maxLength));

			return convertView;
		}

		/**
		 * Stores the values only; rows that are already drawn change only when getView runs for
		 * them again.
		 */
		public void setSearchOptions(Pattern p, int ctxLen, int maxLen, int textSizeWith) {
			this.pattern = p;
			this.contextLength = ctxLen;
			this.maxLength = maxLen;
			this.textSize = textSizeWith;
		}

		static class ViewHolder {
			TextView indexView;
			TextView contentView;
		}
	}

	public interface ResultCallback {
		public void onResultClick(int position);

		public boolean onResultLongClick(int position);
	}
}
