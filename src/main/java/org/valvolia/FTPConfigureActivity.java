/*
 * Shows and edits the FTP server settings: login, port, root folder, text encoding, stay-awake and
 * sub-folder flags, and a connection count. onCreate applies a theme, fills the form from a
 * SharedPreferences file named by ServerSettings, and wires a folder browser that fills the
 * root-folder field. __createEncodeSpinner then selects the stored encoding in the spinner.
 * onClick validates the form on Save and writes every field back under the same keys before
 * closing; Cancel closes without writing.
 */
package org.valvolia;

import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.Arrays;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.dialog.CmdBrowserDialog;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.NetworkState;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtils;

/**
 * onClick serves only the Save and Cancel buttons, which register this activity as their listener;
 * the root-folder button has its own anonymous listener.
 */
public class FTPConfigureActivity extends AppCompatActivity implements
        View.OnClickListener {
    /**
     * These keys are the names under which onCreate reads and onClick writes the settings, so
     * renaming one makes the previously saved value invisible to both.
     */
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";
    public static final String ENCODING = "ftp_server_encoding";
    public static final String PORTNUM = "portNum";
    public static final String CHROOTDIR = "chrootDir";
    public static final String STAY_AWAKE = "stayAwake";
    public static final String ACCEPT_WIFI = "allowWifi";
    public static final String ACCEPT_NET = "allowNet";
    public static final String ACCEPT_SUB_FOLDER = "allowSubFolder";
    public static final String ALLOW_CONNECT_CNT = "allowConnectCnt";

    private EditText mUsernameBox, mPasswordBox, mPortNumberBox;
    private TextView mChrootDirBox;
    private CheckBox mAwakeCheckBox, mSubFolderCheckBox;
    private EditText mAllowConnectCntBox;
    private Button mSaveButton, mCancelButton, mChrootDirBoxButton;
    private Spinner mEncodingSpn;
    /**
     * Holds the encoding labels exactly as the spinner shows them; onClick later cuts the selected
     * label down to the text between its parentheses.
     */
    private String[] mEncodeArr;

    /**
     * Decides both which layout is inflated and which fixed colors the root-folder field gets.
     */
    private boolean mIsLightThemeMode = false;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setTheme has to run before super.onCreate and setContentView so the inflated views use
        // it; any clickCount other than 1 to 3 keeps the theme declared for the activity.
        switch (AppSettings.getInstance().clickCount) {
            case 1:
                setTheme(R.style.AppCompat_NoActionBar_Black900);
                break;
            case 2:
                setTheme(R.style.AppCompat_NoActionBar_White);
                break;
            case 3:
                setTheme(R.style.AppCompat_NoActionBar_White);
                break;
        }

        super.onCreate(savedInstanceState);

        // The light-theme check is made after setTheme, so it is asked about the theme chosen
        // above.
        mIsLightThemeMode = ThemeUtils.isLightTheme(this);
        if (mIsLightThemeMode) {
            setContentView(R.layout.ftp_configure_activity_light);
        } else {
            setContentView(R.layout.ftp_configure_activity);
        }

        mSaveButton = (Button) this.findViewById(R.id.config_save);
        mSaveButton.setOnClickListener(this);
        mCancelButton = (Button) this.findViewById(R.id.config_cancel);
        mCancelButton.setOnClickListener(this);

        mUsernameBox = (EditText) this.findViewById(R.id.config_username);
        mPasswordBox = (EditText) this.findViewById(R.id.config_password);
        mPortNumberBox = (EditText) this.findViewById(R.id.config_portnum);
        mChrootDirBox = (TextView) this.findViewById(R.id.config_chroot);
        mChrootDirBoxButton = (Button) this.findViewById(R.id.config_chroot_btn);
        mAwakeCheckBox = (CheckBox) this
                .findViewById(R.id.config_awake_checkbox);
        mSubFolderCheckBox = (CheckBox) this
                .findViewById(R.id.config_incsub_chk);
        mAllowConnectCntBox = (EditText) this.findViewById(R.id.config_allow_connectcnt);

        mEncodingSpn = (Spinner) findViewById(R.id.encodingSpn);

        // The root-folder field is a TextView rather than an input box, so its background and text
        // colors are set by hand to contrast with each theme.
        if (mIsLightThemeMode) {
            mChrootDirBox.setBackgroundColor(0xffd9d9d9);
            mChrootDirBox.setTextColor(0xff000000);
        } else {
            mChrootDirBox.setBackgroundColor(0xff595959);
            mChrootDirBox.setTextColor(0xffffffff);
        }

        // On first run no key exists yet, so the defaults come from ServerSettings for login and
        // port, and from the literals below for the rest.
        SharedPreferences preferences = getSharedPreferences(
                ServerSettings.getSettingsName(), ServerSettings.getSettingsMode());

        String username = preferences.getString(USERNAME, ServerSettings.getUsername());
        String password = preferences.getString(PASSWORD, ServerSettings.getPassword());
        int portNum = preferences.getInt(PORTNUM, ServerSettings.getPortNumber());
        // Defaults when nothing is stored: root "/", stay awake on, sub-folders on, one allowed
        // connection.
        String chrootDir = preferences.getString(CHROOTDIR, "/");
        boolean stayAwake = preferences.getBoolean(STAY_AWAKE, true);
        boolean allowSubFolder = preferences.getBoolean(ACCEPT_SUB_FOLDER, true);
        int allowConnectCnt = preferences.getInt(ALLOW_CONNECT_CNT, 1);

        // A stored root that is no longer a readable directory, such as a folder on removed
        // storage, is shown as "/" instead; nothing is written back until the user saves.
        File tmpFile = new File(chrootDir);
        if (!tmpFile.isDirectory() || !tmpFile.canRead()) {
            chrootDir = "/";
        }

        mUsernameBox.setText(username);
        mPasswordBox.setText(password);
        mPortNumberBox.setText(Integer.toString(portNum));
        mChrootDirBox.setText(chrootDir);
        mAwakeCheckBox.setChecked(stayAwake);
        mSubFolderCheckBox.setChecked(allowSubFolder);
        mAllowConnectCntBox.setText(String.valueOf(allowConnectCnt));
        // The field is put in the selected state here and again each time the browser dialog
        // replaces its text.
        mChrootDirBox.setSelected(true);

        // Captured once, so the browser always opens at the folder loaded here, even after the
        // user has picked another one.
        final String initialChrootDir = chrootDir;
        mChrootDirBoxButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CmdBrowserDialog.show(FTPConfigureActivity.this,
                        FTPConfigureActivity.this.getString(R.string.select_ftp_rootfolder),
                        initialChrootDir, 4, "", new File("/"),
                        false, new TaskWithExtras<String[]>() {
                            @Override
                            public void run(String[] files) {
                                // Only the first returned path is used; a null or empty result
                                // leaves the current root unchanged.
                                if (files != null && files.length >= 1) {
                                    mChrootDirBox.setText(files[0]);
                                    mChrootDirBox.setSelected(true);
                                }
                            }
                        });
            }
        });

        // The spinner is built last from the same preferences object, after all text fields are
        // filled.
        __createEncodeSpinner(preferences);
    }

    /**
     * encoding spinner
     */
    private void __createEncodeSpinner(SharedPreferences preferences) {
        mEncodeArr = getResources().getStringArray(R.array.ftpencoding);
        ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, Arrays.asList(mEncodeArr));
        listAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mEncodingSpn.setAdapter(listAdapter);
        // The stored value is the short name saved by onClick, for example "UTF-8", and is matched
        // case-insensitively against the longer labels.
        String encode = preferences.getString(ENCODING, "UTF-8");
        encode = encode.toLowerCase();
        int selectedIdx = 0;
        // The first label that contains the stored name wins, so array order decides ties; for
        // example "unicode (utf-8)" contains "utf-8". If nothing matches, index 0 stays selected.
        for (int i = 0; i < mEncodeArr.length; i++) {
            if (mEncodeArr[i].toLowerCase().contains(encode)) {
                selectedIdx = i;
                break;
            }
        }
        mEncodingSpn.setSelection(selectedIdx);
    }

    private void __loadAd() {
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.adLayout);
        int networkType = NetworkState.getInstance().getNetworkType(this);
        if (networkType != 0 && networkType != -1 && FileIntentHelper.isGingerbreadOrLater()) {
            adLayout.setVisibility(View.VISIBLE);
            // Create an ad.
            final AdView adView = new AdView(this);
            adView.setAdSize(AdSize.SMART_BANNER);
            adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                }

                @Override
                public void onAdLeftApplication() {
                    super.onAdLeftApplication();
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                }
            });
            adLayout.addView(adView);

            // Create an ad request.
            AdRequest adRequest = new AdRequest.Builder().build();

            // Start loading the ad.
            adView.loadAd(adRequest);
        } else {
            adLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onClick(View v) {
        // Buttons are told apart by identity against the fields set in onCreate.
        if (v == mCancelButton) {
            finish();
        } else if (v == mSaveButton) {
            String alertPrompt = null;
            String username = mUsernameBox.getText().toString();
            String password = mPasswordBox.getText().toString();

            String portString = mPortNumberBox.getText().toString();
            String chrootDir = mChrootDirBox.getText().toString();
            boolean stayAwake = mAwakeCheckBox.isChecked();
            boolean allowSubFolder = mSubFolderCheckBox.isChecked();
            String encoding = (String) mEncodingSpn.getSelectedItem();
            // Reduces a label to the text in its parentheses: for "Unicode (UTF-8)", s=8 and e=14,
            // giving substring(9, 14) = "UTF-8". A label whose '(' is first, that has no '(' or
            // ')', or whose parentheses are empty is kept whole.
            if (StringUtils.isNotEmpty(encoding)) {
                int s = encoding.indexOf('(');
                int e = encoding.indexOf(')');
                if (s > 0 && e > s + 1) {
                    encoding = encoding.substring(s + 1, e);
                }
            }
            int portNum = 0;

            // Each check requires one or more ASCII letters or digits, so an empty name or
            // password fails. The checks stop at the first failure, so only one message is shown
            // and focus moves to that field.
            if (!username.matches("[a-zA-Z0-9]+")) {
                alertPrompt = getString(R.string.username_validation_error);
                mUsernameBox.requestFocus();
            } else if (!password.matches("[a-zA-Z0-9]+")) {
                alertPrompt = getString(R.string.password_validation_error);
                mPasswordBox.requestFocus();
            } else {
                try {
                    // Any non-numeric or empty text leaves portNum at 0, which the range check
                    // below then rejects.
                    portNum = Integer.parseInt(portString);
                } catch (Exception e) {
                }

                // Valid ports are 1 to 65535 inclusive.
                if (portNum <= 0 || portNum > 65535) {
                    alertPrompt = getString(R.string.port_validation_error);
                    mPortNumberBox.requestFocus();
                } else {
                    // Unlike onCreate, saving only checks that the path is a directory, not that
                    // it is readable.
                    File tmpFile = new File(chrootDir);
                    if (!tmpFile.isDirectory()) {
                        alertPrompt = getString(R.string.chrootDir_validation_error);
                        mChrootDirBoxButton.requestFocus();
                    }
                }
            }

            // The dialog's OK button only dismisses it; the activity stays open with the user's
            // input intact so it can be corrected.
            if (alertPrompt != null) {
                AlertDialog alertDialog = new RoundCornerAlertDialogBuilder(this).create();
                alertDialog.setMessage(alertPrompt);
                alertDialog.setTitle(getText(R.string.instructions_label));
                alertDialog.setButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        return;
                    } // End of onClick(DialogInterface, int)
                }); // End of alertDialog.setButton(...)
                alertDialog.show();
            } else {

                // Writes to the same preferences file and keys that onCreate reads, so the next
                // load shows exactly what was saved here.
                SharedPreferences settings = getSharedPreferences(
                        ServerSettings.getSettingsName(), ServerSettings.getSettingsMode());
                SharedPreferences.Editor editor = settings.edit();

                editor.putString(USERNAME, username);
                editor.putString(PASSWORD, password);
                editor.putInt(PORTNUM, portNum);
                editor.putString(CHROOTDIR, chrootDir);
                editor.putBoolean(STAY_AWAKE, stayAwake);
                editor.putBoolean(ACCEPT_SUB_FOLDER, allowSubFolder);
                // The saved encoding is the short name extracted above, which
                // __createEncodeSpinner finds again by substring match.
                editor.putString(ENCODING, encoding);
                // A connection count that is not an integer is skipped, so the previously stored
                // value, or the default of 1 on load, stays in effect; numbers are stored without
                // a range check.
                try {
                    editor.putInt(ALLOW_CONNECT_CNT,
                            Integer.parseInt(mAllowConnectCntBox.getText().toString().trim()));
                } catch (NumberFormatException ex) {
                }
                // apply writes in the background, so finish can follow at once without waiting for
                // the disk.
                editor.apply();

                finish();
            } // End of if(alertPrompt != null)... else...
        } // End of if(v == mCancelButton) ... else if(v == mSaveButton)

    } // End of onClick(View)

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The app's locale override is applied again after every configuration change the activity
        // handles itself.
        FileIntentHelper.applyLocaleOverride((ContextWrapper) this);
    }
}
