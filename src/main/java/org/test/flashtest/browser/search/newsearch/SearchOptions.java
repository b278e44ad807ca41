/*
 * Plain holder for search settings, passed from the caller to the search tasks. Every field is
 * public and mutable, and LocalFileSearchTask lowercases keyword in place.
 */
package org.test.flashtest.browser.search.newsearch;

import java.io.File;

public class SearchOptions {
    public String keyword;
    public boolean exactMatch;
    public int fileType = -1;//0(document), 1(image), 2(audio), 3(video)
    /**
     * When true, DBFileSearchTask and FastLocalFileSearchTask ignore rootDir.
     */
    public boolean useDefaultRoot;
    public File rootDir;
    public boolean recursive;
    public MediaSearcher.MatchMode matchMode;
    public MediaSearcher.SortOrder extraFilter;
    public boolean includeFiles;
    public boolean includeFolders;

    /**
     * LocalFileSearchTask treats a value of 0 or less as no bound and applies positive values
     * inclusively.
     */
    public int minSize;
    public int maxSize;

    public SearchOptions(String keyword, boolean exactMatch, int fileType, boolean useDefaultRoot, File rootDir, boolean recursive, MediaSearcher.MatchMode matchMode, MediaSearcher.SortOrder extraFilter, boolean includeFiles, boolean includeFolders, int minSize, int maxSize) {
        this.keyword = keyword;
        this.exactMatch = exactMatch;
        this.fileType = fileType;
        this.useDefaultRoot = useDefaultRoot;
        this.rootDir = rootDir;
        this.recursive = recursive;
        this.matchMode = matchMode;
        this.extraFilter = extraFilter;
        this.includeFiles = includeFiles;
        this.includeFolders = includeFolders;
        this.minSize = minSize;
        this.maxSize = maxSize;
    }
}
