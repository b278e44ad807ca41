package fc.core;

import java.io.File;
import java.util.List;

import fc.filecomparator.FileEntry;

/**
 * First pass of a folder comparison: pairs the two sides' files by relative path and settles the
 * pairs that the comparison rules decide without reading contents. Pairs left open (folders, and
 * files whose contents must be read) go on to FileComparator.
 */
public class ComparisonEngine {
    private final List<CompareItem> leftItems;
    private final List<CompareItem> rightItems;
    private final CompareOptions options;
    private final DisplaySettings displaySettings;

    public ComparisonEngine(List<CompareItem> leftItems, List<CompareItem> rightItems, CompareOptions options, DisplaySettings displaySettings) {
        this.leftItems = leftItems;
        this.rightItems = rightItems;
        this.options = options != null ? options : new CompareOptions();
        this.displaySettings = displaySettings != null ? displaySettings : new DisplaySettings();
    }

    public void compare() {
        for (CompareItem left : leftItems) {
            CompareItem right = findCounterpart(left);
            if (right == null) {
                continue;
            }
            File l = left.getFile();
            File r = right.getFile();
            if (l == null || r == null || !l.isFile() || !r.isFile()) {
                continue;
            }
            if (options.compareSize && l.length() != r.length()) {
                settle(left, right, false);
            } else if (!options.compareContent) {
                settle(left, right, true);
            }
        }
    }

    private CompareItem findCounterpart(CompareItem item) {
        String path = item.getRelativePath();
        for (CompareItem other : rightItems) {
            String otherPath = other.getRelativePath();
            if (displaySettings.caseSensitive ? path.equals(otherPath) : path.equalsIgnoreCase(otherPath)) {
                return other;
            }
        }
        return null;
    }

    /**
     * Leaves the result in the entries as FileComparator does: "different" holds true for the
     * same file.
     */
    private static void settle(CompareItem left, CompareItem right, boolean same) {
        for (FileEntry entry : new FileEntry[]{left.getEntry(), right.getEntry()}) {
            entry.setSelected(false);
            entry.setDifferent(same);
            entry.setMatched(true);
        }
    }
}
