/*
 * Trash item whose target path is a dot-prefixed name in a hidden ".HiddenCabinet" folder under a
 * given directory, built from a timestamp and the encoded source name. Child items instead take a
 * dot-prefixed encoded name under their parent.
 */
package pelmelix.data;

import java.io.File;
import java.util.Date;

import trashcan.crypto.CipherProvider;
import trashcan.model.TrashItemBase;

public class HiddenCabinetFile extends TrashItemBase {
    
    public HiddenCabinetFile(File file, String trashFileDir) {
        super(file);
        initPath(trashFileDir);
    }

    public HiddenCabinetFile(File file, HiddenCabinetFile parent) {
        super(file, parent, "." + CipherProvider.getInstance().encodeName(file.getName()));
    }
    
    private void initPath(String trashFileDir) {
        // Example: dir "/t", timestamp 1000 and encoded name "x" give "/t/.HiddenCabinet/.1000-x".
        this.targetPath = trashFileDir
                + "/.HiddenCabinet"
                + "/." + getTimestamp() + "-" + CipherProvider.getInstance().encodeName(sourceFile.getName());
    }
    
    private static long fixedTimestamp = -1;
    
    private long getTimestamp() {
        // -1 means no fixed value, so the current time in milliseconds is used.
        if (fixedTimestamp == -1) {
            return (new Date()).getTime();
        } 
        return fixedTimestamp;
    }
}
