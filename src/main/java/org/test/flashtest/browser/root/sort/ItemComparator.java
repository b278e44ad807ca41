package org.test.flashtest.browser.root.sort;

import java.util.Comparator;

import org.test.flashtest.browser.root.model.FileItem;

/**
 * Interface for comparator.
 */
public interface ItemComparator extends Comparator<FileItem> {

}
