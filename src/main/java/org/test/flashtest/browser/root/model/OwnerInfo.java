package org.test.flashtest.browser.root.model;

/**
 * Owner, group and mode of a file, read from its "ls -l" attributes ("-rwxr-x--- root shell"),
 * as arguments for chown and chmod when a copy must keep them.
 */
public class OwnerInfo {

	private String permissions = "";
	private String owner = "";
	private String group = "";

	public OwnerInfo(String attributes) {
		String[] parts = attributes.trim().split("\\s+");
		if (parts.length > 0) {
			permissions = parts[0];
		}
		if (parts.length > 1) {
			owner = parts[1];
		}
		if (parts.length > 2) {
			group = parts[2];
		}
	}

	/** "owner:group" */
	public StringBuilder buildOwner() {
		return new StringBuilder(owner).append(':').append(group);
	}

	/** The octal mode of info's permissions, for example "0755" for "drwxr-xr-x". */
	public StringBuilder buildMode(OwnerInfo info) {
		String p = info.permissions;
		int special = 0;
		int mode = 0;
		for (int i = 0; i < 9 && i + 1 < p.length(); i++) {
			char c = p.charAt(i + 1);
			int bit = 1 << (8 - i);
			if (c == 'r' || c == 'w' || c == 'x' || c == 's' || c == 't') {
				mode |= bit;
			}
			if (c == 's' || c == 'S') {
				special |= (i < 3) ? 4 : 2;
			} else if (c == 't' || c == 'T') {
				special |= 1;
			}
		}
		return new StringBuilder().append(special).append(Integer.toOctalString(mode | 01000).substring(1));
	}
}
