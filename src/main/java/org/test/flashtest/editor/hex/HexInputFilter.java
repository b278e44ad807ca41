/*
 * Android input filter that keeps only hexadecimal digits, in either case. No length limit
 * applies. filter returns null when every source character passes, or a copy with the rejected
 * characters removed. Each rejected character, and any disallowed character already in the field,
 * is passed to onRejected.
 */
package org.test.flashtest.editor.hex;

import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

public class HexInputFilter implements InputFilter 
{
	private boolean allowAll = false;
	public HexInputFilter() {
	}
	
	/**
	 * beginFilter, onRejected and endFilter are hooks with empty bodies, called around and during
	 * filtering.
	 */
	public void beginFilter() {
	}
	
	public void onRejected(char c) {
	}
	
	public void endFilter() {
	}
	
	public boolean isAllowed(char c) {
		return ((('0' <= c && c <= '9') || ('a' <= c  && c <= 'f') || ('A' <= c && c <= 'F') || ("".indexOf(c) != -1)));
	}
	
	public CharSequence filter(CharSequence src,
            int start,
            int end,
            Spanned dest,
            int dstart,
            int dend)
	{
		beginFilter();
		
		// report rejected characters before the insertion point
        for(int i = 0; i < dstart; i++) {
            char c = dest.charAt(i);
            if(!isAllowed(c)) onRejected(c);
        }
		
		// filter source text using white list
		SpannableStringBuilder modified = null;
		// modiPos is the write position in the copy. After a deletion it stays put, because later
		// characters move left. For example, typing "1g2" yields "12".
		int modiPos = 0;
		for (int i = start; i < end; i++) {
            char c = src.charAt(i);
            if(isAllowed(c)) {
                modiPos++;
                continue;
            }
            // When allowAll is true, a rejected character is kept in place but is still reported
            // to onRejected.
            if(allowAll) {
                modiPos++;
            } else {
                if(modified == null){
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
        
        endFilter();
        // Returning null keeps the source text exactly as typed, which happens when no character
        // was rejected.
        return modified;
	}// end filter
}
