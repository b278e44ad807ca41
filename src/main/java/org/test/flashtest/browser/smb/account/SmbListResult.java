/*
 * Carries one folder-listing request and its items between threads. The lister calls setItems,
 * which stores the array and posts result 1, waking any thread blocked in getResult.
 */
package org.test.flashtest.browser.smb.account;

public class SmbListResult extends TimedResult {
    public SmbFileItem folder;
    public SmbFileItem[] items;
    public boolean recursive;
    public boolean includeFiles;
    public boolean includeDirs;
    
    public SmbListResult(SmbFileItem folder, boolean recursive, boolean includeFiles, boolean includeDirs) {
        this.folder = folder;
        this.recursive = recursive;
        this.includeFiles = includeFiles;
        this.includeDirs = includeDirs;
    }

    public void setItems(SmbFileItem[] items) {
        this.items = items;
        setResult(1);
    }

}
