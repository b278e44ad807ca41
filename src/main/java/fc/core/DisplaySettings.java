package fc.core;

/**
 * How the two sides' names are lined up for display.
 */
public class DisplaySettings {
    /** "A.txt" and "a.txt" stand in one row only when this is false */
    public boolean caseSensitive = false;
}
