/*
 * Ends a running PDF write on cancel: onCancel clears the thread's running flag, which the write
 * loop checks before each item.
 */
package org.test.flashtest.viewer.text.LongText.print;

import android.os.CancellationSignal;

class WriteCancelListener implements CancellationSignal.OnCancelListener
{
	final TextPrintAdapter printAdapter;
	final TextPrinter.CancellableThread thread;
	
	WriteCancelListener(TextPrintAdapter printAdapter, TextPrinter.CancellableThread thread)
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
