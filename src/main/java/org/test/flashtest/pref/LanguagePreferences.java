/*
 * Lets the user pick an app language from a dialog list and stores the choice. The names come from
 * a string array, and AppSettings.scrollPos holds the chosen index into it. Both the preference
 * summary and the checked row in the dialog are derived from that index. showLanguageDialog builds
 * one LanguageItem with a flag icon per name and feeds them to LanguageAdapter. On a new pick it
 * saves the index as a string under "pref_language_setting" and shows a message dialog.
 * onSharedPreferenceChanged rebuilds the summary when that key changes.
 */
package org.test.flashtest.pref;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import java.util.ArrayList;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.util.FileIntentHelper;

public class LanguagePreferences extends CommonPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Filled in onCreate. A name's position in this array is the value kept in
     * AppSettings.scrollPos.
     */
    String languages[];
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setTheme must run before super.onCreate to take effect. The dark theme is used only when
        // clickCount is 1.
        if(AppSettings.getInstance().clickCount == 1) {
            setTheme(R.style.AppCompat_NoActionBar_Black900);
        }
        super.onCreate(savedInstanceState);
        
        setTitle(getString(R.string.pref_language));

        // 설정 화면 로딩
        addPreferencesFromResource(R.xml.language_setting);

        languages = getResources().getStringArray(R.array.select_language);

        // 언어 변경
        Preference language_pref = findPreference("pref_language_setting");
        if (language_pref != null) {
            String summary = getString(R.string.pref_language_force_setting_summary);
            // scrollPos must be a valid index into languages, or this lookup throws. With
            // scrollPos 2, the summary ends with the third name in quotes below an arrow line.
            summary += "\n-->\n\"" + languages[AppSettings.getInstance().scrollPos]
                    + "\"";
            language_pref.setSummary(summary);
            language_pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Returning true marks the click as handled.
                    showLanguageDialog();
                    return true;
                }
            });
        }
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the listener added in onCreate so no callbacks reach the destroyed activity.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Preference Change Listener
     * 
     */

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The summary is rebuilt from AppSettings.scrollPos, not from the stored string. scrollPos
        // must therefore be updated before the key is written, as the dialog click handler does.
        if ("pref_language_setting".equals(key)) {
            Preference language_pref = findPreference("pref_language_setting");
            if (language_pref != null) {
                String summary = getString(R.string.pref_language_force_setting_summary);
                summary += "\n-->\n\"" + languages[AppSettings.getInstance().scrollPos]
                        + "\"";
                language_pref.setSummary(summary);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Runs FileIntentHelper.applyLocaleOverride again after the framework handles the
        // configuration change.
        FileIntentHelper.applyLocaleOverride((ContextWrapper) this);
    }

    /**
     * Cache of a row's views, kept as the row's tag so a recycled row skips the findViewById
     * lookups.
     */
    class ViewHolder {
        ImageView flagView;
        CheckedTextView nameView;
    }

    /**
     * One dialog row. selected stays false unless showLanguageDialog marks it as the current
     * language.
     */
    class LanguageItem {
        String name;
        int flagResId;
        boolean selected;

        public LanguageItem(String name, int flagResId) {
            this.name = name;
            this.flagResId = flagResId;
        }
    }

    class LanguageAdapter extends BaseAdapter {

        /**
         * The adapter's own list. setItems copies entries into it, so later changes to the
         * caller's list do not alter the rows.
         */
        private ArrayList<LanguageItem> items = new ArrayList<LanguageItem>();
        private LayoutInflater inflater;

        public LanguageAdapter() {
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void setItems(ArrayList<LanguageItem> items) {
            this.items.clear();
            this.items.addAll(items);
        }
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // A position outside the list gives null instead of an exception. getView then leaves
            // the row's views as they were.
            if (position >= 0 && position < items.size()) {
                return items.get(position);
            } else {
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id, which here equals the language index.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ViewHolder holder = null;
            // A row is inflated only when there is no view to recycle. Inflating with a null
            // parent means the root's layout params are not resolved against the list.
            if (v == null) {
                holder = new ViewHolder();
                v = inflater.inflate(R.layout.pref_select_lang_list_item,
                        null);
                holder.flagView = (ImageView) v.findViewById(R.id.flagIv);
                holder.nameView = (CheckedTextView) v.findViewById(R.id.countryTv);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }
            LanguageItem item = (LanguageItem) getItem(position);
            if (item != null) {
                holder.flagView.setImageResource(item.flagResId);
                holder.nameView.setText(item.name);
                holder.nameView.setChecked(item.selected);
            }
            return v;
        }
    }

    /**
     * 언어 종류 선택 다이얼로그
     */
    private void showLanguageDialog() {

        AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(this);
        builder.setTitle(R.string.pref_language);
        LanguageAdapter adapter = new LanguageAdapter();
        ArrayList<LanguageItem> items = new ArrayList<LanguageItem>();
        
        // Indexes 0 to 16 each map to a flag drawable. A name past index 16 gets no item and is
        // left out. Only trailing names can be dropped, so a row's position still equals its index
        // in languages, which the click handler relies on.
        for (int i = 0; i < languages.length; i++) {
            LanguageItem item = null;
            switch (i) {
                case 0:
                    item = new LanguageItem(languages[i], R.drawable.flag_android);
                    break;
                case 1:
                    item = new LanguageItem(languages[i], R.drawable.flag_zh_china);
                    break;
                case 2:
                    item = new LanguageItem(languages[i], R.drawable.flag_fr_france);
                    break;
                case 3:
                    item = new LanguageItem(languages[i], R.drawable.flag_de_german);
                    break;
                 case 4:
                    item = new LanguageItem(languages[i], R.drawable.flag_el_greece);
                    break;
                case 5:
                    item = new LanguageItem(languages[i], R.drawable.flag_in_indonesia);
                    break;
                case 6:
                    item = new LanguageItem(languages[i], R.drawable.flag_it_italy);
                    break;
                case 7:
                    item = new LanguageItem(languages[i], R.drawable.flag_ja_japan);
                    break;
                case 8:
                    item = new LanguageItem(languages[i], R.drawable.flag_kr_korea);   
                    break;
                case 9:
                    item = new LanguageItem(languages[i], R.drawable.flag_ms_malaysia);
                    break;
                case 10:
                    item = new LanguageItem(languages[i], R.drawable.flag_pl_poland);
                    break;
                case 11:
                    item = new LanguageItem(languages[i], R.drawable.flag_pt_portugal);
                    break;
                case 12:
                    item = new LanguageItem(languages[i], R.drawable.flag_ru_russia);
                    break;
                case 13:
                    item = new LanguageItem(languages[i], R.drawable.flag_es_spain);   
                    break;
                case 14:
                    item = new LanguageItem(languages[i], R.drawable.flag_th_thailand);
                    break;
                case 15:
                    item = new LanguageItem(languages[i], R.drawable.flag_usa);
                    break;
                case 16:
                    item = new LanguageItem(languages[i], R.drawable.flag_vi_vietnam);
                    break;
            }
            if (item != null) {
                // Marks the row whose index matches AppSettings.scrollPos, so the current language
                // shows checked.
                if(AppSettings.getInstance().scrollPos == i) {
                    item.selected = true;
                }
                items.add(item);
            }
        }
        adapter.setItems(items);

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        // which is the tapped row position, equal to the language index. Picking the current
        // language does nothing. Another pick sets scrollPos before the string is written, so
        // anything that rebuilds the summary from scrollPos sees the new index.
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, final int which) {
                if (AppSettings.getInstance().scrollPos != which) {
                    AppSettings.getInstance().scrollPos = which;
                    SharedPreferences pref = PreferenceManager
                            .getDefaultSharedPreferences(LanguagePreferences.this);
                    SharedPreferences.Editor editPref = pref.edit();
                    editPref.putString("pref_language_setting",
                            String.valueOf(AppSettings.getInstance().scrollPos));
                    editPref.apply();

                    DialogHelper.showMessageDialogSafe(LanguagePreferences.this, LanguagePreferences.this.getString(R.string.title),
                            LanguagePreferences.this.getString(R.string.pref_have_to_restart_thisapp));
                }
            }
        });
        builder.show();
    }
}
