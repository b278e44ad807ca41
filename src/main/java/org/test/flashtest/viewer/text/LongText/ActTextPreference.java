/*
 * Shows the text viewer settings screen, built from an XML preference resource, and keeps the
 * shared AppSettings singleton in step with it. onCreate binds the preferences and fills in
 * summaries and checkbox states from AppSettings. It then strikes through the summaries of options
 * that are switched off, and registers the activity as a shared-preference listener; onDestroy
 * unregisters it. onSharedPreferenceChanged matches each change by key, copies the new value from
 * PreferenceStore into an AppSettings field, and refreshes the matching summary or color swatch.
 * Turning on the external font option opens a file browser, and the chosen file's path is saved as
 * the font path.
 */
package org.test.flashtest.viewer.text.LongText;

import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.widget.BaseAdapter;

import java.io.File;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.dialog.CmdBrowserDialog;
import org.test.flashtest.customview.roundcorner.RoundCornerListPreference;
import org.test.flashtest.customview.roundcorner.RoundSeekBarPreference;
import org.test.flashtest.pref.CommonPreferenceActivity;
import org.test.flashtest.pref.PreferenceStore;
import org.test.flashtest.pref.colorpicker.ColorPickerPreference;
import org.test.flashtest.pref.colorpicker.material.MaterialColorPickerPreference;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;

/**
 * Implements the change listener itself, so every edit made on a row of this screen reaches
 * onSharedPreferenceChanged while the activity is registered.
 */
public class ActTextPreference extends CommonPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ColorPickerPreference fontColorPref;
    private ColorPickerPreference highlightColorPref;
    private CheckBoxPreference useHighlighterColorPref;
    private ColorPickerPreference backColorPref;
    private MaterialColorPickerPreference scrollNumberFontPref;
    private CheckBoxPreference externalFontPref;
    private CheckBoxPreference showScrollNumberPref;
    private MaterialColorPickerPreference scrollNumberStylePref;
    private CheckBoxPreference syntaxHighlightPref;
    private RoundCornerListPreference syntaxThemePref;
    private CheckBoxPreference useUnderlinePref;
    private ColorPickerPreference underlineColorPref;

    /**
     * Folder of the font file last picked in this activity instance. When set, it is used as the
     * browser's starting folder in place of the parent folder of the stored external_font_path.
     */
    private String externalFontDir;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate so that it applies when the activity's
        // views are created; it is switched only when clickCount is exactly 1.
        if (AppSettings.getInstance().clickCount == 1) {
            setTheme(R.style.AppCompat_NoActionBar_Black900);
        }
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.pref_text_viewer));
        // The preference tree must be inflated before the findPreference calls below, because each
        // lookup searches this tree by key.
        addPreferencesFromResource(R.xml.textview_setting);
        fontColorPref = (ColorPickerPreference) findPreference("pref_font_textcolor");
        highlightColorPref = (ColorPickerPreference) findPreference("pref_font_highlightcolor");
        useHighlighterColorPref = (CheckBoxPreference) findPreference("pref_use_highlighter_color");
        backColorPref = (ColorPickerPreference) findPreference("pref_back_textcolor");
        scrollNumberFontPref = (MaterialColorPickerPreference) findPreference("pref_scrollnumber_font");
        externalFontPref = (CheckBoxPreference) findPreference("use_external_font");
        showScrollNumberPref = (CheckBoxPreference) findPreference("pref_show_scrollnumber");
        scrollNumberStylePref = (MaterialColorPickerPreference) findPreference("pref_scrollnumber_font");
        syntaxHighlightPref = (CheckBoxPreference) findPreference("pref_syntax_highlight");
        syntaxThemePref = (RoundCornerListPreference) findPreference("pref_syntax_highlight_theme");
        useUnderlinePref = (CheckBoxPreference) findPreference("pref_use_underline");
        underlineColorPref = (ColorPickerPreference) findPreference("pref_underline_color");

        // Summaries use a leading " *" before the chosen entry's label, the same format the change
        // handler reapplies. getEntry() gives null when the stored value matches no entry, and the
        // summary is then left as it is.
        ListPreference lp = (ListPreference) findPreference("pref_font_type");
        if (lp != null) {
            CharSequence s = lp.getEntry();
            if (s != null) {
                lp.setSummary(" *" + s);
            }
        }

        // Uses "14" as the seek bar default, the same fallback that the font size branch passes to
        // getFontSize, then shows the current value text as the summary.
        RoundSeekBarPreference sbp = (RoundSeekBarPreference) findPreference("pref_font_size");
        sbp.setDefaultValue("14");
        CharSequence value_text = sbp.getValueText();
        if (value_text != null) {
            sbp.setSummary(" *" + value_text);
        }

        // An enabled external font with no stored path is switched off both in storage and on the
        // checkbox, so the option is never left on without a file. With a path such as
        // /sdcard/fonts/a.ttf, the summary shows only a.ttf.
        if (PreferenceStore.getBoolean3(this, "use_external_font", false)) {
            String filePath = PreferenceStore.getString2(this, "external_font_path", "");
            if (StringUtils.isNotEmpty(filePath)) {
                File f = new File(filePath);
                externalFontPref.setSummary(f.getName());
            } else {
                PreferenceStore.setBoolean(this, "use_external_font", false);
                externalFontPref.setChecked(false);
            }
        }

        // Selects the list value from the theme index held in AppSettings, in its string form; for
        // example, index 2 selects value "2".
        syntaxThemePref.setValue(String.valueOf(AppSettings.getInstance().textStyle));

        // textStyle is used directly as an index into the entry labels. An index outside the array
        // throws, the exception is logged, and the summary stays as it was.
        try {
            CharSequence s = syntaxThemePref.getEntries()[AppSettings.getInstance().textStyle];
            if (s != null) {
                syntaxThemePref.setSummary(" *" + s);
            }
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
        // The strikethrough updates run after all the summaries are set, because each one rebuilds
        // its span from the current summary text.
        updateSyntaxThemeStrike();
        updateScrollNumberStrike();

        // highlight color strikethrough if not enabled
        useHighlighterColorPref.setChecked(AppSettings.getInstance().autoRefresh);
        // The checkbox is set from AppSettings.autoRefresh just above because the strike decision
        // reads isChecked(); in the other order, the strike would reflect the layout's stored
        // state instead.
        updateHighlightColorStrike();

        // underline color strikethrough if not enabled
        useUnderlinePref.setChecked(AppSettings.getInstance().swipeEnabled);
        // The same order applies here: the checkbox gets swipeEnabled first, then the underline
        // color summary is struck or cleared to match it.
        updateUnderlineColorStrike();

        // Registered last, so the setValue and setChecked calls made during setup do not reach
        // this handler.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration at the end of onCreate, so no change event reaches the
        // activity after it has been destroyed.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("pref_show_linenumber".equals(key)) {
            AppSettings.getInstance().animated = PreferenceStore.getInstance().isShowLineNumber(this);
        } else if ("pref_show_scrollnumber".equals(key)) {
            AppSettings.getInstance().shortcuts = PreferenceStore.getBoolean2(this, "pref_show_scrollnumber");

            // Keeps the strike on the scroll number style summary in step with the new checkbox
            // state.
            updateScrollNumberStrike();

        } else if ("pref_scrollnumber_font".equals(key)) {
            AppSettings.getInstance().overlayColor = PreferenceStore.getInt2(this, "pref_scrollnumber_font");
            if (scrollNumberFontPref != null) {
                // The swatch reloads its color, and the adapter is told that its data changed, so
                // the row redraws at once with the new color. The color branches below follow the
                // same steps.
                scrollNumberFontPref.reloadColor();
                scrollNumberFontPref.notifyDependencyChange(true);
                if (getListView().getAdapter() instanceof BaseAdapter) {
                    ((BaseAdapter)getListView().getAdapter()).notifyDataSetChanged();
                }
                getListView().invalidate();
            }
        } else if ("pref_syntax_highlight".equals(key)) {
            AppSettings.getInstance().dialogs = PreferenceStore.getInstance().isSyntaxHighlight(this);
            updateSyntaxThemeStrike();
        } else if ("pref_syntax_highlight_theme".equals(key)) {
            // Parses the stored string as an int and falls back to the current textStyle; for
            // example, a stored "3" gives 3. The value then indexes the entry labels below.
            AppSettings.getInstance().textStyle = PreferenceStore.getIntFromString(this, "pref_syntax_highlight_theme", AppSettings.getInstance().textStyle);
            try {
                CharSequence s = syntaxThemePref.getEntries()[AppSettings.getInstance().textStyle];
                if (s != null) {
                    syntaxThemePref.setSummary(" *" + s);
                }

                // Runs again after setSummary, because the plain string set above carries no
                // strikethrough span.
                updateSyntaxThemeStrike();
            } catch (Exception e) {
                ErrorLogger.logError(e);
            }
        } else if ("pref_font_type".equals(key)) {
            // FontFamily.Normal.label, "NORMAL", is the fallback when no font type is stored.
            AppSettings.getInstance().sortMode = PreferenceStore.getInstance().getFontType(this, FontFamily.Normal.label);
            ListPreference lpp = (ListPreference) findPreference("pref_font_type");
            if (lpp != null) {
                CharSequence s = lpp.getEntry();
                if (s != null) {
                    lpp.setSummary(" *" + s);
                }
            }
        } else if ("pref_font_size".equals(key)) {
            AppSettings.getInstance().fontSizeText = PreferenceStore.getInstance().getFontSize(this, "14");
            RoundSeekBarPreference sbpp = (RoundSeekBarPreference) findPreference("pref_font_size");
            if (sbpp != null) {
                CharSequence value_text = sbpp.getValueText();
                if (value_text != null) {
                    sbpp.setSummary(" *" + value_text);
                }
            }
        } else if ("pref_font_textcolor".equals(key)) {
            // The current AppSettings value serves as the fallback, so a missing key leaves the
            // setting unchanged.
            AppSettings.getInstance().selection = PreferenceStore.getInt3(this, "pref_font_textcolor", AppSettings.getInstance().selection);
            if (fontColorPref != null) {
                fontColorPref.reloadColor();
                fontColorPref.notifyDependencyChange(true);
                if (getListView().getAdapter() instanceof BaseAdapter) {
                    ((BaseAdapter)getListView().getAdapter()).notifyDataSetChanged();
                }
                getListView().invalidate();
            }
        } else if ("pref_use_highlighter_color".equals(key)) {
            AppSettings.getInstance().autoRefresh = PreferenceStore.getBoolean3(this, "pref_use_highlighter_color", AppSettings.getInstance().autoRefresh);
            updateHighlightColorStrike();
        } else if ("pref_font_highlightcolor".equals(key)) {
            AppSettings.getInstance().dividerColor = PreferenceStore.getInt3(this, "pref_font_highlightcolor", AppSettings.getInstance().dividerColor);
            if (highlightColorPref != null) {
                highlightColorPref.reloadColor();
                highlightColorPref.notifyDependencyChange(true);
                if (getListView().getAdapter() instanceof BaseAdapter) {
                    ((BaseAdapter)getListView().getAdapter()).notifyDataSetChanged();
                }
                getListView().invalidate();
            }
        } else if ("pref_use_underline".equals(key)) {
            AppSettings.getInstance().swipeEnabled = PreferenceStore.getBoolean3(this, "pref_use_underline", AppSettings.getInstance().swipeEnabled);
            updateUnderlineColorStrike();
        } else if ("pref_underline_color".equals(key)) {
            AppSettings.getInstance().textTint = PreferenceStore.getInt3(this, "pref_underline_color", AppSettings.getInstance().textTint);
            if (underlineColorPref != null) {
                underlineColorPref.reloadColor();
                underlineColorPref.notifyDependencyChange(true);
                if (getListView().getAdapter() instanceof BaseAdapter) {
                    ((BaseAdapter)getListView().getAdapter()).notifyDataSetChanged();
                }
                getListView().invalidate();
            }
        } else if ("pref_back_textcolor".equals(key)) {
            // Unlike the other color branches, this one falls back to a fixed opaque black rather
            // than to the current value.
            AppSettings.getInstance().backgroundColor = PreferenceStore.getInt3(this, "pref_back_textcolor", 0xff000000);
            if (backColorPref != null) {
                backColorPref.reloadColor();
                backColorPref.notifyDependencyChange(true);
                if (getListView().getAdapter() instanceof BaseAdapter) {
                    ((BaseAdapter)getListView().getAdapter()).notifyDataSetChanged();
                }
                getListView().invalidate();
            }
        } else if ("pref_search_casesensitive".equals(key)) {
            AppSettings.getInstance().copying = PreferenceStore.getBoolean2(this, "pref_search_casesensitive");
        } else if ("pref_move_lastpos".equals(key)) {
            AppSettings.getInstance().scanning = PreferenceStore.getBoolean2(this, "pref_move_lastpos");
        } else if ("pref_useactionbar".equals(key)) {
            AppSettings.getInstance().ready = PreferenceStore.getBoolean2(this, "pref_useactionbar");
        } else if ("pref_fast_scrollbar".equals(key)) {
            // Falls back to true when the key is missing, unlike the getBoolean2 reads above,
            // which take no default.
            AppSettings.getInstance().paused = PreferenceStore.getBoolean3(this, "pref_fast_scrollbar", true);
        } else if ("swipe_move".equals(key)) {
            AppSettings.getInstance().useNative = PreferenceStore.getBoolean3(this, "swipe_move", AppSettings.getInstance().useNative);
        } else if ("use_external_font".equals(key)) {
            // The browser's starting folder is chosen in this order: the folder remembered in this
            // instance, then the parent of the saved font path if that folder exists, and finally
            // the external storage root when neither gives an existing folder.
            if (PreferenceStore.getBoolean3(this, "use_external_font", false)) {
                String path = "";
                if (TextUtils.isEmpty(externalFontDir)) {
                    String filePath = PreferenceStore.getString2(this, "external_font_path", "");
                    if (StringUtils.isNotEmpty(filePath)) {
                        File f = new File(filePath);
                        if (f.getParentFile() != null && f.getParentFile().exists()) {
                            path = f.getParentFile().getAbsolutePath();
                        }
                    }
                } else {
                    path = externalFontDir;
                }
                if (TextUtils.isEmpty(path) || !new File(path).exists()) {
                    path = Environment.getExternalStorageDirectory().getAbsolutePath();
                }
                // The toast tells the user to pick a font file before the browser dialog opens.
                ToastUtil.showToast(this, getString(R.string.select_font_file));

                //show file browser dialog
                CmdBrowserDialog.show(this, getString(R.string.file_opens), path, 20, "", "", false, false, new TaskWithExtras<String[]>() {
                    @Override
                    public void run(String[] files) {
                        // Only the first returned path is used. Its file name becomes the summary,
                        // and its folder is remembered for the next browse.
                        if (files != null && files.length >= 1) {
                            if (StringUtils.isNotEmpty(files[0])) {
                                File f = new File(files[0]);
                                externalFontPref.setSummary(f.getName());
                                ToastUtil.showToast(ActTextPreference.this, f.getAbsolutePath());
                                // The path is saved only when the file has a parent folder, so
                                // externalFontDir and external_font_path are always updated
                                // together.
                                if (f.getParentFile() != null) {
                                    externalFontDir = f.getParentFile().getAbsolutePath();
                                    PreferenceStore.setString(ActTextPreference.this, "external_font_path", files[0]);
                                }
                            }
                        } else {
                            //when no file selected, check shared pref if there is any preference set
                            //if not then turn this option off
                            String filePath = PreferenceStore.getString2(ActTextPreference.this, "external_font_path", "");
                            if (TextUtils.isEmpty(filePath)) {
                                PreferenceStore.setBoolean(ActTextPreference.this, "use_external_font", false);
                                externalFontPref.setChecked(false);
                            }
                        }
                    }
                });
            } else {
                // Unchecking shows the default label again but keeps the stored path, so
                // re-enabling the option starts the browser in that file's folder.
                externalFontPref.setSummary(R.string.font_file_name);
            }
        }
    }

    /**
     * Font type names with the labels stored in preferences. fromLabel compares
     * case-insensitively, so "serif" finds Serif, and it returns null for an unknown or null
     * label.
     */
    public enum FontFamily {
        Normal("NORMAL"),
        Monospace("MONOSPACE"),
        Serif("SERIF"),
        SansSerif("SANS_SERIF");

        String label;

        FontFamily(String label) {
            this.label = label;
        }

        static FontFamily fromLabel(String label) {
            for (FontFamily family : values()) {
                if (family.label.equalsIgnoreCase(label)) {
                    return family;
                }
            }
            return null;
        }
    }

    /**
     * While syntax highlighting is off, strikes through the theme summary; otherwise it resets the
     * summary to plain text. Calling toString() first drops any earlier span, so repeated calls
     * never stack strikes. The summary must be non-null.
     */
    private void updateSyntaxThemeStrike() {
        if (!syntaxHighlightPref.isChecked()) {
            String html = syntaxThemePref.getSummary().toString();
            SpannableStringBuilder spannable = new SpannableStringBuilder(html);
            spannable.setSpan(new StrikethroughSpan(), 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            syntaxThemePref.setSummary(spannable);
        } else {
            String html = syntaxThemePref.getSummary().toString();
            syntaxThemePref.setSummary(html);
        }
    }

    /**
     * Same pattern, applied to the scroll number style summary and driven by the
     * show-scroll-number checkbox.
     */
    private void updateScrollNumberStrike() {
        if (!showScrollNumberPref.isChecked()) {
            String html = scrollNumberStylePref.getSummary().toString();
            SpannableStringBuilder spannable = new SpannableStringBuilder(html);
            spannable.setSpan(new StrikethroughSpan(), 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            scrollNumberStylePref.setSummary(spannable);
        } else {
            String html = scrollNumberStylePref.getSummary().toString();
            scrollNumberStylePref.setSummary(html);
        }
    }

    /**
     * Same pattern, applied to the highlight color summary and driven by the use-highlighter-color
     * checkbox.
     */
    private void updateHighlightColorStrike() {
        if (!useHighlighterColorPref.isChecked()) {
            String html = highlightColorPref.getSummary().toString();
            SpannableStringBuilder spannable = new SpannableStringBuilder(html);
            spannable.setSpan(new StrikethroughSpan(), 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            highlightColorPref.setSummary(spannable);
        } else {
            String html = highlightColorPref.getSummary().toString();
            highlightColorPref.setSummary(html);
        }
    }

    /**
     * Same pattern, applied to the underline color summary and driven by the use-underline
     * checkbox.
     */
    private void updateUnderlineColorStrike() {
        if (!useUnderlinePref.isChecked()) {
            String html = underlineColorPref.getSummary().toString();
            SpannableStringBuilder spannable = new SpannableStringBuilder(html);
            spannable.setSpan(new StrikethroughSpan(), 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            underlineColorPref.setSummary(spannable);
        } else {
            String html = underlineColorPref.getSummary().toString();
            underlineColorPref.setSummary(html);
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Reapplies the app's locale override after every configuration change handled by this
        // activity.
        FileIntentHelper.applyLocaleOverride((ContextWrapper) this);
    }
}
