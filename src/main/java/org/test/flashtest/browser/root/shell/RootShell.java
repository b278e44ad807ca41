package org.test.flashtest.browser.root.shell;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.concurrent.atomic.AtomicBoolean;

import org.test.flashtest.browser.root.shell.command.CommandCallback;
import org.test.flashtest.browser.root.shell.command.RootCommand;
import org.test.flashtest.util.ErrorLogger;

/**
 * Root shell thread
 * 
 */
public class RootShell extends Thread {
	/** Root shell commands */
	private String shellCommand = "";
	/** Process for the root shell */
	private Process process;
	private InputStream input;
	private OutputStreamWriter output;
	/** Thread for processing the shell's input stream in the java process */
	private ShellOutputReader inputReader;
	/** Thread for processing the shell's output stream in the java process */
	private ShellInputWriter outputWriter;
	/** Command currently being executed */
	private RootCommand currentCommand;
	/** Running flag for the shell thread */
	private boolean running = true;
	/** Set when the shell has been asked to stop */
	private boolean stopRequested = false;
	/** Set while this thread waits for the shell I/O to end */
	private AtomicBoolean waiting = new AtomicBoolean(false);
	/** Shell restart counter */
	private int restartCount = 0;

	/**
	 * Create a new Root shell handler object
	 * 
	 * @param command
	 *            initial root shell command
	 */
	public RootShell(String command) {
		this.shellCommand = command;
	}

	/**
	 * Thread main
	 */
	public void run() {
		this.restartCount = 0;

		// Each pass starts a shell and then blocks until the shell is reset or stopped. The loop
		// repeats with a new shell unless a stop was requested.
		while (this.running == true) {
			// *** Initial entry here ***
			startShell();

			if (running == false) {
				// Shell is no longer running because it was not launched
				// successfully, just end.
				break;
			}
			synchronized (this) {
				waiting.set(true);
				// Block on the Java thread waiting for process ending/output
				// within the streams.
				try {
					// Woken by interruptIo, resetShell or stopShell. wait() releases the monitor,
					// so execute and the other synchronized methods can run meanwhile.
					wait();
				} catch (Exception err) {
					ErrorLogger.logError(err);
				}
				waiting.set(false);
			}

			if (stopRequested == true) {
				running = false;
			}

		}
	}

	/**
	 * Starts the shell and confirms it answers "echo Started". Allows about 1 s first, then up to
	 * 30 empty polls 100 ms apart. A failed start recurses; restartCount is only reset in run(),
	 * so at most four attempts are made per run.
	 */
	private void startShell() {
		// Whether the shell answered the start echo
		boolean shellStarted = true;
		if (stopRequested == true) {
			// Shell threads are still running, but no need to restart
			running = false;
			return;
		}

		// Start the new shell process
		try {
			// Stderr is merged so error text reaches the same reader as normal output.
			process = new ProcessBuilder(shellCommand).redirectErrorStream(true).start();
			input = process.getInputStream();
			output = new OutputStreamWriter(process.getOutputStream(), "UTF-8");

			// Immediately write an echo statement to the shell to force a
			// string response and watch for that response
			// to see that the shell is alive and valid.
			output.write("echo Started\n");
			output.flush();
			// Read lines until the echo Started is found, otherwise timeout
			try {
				Thread.sleep(1000);
			} catch (Exception err) {
				ErrorLogger.logError(err);
			}
			byte[] buffer = new byte[1024];
			int read = 0;
			String line;
			int waitCount = 30;
			while (stopRequested == false) {
				line = "";
				// Reads as many bytes as possible
				read = readLine(buffer, 0, buffer.length);
				if (read > 0) {
					line = new String(buffer, 0, read);
				}
				if ("".equals(line)) {
					// Nothing to read yet
					waitCount--;
					if (waitCount > 0) {
						try {
							Thread.sleep(100);
						} catch (Exception err) {
							ErrorLogger.logError(err);
						}
					} else {
						// Waited too long for shell to respond.
						shellStarted = false;
						break;
					}
				} else if ("Started".equals(line)) {
					// Found the echo response as expected, the shell is
					// running.
					break;
				}
			}
			if (stopRequested == true) {
				// Shell start up aborted, it's safe to return because no
				// threads have started.
				running = false;
				closeStreams();
				return;
			}
			// Discard any remaining start up output.
			drainInput();
		} catch (Exception err) {
			ErrorLogger.logError(err);
			running = false;
			return;
		}

		if (shellStarted == true) {

			// Start the thread reading input stream of the shell process,
			// writing shell output.
			inputReader = new ShellOutputReader("Shell Input", this, input);
			inputReader.start();

			// Start the thread writing to the output stream of the shell
			// process, input to shell from this thread.
			outputWriter = new ShellInputWriter("Shell Output", this, output);
			outputWriter.start();

			int wait = 0;

			while (true) {
				try {
					if (stopRequested == true) {
						running = false;
						closeStreams();
						return;
					}
					// The first 300 passes spin, without sleeping, until both I/O threads report
					// alive. After that, listeners are notified either way.
					if (wait < 300) {
						wait++;
						// Wait until both I/O threads are alive.
						if (inputReader.isAlive() == false || outputWriter.isAlive() == false) {
							continue;
						}
					}

					RootExecManager.getInstance().notifyListeners();
					return;
				} catch (IllegalThreadStateException err) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException ie) {
					}
				}
			}

		}

		// Reached only when the start echo never came back.
		if (running == false) {
			closeStreams();
			return;
		}

		// Retry starting the shell a few times
		if (++this.restartCount < 4) {
			closeStreams();
			startShell();
		} else {
			running = false;
			closeStreams();
		}

	}

	/**
	 * Interrupt shell IO for exit
	 */
	public void interruptIo() {
		// This only acts while run() is blocked in wait(). Otherwise it does nothing.
		if (waiting.get()) {
			if (inputReader != null) {
				inputReader.stopReading(true);
				inputReader = null;
			}
			if (outputWriter != null) {
				outputWriter.stopWriting(true);
				outputWriter = null;
			}
			synchronized (this) {
				notify();
			}
		}
	}

	/**
	 * Read input from input stream until no input is available, a line feed is
	 * found or the max length is filled.
	 * 
	 * @param buffer
	 *            buffer to read to
	 * @param off
	 *            offset starting at
	 * @param maxLength
	 *            maximum length to read
	 * @return the number of bytes read, -1 if nothing was read
	 * @throws IOException
	 *             from the stream
	 */
	private int readLine(byte[] buffer, int off, int maxLength) throws IOException {

		// Reads only bytes already available, so it never waits for more. It stops at a line feed,
		// at end of stream, or when maxLength bytes are stored. The line feed is consumed but not
		// stored. Returns -1 when nothing was stored, and 0 when maxLength <= 0.
		int count = 0;
		int next = 0;

		if (maxLength > 0) {
			while (input.available() > 0) {

				next = input.read();

				if ((next != -1) && (next != 10)) {
					buffer[off++] = (byte) next;
					count++;
					if (count == maxLength) {
						break;
					}
				} else {
					// Hit either the end of the stream, or a line feed character.
					break;
				}
			}

			// Nothing was read.
			if (count <= 0) {
				count = -1;
			}
		}

		return count;

	}

	/**
	 * Discard any data in input stream but do not block.
	 * 
	 * @throws IOException
	 *             on error reading
	 */
	private void drainInput() throws IOException {
		byte[] buffer = new byte[1024];
		// Read all available bytes, but do not block
		int available = input.available();
		while (available > 0) {
			// Always be efficient with memory.
			int amt = Math.min(available, buffer.length);
			// Read some bytes, then try again to see if more are available.
			input.read(buffer, 0, amt);
			available = input.available();
		}
	}

	/**
	 * Close all streams for the process, then end the process.
	 */
	private synchronized void closeStreams() {
		if (input != null) {
			try {
				input.close();
			} catch (Exception err) {
				ErrorLogger.logError(err);
			}
			input = null;
		}
		if (output != null) {
			try {
				output.close();
			} catch (Exception err) {
				ErrorLogger.logError(err);
			}
			output = null;
		}
		destroyProcess();
	}

	/**
	 * Polls exitValue(), which throws while the process runs, every 10 ms. After 300 tries (about
	 * 3 s) it destroys the process. closed is set before the following exitValue() call, so the
	 * loop ends even if that call still throws.
	 */
	private void destroyProcess() {
		// Wait for the shell process to exit, destroy it if it takes too long
		try {
			if (process != null) {
				int closed = 0;

				int tries = 0;
				while (closed == 0) {
					try {
						if (tries++ >= 300) {
							try {
								process.destroy();
							} catch (Exception err) {
								ErrorLogger.logError(err);
							}
							closed = 1;
						}
						process.exitValue();
						closed = 1;
					} catch (IllegalThreadStateException err) {
						// That means the process is still running.
						try {
							Thread.sleep(10);
						} catch (InterruptedException err2) {
						}
					}
				}

			}
			process = null;
		} catch (Exception err) {
			ErrorLogger.logError(err);
		}
	}

	/**
	 * Execute a command in the shell process.
	 * 
	 * @param command
	 *            to execute
	 * @return true if the shell was written to
	 */
	public boolean execute(RootCommand command) {

		boolean written = false;

		// Only one command is handed to the shell at a time.
		synchronized (this) {
			if (running == false) {
				// Do not execute if running is false. That means the shell is
				// closed.
				return false;
			}

			// Set before enqueueing so handleOutput routes the shell's reply to this command.
			currentCommand = command;
			if (outputWriter != null) {

				// Do nothing if not running
				if (running == true) {

					// Write the command to the output stream
					written = outputWriter.enqueue(command);
					if (written == true) {
						// Block until command execution is complete.
						try {
							command.await();
						} catch (InterruptedException err) {
							ErrorLogger.logError(err);
							currentCommand = null;
							written = false;
						}
					}
				}

			} else {
				// With no writer thread, the waiting run loop is woken so it starts a new shell;
				// false is returned.
				interruptIo();
			}

		}
		return written;
	}

	/**
	 * Marker-matching state is kept across calls, so a marker split over two reads is still found.
	 */
	int echoIndex = 0;
	boolean echoFound = false;

	/**
	 * Handle output from the root shell. Called from the ShellOutputReader thread.
	 * The end of a command's output is marked by the echo token "F*D^W@#FGF".
	 * 
	 * @param buffer
	 *            to read from
	 * @param offset
	 *            in buffer where new data starts
	 * @param length
	 *            of new data in buffer
	 */
	public void handleOutput(byte[] buffer, int offset, int length) {
		if (running == false) {
			// Running has been set to false when the application is
			// shutting down so dont do anything.
			return;
		}
		RootCommand command = currentCommand;
		try {
			if (command != null) {
				// Output arriving after the command ended is discarded and matching starts over.
				if (currentCommand.isDone() || currentCommand.isCancelled()) {
					echoFound = false;
					echoIndex = 0;
					return;
				}
				if (currentCommand instanceof CommandCallback) {
					// command callback does not need echo output
					currentCommand.appendOutput(buffer, offset, length, false); 
				} else {
					// The marker was completed in an earlier chunk. Everything up to and including
					// the next line feed ends the command.
					if (echoFound) {
						boolean processed = false;
						int pos = offset;
						for (int i = 0; i < length; i++) {
							if (buffer[pos] == 10) {
								// i + 1 includes the line feed itself.
								currentCommand.appendOutput(buffer, offset, i + 1, true);
								currentCommand.setFinished(true);
								echoFound = false;
								processed = true;
								break;
							}
							pos++;
						}
						if (!processed)
							currentCommand.appendOutput(buffer, offset, length, false);
						echoIndex = 0;
						return;
					}

					boolean processed = false;
					int pos = offset;
					for (int i = 0; i < length; i++) {
						if (echoFound) {
							if (buffer[pos] == 10) {
								currentCommand.appendOutput(buffer, offset, i + 1, true);
								currentCommand.setFinished(true);
								echoFound = false;
								processed = true;
								break;
							}
						} else {
							// Bytes are cast to char, so negative (non-ASCII) bytes never match a
							// marker character.
							if ("F*D^W@#FGF".charAt(echoIndex) == (char) buffer[pos]) {
								echoIndex += 1;
								if (echoIndex == "F*D^W@#FGF".length()) {
									echoIndex = 0;
									echoFound = true;
								}
							} else {
								echoIndex = 0;
							}
						}
						pos++;
					}
					// No complete marker line in this chunk, so the whole chunk is plain output.
					if (!processed)
						currentCommand.appendOutput(buffer, offset, length, false);
				}

			}
		} catch (Exception err) {
			ErrorLogger.logError(err);
		}
	}

	/**
	 * Reset this root shell.
	 */
	public void resetShell() {
		// The reader thread calls this when its stream ends, and the reader is already exiting.
		// Only the writer is stopped; the process is ended and run() is woken to start a new
		// shell. Does nothing unless run() is waiting and the shell is running.
		synchronized (this) {
			if (waiting.get() == false) {
				// Already done waiting.
				return;
			}

			if (running == false) {
				return;
			}

			if (outputWriter != null) {
				outputWriter.stopWriting(true);
				outputWriter = null;
			}

			destroyProcess();

			synchronized (this) {
				notify();
			}
		}

	}

	/**
	 * Stop all threads in shell.
	 */
	public synchronized void stopShell() {

		// Both flags are set so run() exits and a start in progress aborts. closeStreams ends the
		// process, which also ends the reader's read.
		running = false;
		stopRequested = true;
		notify();
		closeStreams();

	}

}
