package org.test.flashtest.browser.root.sort;

import java.text.Collator;

import org.test.flashtest.browser.root.model.FileItem;

/**
 * The name natural type comparator.
 *
 */
public class NaturalNameComparator extends BaseComparator {

	private Collator collator;

	public NaturalNameComparator() {
		initCollator();
	}

	public NaturalNameComparator(boolean reversed) {
		super(reversed);
		initCollator();
	}

	private void initCollator(){
		// Default-locale collator, used run by run for non-digit text.
		collator = Collator.getInstance();
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
	 */

	public int compare(FileItem item1, FileItem item2) {
		if (!reversed) {
			final FileItem temp = item1;
			item1 = item2;
			item2 = temp;
		}
		// With false, the swap makes this ascending; true gives descending.
		return compareNatural(item2.getName(), item1.getName(), false, collator);
	}
	
	/**
	 * Compare two strings using natural sort order. Runs of digits are
	 * compared by numeric value (leading zeros only decide between otherwise
	 * equal numbers), other runs are compared with the collator, or character
	 * by character when no collator is given.
	 * 
	 * @param str1
	 *            the first string to compare
	 * @param str2
	 *            the second string to compare
	 * @param caseSensitive
	 *            true if the comparison should be case sensitive, or false if
	 *            the comparison should be case insensitive
	 * @param collator
	 *            java.text.Collator for locale-sensitive comparisons of text
	 *            substrings
	 * @return a negative value if str1 < str2, a positive value if str1 > str2, or 0 if str1 = str2
	 */
	private static int compareNatural(
		    final String str1,
		    final String str2,
		    final boolean caseSensitive,
		    final java.text.Collator collator) {
		  int i1 = 0;
		  final int len1 = str1.length();
		  int i2 = 0;
		  final int len2 = str2.length(); 
		  int result;
		  
		  // Each pass consumes one digit run or one non-digit run from both strings.
		  while (i1 != len1 || i2 != len2) {
		    // A string that runs out first sorts first.
		    if (i1 == len1) return - 1;
		    if (i2 == len2) return 1;
		    char c1 = str1.charAt(i1);
		    char c2 = str2.charAt(i2);
		    final boolean digit1 = Character.isDigit(c1);
		    final boolean digit2 = Character.isDigit(c2);
		    int next1;
		    int next2;
		    if (digit1 && digit2) {
		      // skip and count leading zeros
		      int leadingZeros1 = 0;
		      // Zeros are skipped and counted; they matter only when the numbers are otherwise
		      // equal, e.g. "a01" sorts after "a1".
		      for (; c1 == '0'; c1 = str1.charAt(i1)) {
		        leadingZeros1++;
		        if (++i1 == len1) break;
		      }
		      int leadingZeros2 = 0;
		      for (; c2 == '0'; c2 = str2.charAt(i2)) {
		        leadingZeros2++;
		        if (++i2 == len2) break;
		      }              
		      boolean noDigits1 = i1 == len1 || !Character.isDigit(c1);
		      boolean noDigits2 = i2 == len2 || !Character.isDigit(c2);
		      // Both runs held only zeros, so they are equal; comparison continues after them.
		      if (noDigits1 && noDigits2) continue;
		      if (noDigits1 && !noDigits2) return -1;
		      if (noDigits2) return 1;
		      result = 0;
		      while (true) {
		        // result keeps the first differing digit, but a longer run still wins, e.g.
		        // "file2" vs "file10": '2'-'1' is 1, yet "file2" ends while "file10" has another
		        // digit, so -1 is returned.
		        if (result == 0) result = c1 - c2;
		        next1 = i1 + 1;
		        next2 = i2 + 1;
		        if (next1 == len1 && next2 == len2) return (result != 0) ? result : leadingZeros1 - leadingZeros2;
		        if (next1 == len1) {
		          if (result == 0) return -1;
		          if (Character.isDigit(str2.charAt(next2))) result = -1;
		          return result;
		        }
		        if (next2 == len2) {
		          if (result == 0) return 1;
		          if (Character.isDigit(str1.charAt(next1))) result = 1;
		          return result;
		        }
		        c1 = str1.charAt(next1);
		        c2 = str2.charAt(next2);
		        final boolean nextDigits1 = Character.isDigit(c1);
		        final boolean nextDigits2 = Character.isDigit(c2);
		        // Runs of equal length are decided by their first differing digit; equal runs fall
		        // through to the next text run.
		        if (!nextDigits1 && !nextDigits2) {
		          if (result == 0) break;
		          return result;
		        }
		        if (!nextDigits1) return - 1;
		        if (!nextDigits2) return 1;
		        i1 = next1;
		        i2 = next2;
		      }
		    } else if (collator == null) {
		      next1 = i1;
		      next2 = i2;
		      boolean nextDigits1;
		      boolean nextDigits2;
		      do {
		        // Case-insensitive mode compares upper-case then lower-case forms, as
		        // String.compareToIgnoreCase does.
		        if (c1 != c2) {
		          if (caseSensitive) return c1 - c2;
		          final char upperCaseC1 = Character.toUpperCase(c1);
		          final char upperCaseC2 = Character.toUpperCase(c2);
		          if (upperCaseC1 != upperCaseC2) {
		            final char lowerCaseC1 = Character.toLowerCase(upperCaseC1);
		            final char lowerCaseC2 = Character.toLowerCase(upperCaseC2);
		            if (lowerCaseC1 != lowerCaseC2) return lowerCaseC1 - lowerCaseC2;
		          }
		        }
		        next1++;
		        next2++;
		        if (next1 == len1 && next2 == len2) return 0;
		        if (next1 == len1) return - 1;
		        if (next2 == len2) return 1;
		        c1 = str1.charAt(next1);
		        c2 = str2.charAt(next2);
		        nextDigits1 = Character.isDigit(c1);
		        nextDigits2 = Character.isDigit(c2);
		      } while (!nextDigits1 && !nextDigits2);
		    } else {
		      // The text run extends to the next digit; if only one side started on a digit, that
		      // digit joins the run and the collator decides.
		      next1 = i1;
		      while (++next1 < len1 && !Character.isDigit(str1.charAt(next1))) {
		      }

		      next2 = i2;
		      while (++next2 < len2 && !Character.isDigit(str2.charAt(next2))) {
		      }
		      
		      // Case is left to the collator's strength; caseSensitive does not apply here.
		      result = collator.compare(str1.substring(i1, next1), str2.substring(i2, next2));
		      if (result != 0) return result;
		    }
		    i1 = next1;
		    i2 = next2;
		  }
		  return 0;
		}
}
