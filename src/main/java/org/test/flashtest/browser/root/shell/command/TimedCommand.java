package org.test.flashtest.browser.root.shell.command;

/**
 * A command whose end is marked in the shell's output: the writer adds an echo of the marker
 * "F*D^W@#FGF", the command's id and its exit code after it, and the shell finishes the command
 * on the line that holds the marker.
 */
public class TimedCommand extends RootCommand {

	public TimedCommand(int id, String... commands) {
		super(id, commands);
	}
}
