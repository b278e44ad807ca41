/*
 * Shows the bytes at one file offset as hex, decimal or text, read as 1, 2 or 4 bytes in big- or
 * little-endian order, and writes an edited value back through the hex editor activity. Any radio
 * change runs applyInputFilter, which limits what the input field accepts and rereads the value
 * via showValueAt; the read helpers also record the raw bytes in lastBytes and lastLength.
 * saveValue parses the field with the matching parse method, compares the result with those
 * recorded bytes and skips writeBytes when they are identical, so a save relies on the last read
 * having been at the current offset.
 */
package org.test.flashtest.editor.hex.ui;

import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import org.dalvero.zippertools.R;
import org.test.flashtest.customview.roundcorner.RoundCornerDialog;
import org.test.flashtest.editor.hex.DecimalLimitInputFilter;
import org.test.flashtest.editor.hex.HexEditorActivity;
import org.test.flashtest.editor.hex.HexLimitInputFilter;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.ToastUtil;

public class HexInputEditDialog extends RoundCornerDialog implements View.OnClickListener {
    /**
     * Supplies readBytes, writeBytes and getFileLength; every read and write in the dialog goes
     * through it.
     */
    private HexEditorActivity activity;

    private TextView offsetLabel;
    private TextView offsetValue;
    private Button leftButton;
    private Button rightButton;
    private EditText inputField;
    private RadioGroup typeGroup;
    private RadioButton hexRadio;
    private RadioButton decimalRadio;
    private RadioButton textRadio;
    private RadioGroup sizeGroup;
    private RadioButton size1Radio;
    private RadioButton size2Radio;
    private RadioButton size4Radio;
    private RadioGroup endianGroup;
    private RadioButton bigEndianRadio;
    private RadioButton littleEndianRadio;
    private RadioButton spareRadio;
    private ViewGroup optionLayout;
    private ViewGroup foldLayout;
    private ImageView foldIcon;
    private ImageButton saveButton;

    /**
     * Byte offset currently shown and edited; the arrow buttons move it by one and move it back
     * when the new position cannot be read.
     */
    private long offset;
    /**
     * Whether the option radio groups are visible; onCreate applies the initial false.
     */
    private boolean expanded = false;

    /**
     * The int offset is widened to long; views are not touched here because findViewById only
     * finds them after onCreate sets the content view.
     */
    public HexInputEditDialog(HexEditorActivity activity, int offset) {
        super(activity);
        this.activity = activity;
        this.offset = offset;
    }

    /**
     * Views must be bound before showOffset and showValueAt, since both write into them and
     * showValueAt reads the checked radio buttons to pick the format.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hexeditor_input_edit);

        bindViews();

        showOffset(offset);
        showValueAt(offset);
        setOptionsExpanded(expanded);
    }



    /**
     * Looks up every widget, wires the arrow, fold and save buttons to onClick, and makes each of
     * the three radio groups call applyInputFilter on change. The closing two-digit hex filter is
     * what applyInputFilter would set for hex at size 1.
     */
    private void bindViews() {
        offsetLabel = (TextView) this.findViewById(R.id.offsetTv);
        offsetValue = (TextView) this.findViewById(R.id.offsetValueTv);
        leftButton = (Button) this.findViewById(R.id.leftBtn);
        rightButton = (Button) this.findViewById(R.id.rightBtn);
        inputField = (EditText) this.findViewById(R.id.inputEd);
        typeGroup = (RadioGroup) this.findViewById(R.id.radiogroup1);
        sizeGroup = (RadioGroup) this.findViewById(R.id.radiogroup2);
        endianGroup = (RadioGroup) this.findViewById(R.id.radiogroup3);
        hexRadio = (RadioButton) this.findViewById(R.id.radio1);
        decimalRadio = (RadioButton) this.findViewById(R.id.radio2);
        textRadio = (RadioButton) this.findViewById(R.id.radio3);
        size1Radio = (RadioButton) this.findViewById(R.id.radio4);
        size2Radio = (RadioButton) this.findViewById(R.id.radio5);
        size4Radio = (RadioButton) this.findViewById(R.id.radio6);
        bigEndianRadio = (RadioButton) this.findViewById(R.id.radio7);
        littleEndianRadio = (RadioButton) this.findViewById(R.id.radio8);
        spareRadio = (RadioButton) this.findViewById(R.id.radio9);

        optionLayout = (ViewGroup) this.findViewById(R.id.optionLayout);
        foldLayout = (ViewGroup) this.findViewById(R.id.foldIconLayout);
        foldIcon = (ImageView) this.findViewById(R.id.foldIconIv);
        saveButton = (ImageButton) this.findViewById(R.id.saveBtn);

        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        foldLayout.setOnClickListener(this);
        saveButton.setOnClickListener(this);


        // Changing the type, size or endian choice re-filters the input and redisplays the current
        // offset's value in the new format.
        typeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                applyInputFilter();
            }
        });

        sizeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                applyInputFilter();
            }
        });

        endianGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                applyInputFilter();
            }
        });

        // initially
        inputField.setFilters(new InputFilter[]{new HexLimitInputFilter(2)});
    }

    /**
     * Rebuilds the input field's filter from the checked type and size, then rereads the value so
     * the field matches the new format.
     */
    private void applyInputFilter() {
        int type = typeGroup.getCheckedRadioButtonId();
        int size = sizeGroup.getCheckedRadioButtonId();
        int endian = endianGroup.getCheckedRadioButtonId();
        // The size radio maps to a byte count of 1, 2 or 4, falling back to 1 when nothing is
        // checked; showValueAt and saveValue repeat the same mapping.
        int s = 1;
        if (size == size1Radio.getId()) {
            s = 1;
        } else if (size == size2Radio.getId()) {
            s = 2;
        } else if (size == size4Radio.getId()) {
            s = 4;
        } else {
            s = 1;
        }
        if (type == hexRadio.getId()) {
            // Two hex digits per byte, e.g. size 4 allows 8 digits.
            int maxLen = 2 * s;
            inputField.setFilters(new InputFilter[]{new HexLimitInputFilter(maxLen)});
        } else if (type == decimalRadio.getId()) {
            // The limit is the digit count of the largest value: 255 gives 3 digits, 65535 gives
            // 5, and Integer.MAX_VALUE (2147483647) gives 10.
            int maxValue;
            if (s == 1) {
                maxValue = 256 - 1; // 0x00 ~ 0xFF
            } else if (s == 2) {
                maxValue = 256 * 256 - 1; // 0x0000 ~ 0xFFFF
            } else { // s == 4
                maxValue = Integer.MAX_VALUE;
            }
            String str = String.valueOf(maxValue);
            int maxLen = str.length();
            inputField.setFilters(new InputFilter[] {new DecimalLimitInputFilter(maxLen)});
        } else if (type == textRadio.getId()) {
            // Text mode allows one character per byte.
            inputField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(s)});
        }

        if (endian == bigEndianRadio.getId()) {
            
        } else if (type == littleEndianRadio.getId()) {
            
        }
        // Redisplays the value at the current offset under the new settings, which also refreshes
        // lastBytes.
        showValueAt(offset);
    }

    /**
     * Shows or hides the option radio groups and swaps the fold arrow to match; the flag is kept
     * so the fold button can toggle it.
     */
    private void setOptionsExpanded(boolean expanded) {
        this.expanded = expanded;
        if (this.expanded) {
            optionLayout.setVisibility(View.VISIBLE);
            foldIcon.setImageResource(R.drawable.hex_up_arrow1);
        } else {
            optionLayout.setVisibility(View.GONE);
            foldIcon.setImageResource(R.drawable.hex_down_arrow1);
        }
    }

    /**
     * Routes the four clickable views by identity.
     */
    @Override
    public void onClick(View v) {
        if (leftButton == v) {
            // The guard keeps offset at zero or above; if the earlier byte cannot be read the step
            // is undone and the shown offset stays unchanged.
            if (offset > 0) {
                offset -= 1;
                if (showValueAt(offset)) {
                    showOffset(offset);
                } else {
                    offset += 1;
                }
            }
        } else if (rightButton == v) {
            // No upper bound is checked here; when the read at the new offset fails, showValueAt
            // returns false and the offset goes back.
            offset += 1;
            if (showValueAt(offset)) {
                showOffset(offset);
            } else {
                offset -= 1;
            }
        } else if (foldLayout == v) {
            setOptionsExpanded(!expanded);
        } else if (saveButton == v) {
            saveValue();
        }
    }

    /**
     * Shows the offset as eight upper-case hex digits, e.g. 255 becomes 000000FF.
     */
    private void showOffset(long offset) {
        String title = String.format("%08X", offset);
        offsetValue.setText(title);
    }

    /**
     * Reads s bytes at the given offset through the read helpers, which also fill lastBytes and
     * lastLength, formats them for the checked type and puts the text in the field, selected in
     * full so typing replaces it. Returns false if the read or the selection throws; a failed read
     * leaves the field's previous text in place.
     */
    private boolean showValueAt(long offset) {
        int type = typeGroup.getCheckedRadioButtonId();
        int size = sizeGroup.getCheckedRadioButtonId();
        int endian = endianGroup.getCheckedRadioButtonId();
        int s = 1;
        if (size == size1Radio.getId()) {
            s = 1;
        } else if (size == size2Radio.getId()) {
            s = 2;
        } else if (size == size4Radio.getId()) {
            s = 4;
        } else {
            s = 1;
        }
        // Big-endian only when that radio is checked; every other case reads little-endian.
        boolean isBigEndian;
        try {
            if (endian == bigEndianRadio.getId()) {
                isBigEndian = true;
            } else if (type == littleEndianRadio.getId()) {
                isBigEndian = false;
            } else {
                isBigEndian = false;
            }
            // Hex output is zero-padded to two digits per byte, e.g. a 2-byte value 0x1A becomes
            // 001A.
            if (type == hexRadio.getId()) {
                String ts = "";
                if (s == 1) {
                    int v = readUnsignedByte(offset);
                    ts = String.format("%02X", v);
                } else if (s == 2) {
                    int v = readUnsignedShort(offset, isBigEndian);
                    ts = String.format("%04X", v);
                } else if (s == 4) {
                    int v = readInt(offset, isBigEndian);
                    ts = String.format("%08X", v);
                }
                inputField.setText(ts);
            } else if (type == decimalRadio.getId()) {
                String ts = "";
                if (s == 1) {
                    int v = readUnsignedByte(offset);
                    ts = String.valueOf(v);
                } else if (s == 2) {
                    int v = readUnsignedShort(offset, isBigEndian);
                    ts = String.valueOf(v);
                } else if (s == 4) {
                    int v = readInt(offset, isBigEndian);
                    // readInt returns a negative int when the top bit is set; widening it unsigned
                    // shows bytes FF FF FF FF as 4294967295 rather than -1.
                    long lv = toUnsigned(v);
                    ts = String.valueOf(lv);
                }
                inputField.setText(ts);
            } else if (type == textRadio.getId()) {
                String ts = "";
                if (s == 1) {
                    String v = readAsciiChar(offset);
                    ts = v;
                } else if (s == 2) {
                    String v = readAsciiWord(offset, isBigEndian);
                    ts = v;
                } else if (s == 4) {
                    String v = readAsciiDword(offset, isBigEndian);
                    ts = v;
                }
                inputField.setText(ts);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
            return false;
        }
        
        try {
            int len = inputField.length();
            inputField.setSelection(0, len);
        } catch (Exception e) {
            ErrorLogger.log(e);
            return false;
        }
        return true;
    }

    /**
     * Raw bytes from the most recent read, in file order before any endian swap; saveValue
     * compares its parsed bytes against them to skip writes that would change nothing.
     */
    private byte[] lastBytes = new byte[4];
    /**
     * Number of valid bytes in lastBytes; it stays 0 after a failed read because clearLastBytes
     * runs first, so the next save always writes.
     */
    private int lastLength;

    /**
     * Zeroes the record before each read so stale bytes from another offset or size cannot match.
     */
    private void clearLastBytes() {
        for (int i = 0; i < lastBytes.length; i++) {
            lastBytes[i] = 0;
        }
        lastLength = 0;
    }

    /**
     * Parses the trimmed field text into s bytes in the chosen byte order, then writes them at
     * offset unless they equal the bytes last read there. The parse methods return null for empty
     * text or, after a toast, for input that does not fit, and then nothing is written.
     */
    private void saveValue() {
        String text = inputField.getText().toString();
        final int len = text.length();
        int type = typeGroup.getCheckedRadioButtonId();
        int size = sizeGroup.getCheckedRadioButtonId();
        int endian = endianGroup.getCheckedRadioButtonId();
        int s = 1;
        if (size == size1Radio.getId()) {
            s = 1;
        } else if (size == size2Radio.getId()) {
            s = 2;
        } else if (size == size4Radio.getId()) {
            s = 4;
        } else {
            s = 1;
        }
        // Surrounding spaces are removed before parsing, so in text mode leading or trailing
        // spaces cannot be saved.
        text = text.trim();
        boolean isBigEndian;
        if (endian == bigEndianRadio.getId()) {
            isBigEndian = true;
        } else if (type == littleEndianRadio.getId()) {
            isBigEndian = false;
        } else {
            isBigEndian = false;
        }
        // wb stays null if no type radio is checked or the parse rejected the input.
        byte[] wb = null;
        if (type == hexRadio.getId()) {
            wb = parseHex(text, s, isBigEndian);
        } else if (type == decimalRadio.getId()) {
            wb = parseDecimal(text, s, isBigEndian);
        } else if (type == textRadio.getId()) {
            wb = parseText(text, s, isBigEndian);
        }
        if (wb != null) {
            // skip writing when the bytes equal the ones last read at this offset
            boolean doWrite = true;
            // The equality check applies only when the whole write lies inside the file; a write
            // reaching past the end always goes ahead.
            if (offset + wb.length <= activity.getFileLength()) {
                // A record of a different size, for instance 0 after a failed read, cannot match,
                // so the write proceeds.
                if (lastLength == s) {
                    for (int i = 0; i < lastLength; i++) {
                        if (lastBytes[i] != wb[i]) {
                            break;
                        }
                        // doWrite turns false only when the loop reaches the last byte without a
                        // mismatch; e.g. last read 12 34 and parsed 12 34 skips the write, while
                        // parsed 12 35 writes.
                        if (i == lastLength -1 ) {
                            doWrite = false;
                        }
                    }
                }
            }
            if (doWrite) {
                // The length passed is the parsed array's length, which is s for every value the
                // parse methods accept.
                activity.writeBytes(offset, wb, wb.length);
                // 저장되었습니다.
                ToastUtil.showToastResWithDuration(activity, R.string.saved, Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Reads one byte, records it in lastBytes and returns it as 0 to 255; throws unless readBytes
     * reports exactly one byte, which showValueAt treats as an unreadable offset.
     */
    public final int readUnsignedByte(long offset) throws Exception {
        clearLastBytes();
        byte[] buf = new byte[1];
        int read = this.activity.readBytes(offset, buf, 1, true);
        if (read != 1) {
            throw new Exception();
        }
        for (int i = 0; i < buf.length; i++) {
            lastBytes[i] = buf[i];
        }
        lastLength = read;
        // Masking undoes sign extension, e.g. byte 0xFF gives 255, not -1.
        return buf[0] & 0xff;
    }

    /**
     * Combines two bytes into 0 to 65535; bytes 12 34 give 0x1234 big-endian and 0x3412
     * little-endian.
     */
    public final int readUnsignedShort(long offset, boolean isBigEndian) throws Exception {
        clearLastBytes();
        byte[] buf = new byte[2];
        int read = this.activity.readBytes(offset, buf, 2, true);
        if (read != 2) {
            throw new Exception();
        }
        for (int i = 0; i < buf.length; i++) {
            lastBytes[i] = buf[i];
        }
        lastLength = read;
        if (isBigEndian) {
            return ((buf[0] & 0xff) << 8) + (buf[1] & 0xff);
        } else {
            return ((buf[1] & 0xff) << 8) + (buf[0] & 0xff);
        }
    }

    /**
     * Combines four bytes the same way; the result is a signed int, so FF FF FF FF gives -1, which
     * decimal display passes through toUnsigned.
     */
    public final int readInt(long offset, boolean isBigEndian) throws Exception {
        clearLastBytes();
        byte[] buf = new byte[4];
        int read = this.activity.readBytes(offset, buf, 4, true);
        if (read != 4) {
            throw new Exception();
        }
        for (int i = 0; i < buf.length; i++) {
            lastBytes[i] = buf[i];
        }
        lastLength = read;
        if (isBigEndian) {
            return ((buf[0] & 0xff) << 24) + ((buf[1] & 0xff) << 16) + ((buf[2] & 0xff) << 8) + (buf[3] & 0xff);
        } else {
            return ((buf[3] & 0xff) << 24) + ((buf[2] & 0xff) << 16) + ((buf[1] & 0xff) << 8) + (buf[0] & 0xff);
        }
    }

    /**
     * Reads one byte and returns it cast to a single char, recording it like the numeric readers.
     */
    public final String readAsciiChar(long offset) throws Exception {
        clearLastBytes();
        byte[] buf = new byte[1];
        int read = this.activity.readBytes(offset, buf, 1, true);
        if (read != 1) {
            throw new Exception();
        }
        for (int i = 0; i < buf.length; i++) {
            lastBytes[i] = buf[i];
        }
        lastLength = read;
        return String.valueOf((char) buf[0]);
    }

    /**
     * Returns two chars in display order: file order for big-endian, reversed for little-endian,
     * so file bytes A B show as AB or BA.
     */
    public final String readAsciiWord(long offset, boolean isBigEndian) throws Exception {
        clearLastBytes();
        byte[] buf = new byte[2];
        int read = this.activity.readBytes(offset, buf, 2, true);
        if (read != 2) {
            throw new Exception();
        }
        for (int i = 0; i < buf.length; i++) {
            lastBytes[i] = buf[i];
        }
        lastLength = read;
        if (isBigEndian) {
            return "" + (char) buf[0] + (char) buf[1];
        } else {
            return "" + (char) buf[1] + (char) buf[0];
        }
    }

    /**
     * Four-byte form of readAsciiWord; little-endian reverses all four, so file bytes ABCD show as
     * DCBA.
     */
    public final String readAsciiDword(long offset, boolean isBigEndian) throws Exception {
        clearLastBytes();
        byte[] buf = new byte[4];
        int read = this.activity.readBytes(offset, buf, 4, true);
        if (read != 4) {
            throw new Exception();
        }
        for (int i = 0; i < buf.length; i++) {
            lastBytes[i] = buf[i];
        }
        lastLength = read;
        if (isBigEndian) {
            return "" + (char) buf[0] + (char) buf[1] + (char) buf[2] + (char) buf[3];
        } else {
            return "" + (char) buf[3] + (char) buf[2] + (char) buf[1] + (char) buf[0];
        }
    }

    /**
     * Reinterprets the int's 32 bits as an unsigned value, e.g. -2 becomes 4294967294.
     */
    public static long toUnsigned(int value) {
        return value & 0xffffffffL;
    }

    /**
     * Turns hex text into size bytes. Short input is left-padded with zeros to 2*size digits, e.g.
     * size 2 and 1A gives 001A, then bytes 00 1A big-endian or 1A 00 little-endian. Input that
     * needs more bytes than size gets a toast and null; empty text returns null without a message.
     */
    private byte[] parseHex(String text, int size, boolean isBigEndian) {
        byte[] result;
        if (text != null && text.length() != 0) {
            // left-pad with zeros up to the selected size
            int padCount = size * 2 - text.length();
            String padded = text;
            for (int i = 0; i < padCount; i++) {
                padded = "0" + padded;
            }
            // byteCount comes from the padded length, so it equals size whenever the text fits in
            // 2*size digits.
            int byteCount = padded.length() / 2;
            if (padded.length() % 2 == 1) {
                padded = "0" + padded;
            }
            // Each size rejects text needing more bytes than it holds, e.g. six digits at size 2
            // give byteCount 3.
            if (size == 1 && byteCount > 1) {
                String msg = String.format("Wrong byte length %d: need: %d", size, byteCount);
                ToastUtil.showToastWithDuration(activity, msg, Toast.LENGTH_LONG);
                result = null;
            } else if (size == 2 && byteCount > 2) {
                String msg = String.format("Wrong byte length %d: need: %d", size, byteCount);
                ToastUtil.showToastWithDuration(activity, msg, Toast.LENGTH_LONG);
                result = null;
            } else if (size == 4 && byteCount > 4) {
                String msg = String.format("Wrong byte length %d: need: %d", size, byteCount);
                ToastUtil.showToastWithDuration(activity, msg, Toast.LENGTH_LONG);
                result = null;
            } else {
                result = new byte[byteCount];
                if (isBigEndian) {
                    for (int i = 0; i < result.length; i++) {
                        result[i] = (byte) Integer.parseInt(padded.substring(i * 2, i * 2 + 2), 16);
                    }
                } else {
                    // Little-endian fills from the end, so the first digit pair lands in the last
                    // byte.
                    int target = result.length - 1;
                    int i = 0;
                    while (i < result.length) {
                        result[target] = (byte) Integer.parseInt(padded.substring(i * 2, i * 2 + 2), 16);
                        i++;
                        target--;
                    }
                }
            }
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Parses decimal text and encodes it into size bytes in the chosen order; values that do not
     * fit the size get a toast and null.
     */
    private byte[] parseDecimal(String text, int size, boolean isBigEndian) {
        byte[] result = null;
        if (text != null && text.length() != 0) {
            long parsed = Long.parseLong(text);
            // Anything above the 32-bit unsigned maximum is refused for every size.
            if (parsed > 4294967295L) {
                ToastUtil.showToastResWithDuration(activity, R.string.too_big_overflow, Toast.LENGTH_LONG);
            } else {
                // The cast keeps the low 32 bits, so 3000000000 becomes a negative int whose bytes
                // are still B2 D0 5E 00, and the masks and shifts below still extract each byte
                // correctly.
                int value = (int) parsed;
                // At size 1 the toast names the size the value would need: 2 bytes for 256 to
                // 65535, 4 bytes above that.
                if (size == 1) {
                    if (value > 255 && value <= 65535) {
                        String msg = String.format("Wrong byte length %d: need: %d", size, 2);
                        ToastUtil.showToastWithDuration(activity, msg, Toast.LENGTH_LONG);
                    } else if (value > 65535) {
                        String msg = String.format("Wrong byte length %d: need: %d", size, 4);
                        ToastUtil.showToastWithDuration(activity, msg, Toast.LENGTH_LONG);
                    } else {
                        result = new byte[]{(byte) value};
                    }
                } else if (size == 2) {
                    if (value > 65535) {
                        String msg = String.format("Wrong byte length %d: need: %d", size, 4);
                        ToastUtil.showToastWithDuration(activity, msg, Toast.LENGTH_LONG);
                    } else {
                        result = new byte[2];
                        if (isBigEndian) {
                            // Example: 4660 (0x1234) gives 12 34 big-endian and 34 12
                            // little-endian.
                            result[0] = (byte) ((0xff00 & value) >> 8);
                            result[1] = (byte) (value & 0xff);
                        } else {
                            result[0] = (byte) (value & 0xff);
                            result[1] = (byte) ((value & 0xff00) >> 8);
                        }
                    }
                } else if (size == 4) {
                    if (value > 4294967295L) {
                        ToastUtil.showToastResWithDuration(activity, R.string.too_big_overflow, Toast.LENGTH_LONG);
                    } else {
                        result = new byte[4];
                        if (isBigEndian) {
                            result[0] = (byte) ((0xff000000 & value) >> 24);
                            result[1] = (byte) ((0xff0000 & value) >> 16);
                            result[2] = (byte) ((0xff00 & value) >> 8);
                            result[3] = (byte) (value & 0xff);
                        } else {
                            result[0] = (byte) (value & 0xff);
                            result[1] = (byte) ((0xff00 & value) >> 8);
                            result[2] = (byte) ((0xff0000 & value) >> 16);
                            result[3] = (byte) ((value & 0xff000000) >> 24);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Stores one byte per character, taking the low 8 bits of each char. Text shorter than size is
     * padded with zero bytes on the leading side for big-endian and on the trailing side for
     * little-endian; longer text gets a toast and null.
     */
    private byte[] parseText(String text, int size, boolean isBigEndian) {
        int start = 0;
        byte[] result;
        if (text != null && text.length() != 0) {
            int length = text.length();
            if (size == 1 && length > 1) {
                String msg = String.format("Wrong byte length %d: need: %d", size, length);
                ToastUtil.showToastWithDuration(activity, msg, Toast.LENGTH_LONG);
                result = null;
            } else if (size == 2 && length > 2) {
                String msg = String.format("Wrong byte length %d: need: %d", size, length);
                ToastUtil.showToastWithDuration(activity, msg, Toast.LENGTH_LONG);
                result = null;
            } else if (size == 4 && length > 4) {
                String msg = String.format("Wrong byte length %d: need: %d", size, length);
                ToastUtil.showToastWithDuration(activity, msg, Toast.LENGTH_LONG);
                result = null;
            } else {
                result = new byte[size];
                if (isBigEndian) {
                    // Example: size 2 and A puts 0 at index 0 and A at index 1.
                    int diff = result.length - length;
                    if (diff >= 0) {
                        start = diff;
                    }
                    for (int i = 0; i < result.length && i < length; i++) {
                        result[start + i] = (byte) text.charAt(i);
                    }
                } else {
                    // Writes characters backwards from index size-1-start, e.g. size 4 and AB give
                    // B, A, 0, 0, so a little-endian read shows two zero chars followed by AB.
                    int diff = result.length - length;
                    if (diff >= 0) {
                        start = diff;
                    }
                    int target = result.length - 1;
                    int i = 0;
                    while (i < result.length && i < length) {
                        result[target - start] = (byte) text.charAt(i);
                        i++;
                        target--;
                    }
                }
            }
        } else {
            result = null;
        }
        return result;
    }

}
