package fc.core;

/**
 * The rules by which two files of the same name count as the same.
 */
public class CompareOptions {
    /** sizes must be equal */
    public boolean compareSize = true;
    /** contents must be equal (left to FileComparator); when false, the rules above decide alone */
    public boolean compareContent = true;
}
