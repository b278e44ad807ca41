/*
 * Shows a full-screen tutorial overlay chosen by a numeric id and records that it was shown. The
 * constructor maps the id to a layout, show displays it at the window's top-left and passes true
 * with the id's preference key to PreferenceStore, and the static shouldShow reads that value so
 * callers can skip tutorials already seen. Tapping the layout's contentLayout dismisses it.
 */
package org.test.flashtest.tutorial;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.dalvero.zippertools.R;
import org.test.flashtest.pref.PreferenceStore;
import org.test.flashtest.util.ErrorLogger;

public class TutorialPopup extends BasePopup {

	private LayoutInflater inflater;
	private View rootView;

	private int tutorialId;
	private boolean shown = false;

	public TutorialPopup(Context context, int tutorialId) {
		super(context);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.tutorialId = tutorialId;
		// Ids 1 to 10 map to layouts, some of them shared (3 and 5; 6 and 8; 7, 9 and 10); any
		// other id inflates nothing and leaves no content view, so show would throw
		// IllegalStateException.
		int rootId = -1;
		switch (tutorialId) {
			case 1:
				rootId = R.layout.tutorial_layout1;
				break;
			case 2:
				rootId = R.layout.tutorial_sdcard_status_layout1;
				break;
			case 3:
				rootId = R.layout.fc_tutorial1;
				break;
			case 4:
				rootId = R.layout.paint_tutorial1;
				break;
			case 5:
				rootId = R.layout.fc_tutorial1;
				break;
			case 6:
				rootId = R.layout.tutorial_textviewer_top;
				break;
			case 7:
				rootId = R.layout.tutorial_filebrowser_bottom;
				break;
			case 8:
				rootId = R.layout.tutorial_textviewer_top;
				break;
			case 9:
			case 10:
				rootId = R.layout.tutorial_filebrowser_bottom;
				break;
		}

		if (rootId > -1) {
			inflateLayout(rootId);
		}
	}

	private void inflateLayout(int id) {
		rootView = (ViewGroup) inflater.inflate(id, null);

		setContentView(rootView);

		ViewGroup contentLayout = (ViewGroup) rootView.findViewById(R.id.contentLayout);
		// Layouts without a contentLayout view close only through the base touch and key handling.
		if (contentLayout != null) {
			try {
				contentLayout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						TutorialPopup.this.dismiss();
					}
				});
			} catch (Exception ex) {
				ErrorLogger.logException(ex);
			}
		}

	}

	public void show(View anchorView) {

		showPopup(true);

		popupWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, 0, 0);

		shown = true;

		// save preference
		String pref = getPrefKey(tutorialId);
		// An id with an empty key skips the save.
		if (pref.length() > 0) {
			PreferenceStore.setBoolean(context, pref, true);
		}
	}

	/**
	 * Returns true only for an id with a key whose value from getBoolean2 is false; an id without
	 * a key returns false.
	 */
	public static boolean shouldShow(Context context, int id) {
		String pref = getPrefKey(id);
		if (!TextUtils.isEmpty(pref)) {
			boolean val = PreferenceStore.getBoolean2(context, pref);
			return !val;
		}
		return false;
	}

	/**
	 * Each id has its own key even where layouts are shared, so ids 3 and 5 are tracked
	 * separately; any other id gives an empty string.
	 */
	private static String getPrefKey(int id) {
		String pref = "";
		switch (id) {
			case 1:
				pref = "start_screen_key";
				break;
			case 2:
				pref = "sdcard_status_pref_key";
				break;
			case 3:
				pref = "folder_compare_start_pref_key";
				break;
			case 4:
				pref = "finger_paint_start_pref_key";
				break;
			case 5:
				pref = "smb_client_pref_key";
				break;
			case 6:
				pref = "textviewer_hidden_menubtn_key";
				break;
			case 7:
				pref = "filebrowser_hidden_menubtn_key";
				break;
			case 8:
				pref = "comicviewer_hidden_menubtn_key";
				break;
			case 9:
				pref = "application_mgr_hidden_menubtn_key";
				break;
			case 10:
				pref = "sdcard_status_hidden_menubtn_key";
				break;
		}

		return pref;
	}

	public boolean isShown() {
		return shown;
	}
}
