/*
 * Builds a CompositeComparator for a sort type and sorts ImageItem lists in place with it. The
 * create factories pick the chain: an optional directory rule first, then the key rule, then a
 * name tie-break for size and path sorts. The four-argument create forwards with alphaNumericSort
 * false.
 */
package org.test.flashtest.browser.search;

import java.util.Collections;
import java.util.List;

import org.test.flashtest.browser.sort.comparator.DateComparator;
import org.test.flashtest.browser.sort.comparator.DirectoriesFirstComparator;
import org.test.flashtest.browser.sort.comparator.DirectoriesLastComparator;
import org.test.flashtest.browser.sort.comparator.NameComparator;
import org.test.flashtest.browser.sort.comparator.NaturalOrderComparator;
import org.test.flashtest.browser.sort.comparator.PathComparator;
import org.test.flashtest.browser.sort.comparator.SizeComparator;
import org.test.flashtest.settings.ImageItem;

/**
 * Sorts search results with a comparator chain chosen by sort type.
 */
public class SearchSorter {
    /**
     * Set only by the private constructor, and create always passes a non-null chain, so the null
     * check in sort never trips for instances made here.
     */
    private CompositeComparator comparator;

    private SearchSorter(CompositeComparator c) {
        this.comparator = c;
    }

    /**
     * Sorts the caller's list in place. Collections.sort is stable, so items that the chain rates
     * equal keep their prior order.
     */
    public void sort(List<ImageItem> fileList) {
        if (comparator != null) {
            Collections.sort(fileList, comparator);
        }
    }

    public static SearchSorter create(int sortType, boolean isDirectoryFirstSort, boolean isDirectoryLast, boolean distinctHiddenFile) {
        return create(sortType, isDirectoryFirstSort, isDirectoryLast, distinctHiddenFile, false);
    }

    public static SearchSorter create(int sortType, boolean isDirectoryFirstSort, boolean isDirectoryLast, boolean distinctHiddenFile, boolean alphaNumericSort) {
        // Every key comparator gets the inverse of distinctHiddenFile as its ascending flag: true
        // unless that argument is true.
        boolean ascending = distinctHiddenFile ? false : true;
        CompositeComparator cc = new CompositeComparator();

        // A sortType other than 32 to 35 adds no rules. The chain then returns 0 for every pair,
        // and sort leaves the list order unchanged.
        switch (sortType) {
        case 32: //name sort
            // isDirectoryLast counts only when isDirectoryFirstSort is true; the directory rule is
            // then DirectoriesLastComparator instead of DirectoriesFirstComparator.
            if (isDirectoryFirstSort) {
                if (isDirectoryLast) {
                    cc.addRule(new DirectoriesLastComparator());
                    if (alphaNumericSort)
                        cc.addRule(new NaturalOrderComparator(ascending));
                    else
                        cc.addRule(new NameComparator(ascending));
                } else {
                    cc.addRule(new DirectoriesFirstComparator());
                    if (alphaNumericSort)
                        cc.addRule(new NaturalOrderComparator(ascending));
                    else
                        cc.addRule(new NameComparator(ascending));
                }
            } else {
                // alphaNumericSort picks NaturalOrderComparator over NameComparator, and only the
                // name sort reads it.
                if (alphaNumericSort)
                    cc.addRule(new NaturalOrderComparator(ascending));
                else
                    cc.addRule(new NameComparator(ascending));
            }
            break;
        // Date sort has no name tie-break, so items with equal dates keep their input order.
        case 33: //date sort
            if (isDirectoryFirstSort) {
                if (isDirectoryLast) {
                    cc.addRule(new DirectoriesLastComparator());
                    cc.addRule(new DateComparator(ascending));
                } else {
                    cc.addRule(new DirectoriesFirstComparator());
                    cc.addRule(new DateComparator(ascending));
                }
            } else {
                cc.addRule(new DateComparator(ascending));
            }
            break;
        case 34: //size sort
            if (isDirectoryFirstSort) {
                if (isDirectoryLast) {
                    cc.addRule(new DirectoriesLastComparator());
                    cc.addRule(new SizeComparator(ascending));
                    cc.addRule(new NameComparator(ascending));
                } else {
                    cc.addRule(new DirectoriesFirstComparator());
                    cc.addRule(new SizeComparator(ascending));
                    cc.addRule(new NameComparator(ascending));
                }
            }
            cc.addRule(new SizeComparator(ascending));
            cc.addRule(new NameComparator(ascending));
            break;

        // PathComparator takes no direction flag; only the name tie-break follows ascending.
        case  35: //path sort
            if (isDirectoryFirstSort) {
                if (isDirectoryLast) {
                    cc.addRule(new DirectoriesLastComparator());
                    cc.addRule(new PathComparator());
                    cc.addRule(new NameComparator(ascending));
                } else {
                    cc.addRule(new DirectoriesFirstComparator());
                    cc.addRule(new PathComparator());
                    cc.addRule(new NameComparator(ascending));
                }
            } else {
                cc.addRule(new PathComparator());
                cc.addRule(new NameComparator(ascending));
            }
            break;
        }
        return new SearchSorter(cc);
    }
}
