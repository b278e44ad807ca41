package org.test.flashtest.browser.root.shell;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One line of "ls -l" output, parsed. Both layouts are read: the old toolbox one
 * ("drwxr-xr-x root root 2012-01-01 00:00 name", size only for files) and the one with a link
 * count ("drwxr-xr-x 2 root root 4096 2012-01-01 00:00 name", or a date "Jan 1 00:00" /
 * "Jan 1 2012"). A link's line ends with " -> target".
 */
public class LsEntry {

	private static final Pattern TOKEN = Pattern.compile("\\S+");
	private static final Pattern DAY = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");
	private static final Pattern NUMBER = Pattern.compile("\\d+,?");
	private static final String MONTHS = "JanFebMarAprMayJunJulAugSepOctNovDec";

	private boolean valid = false;
	private char type;
	private String permissions = "";
	private String owner = "";
	private String group = "";
	private long size = 0;
	private long time = 0;
	private String path = "";
	private String linkTarget = "";
	private char linkType;

	public LsEntry(String line) {
		try {
			parse(line);
		} catch (RuntimeException e) {
			valid = false;
		}
	}

	private void parse(String line) {
		if (line == null) {
			return;
		}
		ArrayList<String> tokens = new ArrayList<String>();
		ArrayList<Integer> starts = new ArrayList<Integer>();
		Matcher m = TOKEN.matcher(line);
		while (m.find()) {
			tokens.add(m.group());
			starts.add(m.start());
		}
		if (tokens.size() < 5 || tokens.get(0).length() < 10 || "-dlcbps".indexOf(tokens.get(0).charAt(0)) < 0) {
			return;
		}
		permissions = tokens.get(0).substring(0, 10);
		type = permissions.charAt(0);
		int i = 1;
		if (NUMBER.matcher(tokens.get(1)).matches()) {
			i++; // link count
		}
		owner = tokens.get(i++);
		group = tokens.get(i++);
		// size: for devices "major, minor"; the toolbox layout has none for folders
		if (i < tokens.size() && NUMBER.matcher(tokens.get(i)).matches() && !DAY.matcher(tokens.get(i)).matches()) {
			String value = tokens.get(i++);
			if (value.endsWith(",")) {
				i++;
			} else {
				size = Long.parseLong(value);
			}
		}
		if (i >= tokens.size()) {
			return;
		}
		Calendar c = Calendar.getInstance();
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		if (DAY.matcher(tokens.get(i)).matches()) {
			String[] day = tokens.get(i++).split("-");
			c.set(Integer.parseInt(day[0]), Integer.parseInt(day[1]) - 1, Integer.parseInt(day[2]), 0, 0);
			if (i < tokens.size() && tokens.get(i).matches("\\d{1,2}:\\d{2}(:\\d{2}(\\.\\d+)?)?")) {
				String[] hm = tokens.get(i++).split(":");
				c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hm[0]));
				c.set(Calendar.MINUTE, Integer.parseInt(hm[1]));
			}
		} else {
			int month = MONTHS.indexOf(tokens.get(i));
			if (month < 0 || month % 3 != 0 || i + 2 >= tokens.size()) {
				return;
			}
			i++;
			int dayOfMonth = Integer.parseInt(tokens.get(i++));
			String yearOrTime = tokens.get(i++);
			if (yearOrTime.indexOf(':') > 0) {
				String[] hm = yearOrTime.split(":");
				c.set(Calendar.MONTH, month / 3);
				c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hm[0]));
				c.set(Calendar.MINUTE, Integer.parseInt(hm[1]));
			} else {
				c.set(Integer.parseInt(yearOrTime), month / 3, dayOfMonth, 0, 0);
			}
		}
		time = c.getTimeInMillis();
		if (i >= tokens.size()) {
			return;
		}
		String name = line.substring(starts.get(i));
		if (type == 'l') {
			int arrow = name.indexOf(" -> ");
			if (arrow >= 0) {
				linkTarget = name.substring(arrow + 4);
				name = name.substring(0, arrow);
			}
		}
		path = name;
		valid = path.length() > 0;
	}

	public boolean isValid() {
		return valid;
	}

	/** A valid entry other than "." and "..". */
	public boolean isSelectable() {
		String name = getName();
		return valid && !".".equals(name) && !"..".equals(name);
	}

	/** The name as ls printed it: a bare name for a folder listing, the path for "ls -d path". */
	public String getPath() {
		return path;
	}

	public String getName() {
		int slash = path.lastIndexOf('/');
		return (slash >= 0 && slash < path.length() - 1) ? path.substring(slash + 1) : path;
	}

	/** A folder, or a link to a folder once setLinkType has told so. */
	public boolean isDirectory() {
		return type == 'd' || (type == 'l' && linkType == 'd');
	}

	public boolean isLink() {
		return type == 'l';
	}

	public long getSize() {
		return size;
	}

	public long getTime() {
		return time;
	}

	/** Mode, owner and group, for example "drwxr-xr-x root root". */
	public String getAttributes() {
		return permissions + " " + owner + " " + group;
	}

	public String getLinkTarget() {
		return linkTarget;
	}

	public void setLinkTarget(String linkTarget) {
		if (linkTarget != null && linkTarget.length() > 0) {
			this.linkTarget = linkTarget;
		}
	}

	/** The type letter of this entry's own line ('d' for a folder, 'l' for a link ...). */
	public char getLinkType() {
		return type;
	}

	public void setLinkType(char linkType) {
		this.linkType = linkType;
	}
}
