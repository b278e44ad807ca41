/*
 * Trash item whose target path is exactly the given file's absolute path.
 */
package pelmelix.data;

import java.io.File;

import trashcan.model.TrashItemBase;

public class RelocatedFile extends TrashItemBase {

    public RelocatedFile(File file, File toDir) {
        super(file);
        this.targetPath = toDir.getAbsolutePath();
    }
}
