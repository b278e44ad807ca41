/*
 * Holds one listed file with its display flags: selected starts true, different and matched start
 * false, and relativePath is derived from a root path.
 */
package fc.filecomparator;

import java.io.File;

public class FileEntry implements Cloneable {
    private boolean selected = true;
    private boolean different = false;
    private boolean matched = false;
    private File file;
    private String relativePath = "";

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    public boolean getMatched() {
        return this.matched;
    }

    public void setMatched(boolean matched) {
        this.matched = matched;
    }

    public boolean getSelected() {
        return this.selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean getDifferent() {
        return this.different;
    }

    public void setDifferent(boolean different) {
        this.different = different;
    }

    public File getFile() {
        return this.file;
    }

    /**
     * relativePath is the absolute path with the root prefix removed, e.g. root "/sdcard/a" and
     * file "/sdcard/a/x.txt" give "/x.txt". If the absolute path does not start with the root,
     * relativePath keeps its previous value.
     */
    public void setFileRelativeTo(File file, String path) {
        this.file = file;
        String fullPath = this.file.getAbsolutePath();
        if (fullPath.startsWith(path)) {
            if (fullPath.length() == path.length()) {
                this.relativePath = "";
            } else {
                this.relativePath = this.file.getAbsolutePath().substring(path.length());
            }
        }
    }

    /**
     * Sets the fields explicitly on top of clone and gives the copy its own File built from the
     * absolute path.
     */
    public FileEntry copy() throws CloneNotSupportedException {
        FileEntry ret = (FileEntry) super.clone();
        ret.selected = this.selected;
        ret.different = this.different;
        ret.matched = this.matched;
        if (this.file != null) {
            ret.file = new File(this.file.getAbsolutePath());
        }
        return ret;
    }

    public String getRelativePath() {
        return this.relativePath;
    }
}
