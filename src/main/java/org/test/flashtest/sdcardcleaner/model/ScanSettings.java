/*
 * Scan options with defaults: 100 results, a 10,485,760-byte minimum size, and hidden files,
 * directories and recursion off.
 */
package org.test.flashtest.sdcardcleaner.model;

public class ScanSettings {
    public int maxResults = 100;
    public long minSize = 10 * 1024 * 1024l; // in byte
    public float percent = 100;
    public boolean includeHidden = false;
    public boolean includeDirs = false;
    public boolean recursive = false;
}
