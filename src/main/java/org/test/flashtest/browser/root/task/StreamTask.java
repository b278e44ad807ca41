package org.test.flashtest.browser.root.task;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import org.test.flashtest.browser.root.shell.LsEntry;
import org.test.flashtest.browser.root.shell.RootExecManager;
import org.test.flashtest.browser.root.shell.command.CommandCallback;
import org.test.flashtest.browser.root.shell.command.RootCommand;
import org.test.flashtest.util.ErrorLogger;

/**
 * Reads a file that only root may read: "cat" of the file runs in the root shell on a thread of
 * its own, and its output is handed on through getInputStream(). release() stops the command.
 */
public class StreamTask {

	private static int commandId = 20000;

	private final String path;
	private PipedInputStream input;
	private PipedOutputStream output;
	private CommandCallback command;
	private Thread thread;

	public StreamTask(String path) {
		this.path = path;
	}

	public void start() throws IOException {
		// the size tells the command when the whole file has come
		StringBuilder ls = new StringBuilder();
		long size = 0;
		if (RootExecManager.getInstance().runCommand(commandId++, new String[] { "ls -l -d " + RootCommand.quote(path) }, ls, 0)) {
			LsEntry entry = new LsEntry(ls.toString().trim());
			if (entry.isValid()) {
				size = entry.getSize();
			}
		}
		input = new PipedInputStream(64 * 1024);
		output = new PipedOutputStream(input);
		final long expected = size;
		command = new CommandCallback(commandId++, expected, "cat " + RootCommand.quote(path)) {
			@Override
			public void onData(byte[] buffer, int start, int length, boolean isEcho) {
				try {
					output.write(buffer, start, length);
				} catch (IOException e) {
					setState(STATE_STOPPED);
					return;
				}
				super.onData(buffer, start, length, isEcho);
			}
		};
		thread = new Thread("StreamTask") {
			@Override
			public void run() {
				try {
					if (expected > 0) {
						RootExecManager.getInstance().execute(command);
					}
				} finally {
					try {
						output.close();
					} catch (IOException e) {
						ErrorLogger.logError(e);
					}
				}
			}
		};
		thread.start();
	}

	public InputStream getInputStream() {
		return input;
	}

	public void release() {
		if (command != null) {
			command.setState(RootCommand.STATE_STOPPED);
		}
		try {
			if (input != null) {
				input.close();
			}
		} catch (IOException e) {
			ErrorLogger.logError(e);
		}
	}
}
