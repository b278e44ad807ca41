/*
 * Common type for every link in the chain, fixing the compared type to SmbFileItem.
 */
package org.test.flashtest.browser.smb.sort.comparator;

import java.util.Comparator;

import org.test.flashtest.browser.smb.account.SmbFileItem;

public interface FileComparator extends Comparator<SmbFileItem>
{

}
