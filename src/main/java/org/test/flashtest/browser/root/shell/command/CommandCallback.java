package org.test.flashtest.browser.root.shell.command;

/**
 * A command whose output is a stream of a known length, such as "cat" of a file: each piece goes
 * to onData as it arrives, and the command is finished once the expected number of bytes came.
 * No end marker is written after it, so binary output passes unchanged.
 */
public class CommandCallback extends RootCommand {

	/** output bytes expected */
	protected final long expectedSize;
	/** output bytes received so far */
	public volatile long bytesWritten = 0;

	public CommandCallback(int id, long expectedSize, String... commands) {
		super(id, commands);
		this.expectedSize = expectedSize;
	}

	@Override
	public void appendOutput(byte[] buffer, int start, int length, boolean isEcho) {
		super.appendOutput(buffer, start, length, isEcho);
		onData(buffer, start, length, isEcho);
	}

	/** Counts the piece; subclasses consume the bytes and then call this. */
	public void onData(byte[] buffer, int start, int length, boolean isEcho) {
		bytesWritten += length;
		if (bytesWritten >= expectedSize) {
			setFinished(true);
		}
	}
}
