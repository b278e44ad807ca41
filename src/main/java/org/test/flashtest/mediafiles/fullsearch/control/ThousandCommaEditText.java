/*
 * An EditText that rewrites its own text after every edit, grouping the integer part into threes
 * with commas and keeping anything after the first dot. getIntValue reverses the grouping by
 * stripping commas and parsing an int, falling back to 0.
 */
package org.test.flashtest.mediafiles.fullsearch.control;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

import java.util.StringTokenizer;

import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.StringUtils;

public class ThousandCommaEditText extends AppCompatEditText {

    public ThousandCommaEditText(Context context) {
        super(context);
        initTextWatcher(context);
    }

    public ThousandCommaEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTextWatcher(context);
    }

    public ThousandCommaEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initTextWatcher(context);
    }

    private void initTextWatcher(Context context) {
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override

            public void afterTextChanged(Editable editable) {
                try {
                    // setText below would fire afterTextChanged again, so the watcher detaches
                    // itself first. It is re-attached at the end and in the catch, so it stays
                    // attached even if formatting throws.
                    ThousandCommaEditText.this.removeTextChangedListener(this);
                    String v = getText().toString();

                    if(v != null && !v.equals("")) {
                        // This replaces the whole text, so ".5" becomes "0." and the typed digits
                        // are dropped.
                        if(v.startsWith(".")){
                            setText("0.");
                        }
                        // A leading zero not followed by a dot clears the field: "0" and "05" both
                        // become "".
                        if(v.startsWith("0") && !v.startsWith("0.")){
                            setText("");
                        }

                        // Old commas are removed first so they are not counted as digits when
                        // regrouping; for example, "1,2345" becomes "12345" and then "12,345".
                        String str = getText().toString().replaceAll(",","");
                        if(!str.equals(""))
                            setText(formatWithCommas(str));
                        // The text was replaced, so the cursor is put back at the end.
                        setSelection(getText().toString().length());
                    }
                    ThousandCommaEditText.this.addTextChangedListener(this);
                } catch (Exception ex) {
                    ErrorLogger.logException(ex);
                    ThousandCommaEditText.this.addTextChangedListener(this);
                }
            }

            // Walks the integer part from right to left, adding a comma before every fourth digit.
            // For example, "1234567.89" splits into "1234567" and "89", giving "1,234,567.89".
            private String formatWithCommas(String value){
                String str = value;
                String decimal = "";

                StringTokenizer tk = new StringTokenizer(value, ".");
                int count = tk.countTokens();
                // With only one token, a trailing dot stays inside str. For "1234.", the check
                // below keeps the "." and the result is "1,234.". For "1.2.3", only "1" and "2"
                // are used, giving "1.2".
                if(count > 1){
                    str = tk.nextToken();
                    decimal = tk.nextToken();
                }
                int lastDigit = str.length()-1;
                String result = "";
                if(str.charAt(str.length()-1) == '.'){
                    result = ".";
                    lastDigit--;
                }

                int counter = 0;
                for(int i = lastDigit; i >= 0; i--) {
                    if(counter == 3) {
                        result = "," + result;
                        counter = 0;
                    }
                    result = str.charAt(i) + result;
                    counter++;
                }

                if(decimal.length() > 0)
                    result = result + "." + decimal;

                return result;
            }
        });
    }

    /**
     * Strips commas and trims before parsing. Empty text, decimals such as "1,234.5", and values
     * outside the int range all fail to parse and return 0.
     */
    public int getIntValue() {
        String s = getText().toString().trim();

        if (s.contains(",")) {
            s = s.replace(",", "");
        }
        if (StringUtils.isNotEmpty(s)) {
            try {
                return Integer.parseInt(s);
            } catch (NumberFormatException e) {
                ErrorLogger.logException(e);
            }
        }
        return 0;
    }
}
