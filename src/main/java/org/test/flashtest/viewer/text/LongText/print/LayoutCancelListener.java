/*
 * Ends a running layout on cancel: onCancel clears the thread's running flag, which the layout
 * loop checks before each item.
 */
package org.test.flashtest.viewer.text.LongText.print;

import android.os.CancellationSignal;

class LayoutCancelListener implements CancellationSignal.OnCancelListener
{
	final TextPrintAdapter printAdapter;
	final TextPrinter.CancellableThread thread;

	LayoutCancelListener(TextPrintAdapter printAdapter, TextPrinter.CancellableThread thread)
	{
		this.printAdapter = printAdapter;
		this.thread = thread;
	}

	@Override
	public void onCancel()
	{
		thread.cancel();
	}
}
