package fc.core;

import java.io.File;

import fc.filecomparator.FileEntry;

/**
 * One side of a row of the folder comparison: a file or folder of one side, or a placeholder
 * where only the other side has an entry.
 */
public class CompareItem {

    private final FileEntry entry;
    private final String name;
    private final String path;
    private final boolean nested;
    private final int parentId;
    private final int depth;
    private int id;
    private int childCount;
    private boolean expanded;

    /**
     * @param entry the file, with its path relative to the compared folder
     * @param nested true for an entry of a subfolder that was opened in the comparison
     * @param parentId the id of the folder row it belongs to, -1 at the top
     * @param depth how deep the entry lies below the compared folders
     */
    public CompareItem(FileEntry entry, boolean nested, int parentId, int depth) {
        this.entry = entry;
        this.name = entry != null && entry.getFile() != null ? entry.getFile().getName() : "";
        this.path = entry != null && entry.getFile() != null ? entry.getFile().getAbsolutePath() : "";
        this.nested = nested;
        this.parentId = parentId;
        this.depth = depth;
    }

    /**
     * The ".." row that leads up from the compared folder.
     */
    public CompareItem(String name, String folderPath) {
        this.entry = new FileEntry();
        this.entry.setFileRelativeTo(new File(folderPath, name), folderPath);
        this.name = name;
        this.path = new File(folderPath, name).getAbsolutePath();
        this.nested = false;
        this.parentId = -1;
        this.depth = 0;
    }

    /**
     * @return a placeholder for a row where this side has no entry
     */
    public static CompareItem createPlaceholder() {
        return new CompareItem(null, false, -1, 0);
    }

    public boolean isPlaceholder() {
        return entry == null;
    }

    public boolean isMissing() {
        return isPlaceholder();
    }

    public FileEntry getEntry() {
        return entry;
    }

    public File getFile() {
        return entry != null ? entry.getFile() : null;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getRelativePath() {
        return entry != null ? entry.getRelativePath() : "";
    }

    /**
     * @return the text shown while the entry is being compared
     */
    public String getLabel() {
        String relative = getRelativePath();
        return relative.length() > 0 ? relative : name;
    }

    public boolean isNested() {
        return nested;
    }

    public int getParentId() {
        return parentId;
    }

    public int getDepth() {
        return depth;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getChildCount() {
        return childCount;
    }

    public void setChildCount(int childCount) {
        this.childCount = childCount;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    /**
     * @return true once the entry was compared with its counterpart on the other side
     */
    public boolean isCompared() {
        return entry != null && entry.getMatched() && !entry.getSelected();
    }

    /**
     * @return true when the comparison found both sides the same (FileComparator leaves its
     * result in the entry's "different" flag: true for the same content)
     */
    public boolean isMatched() {
        return entry != null && entry.getMatched() && entry.getDifferent();
    }

    /**
     * @return true when the comparison ran but found no counterpart on the other side
     */
    public boolean isUnsure() {
        return entry != null && entry.getMatched() && entry.getSelected();
    }
}
