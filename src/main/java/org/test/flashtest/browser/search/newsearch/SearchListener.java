/*
 * Receives running match counts, then the final result list, which tasks clear afterwards.
 */
package org.test.flashtest.browser.search.newsearch;

import java.util.ArrayList;

import org.test.flashtest.settings.ImageItem;

public interface SearchListener {
    public void onProgress(int resultCount);
    public void onResults(ArrayList<ImageItem> results);
}
