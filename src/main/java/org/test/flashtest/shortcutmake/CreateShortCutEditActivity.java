/*
 * Reads the target package, class, label and icon file from the intent and shows them for editing.
 * The create button builds a launcher intent for that activity, and createShortcut either requests
 * a pinned shortcut or sends the install-shortcut broadcast. Both buttons close the screen, except
 * when the entered label is empty.
 */
package org.test.flashtest.shortcutmake;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.dalvero.zippertools.R;
import org.test.flashtest.bookmark.ShortcutActivity;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.ToastUtil;

/**
 * Last step of making a home-screen shortcut to another app's activity: shows the chosen
 * activity's icon (saved to a file by the list) and lets the user edit the label, then asks the
 * launcher to add the shortcut.
 * Extras: extra_app_name, extra_package_name, extra_class_path, extra_image_file_path.
 */
public class CreateShortCutEditActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText nameEdit;
    private Bitmap icon;
    private String packageName;
    private String className;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate creates the window, or it would not apply
        // to this screen.
        if (AppSettings.getInstance().clickCount == 1) {
            setTheme(R.style.AppCompat_Black900);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_shortcut_edit_activity);
        setTitle(R.string.create_cut_appname);

        Intent intent = getIntent();
        String appName = intent.getStringExtra("extra_app_name");
        packageName = intent.getStringExtra("extra_package_name");
        className = intent.getStringExtra("extra_class_path");
        String imagePath = intent.getStringExtra("extra_image_file_path");
        // Without both package and class no launch intent can be built, so the screen closes at
        // once.
        if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(className)) {
            finish();
            return;
        }

        nameEdit = (EditText) findViewById(R.id.nameEdit);
        nameEdit.setText(appName);
        ((TextView) findViewById(R.id.app_clspath)).setText(packageName + "/" + className);

        if (!TextUtils.isEmpty(imagePath)) {
            // decodeFile gives null for a missing or unreadable file; the screen then shows no
            // icon and the shortcut is made without one.
            icon = BitmapFactory.decodeFile(imagePath);
        }
        ImageView iconView = (ImageView) findViewById(R.id.img_app_icon);
        if (icon != null) {
            iconView.setImageBitmap(icon);
        }

        ((Button) findViewById(R.id.createBtn)).setOnClickListener(this);
        ((Button) findViewById(R.id.cancelBtn)).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.createBtn) {
            String label = nameEdit.getText().toString().trim();
            // An empty or all-blank label shows a hint and returns before finish, so the screen
            // stays open for another try.
            if (label.length() == 0) {
                ToastUtil.showToastRes(this, R.string.create_cut_input_name);
                return;
            }
            createShortcut(label);
        }
        // Reached after a successful create and for the cancel button alike.
        finish();
    }

    private void createShortcut(String label) {
        Intent launch = new Intent(Intent.ACTION_MAIN);
        launch.addCategory(Intent.CATEGORY_LAUNCHER);
        launch.setClassName(packageName, className);
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // The pinned request needs Android O or later, an icon and launcher support; in every
            // other case the broadcast is sent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && icon != null && ShortcutActivity.isPinShortcutSupported(this)) {
                ShortcutActivity.requestPinnedShortcut(this, label, icon, packageName + "/" + className, launch);
            } else {
                Intent install = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
                install.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);
                install.putExtra(Intent.EXTRA_SHORTCUT_NAME, label);
                if (icon != null) {
                    install.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
                }
                // Asks the launcher not to add a second copy of a shortcut it already has.
                install.putExtra("duplicate", false);
                sendBroadcast(install);
            }
            // Shown after either path; if an exception is thrown it is only logged and no toast
            // appears.
            ToastUtil.showToastRes(this, R.string.create_cut_done);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }
}
