/*
 * Shows a large text file as a scrolling list of lines, highlighting matches of a search pattern
 * and jumping to a requested line. onCreate reads the path, query and line from the intent extras,
 * loads the saved search settings and starts a background task over the file. showResults then
 * builds the adapter and positions the list. The adapter pulls each line from the task on demand,
 * and asks the task for a nearby page when a line is missing. The scroll listener and the adapter
 * share the scroll direction and the scrolling and dataChanged flags.
 */
package org.test.flashtest.browser.stringsearch;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import org.dalvero.zippertools.R;
import com.common.util.text.clipboard.ClipboardHelper;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ViewUtil;
import org.test.flashtest.util.FileIntentHelper;

public class LargeTextFileViewer extends AppCompatActivity {

	private static final String TAG = LargeTextFileViewer.class.getSimpleName();

	/** listview */
	private ListView listView;
	/** loading progress bar */
	private ProgressBar loadingBar;
	  /** file path */
    private String filePath;
    /** string to be found */
    private String query;
    /** search option을 가지고 있는 설정값 */
    private SearchConfig searchOptions;
    /** 파일 라인 로딩 백그라운드 태스크 */
    private LargeTextFileTask fileTask;
    /** 큰 텍스트 파일의 라인 사이즈를 가져온다. */
    private int lineCount = 0;
    /** 지정한 라인으로 점프할 타겟 라인 */
    private int targetLine;

	/**
	 * Stays null until showResults runs, so both list listeners check it before use.
	 */
	LineAdapter adapter;
	/**
	 * True while scrolling has not settled, false otherwise.
	 */
	AtomicBoolean scrolling = new AtomicBoolean(false);
	/**
	 * When set, the next settled scroll state clears it and refreshes the adapter; nothing shown
	 * here sets it.
	 */
	AtomicBoolean dataChanged = new AtomicBoolean(false);
	/**
	 * Centre of the last page request; getView asks again only when the wanted line is at least
	 * 250 lines away from it.
	 */
	private int lastRequestedLine = 0;
	private int savedPosition     = 0;
	/**
	 * Direction of the last change in the first visible item, used by getView to read ahead in
	 * that direction.
	 */
	private boolean forward       = true;

	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.string_search_textviewer2);
        listView = (ListView)findViewById(R.id.listView);
        loadingBar = (ProgressBar) findViewById(R.id.loadingBar);

        listView.setDrawSelectorOnTop(true);
		ViewUtil.setListSelector(listView, LargeTextFileViewer.this);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Only a real change of the first visible item updates the direction; for example,
				// going from 100 to 104 sets forward to true.
				if (firstVisibleItem != savedPosition) {
					forward = firstVisibleItem > savedPosition;
					savedPosition = firstVisibleItem;
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Set on every state change and cleared below once the list has settled.
				scrolling.set(true);
				int first = view.getFirstVisiblePosition();
				int count = view.getChildCount();
				// The list counts as settled when idle or when the visible rows run past the
				// adapter's end; for example, first 95 plus 10 children exceeds 100 lines.
				if (adapter != null
						&& (scrollState == SCROLL_STATE_IDLE || ((first + count > adapter
								.getCount())))) {
					// scrolling has settled: render the pending data
					scrolling.set(false);
					// The flag is cleared before notifying so that each pending change triggers
					// one refresh.
					if (dataChanged.get()) {
						dataChanged.set(false);
						adapter.notifyDataSetChanged();
					}
				}
			}
		});
		 listView.setLongClickable(true);
	    listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
	    	public boolean onItemLongClick(android.widget.AdapterView<?> parent, View v, int pos, long id)
	    	{
	    		if(adapter != null)
	    		{
	    			String item = (String) adapter.getItem(pos);
	    			// Blank or whitespace-only lines are not copied.
	    			if(item != null && StringUtils.isNotEmpty(item.trim()))
	    				copyItem(item, true);
	    		}
	    		// Returning true consumes the long press even when nothing was copied.
	    		return true;
	    	}
		});

        //여기서 받은 위치에서 부터 스크롤을 시작!
        loadingBar.setVisibility(View.VISIBLE);
        Intent intent = getIntent();
        if (intent != null) {
			//초기 사용자 설정 로딩
			Context mainAct = getApplicationContext();
			searchOptions = SearchSettingsStore.loadSettings(mainAct);
			
			Bundle b = intent.getExtras();
			if (b != null) {
				filePath = b.getString("path");
				query = b.getString("query");
				targetLine = b.getInt("line");
				
				// Without regex mode the query is quoted so its characters match literally.
				if (!searchOptions.useRegex)
				    query = org.test.flashtest.browser.stringsearch.StringSearch.quote(query);
                // Long paths keep only their last 30 characters, so a 40-character path shows
                // "..." followed by its final 30.
                if (filePath.length() > 30)
                    setTitle("..." + filePath.substring(filePath.length() - 30));
                else
                    setTitle(filePath);
				File file = new File(filePath);
				//로딩을 시작한다.
				fileTask = new LargeTextFileTask(this, file.getAbsolutePath());
				fileTask.startTask(new Void[]{null});
			}
        }
    }

    @Override
	protected void onDestroy() {
		super.onDestroy();
		// Back press also closes the task, so close can run twice for one viewer.
		if (fileTask != null)
			fileTask.close();
	}
    
    @Override
    public void onBackPressed() {
    	super.onBackPressed();
		if (fileTask != null)
			fileTask.close();
    }

    /**
     * Shows the loaded lines and jumps to the target line.
     */
    public void showResults() {
		loadingBar.setVisibility(View.INVISIBLE);

		adapter = new LineAdapter();
		// Ignore-case mode adds Unicode case folding and multiline anchors; otherwise the pattern
		// uses default flags.
		Pattern pattern = searchOptions.ignoreCase
				? Pattern.compile(query, Pattern.MULTILINE | Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)
				: Pattern.compile(query);
		// The highlight foreground and background settings are stored in matchStart and matchEnd,
		// which getView hands to StringSearch.highlight.
		adapter.setSearch(pattern, searchOptions.highlightFg, searchOptions.highlightBg, searchOptions.fontSize);

		listView.setAdapter(adapter);
		lineCount = fileTask.getLineCount();
		int height = listView.getHeight();
		listView.setSelectionFromTop(targetLine - 1, height / 4);
    }

    

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
	    super.onConfigurationChanged(newConfig);
	    // reset the locale
	    FileIntentHelper.applyLocaleOverride((ContextWrapper) LargeTextFileViewer.this);
	}

	private void copyItem(String lineStr, boolean copyAll)
	{
		if(copyAll)
			ClipboardHelper.copyText(lineStr, LargeTextFileViewer.this);
		else
			ClipboardHelper.copyText((CharSequence)lineStr, (Context) LargeTextFileViewer.this);
	}

    class LineAdapter extends BaseAdapter {
		private int textSize;
		private Pattern pattern;
		private int matchStart;
		private int matchEnd;

		public void setSearch(Pattern pattern, int start, int end, int textSize) {
			this.pattern = pattern;
			this.matchStart = start;
			this.matchEnd = end;
			this.textSize = textSize;
		}

		@Override
		public int getCount() {
			// The count comes from the task, so rows exist before their text is loaded and render
			// empty until then.
			return fileTask.getLineCount();
		}

		@Override
		public Object getItem(int position) {
			return fileTask.getLine(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView row = (TextView) convertView;
			// Colour and text size are set only when a row is inflated; recycled rows keep them.
			if (row == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = (TextView) inflater.inflate(
						R.layout.string_search_textpreview_row, parent, false);
				row.setTextColor(Color.BLACK);
				row.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
			}
			String item = (String) this.getItem(position);
			if (item != null) {
				row.setText(StringSearch.highlight(item, pattern, matchStart, matchEnd));
			} else {
				int first = listView.getFirstVisiblePosition();
				ErrorLogger.debug(TAG, "first=" + first);
				ErrorLogger.debug(TAG, "position=" + position);
				// This admits any position greater than first minus 5; with first at 100, position
				// 96 triggers a request but 95 does not.
				if (first >= 0 && (position > first || position + 5 > first)) {
					int cur = position;
					// Reading 10 lines ahead in the scroll direction clamps to the file; forward
					// from 300 asks for 310, and backward from 5 asks for 0.
					if (forward) {
						cur += 10;
						if (cur >= lineCount)
							cur = lineCount - 1;
					} else {
						cur -= 10;
						if (cur < 0)
							cur = 0;
					}

					boolean request    = false;
					int lowThreshold   = lastRequestedLine - 250;
					int highThreshold  = lastRequestedLine + 250;
					// With lastRequestedLine at 1000, a cur of 1200 is skipped and 1250 is
					// requested; from the initial 0, only lines of 250 or more trigger a request.
					if (cur <= lowThreshold || cur >= highThreshold)
						request = true;
					if (request) {
						lastRequestedLine = cur;
						ErrorLogger.debug(TAG, "** mLastReqLoc=" + lastRequestedLine);
						fileTask.requestPage(cur);
					}
				}
				// An empty placeholder is shown until the requested page arrives and the list is
				// refreshed.
				row.setText("");
			}
			return row;
		}
	}
}
