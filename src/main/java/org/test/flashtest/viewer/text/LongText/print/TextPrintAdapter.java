/*
 * Adapts a range of list items to the Android print framework. onLayout turns the chosen media
 * size, resolution and margins into a page size in pixels and prepares a context at that density.
 * Unless nothing changed, it starts a LayoutThread to count pages. onWrite then starts a
 * WriteThread that draws the items into a PDF built from the attributes stored by the last new
 * layout. Both threads read the page size, context and index range from this adapter, and cancel
 * listeners tie each thread to the framework's cancellation signal.
 */
package org.test.flashtest.viewer.text.LongText.print;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.pdf.PrintedPdfDocument;
import android.util.SparseIntArray;
import android.widget.ListView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.viewer.text.LongText.TextListAdapter;

class TextPrintAdapter extends PrintDocumentAdapter {


	final TextPrinter printer;
	final PrintAttributes.Margins margins;
	/**
	 * Recreated whenever the print density changes; null until the first onLayout.
	 */
	Context context;
	final Context baseContext;
	final TextListAdapter adapter;
	final ListView view;
	final int startIndex;
	final int endIndex;
	final String documentName;

	/**
	 * Printable area in pixels at the print resolution with margins removed; zero until onLayout
	 * sets it.
	 */
	int pageWidth;
	int pageHeight;

	TextPrintAdapter(TextPrinter printer, PrintAttributes.Margins margins, Context base, TextListAdapter adapter, ListView view,
			int startIndex, int endIndex, String docName)
	{
		this.printer = printer;
		this.margins = margins;
		this.baseContext = base;
		this.adapter = adapter;
		this.view = view;
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		this.documentName = docName;
	}

	/**
	 * Result of the last finished layout, set by LayoutThread and reused while the page size stays
	 * the same.
	 */
	PrintDocumentInfo documentInfo;

	@Override
	public void onLayout(PrintAttributes oldAttributes,
			PrintAttributes newAttributes,
			CancellationSignal cancellationSignal,
			LayoutResultCallback callback, Bundle metadata) {
		if (cancellationSignal.isCanceled()) {
			callback.onLayoutCancelled();
		} else {

			try
			{
				PrintAttributes.Margins newMargins = new PrintAttributes.Margins(margins.getLeftMils(),
						margins.getTopMils(),
						margins.getRightMils(),
						margins.getBottomMils());
				// setMinMargins is looked up by reflection to put the caller's margins onto the
				// new attributes; any failure is only logged, and layout goes on with the
				// attributes as given.
				Method method = newAttributes.getClass().getMethod("setMinMargins", PrintAttributes.Margins.class);
				if(method!=null)
					method.invoke(newAttributes, newMargins);
			}
			catch (Throwable e) {
				ErrorLogger.logError(e);
			}

			// The larger of the two resolutions is used for both axes. Example: 300 dpi, 8000 mils
			// wide and 500-mil side margins give 2400 - 150 - 150 = 2100 pixels.
			int dpi = Math.max(newAttributes.getResolution().getHorizontalDpi(), newAttributes.getResolution().getVerticalDpi());
			int leftMargin = (int) ((float) dpi * newAttributes.getMinMargins().getLeftMils()/1000.0f); 
			int rightMargin = (int)  ((float) dpi * newAttributes.getMinMargins().getRightMils()/1000.0f); 
			boolean changed = false;
			int values = (int)( (float) dpi * newAttributes.getMediaSize().getWidthMils()/1000.0f) - leftMargin - rightMargin;
			if(pageWidth!=values)
			{
				changed = true;
				pageWidth = values;
			}
			
			int topMargin = (int) ((float) dpi * newAttributes.getMinMargins().getTopMils()/1000.0f); 
			int bottomMargin = (int)  ((float) dpi * newAttributes.getMinMargins().getBottomMils()/1000.0f); 
			values = (int)( (float) dpi * newAttributes.getMediaSize().getHeightMils()/1000.0f) - topMargin - bottomMargin;
			if(pageHeight!=values)
			{
				changed = true;
				pageHeight = values;
			}

			
			// Item views are measured in this context, so its density follows the print resolution
			// and density-independent sizes scale to the page.
			if ((context == null) || (context.getResources().getConfiguration().densityDpi != dpi)) {
				Configuration configuration = new Configuration();
				configuration.densityDpi = dpi;
				context = baseContext.createConfigurationContext(configuration);
				context.setTheme(android.R.style.Theme_Holo_Light);
			}


			// An unchanged size reuses the last finished layout; while documentInfo is still null
			// a new layout is started.
			if (!changed && documentInfo != null) {

				callback.onLayoutFinished(documentInfo, false);

			} else {

				final TextPrinter.CancellableThread thread = new LayoutThread(this, callback);
				thread.start();
				// Cancelling the signal clears the thread's running flag through this listener.
				cancellationSignal.setOnCancelListener(new LayoutCancelListener(this, thread));

				// onWrite builds its PDF from these attributes, which are stored only when a new
				// layout starts.
				this.printAttributes = newAttributes;
			}
		}
	}


	@Override
	public void onWrite(final PageRange[] ranges, final ParcelFileDescriptor destination, 
			final CancellationSignal cancellationSignal, final WriteResultCallback callback) {
		if (cancellationSignal.isCanceled()) {
			callback.onWriteCancelled();
		} else {
			final SparseIntArray array = new SparseIntArray(); 
			final PrintedPdfDocument document = new PrintedPdfDocument(baseContext, printAttributes);
			final TextPrinter.CancellableThread thread = new WriteThread(this, document, ranges, array, destination, callback);
			thread.start();
			cancellationSignal.setOnCancelListener(new WriteCancelListener(this, thread));
		}
	}

	/**
	 * Linear scan that returns true if any range contains page, inclusive at both ends; an empty
	 * array gives false.
	 */
	final boolean isPageInRange(PageRange[] ranges, int page) {
		boolean found = false;
		for (int i = 0, count = ranges.length; i < count; i++) {
			final PageRange range = ranges[i];
			if ((range.getStart() <= page) && (range.getEnd() >= page)) {
				found = true;
				break;
			}
		}
		return found;
	}

	private PrintAttributes printAttributes;

	/**
	 * Turns the written page numbers, read in stored order, into inclusive ranges. A run is merged
	 * while each value is at most one above the previous one. Example: 0, 1, 2, 5 gives [0-2] and
	 * [5-5].
	 */
	final PageRange[] toPageRanges(SparseIntArray pages) {
		final List<PageRange> result = new ArrayList<PageRange>();
		for (int i = 0, count = pages.size(); i < count; i++) {
			final int start = pages.valueAt(i);
			int end = start;
			// merge following pages while they are consecutive
			while (i + 1 < count && pages.valueAt(i + 1) - end <= 1) {
				i++;
				end = pages.valueAt(i);
			}
			result.add(new PageRange(start, end));
		}
		final PageRange[] pageRanges = new PageRange[result.size()];
		result.toArray(pageRanges);
		return pageRanges;
	}


}
