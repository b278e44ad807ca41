/*
 * Plain holder for one photo note: its timestamp in milliseconds, its text and its writer name.
 */
package org.dalvero.zipperplus.photocalendar.b;

public class AlbumNote {
	public long date;
	public String message;
	public String writer;

	public AlbumNote(long date, String message, String writer) {
		this.date = date;
		this.message = message;
		this.writer = writer;
	}
}
