/*
 * Android input filter that lets only hexadecimal digits (0-9, a-f, A-F) into a field and holds
 * the total length to maxLength. filter first computes the room left after the replaced span is
 * removed and rejects everything once no room remains. It then removes non-hex characters from a
 * copy of the source and cuts the copy to the room. The hooks beginFilter, onRejected and
 * endFilter have empty bodies.
 */
package org.test.flashtest.editor.hex;

import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

public class HexLimitInputFilter implements InputFilter 
{
	private int maxLength = 4;
	private boolean allowAll = false;
	public HexLimitInputFilter(int size) {
		maxLength = size;
	}
	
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
		// The replaced span (dend - dstart) counts as freed space. For example, with maxLength 4
		// and dest "ABCD" where two characters are selected, room = 4 - (4 - 2) = 2.
		int room = maxLength - (dest.length()-(dend - dstart));
		// At zero or less room, returning "" drops the whole insertion.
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
                    // The source is copied once, at the first non-hex character. modiPos jumps to
                    // that character's offset so delete removes exactly that character.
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
        
        // A fully valid source that is too long still needs a copy so it can be cut. For example,
        // pasting "fF00" with room 1 gives "f".
        if(modified == null && end - start > room)
            modified = new SpannableStringBuilder(src, start, end);
        // Cutting keeps the first room characters and drops the rest, so the field never grows
        // past maxLength.
        if(modified != null && modified.length() > room)
            modified.delete(room, modified.length());
        endFilter();
        return modified;
	}// end filter
}
