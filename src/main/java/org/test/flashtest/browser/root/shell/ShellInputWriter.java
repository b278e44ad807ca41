package org.test.flashtest.browser.root.shell;

import java.io.OutputStreamWriter;
import java.util.LinkedList;

import org.test.flashtest.browser.root.shell.command.RootCommand;
import org.test.flashtest.browser.root.shell.command.TimedCommand;
import org.test.flashtest.util.ErrorLogger;

/**
 * Thread used to handle writing the output stream of the root shell
 * (input to the shell from java).
 * 
 */
public class ShellInputWriter extends Thread {
	/** Running flag */
	boolean running = true;
	/** Pending command list to write */
	LinkedList<RootCommand> pending = new LinkedList<RootCommand>();
	/** Root shell */
	RootShell shell;
	/** Output stream to write to in the java process */
	OutputStreamWriter output;

	/**
	 * Construct a writer thread
	 * @param name of thread
	 * @param shell owner
	 * @param output stream to root shell
	 */
	public ShellInputWriter(String name, RootShell shell, OutputStreamWriter output) {
		super(name);
		this.shell = shell;
		this.output = output;
	}

	/**
	 * Thread execution method
	 */
	public void run() {

		try {
			while (true) {
				RootCommand command = null;
				synchronized (this) {
					if (running == false) {
						break;
					}
					try {
						if (pending.isEmpty()) {
							// A single wait: if the list is still empty after waking, the check
							// below ends the thread.
							wait();
						}
					} catch (InterruptedException err) {
					}
					if (running == false) {
						break;
					}
					// stopWriting clears the list before notifying, so a stopped writer always
					// leaves here.
					if (pending.isEmpty()) {
						break;
					}
					command = pending.removeFirst();
				}

				// Write data to the output stream and clear the sent data
				command.writeTo(output);
				if (command instanceof TimedCommand) {
					// Echo the end marker so the end of the command output can be found
					String out = "\necho F*D^W@#FGF " + command + " $?\n";
					output.write(out);
				}
				output.flush();
			}
		} catch (Exception e) {
			ErrorLogger.logError(e);
		}

		// After exit, queued commands are dropped and running is false, so enqueue returns false.
		try {
			pending.clear();
			running = false;
			output.close();
			output = null;
		} catch (Exception closeError) {
			ErrorLogger.logError(closeError);
		}

	}

	/**
	 * Queue a command to be written to the shell.
	 * 
	 * @param command
	 *            to write
	 * @return true if successful
	 */
	public boolean enqueue(RootCommand command) {
		boolean r = false;
		synchronized (this) {
			// Commands offered after the writer stopped are refused, and the caller gets false.
			if (running == true) {
				pending.add(command);
				r = true;
				notify();
			}
		}
		return r;
	}

	/**
	 * Stop this thread
	 * @param shouldWait to wait for this thread to exit
	 */
	public void stopWriting(boolean shouldWait) {
		synchronized (this) {
			running = false;
			pending.clear();
			notify();
		}
		if (shouldWait) {
			try {
				join(5 * 1000);
			} catch (InterruptedException err) {
				ErrorLogger.logError(err);
			}
		}
	}
}
