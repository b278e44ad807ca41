/*
 * Lets a caller read the list a search task collected, with entries of type T.
 */
package org.test.flashtest.browser.search.newsearch.task;

import java.util.ArrayList;

public interface ResultProvider<T> {
    ArrayList<T> getResults();
}
