package org.test.flashtest.browser.sort.comparator;

import java.io.File;
import java.io.Serializable;
import java.util.Comparator;

/**
 * This interface represents comparison methods for sorting files and
 * directories.
 */
public interface FileComparator extends Serializable, Comparator {
}
