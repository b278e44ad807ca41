/*
 * Builds outgoing packets by wrapping the given values in a JSON object under the key the matching
 * receiver reads: chatinfo, fileinfo, joininfo or logininfo. The serialized JSON becomes the
 * packet's text field. Each method logs a failure and returns null, so callers must check the
 * result.
 */
package com.renvanix.message;

import java.io.File;

import org.json.JSONObject;
import org.test.flashtest.util.ErrorLogger;

public class PacketFactory {

	/**
	 * Puts cmdId inside the chatinfo JSON; the packet's own command id is always 1.
	 */
	public SendChatPacket createChatPacket(String sender, String message,
			int cmdId) {
		SendChatPacket packet = null;
		try {
			JSONObject root = new JSONObject();
			JSONObject data = new JSONObject();
			data.put("cmdId", cmdId);
			data.put("sender", sender);
			data.put("message", message);
			root.put("chatinfo", data);
			packet = new SendChatPacket(root.toString());
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
		return packet;
	}

	/**
	 * The cmdId argument goes into the JSON only; the entry packet's own cmdId is fixed at 5 by
	 * its constructor. filesize and isdirectory are read from the file at creation time.
	 */
	public MultiFileEntryPacket createFileEntryPacket(File file, int index,
			int count, int cmdId, long timestamp, MultiFileSendPacket parent) {
		MultiFileEntryPacket packet = null;
		try {
			JSONObject root = new JSONObject();
			JSONObject data = new JSONObject();
			data.put("cmdId", cmdId);
			data.put("filename", file.getName());
			data.put("filesize", file.length());
			data.put("isdirectory", file.isDirectory());
			root.put("fileinfo", data);
			packet = new MultiFileEntryPacket(root.toString(), file, index,
					count, timestamp, parent);
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
		return packet;
	}
	
	/**
	 * Names the entry relative to the folder being sent, prefixed with that folder's name. For
	 * example, file /a/docs/sub/x.txt under toSend /a/docs becomes "docs/sub/x.txt". A file
	 * outside rootPath falls back to its bare name.
	 */
	public MultiFileEntryPacket createRelativeFileEntryPacket(File file, File toSend, int index,
			int count, int cmdId, long timestamp, MultiFileSendPacket parent) {
		MultiFileEntryPacket packet = null;
		try {
			JSONObject root = new JSONObject();
			JSONObject data = new JSONObject();
			data.put("cmdId", cmdId);
			
			String fullPath = file.getAbsolutePath();
			String rootPath = toSend.getAbsolutePath();
			String fileName = toSend.getName();
			String filePathRelative; 
			if (fullPath.startsWith(rootPath)) {
				filePathRelative = fullPath.substring(rootPath.length());
				filePathRelative = fileName + filePathRelative;
			} else {
				filePathRelative = file.getName();
			}
			data.put("filename", filePathRelative);
			data.put("filesize", file.length());
			data.put("isdirectory", file.isDirectory());
			root.put("fileinfo", data);
			packet = new MultiFileEntryPacket(root.toString(), file, index,
					count, timestamp, parent);
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
		return packet;
	}
	
	
	public JoinRequest createJoinPacket(String sender, String nickname,
			String message) {
		JoinRequest packet = null;
		try {
			JSONObject root = new JSONObject();
			JSONObject data = new JSONObject();
			data.put("sender", sender);
			data.put("message", message);
			data.put("nickname", nickname);
			root.put("joininfo", data);
			packet = new JoinRequest(root.toString());
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
		return packet;
	}

	/**
	 * Places the password under accesstext in logininfo, which is what LoginPacket reads on the
	 * receiving side.
	 */
	public LoginRequest createLoginPacket(String password) {
		LoginRequest packet = null;
		try {
			JSONObject root = new JSONObject();
			JSONObject data = new JSONObject();
			data.put("accesstext", password);
			root.put("logininfo", data);
			packet = new LoginRequest(root.toString());
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
		return packet;
	}

}
