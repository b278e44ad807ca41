/*
 * Shows a side-by-side, line-by-line diff of two text files whose paths arrive as the left_path
 * and right_path extras. DiffTask reads both files as lines in the background and diffs them with
 * DiffUtils. It then flattens the deltas into DiffLine rows, with unchanged original lines between
 * the inserted, deleted and changed ones. On completion, DiffAdapter binds the rows to the list,
 * or a toast shows the error and the activity finishes. onDestroy cancels the task so that a late
 * result is not shown.
 */
package filecompare.app;

import android.app.Activity;
import android.app.Service;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import difflib.Delta;
import difflib.DiffUtils;
import difflib.Patch;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import org.dalvero.zippertools.R;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.ToastUtil;

public class TextFileDiffAct extends Activity {
	
	private String leftPath;
	private String rightPath;
	/**
	 * Always UTF-8 here, so readLines takes the InputStreamReader branch rather than the
	 * FileReader one.
	 */
	private String charset = "UTF-8";
	
	private ListView listView;
	private ProgressBar progressBar;
	private DiffAdapter adapter;
	
	private DiffTask diffTask;
	
	/**
	 * These are the DiffLine.type codes. Being final fields with constant initializers, they can
	 * serve as case labels in getView.
	 */
	private final int typeSame = 0; 
	private final int typeInsert = 1; 
	private final int typeDelete = 2; 
	private final int typeChange = 3; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (AppSettings.getInstance().clickCount == 1) {
			setTheme(R.style.AppCompat_NoActionBar_Black900);
		}
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fc_textdiff_layout);
		
		Intent intent = getIntent();
		Bundle b = intent.getExtras();
		leftPath = b.getString("left_path");
		rightPath = b.getString("right_path");
		
		// A missing or empty path closes the activity before any view is bound or the task is
		// created, which leaves diffTask null.
		if (TextUtils.isEmpty(leftPath) || TextUtils.isEmpty(rightPath)) {
			finish();
			return;
		}

		initViews();
		diffTask = new DiffTask();
		diffTask.startTask(new String[] { leftPath, rightPath });
	}

	private void initViews() {
		listView = (ListView) findViewById(R.id.list);
		progressBar = (ProgressBar) findViewById(R.id.loadingBar);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// diffTask is null when onCreate returned early, hence the check.
		if (diffTask != null) {
			diffTask.cancelTask();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		FileIntentHelper.applyLocaleOverride((ContextWrapper)this);
	}

	/**
	 * Returns the lines without their terminators. On an IOException the error is logged and the
	 * lines read so far are returned, so an unreadable file is diffed as empty or partial content.
	 * A null charset falls back to FileReader and the platform default encoding.
	 */
	private List<String> readLines(String path, String charset) {
		List<String> list = new LinkedList<String>();
		BufferedReader reader = null;
		try {
			if (charset != null) {
				reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(path)), charset), 8192);
			} else {
				reader = new BufferedReader(new FileReader(new File(path)), 8192);
			}

			String line;
			while ((line = reader.readLine()) != null) {
				list.add(line);
			}
		} catch (IOException e) {
			ErrorLogger.log(e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
		return list;
	}

	/**
	 * One list row. lineNumber is the running row counter across all rows, not the line number in
	 * either file. Same rows carry their text only in leftText.
	 */
	class DiffLine {
		int lineNumber;
		CharSequence leftText;
		CharSequence rightText;
		int type; //0:same, 1:added, 2:deleted, 3:changed
		
		public DiffLine(int lineNumber, CharSequence leftText, CharSequence rightText, int type) {
			this.lineNumber = lineNumber;
			this.leftText = leftText;
			this.rightText = rightText;
			this.type = type;
		}
	}
	
	class DiffTask extends CommonTask {
		/**
		 * A local flag set by cancelTask, checked together with isCancelled so that cancelTask
		 * acts only once.
		 */
		private boolean cancelled = false;
		private Vector<DiffLine> diffLines = new Vector<DiffLine>();
		private boolean failed = false;
		private String errorMessage = "";
		
		@Override
		protected Object doInBackground(Object... params) {
			return diffFiles((String[]) params);
		}

		@Override
		protected void onPostExecute(Object o) {
			// diffFiles always returns null. The rows travel through the diffLines field, not the
			// result.
			showResult((Void) o);
		}
		
		public void cancelTask() {
			if (!cancelled) {
				cancelled = true;
				// cancel(false) does not interrupt a running diff. The finished result is
				// suppressed later by the checks in showResult.
				cancel(false);
			}
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
		}

		protected Void diffFiles(String... params) {
			String path1 = params[0];
			String path2 = params[1];
			
			try {
				//draw diff
				int lineNumber = 1;
				List<String> original = readLines(path1, charset);
				List<String> revised = readLines(path2, charset);
				Patch<String> result = DiffUtils.diff(original, revised);
				// Each chunk first copies the unchanged original lines from pos up to the chunk's
				// original position. pos then advances past the chunk's original lines.
				for (Delta<String> stat : result.getDeltas()) {
					System.out.println(stat);
				}
				
				// Example: original [a,b,c] and revised [a,x,b,c] give one INSERT at original
				// position 1. Row 1 is a, row 2 is x with right text only, and pos stays 1. The
				// final appendLines then adds b and c as rows 3 and 4.
				if (result.getDeltas().size() > 0) {
					int pos = 0;
					for (int i = 0; i < result.getDeltas().size(); i++) {
						Delta<String> diff = result.getDeltas().get(i);
						switch (diff.getType()) {
						case INSERT:
							int endPos = diff.getOriginal().getPosition();
							lineNumber = appendLines(original, lineNumber, pos, endPos);
							
							BackgroundColorSpan bgSpan = new BackgroundColorSpan(Color.parseColor("#efefff")); //light blue
							ForegroundColorSpan fgSpan = new ForegroundColorSpan(Color.BLUE);
							
							List<String> chunkLines = diff.getRevised().getLines();
							for (int j = 0; j < chunkLines.size(); j++) {
								SpannableString spStr = new SpannableString(chunkLines.get(j));
								spStr.setSpan(fgSpan, 0, chunkLines.get(j).length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
								diffLines.add(new DiffLine(lineNumber, "", spStr, typeInsert));								
								lineNumber++;
							}
							
							// An insert uses no original lines, so pos stops at the insert point
							// and those lines are copied later.
							pos = endPos;
							break;

						case DELETE:
							endPos = diff.getOriginal().getPosition();
							lineNumber = appendLines(original, lineNumber, pos, endPos);
							
							bgSpan = new BackgroundColorSpan(Color.parseColor("#ff854a")); //light orange
							fgSpan = new ForegroundColorSpan(Color.parseColor("#ff9900"));
							
							chunkLines = diff.getOriginal().getLines();
							for (int j = 0; j < chunkLines.size(); j++) {
								SpannableString spStr = new SpannableString(chunkLines.get(j));
								spStr.setSpan(fgSpan, 0, chunkLines.get(j).length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
								diffLines.add(new DiffLine(lineNumber, spStr, "", typeDelete));								
								lineNumber++;
							}
							
							// Skips the deleted original lines so that the next appendLines does
							// not list them again as unchanged.
							pos = endPos + chunkLines.size();
							break;
							
						case CHANGE:
							endPos = diff.getOriginal().getPosition();
							diff.getRevised().last();
							lineNumber = appendLines(original, lineNumber, pos, endPos);
							
							bgSpan = new BackgroundColorSpan(Color.parseColor("#fce636")); //light yellow
							fgSpan = new ForegroundColorSpan(Color.RED);

							List<String> diffFromChunk = diff.getOriginal().getLines();
							List<String> diffToChunk = diff.getRevised().getLines();
							// Lines are paired one to one; the lines that one chunk has beyond the
							// other are listed alone on their side, as DELETE and INSERT list theirs.
							for (int j = 0; j < Math.max(diffFromChunk.size(), diffToChunk.size()); j++) {
								// Example: 3 original lines against 1 revised line give j=0 as
								// typeChange, and j=1 and j=2 as typeDelete with empty right text.
								int type = j >= diffToChunk.size() ? typeDelete : j >= diffFromChunk.size() ? typeInsert : typeChange;
								SpannableString spStrFrom = new SpannableString(j < diffFromChunk.size() ? diffFromChunk.get(j) : "");
								spStrFrom.setSpan(fgSpan, 0, spStrFrom.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
								SpannableString spStrTo = new SpannableString(j < diffToChunk.size() ? diffToChunk.get(j) : "");
								spStrTo.setSpan(fgSpan, 0, spStrTo.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
								diffLines.add(new DiffLine(lineNumber, spStrFrom, spStrTo, type));								
								lineNumber++;
							}
							
							// Only the original chunk's size advances pos, because pos indexes the
							// original list whatever the revised chunk's length.
							pos = endPos + diffFromChunk.size();
							break;
						default:
							break;
						}
					}
					// the unchanged lines after the last chunk
					appendLines(original, lineNumber, pos, original.size());
				} else {
					// With no deltas, the whole original file becomes same rows numbered from 1.
					appendLines(original, 1, 0, original.size());
				}
				
				// Once the rows are built, only diffLines is used, so the two line lists are
				// emptied.
				original.clear();
				revised.clear();
			} catch (Exception e) {
				ErrorLogger.log(e);
				failed = true;
				errorMessage = e.getMessage();
			} catch (OutOfMemoryError e) {
				ErrorLogger.log(e);
				failed = true;
				errorMessage = e.getMessage();
			}
			return null;
		}
		
		/**
		 * Adds original[i..endPos) as same rows, capped at the list size, and returns the next row
		 * number. Example: i=0, endPos=2 and lineNumber=1 add rows 1 and 2, then return 3.
		 */
		private int appendLines(List<String> original, int lineNumber, int i, int endPos) {
			for (; i < endPos && i < original.size(); i++) {
				diffLines.add(new DiffLine(lineNumber, original.get(i), "", typeSame));
				lineNumber++;
			}
			return lineNumber;
		}

		protected void showResult(Void v) {
			super.onPostExecute(v);
			// After a cancel, the progress bar, the list and the activity are all left untouched.
			if (!cancelled && !isCancelled()) {
				progressBar.setVisibility(View.GONE);
				
				if (failed && !TextUtils.isEmpty(errorMessage)) {
					ToastUtil.showToastWithDuration(TextFileDiffAct.this, errorMessage, Toast.LENGTH_SHORT);
					TextFileDiffAct.this.finish();
				} else {
					adapter = new DiffAdapter();
					adapter.setLines(diffLines);
					listView.setAdapter(adapter);
				}
			}
		}
	}

	class DiffAdapter extends BaseAdapter {
		
		private Vector<DiffLine> lines;
		/**
		 * The inflater is taken from the enclosing activity when the adapter is constructed.
		 */
		private LayoutInflater inflater = (LayoutInflater) getSystemService(Service.LAYOUT_INFLATER_SERVICE);
		
		public DiffAdapter() {
		}
		
		/**
		 * Must be called before the adapter is attached to the list, since getCount reads lines,
		 * which starts out null.
		 */
		public void setLines(Vector<DiffLine> lines) {
			this.lines = lines;
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return lines.size();
		}

		@Override
		public Object getItem(int position) {
			if (position >= 0 && position < lines.size())
				return lines.get(position);
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View pv  = convertView;
			ViewHolder holder = null;
			if (pv == null) {
				holder = new ViewHolder();
				pv = inflater.inflate(R.layout.fc_textdiff_list_item, null);
				holder.leftView = (TextView) pv.findViewById(R.id.leftTv);
				holder.rightView = (TextView) pv.findViewById(R.id.rightTv);
				holder.lineNumberView = (TextView) pv.findViewById(R.id.lineTv);
				pv.setTag(holder);
			} else {
				holder = (ViewHolder) pv.getTag();
			}
			
			DiffLine line = (DiffLine) getItem(position);
			switch (line.type) {
			// Same rows keep their text only in leftText, so both columns show it.
			case typeSame:
				holder.leftView.setText(line.leftText);
				holder.rightView.setText(line.leftText);
				break;
				
			case typeInsert:
				holder.leftView.setText(line.leftText);
				holder.rightView.setText(line.rightText);
				break;

			case typeDelete:
				holder.leftView.setText(line.leftText);
				holder.rightView.setText(line.rightText);
				break;
				
			case typeChange:
				holder.leftView.setText(line.leftText);
				holder.rightView.setText(line.rightText);
				break;
			}
			
			holder.lineNumberView.setText(String.valueOf(line.lineNumber));
			return pv;
		}		
	}

	/**
	 * Stored as the row view's tag, so recycled rows skip the findViewById lookups.
	 */
	class ViewHolder {
		TextView lineNumberView;
		TextView leftView;
		TextView rightView;
	}
}
