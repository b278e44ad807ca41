package org.test.flashtest.browser.root.shell;

/**
 * Root shell listener
 * 
 */
public interface ShellListener {
	/**
	 * Called when shell state changes
	 */
	public void onStateChanged();
}
