/*
 * Starts a print job for a span of list items. printText checks the 1-based page arguments,
 * converts them to item indices and hands a TextPrintAdapter to the system PrintManager with
 * monochrome A4 defaults and the caller's margins.
 */
package org.test.flashtest.viewer.text.LongText.print;

import android.annotation.TargetApi;
import android.content.Context;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.widget.ListView;

import org.test.flashtest.viewer.text.LongText.TextListAdapter;

@TargetApi(19)
public class TextPrinter {


	public void printText(Context context, String jobName, PrintAttributes.Margins margins, final ListView view, final TextListAdapter adapter, int startPage, int endPage)
	{

		// Pages are 1-based and endPage -1 means through the last item. Example: startPage 3 and
		// endPage 5 select indices 2 to 4; invalid input returns without printing.
		if(startPage<=0 || endPage==0)
			return ;
		if(endPage<-1 || startPage>adapter.getCount() || endPage>adapter.getCount())
			return;
		if(endPage!=-1 && startPage>endPage)
			return;

		int startIndex = startPage-1;
		int endIndex;
		if(endPage==-1)
			endIndex = adapter.getCount()-1;
		else
			endIndex = endPage-1;

		// Create a print adapter instance
		final TextPrintAdapter adapter2 = new TextPrintAdapter(this, margins, context, adapter, view, startIndex, endIndex, jobName);


		// Get a print manager instance
		PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);

		// Create a print job with name and adapter instance
		printManager.print(jobName, adapter2,
				new PrintAttributes.Builder().setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME)
				.setMediaSize(PrintAttributes.MediaSize.ISO_A4).setMinMargins(margins)
				.build());
	}


	/**
	 * Inner class, so subclasses need an outer TextPrinter; running is volatile so a cancel from
	 * another thread reaches the loop.
	 */
	class CancellableThread extends Thread
	{
		@Override
		public void run() {
		}

		protected volatile boolean running;
		CancellableThread()
		{
			running = true;
		}

		public void cancel()
		{
			running = false;
		}

		protected boolean isCancelled() {
			return !running;
		}
	}


}
