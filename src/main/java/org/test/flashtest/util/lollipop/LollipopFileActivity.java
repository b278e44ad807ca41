/*
 * Asks the user to grant write access to the removable storage volume and records the granted
 * document tree for later file operations. onCreate takes the target File from the launching
 * intent and fills an info text; the OK button runs requestAccess, which tries a volume access
 * intent on Nougat and later and otherwise falls back to a document tree picker that starts at the
 * removable root on Oreo and later. onActivityResult takes a persistable read and write grant,
 * checks the pick against the removable volume and probes the tree with a temporary file. It
 * stores the tree URI in LollipopFileUtils.docTreeUri and the doc_tree_uri preference only if the
 * SD root then proves writable.
 */
package org.test.flashtest.util.lollipop;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.List;

import org.dalvero.zippertools.R;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.pref.PreferenceStore;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.lollipop.document.PathResolver;

public class LollipopFileActivity extends Activity implements View.OnClickListener {
    private final String TAG = "LollipopFileActivity";

    /**
     * File the request is made for; stays null unless the launching intent carries a File under
     * "file", and then requestAccess gives no initial picker location.
     */
    private File targetFile;

    private Button okButton;
    private Button cancelButton;
    private TextView infoView;

    /**
     * Caps automatic retries after a cancelled request code 43 at one; onClick sets it back to
     * zero.
     */
    private int retryCount = 0;
    /**
     * Set when request 43 is cancelled so the retry skips the Nougat volume intent and opens the
     * plain tree picker instead.
     */
    private boolean accessDenied = false;

    /**
     * Set only when the picker was started at the removable root; onActivityResult then rejects
     * any tree that is not that root.
     */
    private boolean rootUriGranted = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // When clickCount is 2 or 3 the alternate theme is applied; setTheme must run before
        // super.onCreate and setContentView to take effect on the inflated views.
        switch (AppSettings.getInstance().clickCount) {
            case 2:
            case 3:
                setTheme(R.style.Theme_AppCompat_Light_Dark);
                break;
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.lollipop_file_act);
        okButton = (Button) findViewById(R.id.okBtn);
        cancelButton = (Button) findViewById(R.id.cancelBtn);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        infoView = (TextView) findViewById(R.id.infoTv);
        // The info text is filled 100 ms later; the callback returns if the activity is already
        // finishing, and any failure while looking up the volume label or SD root is only logged,
        // leaving the layout's text.
        infoView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                try {
                    String tempName = SdCardPermissionHelper.getRemovableVolumeLabel(LollipopFileActivity.this);
                    String sdCardRootPath = SdCardPermissionHelper.getSdCardRoot(LollipopFileActivity.this);
                    String infoStr = String.format(getString(R.string.lollipop_file_permsion_info), tempName, sdCardRootPath);
                    infoView.setText(infoStr);
                } catch (Exception e) {
                    ErrorLogger.logException(e);
                }
            }
        }, 100);

        Intent intent = getIntent();
        if (intent != null) {
            // Any extra that is not a File is ignored, leaving targetFile null.
            Object obj = intent.getSerializableExtra("file");
            if (obj instanceof File) {
                targetFile = (File) obj;
            }
        }
    }

    /**
     * OK starts a fresh round by clearing accessDenied and retryCount, so the Nougat volume intent
     * is tried first again; Cancel closes the activity without a request.
     */
    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public void onClick(View v) {
        if (v == okButton) {
            accessDenied = false;
            retryCount = 0;
            requestAccess();
        } else if (v == cancelButton) {
            finish();
        }
    }

    /**
     * Tries up to three ways to ask for access, each under its own catch so a failure falls
     * through to the next; all results arrive in onActivityResult. A failure outside the inner
     * catches shows the exception message as a toast, if it has one, and closes the activity.
     */
    private void requestAccess() {
        try {
            // N+ with getStorageVolume
            if (LollipopFileUtils.isNougatOrLater() && !accessDenied) {
                try {
                    // StorageVolume.createAccessIntent is called by reflection with a null
                    // directory, which asks for the whole volume; on success the method returns
                    // here and the tree picker is not opened.
                    String sdRootPath = SdCardPermissionHelper.getSdCardRoot(LollipopFileActivity.this);
                    StorageManager sm = (StorageManager) getSystemService(Context.STORAGE_SERVICE);
                    StorageVolume volume = sm.getStorageVolume(new File(sdRootPath));
                    Intent intent = (Intent) volume.getClass().getMethod("createAccessIntent", String.class).invoke(volume, (String) null);
                    startActivityForResult(intent, 43);
                    return;
                } catch (Exception e) {
                    ErrorLogger.logException(e);
                }
            }

            // O + with pre initial uri
            Uri sdRootUri = null;
            if (LollipopFileUtils.isOreoOrLater()) {
                try {
                    // The initial picker location is used only for a target file under the SD root
                    // and a known removable UUID; the URI is the external storage roots URI with
                    // the UUID appended.
                    if (targetFile != null && SdCardPermissionHelper.hasAccessToPath(this, targetFile.getAbsolutePath())) {
                        String uri = SdCardPermissionHelper.getRemovableUuid(this);
                        if (StringUtils.isNotEmpty(uri)) {
                            sdRootUri = DocumentsContract.buildRootsUri("com.android.externalstorage.documents").buildUpon().appendPath(uri).build();
                            rootUriGranted = true;
                        }
                    }
                } catch (Exception e) {
                    ErrorLogger.logException(e);
                }
            }

            // normal open tree
            try {
                // Picker for any tree on local storage with persistable, read and write grant
                // flags; the initial URI is added only when one was built above.
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                intent.putExtra("android.intent.extra.LOCAL_ONLY", true);
                intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                if (LollipopFileUtils.isOreoOrLater() && sdRootUri != null) {
                    intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, sdRootUri);
                }
                startActivityForResult(intent, 43);
            } catch (Exception e) {
                ErrorLogger.logException(e);

                // If the full picker intent cannot be started, a second picker with only the
                // persistable flag is started under request code 42, which skips the removable
                // volume checks in onActivityResult.
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                intent.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                startActivityForResult(intent, 42);
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
            if (StringUtils.isNotEmpty(e.getMessage())) {
                ToastUtil.showToastWithDuration(this, e.getMessage(), Toast.LENGTH_SHORT);
            }
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both request codes land here. Every RESULT_OK reply ends in finish(), whether or not the
        // grant is stored; a cancel only acts on code 43.
        if (requestCode == 42 || requestCode == 43) {
            if (resultCode == RESULT_OK) {
                if (data != null && data.getData() != null) {
                    android.support.v4.provider.DocumentFile file = android.support.v4.provider.DocumentFile.fromTreeUri(this, data.getData());
                    if (file != null) {
                        // The old tree URI is cleared in the preference and in memory before the
                        // new grant is checked, so a failed probe below leaves no stored tree.
                        PreferenceStore.setString(this, "doc_tree_uri", "");
                        LollipopFileUtils.docTreeUri = "";
                        ContentResolver resolver = getContentResolver();
                        try {
                            // takePersistableUriPermission is reached by reflection and keeps the
                            // read and write grant across restarts; an exception here skips all
                            // later checks and only logs.
                            resolver.getClass().getMethod("takePersistableUriPermission", new Class[]{Uri.class, int.class})
                                    .invoke(resolver, new Object[]{data.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION});

                            if (requestCode == 43) {
                                String path = PathResolver.resolvePath(data.getData());
                                // Trees whose resolved path starts with "primary" skip the
                                // removable checks.
                                if (!path.startsWith("primary")) {
                                    if (rootUriGranted) {
                                        String rootUuid = SdCardPermissionHelper.getRemovableUuid(this);
                                        // When the picker was opened at the removable root, the
                                        // tree URI path must end with "tree/<uuid>:"; with UUID
                                        // ABCD-1234 a pick whose path ends in "tree/ABCD-1234:"
                                        // passes, while "tree/ABCD-1234:Music" fails and the
                                        // activity closes without storing a tree.
                                        if (StringUtils.isNotEmpty(rootUuid) && data.getData().getPath() != null
                                                && !data.getData().getPath().endsWith("tree/" + rootUuid + ":")) {
                                            // user selected another location than the removable volume
                                            String volumeLabel = SdCardPermissionHelper.getRemovableVolumeLabel(this);
                                            if (StringUtils.isNotEmpty(volumeLabel)) {
                                                volumeLabel = "\"" + volumeLabel + "\"";
                                            } else {
                                                volumeLabel = "it";
                                            }
                                            String msg = String.format("\nPlease select again %s", volumeLabel);
                                            ToastUtil.showToastWithDuration(this, "Fail!" + msg, Toast.LENGTH_LONG);

                                            finish();
                                            return;
                                        }
                                    }

                                    String secondaryPath = "secondary" + path;
                                    ToastUtil.showToastResWithDuration(this, R.string.lollipop_write_access_granted, Toast.LENGTH_LONG);
                                }
                            }

                            // Lists every persisted URI grant by reflection and writes each path
                            // to the log.
                            List resultlist = (List) resolver.getClass().getMethod("getPersistedUriPermissions").invoke(resolver);
                            if (resultlist != null && resultlist.size() > 0) {
                                for (int i = 0; i < resultlist.size(); i++) {
                                    Uri uri = (Uri) resultlist.get(i).getClass().getMethod("getUri").invoke(resultlist.get(i));
                                    ErrorLogger.logMessage(TAG, uri.getPath());
                                }
                            }

                            //test access
                            if (file.isDirectory()) {
                                // Probes the tree by creating a uniquely named temporary file such
                                // as "__<millis>__.tmp"; the tree is considered usable only if
                                // that file exists and can be read.
                                android.support.v4.provider.DocumentFile testFile = file.createFile("text/plain", "__" + System.currentTimeMillis() + "__" + ".tmp");
                                if (testFile != null && testFile.exists() && testFile.canRead()) {
                                    Uri uri = testFile.getUri();
                                    String decodedUri = Uri.decode(uri.toString());
                                    uri.getPath();
                                    // The decoded document URI must contain a colon after its
                                    // first character with text before it, the form of a document
                                    // ID on a volume.
                                    int i = decodedUri.lastIndexOf(':');
                                    if (i > 0 && !TextUtils.isEmpty(decodedUri.substring(0, i))) {
                                        String sdCardRootPath = SdCardPermissionHelper.getSdCardRoot(this);
                                        File file1 = new File(sdCardRootPath);

                                        // The new tree is published in memory before the
                                        // writability test of the SD root and kept, and saved to
                                        // preferences, only if that test passes; otherwise it is
                                        // cleared.
                                        LollipopFileUtils.docTreeUri = data.getData().toString();

                                        if (LollipopFileUtils.isDirWritable(this, file1)) {
                                            PreferenceStore.setString(this, "doc_tree_uri", data.getData().toString());
                                            LollipopFileUtils.docTreeUri = data.getData().toString();
                                        } else {
                                            LollipopFileUtils.docTreeUri = "";
                                        }
                                    }

                                    // The probe file is removed in all cases once it was created
                                    // and readable.
                                    testFile.delete();
                                }
                            }
                        } catch (Exception e) {
                            ErrorLogger.logException(e);
                        }
                    }
                }

                finish();
            } else if (resultCode == RESULT_CANCELED) {
                // A cancel of request 43 marks access as denied and retries once through
                // requestAccess, which then opens the tree picker; a second cancel only shows the
                // toast, and the activity stays open.
                if (requestCode == 43) {
                    accessDenied = true;
                    if (retryCount == 0) {
                        retryCount++;
                        requestAccess();
                    }
                    ToastUtil.showToastResWithDuration(this, R.string.lollipop_please_write_access_grant, Toast.LENGTH_LONG);
                }
            }
        }
    }

    /**
     * Only passes the result on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
