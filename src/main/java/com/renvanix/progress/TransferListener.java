/*
 * Callback for file transfer progress on outgoing and incoming packets, either by bytes with a
 * percentage (int overloads) or by bytes and file counts for multi-file transfers (long
 * overloads).
 */
package com.renvanix.progress;

import com.renvanix.message.IncomingPacket;
import com.renvanix.message.OutgoingPacket;

public interface TransferListener {

	public void onProgress(OutgoingPacket packet, int total, int completed, int percent);
	
	public void onProgress(IncomingPacket packet, int total, int completed, int percent);
	
	/**
	 * totalFiles can be zero, so implementers must guard any ratio they compute from it.
	 */
	public void onProgress(OutgoingPacket packet, long total, long completed, long totalFiles, long completedFiles);
	
	public void onProgress(IncomingPacket packet, long total, long completed, long totalFiles, long completedFiles);
	
}
