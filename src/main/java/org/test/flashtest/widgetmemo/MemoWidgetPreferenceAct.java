/*
 * Lets the user switch the 2x1 and 2x2 memo widget provider components on or off. At creation, one
 * WidgetRow per provider records whether the component counts as enabled and how many instances
 * are placed, and adds a checkbox. Unchecking a provider that has placed widgets shows a warning.
 * On OK, any box that differs from its recorded state triggers a confirmation dialog, then the
 * changes are written through PackageManager before the activity finishes.
 */
package org.test.flashtest.widgetmemo;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.util.ThemeUtils;

public class MemoWidgetPreferenceAct extends AppCompatActivity implements View.OnClickListener {

	private Button okButton, cancelButton;

	/**
	 * One entry per provider, in the order the checkboxes are added.
	 */
	ArrayList<WidgetRow> rows = new ArrayList<WidgetRow>();

	PackageManager packageManager;
	/**
	 * Pre-incremented per checkbox, so the view ids are 1, 2, ...; onClick matches a clicked view
	 * to its row by this id.
	 */
	int rowIdCounter = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.widget_memo_preference_act);
		setTitle(getString(R.string.widget_memo_preference));
		getSupportActionBar().setIcon(R.drawable.ic_note_96);
		initViews();
	}

	private void initViews() {
		packageManager = getPackageManager();
		okButton = (Button) findViewById(R.id.okBtn);
		cancelButton = (Button) findViewById(R.id.cancelBtn);
		LinearLayout widgetListLayout = (LinearLayout) findViewById(R.id.widgetListLayout);

		addWidgetRow(widgetListLayout, MemoWidgetProvider2x1.class, "Widget 2x1");
		addWidgetRow(widgetListLayout, MemoWidgetProvider2x2.class, "Widget 2x2");

		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
	}

	private void addWidgetRow(LinearLayout parent, Class<? extends AppWidgetProvider> clazz, String text) {
		WidgetRow row = new WidgetRow(clazz, this, text);
		parent.addView(row.checkBox);
		rows.add(row);
	}

	/**
	 * In the default state the component counts as enabled if any installed provider's toString
	 * contains its class name; explicit ENABLED is true, and DISABLED or any other state is false.
	 */
	public boolean isWidgetEnabled(ComponentName c) {
		AppWidgetManager mgr = AppWidgetManager.getInstance(getApplicationContext());
		List<AppWidgetProviderInfo> widgetList = mgr.getInstalledProviders();
		int enabledSetting = packageManager.getComponentEnabledSetting(c);
		if (enabledSetting == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
			for (AppWidgetProviderInfo i : widgetList) {
				if (i.toString().contains(c.getClassName()))
					return true;
			}
		} else if (enabledSetting == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
			return true;
		}
		return false;
	}

	/**
	 * Number of currently placed instances of this provider.
	 */
	public int countWidgets(ComponentName c) {
		AppWidgetManager mgr = AppWidgetManager.getInstance(getApplicationContext());
		int[] ids = mgr.getAppWidgetIds(c);
		return ids.length;
	}

	public void setWidgetEnabled(ComponentName c, int state) {
		// DONT_KILL_APP keeps the app's process running while the component state changes.
		packageManager.setComponentEnabledSetting(c, state, PackageManager.DONT_KILL_APP);
	}

	@Override
	public void onClick(View v) {
		if (okButton == v) {
			boolean changed = false;
			for (WidgetRow row : rows) {
				// Stays true once any row's checkbox differs from the state recorded at creation.
				changed = (row.enabled != row.checkBox.isChecked()) ? true : changed;
			}

			if (changed) {
				AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(this);
				builder.setTitle(getResources().getString(android.R.string.dialog_alert_title));
				builder.setMessage(getResources().getString(R.string.widget_memo_save_warning));
				builder.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only rows whose checkbox changed are written, each to an explicit
						// ENABLED or DISABLED state.
						for (WidgetRow row : rows) {
							if (row.enabled != row.checkBox.isChecked()) {
								// toggle enabled for the component
								int mode;
								if (row.checkBox.isChecked())
									mode = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
								else
									mode = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
								setWidgetEnabled(row.componentName, mode);
							}
						}

						finish();
					}

				});
				if (ThemeUtils.isLightTheme(this)) {
					builder.setIcon(DialogHelper.getAlertIcon(2));
				} else {
					builder.setIcon(DialogHelper.getAlertIcon(0));
				}
				builder.show();
			} else {
				finish();
			}
		} else if (cancelButton == v) {
			finish();
		} else {
			// Any other clicked view is matched against the row checkboxes. Unchecking a provider
			// that has placed widgets only warns; the box stays unchecked.
			for (WidgetRow row : rows) {
				if (v.getId() == row.checkBox.getId()) {
					if (row.widgetCount > 0 && row.checkBox.isChecked() == false) {
						AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(this);
						builder.setTitle(getResources().getString(R.string.widget_memo_disable_warning_title));
						builder.setMessage(String.format(getResources().getString(R.string.widget_memo_disable_warning_message), row.widgetCount));
						builder.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}

						});

						int iconId = DialogHelper.getAlertIcon(0);
						if (ThemeUtils.isLightTheme(this)) {
							iconId = DialogHelper.getAlertIcon(2);
						}
						builder.setIcon(iconId);
						builder.show();
					}
				}
			}
		}
	}

	/**
	 * Holds a snapshot of the provider taken at creation; enabled and widgetCount are not
	 * refreshed afterwards, and OK compares against them.
	 */
	class WidgetRow {
		Class<? extends AppWidgetProvider> providerClass;
		ComponentName componentName;
		String label;
		boolean enabled;
		AppCompatCheckBox checkBox;

		int widgetCount = 0;

		/**
		 * componentName is built before the two queries that need it, and createCheckBox comes
		 * last because it reads enabled.
		 */
		public WidgetRow(Class<? extends AppWidgetProvider> providerClass, MemoWidgetPreferenceAct ctx, String label) {
			this.providerClass = providerClass;
			componentName = new ComponentName(MemoWidgetPreferenceAct.this.getApplicationContext(), this.providerClass);
			this.label = label;
			enabled = ctx.isWidgetEnabled(componentName);
			widgetCount = ctx.countWidgets(componentName);
			createCheckBox(ctx);
		}

		private void createCheckBox(MemoWidgetPreferenceAct ctx) {
			checkBox = new AppCompatCheckBox(ctx);
			checkBox.setText(label);
			checkBox.setOnClickListener(ctx);
			checkBox.setId(++ctx.rowIdCounter);
			checkBox.setChecked(enabled);
		}
	}
}
