/*
 * Feeds a ListView one row per text line, pulling each line into a reused TextSlice through
 * TokenListener.onToken. getView picks a layout with or without a line-number column and styles
 * newly inflated rows from the adapter's size, typeface, color and padding settings. It then
 * either shows the slice directly or, when tag parsing is on, strips inline tag markers and may
 * color the tagged segments with the current ColorScheme. Checked rows can get an underline or a
 * background highlight. setItemCount notifies the adapter's own observers, and updateColorScheme
 * reads parseTags, so setParseTags must be called first for highlighting to take effect.
 */
package org.test.flashtest.viewer.text.LongText;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.dalvero.zippertools.R;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.viewer.text.LongText.control.UnderlinedTextView;

public class TextListAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * Per-row cache stored as the view's tag; lineNumber is set only for the numbered layout, and
     * textSlice is refilled for each position.
     */
    static class ViewHolder {

        UnderlinedTextView textView;
        TextView lineNumber;
        TextIndex.TextSlice textSlice;
    }


    /**
     * Number of lines shown; set through setItemCount, which also notifies observers.
     */
    private int itemCount = 0;
    private Context context;
    private LayoutInflater inflater;
    private TokenListener textSource;

    // Settings
    private boolean showLineNumbers = false;
    private boolean syntaxHighlight = false;
    private boolean parseTags = false;

    // Text formatting settings
    private int textSize = 0;
    private int textColor;
    private int backgroundColor;
    private float linePadding = 0;
    /**
     * Text size for which linePadding was last computed; 0 forces a recomputation on the next
     * inflated row.
     */
    private int cachedTextSize = 0;
    /**
     * When non-null, this takes priority over fontTypeface in getView.
     */
    private Typeface customTypeface;
    private Typeface fontTypeface = Typeface.DEFAULT;

    // Selection display
    private boolean highlightSelection = false;
    private int selectionColor = 0xff98c415;
    private boolean underlineSelection = false;
    private int underlineColor = 0xff98c415;

    // Syntax highlighting
    private boolean darkTheme = false;
    private ColorScheme colorScheme = ColorScheme.eclipseScheme();
    /**
     * Backs the overridden register, unregister and notify methods, so all observers and
     * notifications go through this instance.
     */
    private final DataSetObservable observers = new DataSetObservable();

    // Tag parsing marker
    public static String tagMarker = "\\[Tag@#_";

    public TextListAdapter(Context context, TokenListener textSource) {
        this.textSource = textSource;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;

        // Size 14 until setTextSize is called.
        this.textSize = Integer.parseInt("14");
        this.textColor = Color.WHITE;
        this.backgroundColor = Color.BLACK;
    }

    @Override
    public boolean isEmpty() {
        return (itemCount == 0);
    }

    @Override
    public int getCount() {
        return itemCount;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are 1-based positions, and hasStableIds reports false.
        return position + 1L;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Determine theme colors
        int textColor = this.textColor;
        // The line-number color starts as the text color; it, the background and the code color
        // are replaced only when syntax highlighting is on and the scheme defines that color.
        int lineColor = this.textColor;
        int bgColor = this.backgroundColor;
        if (syntaxHighlight){
            if (colorScheme.hasColor(ColorScheme.TokenType.BACKGROUND)) bgColor = colorScheme.getBackgroundColor();
            if (colorScheme.hasColor(ColorScheme.TokenType.CODE)) textColor = colorScheme.getCodeColor();
            if (colorScheme.hasColor(ColorScheme.TokenType.LINE_NUMBER)) lineColor = colorScheme.getLineNumberColor();
        }

        ViewHolder holder;

        // Size, typeface, colors and padding are applied only when a row is inflated; a recycled
        // convertView keeps the values it was created with.
        if (showLineNumbers) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.text_item_line, null);
                holder = new ViewHolder();
                convertView.setTag(holder);

                holder.textView = (UnderlinedTextView) convertView.findViewById(R.id.text);
                holder.lineNumber = (TextView) convertView.findViewById(R.id.number);

                holder.textView.setTextSize(textSize);
                if(customTypeface != null) {
                    holder.textView.setTypeface(customTypeface);
                    holder.lineNumber.setTypeface(customTypeface);
                } else {
                    holder.textView.setTypeface(this.fontTypeface);
                }

                holder.lineNumber.setTextColor(lineColor);
                holder.textView.setTextColor(textColor);
                convertView.setBackgroundColor(bgColor);

                // Set padding.
                if (cachedTextSize != textSize) {
                    // Computed once per text size and shared by all later rows of both layouts,
                    // since cachedTextSize and linePadding are adapter fields; the metrics come
                    // from the paint after size and typeface are set.
                    cachedTextSize = textSize;

                    try {
                        // Bottom padding emulates line spacing as line height times (multiplier -
                        // 1): with ascent -30, descent 8 and leading 0 the height is 38, and a
                        // multiplier of 1.2 gives 7.6, cast to 7 when applied.
                        Paint.FontMetrics metrics = holder.textView.getPaint().getFontMetrics();
                        float lineHeight = Math.abs(metrics.leading) + Math.abs(metrics.ascent) + Math.abs(metrics.descent);
                        TypedValue value = new TypedValue();
                        context.getResources().getValue(R.dimen.text_line_spacing_multiplier, value, true);
                        linePadding = lineHeight * (value.getFloat() - 1);
                    } catch (Exception ex) {
                        // cachedTextSize is already updated here, so after a failure linePadding
                        // keeps its old value until the size changes.
                        ErrorLogger.log(ex);
                    }
                }
                holder.textView.setPadding(0, 0, 0, (int) linePadding);
                holder.lineNumber.setPadding(0, 0, 0, (int) linePadding);

                holder.textSlice = new TextIndex.TextSlice();

            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Numbers are 1-based; the trailing space separates the number from the text.
            holder.lineNumber.setText(String.valueOf(position + 1) + " ");
        } else {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.text_item, null);
                holder = new ViewHolder();
                convertView.setTag(holder);

                holder.textView = (UnderlinedTextView) convertView.findViewById(R.id.text);

                holder.textView.setTextSize(textSize);
                if(customTypeface != null) {
                    holder.textView.setTypeface(customTypeface);
                } else {
                    holder.textView.setTypeface(this.fontTypeface);
                }
                holder.textView.setTextColor(textColor);
                convertView.setBackgroundColor(bgColor);

                // Set padding.
                if (cachedTextSize != textSize) {
                    // Same per-size padding computation as the numbered layout, sharing its cached
                    // value.
                    cachedTextSize = textSize;

                    try {
                        Paint.FontMetrics metrics = holder.textView.getPaint().getFontMetrics();
                        float lineHeight = Math.abs(metrics.leading) + Math.abs(metrics.ascent) + Math.abs(metrics.descent);
                        TypedValue value = new TypedValue();
                        context.getResources().getValue(R.dimen.text_line_spacing_multiplier, value, true);
                        linePadding = lineHeight * (value.getFloat() - 1);
                    } catch (Exception ex) {
                        ErrorLogger.log(ex);
                    }
                }
                holder.textView.setPadding(0, 0, 0, (int) linePadding);

                holder.textSlice = new TextIndex.TextSlice();

            } else {
                holder = (ViewHolder) convertView.getTag();
            }
        }

        // On failure the row is blanked, a collection is requested and a toast is shown, and the
        // view returns before tags or selection are applied.
        try {
            textSource.onToken(holder.textSlice, position);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            holder.textView.setText("");
            DeviceUtil.requestGc();
            showToast(context.getString(R.string.error_textviewer), false);
            return convertView;
        } catch (OutOfMemoryError oom) {
            ErrorLogger.log(oom);
            holder.textView.setText("");
            DeviceUtil.requestGc();
            showToast(context.getString(R.string.error_outof_memory_textviewer), false);
            return convertView;
        }

        // Clear the selection underline left on a reused view
        if (holder.textView.isUnderlineEnabled()){
            holder.textView.disableUnderline();
        }

        // Parse tag marker if enabled
        if (parseTags) {
            // The slice is copied to a String so indexOf can search it for markers.
            String input = holder.textSlice.toString();

            String result = "";
            // Each tag is the marker plus three characters, the first of which names the token
            // type; tagLength is how many input chars one tag removes.
            int tagLength = tagMarker.length() + 3;
            // 'a' means no coloring; only token letters above 'a' get spans.
            char token = 'a';

            // Loop through markers to isolate text
            int index = 0;
            int prevIndex = 0;
            // Keeps only the text after each tag: once any marker is found, text before the first
            // one is not copied, while with no marker prevIndex stays 0 and the whole line is
            // appended below. For marker+"c??"+"int"+marker+"a??"+" x" the result is "int x".
            while ((index = input.indexOf(tagMarker, prevIndex)) != -1) {
                if (prevIndex != 0) {
                    result += input.substring(prevIndex, index);
                }
                prevIndex = index + tagLength;
            }

            if (prevIndex < input.length()) {
                result += input.substring(prevIndex);
            }

            // Apply token colors if highlighting is enabled
            if (syntaxHighlight) {
                // Apply colors based on tokens
                if (result.length() > 0) {
                    Spannable text = new SpannableString(result);
                    int indexStart = 0;

                    index = 0;
                    prevIndex = 0;

                    // The second pass walks the same markers to map input positions to result
                    // positions: indexStart totals the tag chars skipped so far, so input
                    // prevIndex..index lands at prevIndex-indexStart..index-indexStart. In the
                    // example above the first tag sets token 'c' and indexStart to tagLength, and
                    // the second marker at tagLength+3 colors result 0..3, "int".
                    while ((index = input.indexOf(tagMarker, prevIndex)) != -1) {
                        if (prevIndex != 0) {
                            // A segment takes the token read after the previous marker, and token
                            // then resets to 'a'.
                            if (token > 'a') {
                                int spanStart = prevIndex - indexStart;
                                int spanEnd = index - indexStart;
                                switch (token) {
                                    case 'c':
                                        text.setSpan(new ForegroundColorSpan(colorScheme.getTokenColorC()), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        break;
                                    case 'd':
                                        text.setSpan(new ForegroundColorSpan(colorScheme.getTokenColorD()), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        break;
                                    case 'e':
                                    // 'e' and 'j' share color E and are also bold; 'f' is bold
                                    // with its own color; letters without a case stay uncolored.
                                    case 'j':
                                        text.setSpan(new ForegroundColorSpan(colorScheme.getTokenColorE()), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        text.setSpan(new StyleSpan(Typeface.BOLD), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        break;
                                    case 'f':
                                        text.setSpan(new ForegroundColorSpan(colorScheme.getTokenColorF()), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        text.setSpan(new StyleSpan(Typeface.BOLD), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        break;
                                    case 'g':
                                        text.setSpan(new ForegroundColorSpan(colorScheme.getTokenColorG()), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        break;
                                    case 'h':
                                        text.setSpan(new ForegroundColorSpan(colorScheme.getTokenColorH()), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        break;
                                    case 'l':
                                        text.setSpan(new ForegroundColorSpan(colorScheme.getTokenColorL()), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        break;
                                    case 'o':
                                        text.setSpan(new ForegroundColorSpan(colorScheme.getTokenColorO()), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        break;
                                    case 'q':
                                        text.setSpan(new ForegroundColorSpan(colorScheme.getTokenColorQ()), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            token = 'a';
                        }
                        prevIndex = index + tagLength;
                        // After n markers indexStart equals n times tagLength.
                        if (indexStart > 0) {
                            indexStart += tagLength;
                        } else {
                            indexStart = tagLength;
                        }
                        // Read only when text follows the tag; otherwise token stays 'a' and
                        // nothing after that tag is colored.
                        if (input.length() > prevIndex) token = input.charAt(prevIndex - 3); // token type right after the marker
                    }

                    // Color the trailing segment
                    if (prevIndex < input.length() && token > 'a') {
                        int spanStart = prevIndex - indexStart;
                        int spanEnd = result.length();
                        switch (token) {
                            case 'c':
                                text.setSpan(new ForegroundColorSpan(colorScheme.getTokenColorC()), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                break;
                            case 'd':
                                text.setSpan(new ForegroundColorSpan(colorScheme.getTokenColorD()), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                break;
                            case 'e':
                            case 'j':
                                text.setSpan(new ForegroundColorSpan(colorScheme.getTokenColorE()), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                text.setSpan(new StyleSpan(Typeface.BOLD), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                break;
                            case 'f':
                                text.setSpan(new ForegroundColorSpan(colorScheme.getTokenColorF()), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                text.setSpan(new StyleSpan(Typeface.BOLD), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                break;
                            case 'g':
                                text.setSpan(new ForegroundColorSpan(colorScheme.getTokenColorG()), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                break;
                            case 'h':
                                text.setSpan(new ForegroundColorSpan(colorScheme.getTokenColorH()), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                break;
                            case 'l':
                                text.setSpan(new ForegroundColorSpan(colorScheme.getTokenColorL()), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                break;
                            case 'o':
                                text.setSpan(new ForegroundColorSpan(colorScheme.getTokenColorO()), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                break;
                            case 'q':
                                text.setSpan(new ForegroundColorSpan(colorScheme.getTokenColorQ()), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                break;
                            default:
                                break;
                        }
                    }

                    holder.textView.setText(text);

                } else {
                    // An empty result, such as a line made only of tags, is shown without spans.
                    holder.textView.setText(result);
                }

                // Highlight selected rows
                holder.textView.setBackgroundColor(((android.widget.ListView) parent).isItemChecked(position) ? 0x88888888 : 0x00000000);

            } else {
                // NOT RENDERING COLORS
                // Highlight selected rows
                boolean highlight = false;
                // Without coloring, a checked, non-empty row gets an underline and/or a full-width
                // background span according to the selection flags; highlight records whether text
                // was already set, and the plain result is used otherwise.
                if (((android.widget.ListView) parent).isItemChecked(position)) {
                    if ((this.highlightSelection || this.underlineSelection) && result.length() > 0) {
                        if (this.underlineSelection) holder.textView.enableUnderline(this.underlineColor);
                        if (this.highlightSelection) {
                            Spannable selection = new SpannableString(result);
                            selection.setSpan(new BackgroundColorSpan(this.selectionColor), 0, result.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            highlight = true;
                            holder.textView.setText(selection);
                        }
                    }
                }

                if (!highlight) {
                    holder.textView.setText(result);
                }
            }

        } else {

            // NOT SUPPORT [Tag@#_]
            boolean highlight = false;
            // Same selection handling as above, applied to the raw slice instead of a tag-stripped
            // string.
            if (((android.widget.ListView) parent).isItemChecked(position)) {
                if ((this.highlightSelection || this.underlineSelection) && holder.textSlice.length() > 0) {
                    if (this.underlineSelection) holder.textView.enableUnderline(this.underlineColor);
                    if (this.highlightSelection) {
                        Spannable selection = new SpannableString(holder.textSlice);
                        selection.setSpan(new BackgroundColorSpan(this.selectionColor), 0, selection.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        highlight = true;
                        holder.textView.setText(selection);
                    }
                }
            }

            if (!highlight) {
                holder.textView.setText(holder.textSlice);
            }
        }

        return convertView;
    }


    /**
     * Renders a plain row: always the layout without line numbers, black text on white,
     * fontTypeface only with customTypeface ignored, and no tag parsing, coloring or selection.
     * antiAlias replaces the paint flags with anti-alias and bitmap filtering. Like getView, it
     * styles only newly inflated views, so a view recycled from getView keeps getView's colors.
     */
    public View getPlainView(int position, View convertView, ViewGroup parent, boolean antiAlias) {
        ViewHolder holder;

        // Inflate a view
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.text_item, null);
            holder = new ViewHolder();
            convertView.setTag(holder);

            holder.textView = (UnderlinedTextView) convertView.findViewById(R.id.text);
            holder.textView.setTextSize(textSize);
            holder.textView.setTypeface(this.fontTypeface);

            // fixed black text on a white background
            holder.textView.setTextColor(0xFF000000);
            if (antiAlias) {
                holder.textView.setPaintFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            }
            convertView.setBackgroundColor(0xFFFFFFFF);

            holder.textSlice = new TextIndex.TextSlice();
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        try {
            textSource.onToken(holder.textSlice, position);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            holder.textView.setText("");
            DeviceUtil.requestGc();
            showToast(context.getString(R.string.error_textviewer), false);
            return convertView;
        } catch (OutOfMemoryError oom) {
            ErrorLogger.log(oom);
            holder.textView.setText("");
            DeviceUtil.requestGc();
            showToast(context.getString(R.string.error_outof_memory_textviewer), false);
            return convertView;
        }

        holder.textView.setText(holder.textSlice);

        return convertView;
    }


    /**
     * Turns off parseTags as well as emptying the list; syntaxHighlight is left unchanged.
     */
    void clear() {
        this.parseTags = false;
        setItemCount(0);
    }

    void setItemCount(int count) {
        itemCount = count;
        // Observers registered here are notified, so the list reloads with the new count.
        notifyDataSetChanged();
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        observers.registerObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        observers.unregisterObserver(observer);
    }

    @Override
    public void notifyDataSetChanged() {
        observers.notifyChanged();
    }

    @Override
    public void notifyDataSetInvalidated() {
        observers.notifyInvalidated();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }


    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Drop-down rows use the same rendering as list rows.
        return getView(position, convertView, parent);
    }

    @Override
    public int getItemViewType(int position) {
        // Both layouts share one view type, so a recycled view may come from either layout.
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public void onClick(View v) {
        // Forces the soft keyboard to show for the clicked view.
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
    }

    public void setShowLineNumbers(boolean showLineNumbers) {
        this.showLineNumbers = showLineNumbers;
    }

    public void updateColorScheme(boolean isDarkTheme, boolean useSyntaxHighlight) {
        this.darkTheme = isDarkTheme;
        // Highlighting can be enabled only if tag parsing is already on; otherwise it is forced
        // off.
        if (this.parseTags) {
            this.syntaxHighlight = useSyntaxHighlight;
        } else {
            this.syntaxHighlight = false;
        }

        if (colorScheme != null) {
            // The old scheme is cleared first; every branch below then assigns a new instance.
            colorScheme.clear();
        }

        // Color theme chosen in the settings
        ColorScheme.Theme theme = ColorScheme.Theme.fromValue(AppSettings.getInstance().textStyle);
        // A setting value that maps to no theme falls back to Default.
        if (theme == null) {
            theme = ColorScheme.Theme.Default;
        }
        switch (theme) {
            // The Eclipse setting maps to darkScheme, while eclipseScheme is what Default uses on
            // a light theme.
            case Eclipse: {
                this.colorScheme = ColorScheme.darkScheme();
                break;
            }
            case Monochrome: {
                this.colorScheme = ColorScheme.monochromeScheme();
                break;
            }
            case Kawa: {
                this.colorScheme = ColorScheme.kawaScheme();
                break;
            }
            case Default:
            default: {
                // Default follows the app theme: defaultScheme for dark, eclipseScheme for light.
                if (isDarkTheme) {
                    this.colorScheme = ColorScheme.defaultScheme();
                } else {
                    this.colorScheme = ColorScheme.eclipseScheme();
                }
                break;
            }
        }
    }

    public boolean isSyntaxHighlight() {
        return syntaxHighlight;
    }

    public void setTextSize(int textSize) {
        // Only rows inflated after this call get the new size; recycled rows keep theirs.
        this.textSize = textSize;

        // Disable cache to force update font size
        cachedTextSize = 0;
    }

    public void setFontFamily(String fontFamily){
        ActTextPreference.FontFamily font = ActTextPreference.FontFamily.fromLabel(fontFamily);
        // Unrecognized labels fall back to Normal, which gives Typeface.DEFAULT.
        if (font == null) font = ActTextPreference.FontFamily.Normal;
        switch (font) {
            case Normal:
            default:
                this.fontTypeface = Typeface.DEFAULT;
                break;
            case SansSerif:
                this.fontTypeface = Typeface.SANS_SERIF;
                break;
            case Serif:
                this.fontTypeface = Typeface.SERIF;
                break;
            case Monospace:
                this.fontTypeface = Typeface.MONOSPACE;
                break;
        }
    }

    /**
     * Like the other style setters, this affects only rows inflated afterwards.
     */
    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setSelectionColor(int selectionColor) {
        this.selectionColor = selectionColor;
    }

    public void setHighlightSelection(boolean highlightSelection) {
        this.highlightSelection = highlightSelection;
    }

    public void setUnderlineSelection(boolean underlineSelection) {
        this.underlineSelection = underlineSelection;
    }

    public void setUnderlineColor(int underlineColor) {
        this.underlineColor = underlineColor;
    }

    public void setCustomTypeface(Typeface typeface) {
        this.customTypeface = typeface;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setParseTags(boolean parseTags) {
        // Must be called before updateColorScheme, which reads this flag to decide
        // syntaxHighlight.
        this.parseTags = parseTags;
    }

    public TokenListener getTextSource() {
        return textSource;
    }


    /**
     * Toast errors are logged and swallowed, so they do not escape getView's catch blocks.
     */
    private void showToast(String message, boolean lengthLong) {
        try {
            ToastUtil.showToastWithDuration(context, message, lengthLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
}
