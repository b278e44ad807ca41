/*
 * Preference category whose title text color depends on a theme flag read once at construction.
 * The color is set both when the view is created and each time it is bound, so recycled views get
 * it again.
 */
package org.test.flashtest.pref.control;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.test.flashtest.util.ThemeUtils;

public class ColorTitlePreferenceCategory extends PreferenceCategory {

	private boolean darkTheme;

	public ColorTitlePreferenceCategory(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		applyTheme(context);
	}

	public ColorTitlePreferenceCategory(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyTheme(context);
	}

	public ColorTitlePreferenceCategory(Context context) {
		super(context);
		applyTheme(context);
	}

	/**
	 * Reads the theme flag that picks the title color.
	 * 
	 * @param context
	 *            The context to read the theme from.
	 */
	private void applyTheme(Context context) {
		// Read only here, so a theme change after construction does not change the title color.
		darkTheme = ThemeUtils.isLightTheme(context);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		final TextView titleView = (TextView) view
				.findViewById(android.R.id.title);

		// A view without the standard title id is left unchanged.
		if (titleView != null) {
			if (darkTheme) {
				titleView.setTextColor(0xFF1B5E20);
			} else {
				titleView.setTextColor(0xFF00CDCD);
			}
		}
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		View view = super.onCreateView(parent);
		final TextView titleView = (TextView) view
				.findViewById(android.R.id.title);

		if (titleView != null) {
			// Same choice as in onBindView; the two branches must stay in sync.
			if (darkTheme) {
				titleView.setTextColor(0xFF1B5E20);
			} else {
				titleView.setTextColor(0xFF00CDCD);
			}
		}
		return view;
	}

}
