/*
 * Android input filter that lets only the digits 0 to 9 into a text field and caps the total
 * length at maxLength. filter computes how much room is left, copies the source only when a
 * character must be dropped or the text must be cut, and returns null to accept the source
 * unchanged. Rejected characters are reported through onRejected.
 */
package org.test.flashtest.editor.hex;

import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

public class DecimalLimitInputFilter implements InputFilter 
{
	private int maxLength = 4;
	private boolean allowAll = false;
	public DecimalLimitInputFilter(int size) {
		maxLength = size;
	}
	
	/**
	 * beginFilter, onRejected and endFilter are empty hooks. They are called at the start, once
	 * for each disallowed character, and at the end of filter.
	 */
	public void beginFilter() {
	}
	
	public void onRejected(char c) {
	}
	
	public void endFilter() {
	}
	
	public boolean isAllowed(char c) {
		return (('0' <= c && c <= '9') || ("".indexOf(c) != -1));
	}
	
	public CharSequence filter(CharSequence src,
            int start,
            int end,
            Spanned dest,
            int dstart,
            int dend)
	{
		beginFilter();
		// Room is the cap minus the text that remains after the replaced span is removed. For
		// example, with maxLength 4, dest "12" and an insertion at position 2, room = 4 - (2 - 0)
		// = 2.
		int room = maxLength - (dest.length()-(dend - dstart));
		// With no room left, returning "" blocks the whole insertion.
		if(room <= 0) {
			return "";
		}
		
		// report rejected characters before the insertion point
        for(int i = 0; i < dstart; i++) {
            char c = dest.charAt(i);
            if(!isAllowed(c)) onRejected(c);
        }
		
		// filter source text using white list
		SpannableStringBuilder modified = null;
		// modiPos tracks the current position inside the copy. It does not advance past a deleted
		// character, because the following characters shift left into its place.
		int modiPos = 0;
		for (int i = start; i < end; i++) {
            char c = src.charAt(i);
            	if(isAllowed(c)) {
                modiPos++;
                continue;
            }
            if(allowAll) {
                modiPos++;
            } else {
                if(modified == null){
                    // The copy is made only at the first rejected character. modiPos is then set
                    // to that character's offset so it can be deleted. For example, pasting "3a45"
                    // with room 2 gives "345".
                    modified = new SpannableStringBuilder(src, start, end);
                    modiPos = i - start;
                }
                modified.delete(modiPos, modiPos+1);
            }
            onRejected(c);
        }
		
		// report rejected characters after the replaced range
        for(int i = dend; i < dest.length(); i++) {
            char c = dest.charAt(i);
            if(!isAllowed(c)) onRejected(c);
        }
        
        // If nothing was removed but the source still exceeds room, a copy is made so it can be
        // cut. Otherwise returning null would accept the whole text.
        if(modified == null && end - start > room)
            modified = new SpannableStringBuilder(src, start, end);
        // Excess characters are cut from the end. In the example, "345" is trimmed to "34" for
        // room 2.
        if(modified != null && modified.length() > room)
            modified.delete(room, modified.length());
        endFilter();
        return modified;
	}// end filter
}
