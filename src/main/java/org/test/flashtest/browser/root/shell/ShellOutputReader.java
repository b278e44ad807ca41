package org.test.flashtest.browser.root.shell;

import java.io.IOException;
import java.io.InputStream;

import org.test.flashtest.util.ErrorLogger;

/**
 * Thread used to handle the input stream (shell output) when running with
 * a root shell.
 * 
 */
public class ShellOutputReader extends Thread {
	/** Running flag */
	boolean running = true;
	/** Root shell that spawned this thread */
	RootShell shell;
	/** Stream carrying the shell's output */
	InputStream input;

	/**
	 * Construct a thread for reading a root shell input stream
	 * 
	 * @param name
	 *            of thread
	 * @param shell
	 *            root shell
	 * @param input
	 *            stream to read from
	 */
	public ShellOutputReader(String name, RootShell shell, InputStream input) {
		super(name);
		this.shell = shell;
		this.input = input;
	}

	/**
	 * Thread execution method
	 */
	public void run() {

		try {
			byte[] buffer = new byte[2048];
			int length = 0;
			while (true) {
				// read blocks without holding this lock, so stopReading can close the
				// stream while no data is pending.
				synchronized (this) {
					if (running == false) {
						break;
					}
				}
				// -1 means the shell's output stream has ended.
				length = input.read(buffer, 0, buffer.length);
				synchronized (this) {
					// The shell process exited somehow, the stream is closed
					if (running == true && length != -1) {
						// Do shell output processing
						shell.handleOutput(buffer, 0, length);
						continue;
					}
				}
				break;
			}
		} catch (Exception e) {
			ErrorLogger.logError(e);
		}

		try {
			if (input != null) {
				// Close data input stream
				input.close();
				input = null;
			}
			// running is still true only when the stream ended without stopReading. The shell is
			// then asked to reset, and run() restarts it.
			if (running == true) {
				running = false;

				// This should restart the shell
				shell.resetShell();
			}
		} catch (Exception closeError) {
			ErrorLogger.logError(closeError);
		}

	}

	/**
	 * Stop the thread and close the input stream
	 * @param shouldWait to wait for thread exit
	 */
	public void stopReading(boolean shouldWait) {
		synchronized (this) {
			running = false;
			this.notify();
			if (input != null) {
				try {
					input.close();
				} catch (IOException err) {
					ErrorLogger.logError(err);
				}
			}
		}
		if( shouldWait ) {
			try {
				// Waits at most 5 s for the thread to end.
				join(5 * 1000);
			} catch (InterruptedException err) {
				ErrorLogger.logError(err);
			}
		}
	}
}
