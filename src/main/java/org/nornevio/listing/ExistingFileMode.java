package org.nornevio.listing;

/**
 *  Determines how existing files are treated in download or upload tasks.
 *
 *  <br>
 *  <br>
 *  <li>
 *  OVERWRITE - The existing file is deleted and replaced by the new file.
 *  <li>
 *  APPEND - The old file is appended with the new file
 *  <li>
 *  RESUME - If the file is a partial version of the new file then just send
 *  the missing chunk
 */
public class ExistingFileMode {
    public static final ExistingFileMode OVERWRITE = new ExistingFileMode(
            "OVERWRITE");
    public static final ExistingFileMode APPEND = new ExistingFileMode("APPEND");
    public static final ExistingFileMode RESUME = new ExistingFileMode("RESUME");
    private String label;

    /**
     * The constructor is private, so only OVERWRITE, APPEND and RESUME exist.
     */
    private ExistingFileMode(String label) {
	this.label = label;
    }

    /**
     * Two modes are equal when their labels match. A null or non-ExistingFileMode argument gives
     * false.
     */
    public boolean equals(Object o) {
	boolean equals = true;

	if (this != o) {
	    if (!(o instanceof ExistingFileMode)) {
		equals = false;
	    } else {
		ExistingFileMode impl = (ExistingFileMode) o;
		
		if (!impl.label.equals(label)) {
		    equals = false;
		}	
	    }
	}
	return (equals);
    }

    public String toString() {
	return (label);
    }
}
