/*
 * Groups the entries of a multi-file transfer under command id 6. Entries are registered with
 * addEntry, and markSent marks the group and every registered entry sent in one call. write puts
 * nothing into the buffer.
 */
package com.renvanix.message;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Vector;

import org.test.flashtest.util.ErrorLogger;

public class MultiFileSendPacket implements OutgoingPacket {

	public int cmdId;
	public File file;
	public int count;
	public long timestamp;
	private boolean sent;
	/**
	 * A Vector of entry packets in the order they were added.
	 */
	private Vector<MultiFileEntryPacket> entries;
	
	public MultiFileSendPacket(File file, int count, long timestamp) {
		this.cmdId = 6;
		this.file = file;
		this.count = count;
		this.timestamp = timestamp;
		this.entries = new Vector<MultiFileEntryPacket>();
	}

	/**
	 * contains uses equals, which MultiFileEntryPacket does not override, so only the same
	 * instance counts as a duplicate.
	 */
	public void addEntry(MultiFileEntryPacket entry) {
		if (!entries.contains(entry)) {
			entries.add(entry);
		}
	}
	
	@Override
	public boolean write(ByteBuffer buffer) {
		boolean ret = false;
		return ret;
	}

	@Override
	public int getType() {
		return cmdId;
	}

	@Override
	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * An exception thrown while walking the entries is logged; entries before it stay marked, and
	 * the group's own flag is already set.
	 */
	@Override
	public void markSent() {
		this.sent = true;
		try {
			for (MultiFileEntryPacket entryPacket : entries) {
				entryPacket.markSent();
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}	
	}
	
	public boolean isSent() {
		return this.sent;
	}

}
