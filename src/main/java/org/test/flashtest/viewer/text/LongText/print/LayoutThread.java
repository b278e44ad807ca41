/*
 * Counts how many printed pages the selected text items fill, off the caller's thread. Each item
 * view is built in the adapter's print-density context, measured at the page width and stacked
 * into pages no taller than pageHeight. The count goes back through the layout callback and is
 * kept on the adapter for later onLayout calls.
 */
package org.test.flashtest.viewer.text.LongText.print;

import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.view.View;
import android.widget.LinearLayout;

import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.viewer.text.LongText.TextListAdapter;

class LayoutThread extends TextPrinter.CancellableThread
{
	final TextPrintAdapter printAdapter;
	final PrintDocumentAdapter.LayoutResultCallback callback;

	LayoutThread(TextPrintAdapter adapter, PrintDocumentAdapter.LayoutResultCallback c)
	{
		// CancellableThread is an inner class of TextPrinter, so this super call binds it to the
		// adapter's printer.
		adapter.printer.super();
		this.printAdapter = adapter;
		this.callback = c;
	}

	@Override
	public void run() {

		PrintDocumentInfo info = null;
		try
		{
			long time = System.currentTimeMillis();

			TextListAdapter adapter = new TextListAdapter(printAdapter.context, printAdapter.adapter.getTextSource());

			View container = printAdapter.view;

			int widthSpec = View.MeasureSpec.makeMeasureSpec(container.getWidth(),
					View.MeasureSpec.UNSPECIFIED);

			int width = printAdapter.pageWidth;

			int pageCount = 0;
			int remainingHeight = 0;


			LinearLayout llMain = new LinearLayout(printAdapter.context);
			llMain.setOrientation(LinearLayout.VERTICAL);

			for(int i=printAdapter.startIndex; i<=printAdapter.endIndex; i++)
			{
				// Cancellation is checked once per item; a cancelled layout reports back and
				// leaves documentInfo unchanged.
				if(isCancelled())
				{
					callback.onLayoutCancelled();
					return;
				}

				View item = adapter.getPlainView(i, null, llMain, false);
				item.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
						View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
				int itemHeight = item.getMeasuredHeight();

				// An item that would overflow the current page starts a new one. Example with
				// pageHeight 1000 and items of 600: the first fits, the next two each cause a
				// break, so pageCount is 2 and 3 pages are reported.
				if(remainingHeight + itemHeight > printAdapter.pageHeight)
				{
					pageCount++;
					remainingHeight = 0;
					remainingHeight += itemHeight;
				}
				else
				{
					remainingHeight += itemHeight;
				}
			}

			ErrorLogger.log("PrintDocument", "consumeTime1= "+(System.currentTimeMillis()-time));

			info = new PrintDocumentInfo.Builder(printAdapter.documentName)
			.setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(pageCount+1)
			.build();
			callback.onLayoutFinished(info, true);

		}
		catch(Exception e)
		{
			ErrorLogger.logError(e);
			callback.onLayoutFailed(null);
			// The failure is reported, then the thread ends.
			return;
		}
		finally
		{
			if(info!=null)
				printAdapter.documentInfo = info;

		}

	}

}
