package org.test.flashtest.browser.sort.comparator;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.Collator;

/**
 * Sorts files by name in natural order, so that file9 comes before file10.
 */
public class NaturalOrderComparator extends BaseFileComparator {
    /**
     * Collator is not serializable, so it is rebuilt after reading.
     */
    private transient Collator collator;

    @Override
    public int compare(Object object1, Object object2) {
        return compareFiles((File)object1, (File)object2);
    }

    public NaturalOrderComparator() {
        super();
        initCollator();
    }
    public NaturalOrderComparator(boolean ascending) {
        super(ascending);
        initCollator();
    }

    private void initCollator() {
        // Uses the collation rules of the default locale.
        this.collator = Collator.getInstance();
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }
    /**
     * Without this the collator would stay null after deserialization, and compareNatural would
     * fall back to comparing character by character.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        initCollator();
    }


    public int compareFiles(File filename1, File filename2) {
        if (!this.ascending) {
            File temporary = filename2;
            filename2 = filename1;
            filename1 = temporary;
        }
        // The names are passed in swapped order, so with ascending set larger names and numbers
        // come first. Both names are already lower-case, so case matching is off.
        return compareNatural(getLowerName(filename2), getLowerName(filename1), false, this.collator);
    }

    /**
     * Compares two strings in natural order: digit sequences are compared by
     * their numeric value, other parts with the collator if one is given,
     * else character by character.
     *
     * @param string1
     * @param string2
     * @return int , negative for s1<s2, 0 for s1==s2 and positive for s1>s2
     */
    private static int compareNatural(String string1, String string2, boolean matchCaseSensitive, Collator collator) {
        int index2 = 0;
        int length1 = string1.length();
        int length2 = string2.length();
        int index1 = 0;
        int difference;
        // Each pass consumes one digit run, or a run of non-digits, from both strings.
        while (index1 != length1 || index2 != length2) { // -- compare all aligned characters --
            // When one string is a prefix of the other, the shorter one sorts first.
            if (index1 == length1) {
                // End reached of s1
                return -1;
            }
            if (index2 == length2) { // End reached of s2
                return 1;
            }
            char char1 = string1.charAt(index1);
            char char2 = string2.charAt(index2);
            boolean digit1 = Character.isDigit(char1);
            boolean digit2 = Character.isDigit(char2);
            int next1;
            int next2;
            if (digit1 && digit2) { // skip leading zeros, but keep them in mind
                int leadingZeros1 = 0;
                while (char1 == '0') {
                    ++leadingZeros1;
                    if (++index1 == length1) // also end reached
                        break;
                    char1 = string1.charAt(index1);
                }
                int leadingZeros2 = 0;
                while (char2 == '0') {
                    ++leadingZeros2;
                    if (++index2 == length2) // also end reached
                        break;
                    char2 = string2.charAt(index2);
                }
                boolean endReached1 = index1 == length1 || !Character.isDigit(char1);
                boolean endReached2 = index2 == length2 || !Character.isDigit(char2);
                // Runs made only of zeros compare equal. The indexes already point past the zeros,
                // so the loop continues from there.
                if (endReached1 && endReached2) // both sequences were only zeros
                    continue;
                if (endReached1 && !endReached2)
                    return -1;
                if (endReached2)
                    return 1;

                // compare digit by digit; the longer sequence is the larger number
                difference = 0;
                for (;;) {
                    if (difference == 0)
                        difference = char1 - char2;
                    next1 = index1 + 1;
                    next2 = index2 + 1;
                    if (next1 == length1 && next2 == length2)
                        return (difference != 0) ? difference : leadingZeros1 - leadingZeros2;
                    if (next1 == length1) { // End reached of s1
                        if (difference == 0)
                            return -1;
                        if (Character.isDigit(string2.charAt(next2)))
                            difference = -1;
                        return difference;
                    }
                    if (next2 == length2) { // End reached of s2
                        if (difference == 0)
                            return 1;
                        if (Character.isDigit(string1.charAt(next1)))
                            difference = 1;
                        return difference;
                    }
                    char1 = string1.charAt(next1);
                    char2 = string2.charAt(next2);
                    boolean moreDigits1 = Character.isDigit(char1);
                    boolean moreDigits2 = Character.isDigit(char2);
                    if (!moreDigits1 && !moreDigits2) {
                        // Equal values followed by non-digits fall through to the next run.
                        // Leading zeros are then ignored.
                        if (difference == 0)
                            break;
                        return difference;
                    }
                    // s2's digit run continues after s1's has ended, so s2's number is longer and
                    // larger.
                    if (!moreDigits1) // 2<10
                        return -1;
                    if (!moreDigits2)
                        return 1;
                    index2 = next2;
                    index1 = next1;
                }
            } else if (collator == null) {
                // compare character by character
                next2 = index2;
                next1 = index1;
                boolean moreDigits1;
                boolean moreDigits2;
                // Compares characters until either string reaches a digit. After that, the outer
                // loop takes the next run.
                do {
                    if (char1 != char2) {
                        // Not the same char
                        if (matchCaseSensitive)
                            return char1 - char2;
                        char upperCaseChar1 = Character.toUpperCase(char1);
                        char upperCaseChar2 = Character.toUpperCase(char2);
                        if (upperCaseChar1 != upperCaseChar2) { // Not the same char
                            // Also checking the lower-case forms catches characters whose
                            // upper-case forms differ but whose lower-case forms match, as
                            // String.equalsIgnoreCase does.
                            upperCaseChar1 = Character.toLowerCase(upperCaseChar1);
                            upperCaseChar2 = Character.toLowerCase(upperCaseChar2);
                            if (upperCaseChar1 != upperCaseChar2) // Not the same char
                                return upperCaseChar1 - upperCaseChar2;
                        }
                    }
                    ++next1;
                    ++next2;
                    if (next1 == length1 && next2 == length2) // End reached of both strings
                        return 0;
                    if (next1 == length1) // End reached of s1
                        return -1;
                    if (next2 == length2) // End reached of s2
                        return 1;
                    char1 = string1.charAt(next1);
                    char2 = string2.charAt(next2);
                    moreDigits1 = Character.isDigit(char1);
                    moreDigits2 = Character.isDigit(char2);
                } while (!moreDigits1 && !moreDigits2);
            } else {
                // compare the parts up to the next digit with the collator
                next1 = index1;
                // Each run takes at least the current character, even a digit facing a non-digit,
                // so the outer loop always advances.
                while (++next1 < length1 && !Character.isDigit(string1.charAt(next1)))
                    ;
                next2 = index2;
                while (++next2 < length2 && !Character.isDigit(string2.charAt(next2)))
                    ;
                difference = collator.compare(string1.substring(index1, next1), string2.substring(index2, next2));
                if (difference != 0)
                    return difference;
            }
            index2 = next2;
            index1 = next1;
        }
        
        // Both strings ended together with every run equal.
        return 0;
    }
}
