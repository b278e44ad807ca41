package org.test.flashtest.browser.root.task;

/**
 * One request to the folder loader: the folder to list, whether to open (expand) or close it,
 * whether it replaces the queued requests, and whether the list keeps its scroll position. A
 * request can be cancelled while it waits or runs.
 */
public class FileListFilter {
	public final String path;
	public final boolean expand;
	public final boolean clearPrevious;
	public final boolean noScroll;
	public volatile boolean cancelled = false;

	public FileListFilter(String path, boolean expand, boolean clearPrevious, boolean noScroll) {
		this.path = path;
		this.expand = expand;
		this.clearPrevious = clearPrevious;
		this.noScroll = noScroll;
	}
}
