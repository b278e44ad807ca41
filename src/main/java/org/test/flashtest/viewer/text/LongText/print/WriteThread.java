/*
 * Draws the selected list items into PDF pages on its own thread and writes the result to the
 * print framework's file descriptor. It repeats the page breaking of the layout pass, but it
 * starts and draws only the pages inside the requested ranges. Their numbers are collected in the
 * array and reported back as page ranges. Cancellation is checked before each item; it finishes
 * any open page, closes the document and reports the cancel.
 */
package org.test.flashtest.viewer.text.LongText.print;

import android.graphics.pdf.PdfDocument;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintDocumentAdapter;
import android.print.pdf.PrintedPdfDocument;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import java.io.FileOutputStream;
import java.io.IOException;

import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.viewer.text.LongText.TextListAdapter;

class WriteThread extends TextPrinter.CancellableThread
{
	final TextPrintAdapter printAdapter;
	final PrintedPdfDocument document;
	final PageRange[] ranges;
	final SparseIntArray array; 
	final ParcelFileDescriptor descriptor;
	final PrintDocumentAdapter.WriteResultCallback callback;

	WriteThread(TextPrintAdapter adapter, PrintedPdfDocument document, PageRange[] ranges,
			SparseIntArray array, ParcelFileDescriptor descriptor, PrintDocumentAdapter.WriteResultCallback callback)
	{
		adapter.printer.super();
		this.printAdapter = adapter;
		this.document = document;
		this.ranges = ranges;
		this.array = array;
		this.descriptor = descriptor;
		this.callback = callback;
	}

	@Override
	public void run()
	{
		TextListAdapter adapter = new TextListAdapter(printAdapter.context, printAdapter.adapter.getTextSource());
		View container = printAdapter.view;
		int widthSpec = View.MeasureSpec.makeMeasureSpec(container.getWidth(),
				View.MeasureSpec.UNSPECIFIED);

		int width = printAdapter.pageWidth;

		int pageCount = -1;
		PdfDocument.Page page = null;
		int remainingHeight = 0;
		LinearLayout llMain = new LinearLayout(printAdapter.context);
		llMain.setOrientation(LinearLayout.VERTICAL);

		// The page size is in print pixels, while the PDF content rect uses its own units. The
		// smaller ratio keeps a whole page inside both dimensions.
		float xScale = (float) document.getPageContentRect().width() / printAdapter.pageWidth;
		float yScale = (float) document.getPageContentRect().height() / printAdapter.pageHeight;
		float scale = Math.min(xScale, yScale);
		
		long time = System.currentTimeMillis();
		for(int i=printAdapter.startIndex; i<=printAdapter.endIndex; i++)
		{
			if(isCancelled())
			{
				if(page!=null)
					document.finishPage(page);
				closeDocument();
				callback.onWriteCancelled();
				return;
			}

			View item = adapter.getPlainView(i, null, llMain, true);
			item.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			int itemHeight = item.getMeasuredHeight();
			remainingHeight += itemHeight;

			// pageCount starts at -1, so the first item always opens page 0. After that, an item
			// whose height pushes the total past pageHeight starts the next page, and that item is
			// counted on the new page.
			if(pageCount<0 || remainingHeight>printAdapter.pageHeight)
			{
				pageCount++;
				remainingHeight = 0;
				remainingHeight += itemHeight;

				if(page!=null)
					document.finishPage(page);

				if(printAdapter.isPageInRange(ranges, pageCount))
				{
					page = document.startPage(pageCount);
					page.getCanvas().scale(scale, scale);

					// Keys run 0, 1, 2 in write order, so toPageRanges reads the page numbers in
					// ascending order.
					array.append(array.size(), pageCount);
				}
				else
				{
					// Pages outside the ranges are still counted, so numbering stays aligned, but
					// nothing is drawn on them.
					page = null;
				}

			}

			if(page!=null)
			{
				// Each item is laid out at the origin and drawn. The canvas then moves down by the
				// item's height, so the next item stacks beneath it.
				item.layout(0, 0, item.getMeasuredWidth(), itemHeight);
				item.draw(page.getCanvas());
				page.getCanvas().translate(0, item.getHeight());
			}


		}
		ErrorLogger.log("PrintDocument", "consumeTime2= "+(System.currentTimeMillis()-time));

		if(page!=null)
			document.finishPage(page);

		// Write the document.
		try
		{
			document.writeTo(new FileOutputStream(descriptor.getFileDescriptor()));
			PageRange[] writtenPages = printAdapter.toPageRanges(array);
			callback.onWriteFinished(writtenPages);
		}
		catch (IOException e)
		{
			callback.onWriteFailed(null);
		}
		finally
		{
			// The document is closed whether writing succeeded or not.
			closeDocument();
		}

	}

	/** Errors from close are only logged. */
	private void closeDocument() {
		try {
			document.close();
		} catch (IllegalStateException e) {
			ErrorLogger.logError(e);
		}
	}


}
