/*
 * Shows a dialog of unzip options, with a view-type spinner and a copy-type spinner, and hands the
 * chosen positions back through a callback. showDialog is the entry point: it sets mode, the two
 * starting indexes and the callback on a new instance before calling show, because onCreate reads
 * them when it builds the views. mode decides which sections are visible. OK returns both spinner
 * positions and Cancel returns null; StringArrayAdapter fills both spinners from string-array
 * resources.
 */
package org.test.flashtest.browser.dialog;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.customview.roundcorner.RoundCornerAppCompatDialog;
import org.test.flashtest.util.DisplayUtil;

public class UnZipOptionDialog extends RoundCornerAppCompatDialog implements View.OnClickListener
{
	/**
	 * These values are matched against mode in onCreate; any other value leaves every section as
	 * the layout sets it.
	 */
	public static int MODE_OVERWRITE = 1;
	public static int MODE_COPY = 2;
	public static int MODE_NO_VIEW_TYPE = 3;
	
	private Spinner viewTypeSpinner, copyTypeSpinner;
	private TextView overwriteText;
	private Button okButton, cancelButton;
	private LinearLayout viewTypeLayout, copyTypeLayout;

	private int mode;
	private int viewTypeIndex;
	private int copyTypeIndex;

	private TaskWithExtras<Integer[]> callback;
	
	private Context context;

	public UnZipOptionDialog(Context context)
	{
		super(context);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.select_file_option_dialog);
		DisplayMetrics dm = new DisplayMetrics();
		Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		display.getMetrics(dm);
		int height = dm.heightPixels;
		// The window spans the screen width less 20 dp: on a 1080 px screen at density 3.0 that is
		// 1080 - 60 = 1020 px, and its height wraps the content.
		int width = dm.widthPixels - (int) DisplayUtil.dpToPx(context, 20.0f);
		getWindow().setLayout(width, LayoutParams.WRAP_CONTENT);
		
		// A back-press cancel dismisses without reaching onClick, so this class does not run the
		// callback in that case.
		setCancelable(true);
		
		viewTypeLayout = (LinearLayout)findViewById(R.id.viewTypeLayout);
		viewTypeSpinner = (Spinner)findViewById(R.id.viewTypeSpn);
		copyTypeLayout = (LinearLayout)findViewById(R.id.copyTypeLayout);
		copyTypeSpinner = (Spinner)findViewById(R.id.copyTypeSpn);
		overwriteText = (TextView)findViewById(R.id.overwriteExpTv);
		okButton = (Button)findViewById(R.id.ok);
		cancelButton = (Button)findViewById(R.id.cancel);
		
		String[] viewType = context.getResources().getStringArray(R.array.fb_viewtype);
		StringArrayAdapter viewAd = new StringArrayAdapter(context, android.R.layout.simple_spinner_item, viewType);
		viewTypeSpinner.setAdapter(viewAd);
		viewTypeSpinner.setSelection(viewTypeIndex);
		
		String[] copyType = context.getResources().getStringArray(R.array.copytype_for_exist);
		StringArrayAdapter copyAd = new StringArrayAdapter(context, android.R.layout.simple_spinner_item, copyType);
		copyTypeSpinner.setAdapter(copyAd);
		copyTypeSpinner.setSelection(copyTypeIndex);
		
		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		
		// Overwrite mode hides the copy-type choice and shows the overwrite explanation, and copy
		// mode does the reverse. No-view-type mode hides the view-type choice and the explanation,
		// leaving the copy-type section as the layout sets it.
		if (MODE_OVERWRITE == mode)
		{
			copyTypeLayout.setVisibility(View.GONE);
			overwriteText.setVisibility(View.VISIBLE);
		}
		else if (MODE_COPY == mode)
		{
			copyTypeLayout.setVisibility(View.VISIBLE);
			overwriteText.setVisibility(View.GONE);
		}
		else if (MODE_NO_VIEW_TYPE == mode)
		{
			viewTypeLayout.setVisibility(View.GONE);
			overwriteText.setVisibility(View.GONE);
		}

		// hide the action bar
		if(getSupportActionBar() !=null)
		{
			getSupportActionBar().hide();
		}
	}

	@Override
	public void onClick(View v)
	{
		if (okButton == v)
		{
			// Dismissing first does not clear the spinners, so their positions are still read
			// below.
			dismiss();
			int selViewTypeIndex = viewTypeSpinner.getSelectedItemPosition();
			// The copy-type position is read even when its section is hidden, so the array always
			// has two entries.
			int selCopyTypeIndex = copyTypeSpinner.getSelectedItemPosition();
			callback.run(new Integer[]{ selViewTypeIndex, selCopyTypeIndex });
		}
		else if (cancelButton == v)
		{
			dismiss();
			callback.run(null);
		}
	}

	public static UnZipOptionDialog showDialog(Context context, int type, int vtype, int howcopy, TaskWithExtras<Integer[]> result) {
		UnZipOptionDialog pd = new UnZipOptionDialog(context);
		pd.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);

		pd.mode = type;
		pd.viewTypeIndex = vtype;
		pd.copyTypeIndex = howcopy;
		pd.callback = result;
		pd.show();
		return pd;
	}
	
	/**
	 * Keeps the row's text view in the row's tag, so recycled rows skip findViewById.
	 */
	class ViewHolder {
		TextView textView;
	}

	private class StringArrayAdapter extends ArrayAdapter<String> {
		String[] items = new String[0];
		Context context;

		public StringArrayAdapter(Context context, int resource, String[] items) {
			super(context, resource, items);
			this.items = items;
			this.context = context;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolder holder = null;
			// convertView is null for a new row; otherwise it was built here earlier and already
			// carries a ViewHolder tag.
			if (v == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				v = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
				holder = new ViewHolder();
				holder.textView = (TextView)v.findViewById(android.R.id.text1);
				v.setTag(holder);
			} else {
				holder = (ViewHolder)v.getTag();
			}
			holder.textView.setText(items[position]);
			return v;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			ViewHolder holder = null;
			if (v == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				v = inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
				holder = new ViewHolder();
				holder.textView = (TextView)v.findViewById(android.R.id.text1);
				v.setTag(holder);
			} else {
				holder = (ViewHolder)v.getTag();
			}
			holder.textView.setText(items[position]);
			return v;
		}

	}
}
