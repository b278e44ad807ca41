/*
 * Provider for the 2x2 memo widget: onUpdate and updateWidgets both render each id through
 * updateWidgetView with size type 2, which selects the 2x2 layout, and onUpdate calls super only
 * after rendering.
 */
package org.test.flashtest.widgetmemo;

import android.appwidget.AppWidgetManager;
import android.content.Context;

public class MemoWidgetProvider2x2 extends MemoWidgetParent {
	@Override
	protected void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
		updateWidgetView(context, appWidgetManager, appWidgetId, 2 /* 2x2 Widget Type */);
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
