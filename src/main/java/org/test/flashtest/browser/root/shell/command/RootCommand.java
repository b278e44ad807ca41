package org.test.flashtest.browser.root.shell.command;

import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * One request to the root shell: the command lines written to it, the output that comes back
 * (appendOutput, called from the shell's reader thread) and the state that the caller waits on
 * in await(). A command ends when it is finished (setFinished) or stopped (setState with
 * STATE_STOPPED), or when no output arrived for the timeout.
 */
public abstract class RootCommand {

	/** state given to setState to stop a running command */
	public static final int STATE_STOPPED = 2;

	private static final int DEFAULT_TIMEOUT = 60 * 1000;

	protected final int id;
	protected final String[] commands;
	/** set once the whole output has arrived */
	public volatile boolean done = false;
	/** set once the command was stopped or timed out */
	public volatile boolean stopped = false;

	private int timeout = DEFAULT_TIMEOUT;
	private long lastActivity;

	public RootCommand(int id, String... commands) {
		this.id = id;
		this.commands = commands;
	}

	/**
	 * Quotes a path (or any argument) for the shell: single quotes around it, with each single
	 * quote inside written as '\''.
	 */
	public static String quote(String path) {
		return "'" + path.replace("'", "'\\''") + "'";
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/** Called when no output arrived within the timeout; the command is stopped then. */
	public void onTimeout() {
	}

	public void writeTo(OutputStreamWriter output) throws IOException {
		for (String command : commands) {
			output.write(command);
			output.write('\n');
		}
	}

	/**
	 * Receives a piece of the command's output. isEcho marks the last piece, the one that holds
	 * the end marker line.
	 */
	public void appendOutput(byte[] buffer, int start, int length, boolean isEcho) {
		synchronized (this) {
			lastActivity = System.currentTimeMillis();
		}
	}

	public synchronized void setFinished(boolean finished) {
		done = finished;
		notifyAll();
	}

	public synchronized void setState(int state) {
		if (state == STATE_STOPPED) {
			stopped = true;
			notifyAll();
		}
	}

	public boolean isDone() {
		return done;
	}

	public boolean isCancelled() {
		return stopped;
	}

	/**
	 * Waits until the command is finished or stopped. The timeout counts from the last output,
	 * so a long stream of output keeps the command alive.
	 */
	public synchronized void await() throws InterruptedException {
		lastActivity = System.currentTimeMillis();
		while (!done && !stopped) {
			long left = lastActivity + timeout - System.currentTimeMillis();
			if (left <= 0) {
				stopped = true;
				onTimeout();
				break;
			}
			wait(left);
		}
	}

	@Override
	public String toString() {
		return String.valueOf(id);
	}
}
