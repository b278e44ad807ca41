/*
 * Orders item paths so that runs of digits compare by numeric value, while the text between them
 * compares through a Collator. compareNatural applies the direction flag first. The static routine
 * then walks both paths run by run and returns at the first difference.
 */
package org.test.flashtest.browser.smb.sort.comparator;

import java.text.Collator;

import org.test.flashtest.browser.smb.account.SmbFileItem;

public class NaturalOrderComparator extends BaseComparator
{
	/**
	 * Each constructor sets this from the default locale, so compareNatural always takes the
	 * collator branch below.
	 */
	private Collator collator;

	public NaturalOrderComparator()
	{
		super();
		initCollator();
	}

	public NaturalOrderComparator(boolean ascending)
	{
		super(ascending);
		initCollator();
	}

	private void initCollator()
	{
		collator = Collator.getInstance();
	}

	@Override
	public int compare(SmbFileItem o1, SmbFileItem o2)
	{
		return compareNatural(o1, o2);
	}

	public int compareNatural(SmbFileItem i1, SmbFileItem i2)
	{
		// With ascending true the second path is compared against the first, giving reverse order;
		// false swaps the operands back.
		if (!ascending)
		{
			SmbFileItem tmp = i1;
			i1 = i2;
			i2 = tmp;
		}

		return compareNaturalStrings(i2.path, i1.path, false, collator);
	}

	private static int compareNaturalStrings(String a, String b,
                boolean ignoreCase, Collator collator)
	{

		int aLength = a.length();
		int bLength = b.length();

		int aIndex = 0;
		int bIndex = 0;

		while ((aIndex != aLength) || (bIndex != bLength))
		{

			// The string that runs out first is the smaller one, so a prefix sorts before the
			// longer path.
			if (aIndex == aLength)
			{
				return -1;
			}

			if (bIndex == bLength)
			{
				return 1;
			}

			char aChar = a.charAt(aIndex);
			char bChar = b.charAt(bIndex);

			boolean isADigit = Character.isDigit(aChar);
			boolean isBDigit = Character.isDigit(bChar);

			if (isADigit && isBDigit)
			{

				// Leading zeros are skipped and counted; the counts decide only when equal numbers
				// end both strings, so a01 sorts after a1.
				int aLeadingZeros = 0;
				while (aChar == '0')
				{
					aLeadingZeros++;
					if (++aIndex == aLength)
					{
						break;
					}
					aChar = a.charAt(aIndex);
				}

				int bLeadingZeros = 0;
				while (bChar == '0')
				{
					bLeadingZeros++;
					if (++bIndex == bLength)
					{
						break;
					}
					bChar = b.charAt(bIndex);
				}

				boolean aStopped = (aIndex == aLength)
						|| !Character.isDigit(aChar);
				boolean bStopped = (bIndex == bLength)
						|| !Character.isDigit(bChar);

				if (aStopped && bStopped)
				{
					continue; // both runs were only zeros
				}
				else if (aStopped)
				{
					return -1; // the shorter number comes first
				}
				else if (bStopped)
				{
					return 1; // the shorter number comes first
				}

				// result keeps the first differing digit, but the number with more digits still
				// wins. For file9 against file10, result is 8 from 9 minus 1; then a ends while b
				// has another digit, so -1 puts file9 first.
				int result = 0;

				while (true)
				{

					if (result == 0)
					{
						result = (aChar - bChar);
					}

					aIndex++;
					bIndex++;

					if ((aIndex == aLength) && (bIndex == bLength))
					{
						// the same number of digits
						return (result == 0) ? (aLeadingZeros - bLeadingZeros) : result;
					}
					else if (aIndex == aLength)
					{
						return (result == 0) ? -1 : ((Character
								.isDigit(b.charAt(bIndex))) ? -1 : result);
					}
					else if (bIndex == bLength)
					{
						return (result == 0) ? 1 : ((Character
								.isDigit(a.charAt(aIndex))) ? 1 : result);
					}

					aChar = a.charAt(aIndex);
					bChar = b.charAt(bIndex);

					aStopped = !Character.isDigit(aChar);
					bStopped = !Character.isDigit(bChar);

					if (aStopped && bStopped)
					{
						if (result != 0)
						{
							return result;
						}
						break; // equal numbers: go on with the rest
					}
					else if (aStopped)
					{
						return -1; // fewer digits comes first
					}
					else if (bStopped)
					{
						return 1; // fewer digits comes first
					}
				}
			}
			else
			{

				if (collator == null)
				{

					// Fallback used when the collator is null: chars are compared one at a time,
					// and the loop hands back to the outer loop at the first digit on either side.
					do
					{
						if (aChar != bChar)
						{
							// With ignoreCase set, any differing chars return their raw
							// difference; otherwise chars that differ only in case are passed over
							// after folding to upper and then lower case.
							if (ignoreCase)
							{
								return aChar - bChar;
							}

							char aCharUpper = Character.toUpperCase(aChar);
							char bCharUpper = Character.toUpperCase(bChar);

							if (aCharUpper != bCharUpper)
							{

								char aCharLower = Character.toLowerCase(aCharUpper);
								char bCharLower = Character.toLowerCase(bCharUpper);

								if (aCharLower != bCharLower)
								{

									return aCharLower - bCharLower;
								}
							}
						}

						aIndex++;
						bIndex++;

						if ((aIndex == aLength) && (bIndex == bLength))
						{
							return 0;
						}
						else if (aIndex == aLength)
						{
							return -1;
						}
						else if (bIndex == bLength)
						{
							return 1;
						}

						aChar = a.charAt(aIndex);
						bChar = b.charAt(bIndex);

						isADigit = Character.isDigit(aChar);
						isBDigit = Character.isDigit(bChar);

					}
					while (!isADigit && !isBDigit);
				}
				else
				{

					// straightforward comparison
					// advance to the number
					int aStartIndex = aIndex;
					// The pre-increment always takes the current char, even a digit, so each side
					// advances by at least one char; equal runs resume the outer loop at the next
					// digit.
					while (++aIndex < aLength
							&& !Character.isDigit(a.charAt(aIndex)))
						;

					int bStartIndex = bIndex;
					while (++bIndex < bLength
							&& !Character.isDigit(b.charAt(bIndex)))
						;

					int result = collator.compare(
							a.substring(aStartIndex, aIndex),
							b.substring(bStartIndex, bIndex));

					if (result != 0)
					{
						return result;
					}
				}
			}
		}

		return 0;
	}
}
