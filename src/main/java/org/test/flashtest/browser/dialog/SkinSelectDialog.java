/*
 * Builds a title above a scrolling list of text rows, one per item, each row clickable and tagged
 * with its index. The constructor only stores title, items and listener. onCreate then reads the
 * display's scaled density and builds the rows, so items must be non-null before the dialog is
 * shown. A row click passes its index to the listener, or dismisses the dialog when there is no
 * listener.
 */
package org.test.flashtest.browser.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import org.dalvero.zippertools.R;
import org.test.flashtest.customview.roundcorner.RoundCornerDialog;

@Deprecated
public class SkinSelectDialog extends RoundCornerDialog implements DialogInterface.OnCancelListener, View.OnClickListener {

	private Context context;
	private TextView titleView;
	private ScrollView scrollView;
	private String title;
	private CharSequence[] items;
	private DialogInterface.OnClickListener itemClickListener;
	private boolean cancelable;
	private DialogInterface.OnCancelListener cancelListener;
	private float density;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		DisplayMetrics outMetrics = new DisplayMetrics();
		getWindow().getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		density = outMetrics.scaledDensity;

		initContent();
	}

	@SuppressLint("InflateParams")
	private void initContent() {
		setContentView(R.layout.skin_selectdialog_sel);
		titleView = (TextView) findViewById(R.id.popup_title);
		scrollView = (ScrollView) findViewById(R.id.popup_scrollView);
		scrollView.setVerticalFadingEdgeEnabled(false);
		titleView.setText(title);

		LinearLayout container = (LinearLayout)findViewById(R.id.popup_contextLayout);
		// Each row id is the previous id plus 10, starting from the container's own id: with
		// container id 100 the rows get 110, 120, 130.
		int layoutIdx = container.getId();
		for (int i=0;i<items.length;i++) {
			layoutIdx = addItemView(container, layoutIdx, items[i], i);
		}

		setCancelable(cancelable);
		if (cancelable) setOnCancelListener(this);
	}

	private int addItemView(final LinearLayout parent, int layoutIdx, final CharSequence item, final int itemIdx) {
		LinearLayout linearLayout = (LinearLayout)getLayoutInflater().inflate(R.layout.skin_selectdialog_selitem, null);
		// Rows are 48 scaled units tall: at a scaled density of 2.0 a row is 96 px, and the
		// closing divider below is 1.5 × 2.0 = 3 px.
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, (int)(density*48.0f));
		parent.addView(linearLayout, params);

		View grayLineView = linearLayout.findViewById(R.id.grayLineView);
		TextView textView = (TextView)linearLayout.findViewById(R.id.textview);
		textView.setText(item);
		//idx 가 0이면 윗 라인은 안보여준다 나머지 라인은 처리할 필요없다.
		if (itemIdx == 0) {
			grayLineView.setVisibility(View.INVISIBLE);
		} else {
			// Only the last row of a list with two or more items adds a trailing divider; a
			// single-item list takes the first branch and gets none.
			if (itemIdx == items.length-1) {
				//가장 마지막 value 일때
				//그다음아래 회색라인하나 더추가해서 넣어줌
				View line = new View(getContext());
				line.setBackgroundResource(R.drawable.popup_line_grey);
				parent.addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, (int)(density*1.5)));
			}
		}
		int newId = layoutIdx + 10;
		linearLayout.setId(newId);
		linearLayout.setClickable(true);
		linearLayout.setOnClickListener(this);
		linearLayout.setTag(itemIdx);
		return newId;
	}

	@Override
	@Deprecated
	public void setCancelable(boolean flag) {
		super.setCancelable(flag);
	}

	@Override
	@Deprecated
	public void setTitle(int titleId) {
		super.setTitle(titleId);
	}

	@Override
	public void onClick(View view) {
		// The tag set in addItemView is the item's position in items, so the listener receives 0
		// to items.length-1.
		int index = (Integer)view.getTag();
		if (itemClickListener != null) {
			// With a listener set the dialog stays open; dismissing it is left to the listener.
			itemClickListener.onClick(this, index);
		} else {
			dismiss();
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if (cancelListener != null) {
			cancelListener.onCancel(dialog);
		}
	}

	protected SkinSelectDialog(Context context, String title, CharSequence[] items, DialogInterface.OnClickListener itemClickListener) {
		super(context);
		this.title = title;
		this.items = items;
		this.itemClickListener = itemClickListener;
	}
}
