/*
 * Provider for the resizable memo widget: each id goes through updateWidgetView with size type 6,
 * which takes the default 2x2 layout branch and records the current size bounds on API 16 and
 * later.
 */
package org.test.flashtest.widgetmemo;

import android.appwidget.AppWidgetManager;
import android.content.Context;

public class MemoWidgetProviderResizable extends MemoWidgetParent {

	@Override
	protected void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
		updateWidgetView(context, appWidgetManager, appWidgetId, 6 /* Resizable Widget Type*/);
	}

	@Override
	protected void updateWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, Object singleMemoData) {
		for (int i = 0; i < appWidgetIds.length; i++) {
			updateWidget(context, appWidgetManager, appWidgetIds[i]);
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		updateWidgets(context, appWidgetManager, appWidgetIds, null);
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

}
