package org.nornevio.listing;

/**
 * Type-safe enumeration for the two file transfer types
 */
public class TransferDirection {

    /** Upload the local path to the remote FTP server */
    public final static TransferDirection UPLOAD = new TransferDirection("Upload");

    /** Download the remote path from the FTP server */

    public final static TransferDirection DOWNLOAD = new TransferDirection("Download");

    /** Name of this particular type */
    private String name;

    /**
     * Constructor
     *
     * @param name name of this type as string
     */
    private TransferDirection (String name) {
        // The constructor is private, so UPLOAD and DOWNLOAD are the only instances and can be
        // compared with ==.
        this.name = name;
    }

    /**
     * Returns the display name, "Upload" or "Download".
     */
    public String toString () {
        return name;
    }
}
