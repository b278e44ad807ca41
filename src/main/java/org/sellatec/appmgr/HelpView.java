/*
 * Popup that shows the default-app help layout with a background image that can be replaced. The
 * layout is inflated once in the constructor, and showOn displays the popup over the window of a
 * given view.
 */
package org.sellatec.appmgr;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.dalvero.zippertools.R;
import org.test.flashtest.tutorial.BasePopup;

public class HelpView extends BasePopup {

	private View view;
	private LayoutInflater inflater;
	private ImageView backgroundView;

	public HelpView(Context context) {
		super(context);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflateView(R.layout.defaultapp_helpview_layout);
	}

	/**
	 * inflating help view
	 */
	private void inflateView(int layoutId) {
		view = (ViewGroup) inflater.inflate(layoutId, null);
		setContentView(view);
		backgroundView = (ImageView) view.findViewById(R.id.backBgIv);
	}

	public void setBackgroundImage(int resId) {
		// Works only after construction has inflated the layout that holds backgroundView. resId
		// must name a drawable resource.
		backgroundView.setImageDrawable(context.getResources().getDrawable(resId));
	}

	/**
	 * show
	 */
	public void showOn(View view) {
		showPopup(true);
		// The passed view only supplies the window. Gravity 0 with offsets 0,0 places the popup at
		// that window's origin.
		showAtLocation(view, 0, 0, 0);
	}

}
