package org.test.flashtest.browser;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import org.dalvero.zippertools.R;
import org.test.flashtest.browser.dialog.BatchUnZipDialog;
import org.test.flashtest.browser.dialog.CmdProgressDialog2;
import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.browser.dialog.MoveTrashCanProgressDialog2;
import org.test.flashtest.browser.dialog.UnZipBrowserDialog;
import org.test.flashtest.browser.dialog.UnZipProgressDialogEx;
import org.test.flashtest.browser.dialog.confirm.DeleteConfirmDialog;
import org.test.flashtest.browser.callback.Callback2;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.pref.StoragePaths;
import org.test.flashtest.serviceback.ServiceBackListener;
import org.test.flashtest.serviceback.UnZipServiceManager;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.tutorial.zipfileguide.HelpUseGuideAct;
import org.test.flashtest.util.ColorUtils;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.FileUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.lollipop.SdCardPermissionHelper;
import org.test.flashtest.util.otg.OtgFileUtils;
import org.test.flashtest.util.otg.SafFile;

/**
 * Browses folders in list or grid mode and starts unzip, batch unzip, folder creation and delete
 * jobs, reloading the current folder when each job ends.
 */
public class FileBrowserActivity extends ScrollKeepActivity
    implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, DropListener {

  public enum StorageType { System, Device, SDCard, USB }

  /**
   * Cached child views of one row or cell.
   */
  class ItemViewHolder {
    LinearLayout container = null;
    ImageView icon = null;
    TextView label = null;
    ImageView checkView = null;
  }

  private DirectoryAdapter2 listAdapter;
  private DirectoryAdapter gridAdapter;
  public File currentDir;
  private boolean helpShown;

  /**
   * Only afterTextChanged acts. Text equal to filterText is skipped so the same filter is not
   * scheduled twice.
   */
  private class SearchTextWatcher implements TextWatcher {
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
      String string = s.toString();
      if (!string.equals(filterText)) {
        filterText = string;
        schedulePath(string);
      }
    }
  }

  public void showUnzipDialog(final FileItem item) {
    boolean isOtg = currentDir instanceof SafFile;
    // A SafFile directory refuses extraction with a message before any other check.
    if (currentDir != null && isOtg) {
      DialogHelper.showConfirmDialogRes(this, R.string.app_name,
          R.string.error_extract_file_write_error_on_otg_marshmallow, null);
      return;
    }

    // When files are not shown or the type has no handler here, the file goes to an outside app
    // and no unzip dialog opens.
    if (!AppSettings.getInstance().showFiles
        || !FileIntentHelper.canHandleKey(item.fileType)) {
      FileIntentHelper.openWithAnyApp(this, item.file, false);
      return;
    }

    if (AppSettings.getInstance().korean2 && !AppSettings.getInstance().showHidden) {
      final File unzipExplain = new File(StoragePaths.rootDir, ".unzipExplain");
      // Until the marker file exists, the help guide opens with request code 1 and this call ends
      // without showing the unzip dialog.
      if (!unzipExplain.exists()) {
        Intent intent = new Intent(this, HelpUseGuideAct.class);
        intent.putExtra("intent_help_type", 1);
        startActivityForResult(intent, 1);
        return;
      }
    }

    // The string array is copied into a list for the dialog.
    ArrayList<String> encodingList = new ArrayList<String>();
    String[] encodertemp = getResources().getStringArray(R.array.ftpencoding);
    for (int i = 0; i < encodertemp.length; i++) {
      encodingList.add(encodertemp[i]);
    }

    final String charset = AppSettings.getInstance().charset;
    final UnZipBrowserDialog dialog = UnZipBrowserDialog.showUnzipBrowser(this,
        String.format(getString(R.string.explorer_select_target_folder),
            getString(R.string.unzip)),
        currentDir.getAbsolutePath(), 4,
        item.file, encodingList, charset, item.fileType,
        new TaskWithExtras<String[]>() {
      @Override
      public void run(Object obj) {
        final String[] result = (String[]) obj;
        if (result != null) {
          // Result shapes: null does nothing, one element means open the file instead, three or
          // more carry [0] target path, [1] charset and [2] "true" for background. Two elements
          // are ignored.
          if (result.length == 1) {
            openFile(item);
          } else if (result.length >= 3) {
            final File dest = new File(result[0]);
            // From Lollipop on, canWrite is true whatever the folder's state, so this check can
            // only reject a destination on older releases.
            boolean canWrite = (dest.exists() && dest.isDirectory() && dest.canWrite()) ||
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                || SdCardPermissionHelper.hasAccessToPath(FileBrowserActivity.this, dest.getAbsolutePath());
            if (!canWrite) {
              String msg = getString(R.string.msg_cannot_write_selectfolder);
              ToastUtil.showToastWithDuration(FileBrowserActivity.this, msg, Toast.LENGTH_SHORT);
              return;
            }
            boolean background = false;
            if ("true".equals(result[2]) && UnZipServiceManager.getInstance() != null) {
              background = true;
            }
            if (background) {
              // With no scroll main, background mode starts nothing and shows no message.
              if (getScrollMain() != null) {
                if (UnZipServiceManager.getInstance().isBound()) {
                  UnZipServiceManager.getInstance().extractArchive(item.file, dest, item.fileType, result[1]);
                } else {
                  ToastUtil.showToastWithDuration(FileBrowserActivity.this, "It's not connected with service\nStart to connect", Toast.LENGTH_LONG);
                  // The listener is registered before reconnect() so an early callback is not
                  // missed. Whichever of onReady or onConnected fires first removes it, so it acts
                  // at most once, and only onReady starts the extraction.
                  UnZipServiceManager.getInstance().addListener(new ServiceBackListener() {
                    @Override
                    public void onReady() {
                      UnZipServiceManager.getInstance().removeListener(this);
                      // A callback can arrive after the activity started closing; no work is
                      // started then.
                      if (isFinishing()) { return; }
                      UnZipServiceManager.getInstance().extractArchive(item.file, dest, item.fileType, result[1]);
                    }
                    @Override
                    public void onConnected() {
                      UnZipServiceManager.getInstance().removeListener(this);
                      if (isFinishing()) { return; }
                    }
                  });
                  UnZipServiceManager.getInstance().reconnect();
                }
              }
            } else {
              UnZipProgressDialogEx.showExtractDialog(FileBrowserActivity.this, getString(R.string.unzip), item.file,
                  dest, item.fileType, result[1], false, new TaskWithExtras() {
                @Override
                public void run(Object object) {
                  Boolean success = (Boolean) object;
                  if (success != null && success) {
                    // The scroll position is pushed before moving to the target so returning
                    // restores it. The target is entered only if it exists as a directory.
                    pushScrollState();
                    File targetDir = new File(result[0]);
                    if (targetDir.exists() && targetDir.isDirectory()) {
                      navigateToFolder(targetDir, false);
                    }
                  } else {
                    // On failure or a null result the current folder is reloaded at its saved
                    // position.
                    saveScrollState();
                    openSavedFolder();
                  }
                }
              });
            }
          }
        }
      }
    });
    if (dialog != null) {
      // The tour is built only for type 80, on Lollipop or later, and only while no other showcase
      // is held in showcaseView.
      if (item.fileType == 80 &&
          FileIntentHelper.isLollipopOrLater() &&
          !uk.co.deanwild.materialshowcaseview.f_2.a(FileBrowserActivity.this, "SHOWCASE_UNZIP_BROWSER_DIALOG") &&
          showcaseView == null &&
          !uk.co.deanwild.materialshowcaseview.f_2.a(FileBrowserActivity.this, StoragePaths.checkDir, ".unzipTutorial", "SHOWCASE_UNZIP_BROWSER_DIALOG")) {
        View target = dialog.findViewById(R.id.createFolder);
        View target2 = dialog.findViewById(R.id.spinner);
        if (target != null && target2 != null) {
          uk.co.deanwild.materialshowcaseview.i showcaseConfig = new uk.co.deanwild.materialshowcaseview.i();
          showcaseConfig.a(300L);
          showcaseConfig.a(ColorUtils.getThemeAccentColor(this));

          showcaseView = new uk.co.deanwild.materialshowcaseview.f_2(FileBrowserActivity.this, dialog, "SHOWCASE_UNZIP_BROWSER_DIALOG");
          showcaseView.a(showcaseConfig);

          final String okBtn = getString(R.string.ok);
          final String stopShow = getString(R.string.stop).toUpperCase();
          showcaseView.a(target, "", String.format("\"%s\"\n%s",
              getString(R.string.explorer_create_folder), getString(R.string.unzip_createfolder_explain)),
              okBtn, stopShow, true);
          showcaseView.a(target2, "", String.format("\"%s\"\n%s",
              getString(R.string.character_set), getString(R.string.unzip_charset_explain)),
              okBtn, stopShow, true);
          showcaseView.b();

          // Back key closes the running showcase before the dialog itself
          dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
              if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                // Returning true consumes this back press; returning false lets the dialog handle
                // back as usual.
                if (showcaseView != null && !showcaseView.a()) {
                  showcaseView.c();
                  // Cleared so a later call can build a new tour.
                  showcaseView = null;
                  return true;
                } else {
                  return false;
                }
              }
              return false;
            }
          });
        }
      }
    }
  }

  private int mediaCount;

  public void batchUnzip() {
    final ArrayList<FileItem> selectedItems = new ArrayList<FileItem>();
    // viewMode 0 reads the list adapter, any other value reads the grid adapter.
    if (viewMode == 0) {
      if (listAdapter != null) {
        for (FileItem item : listAdapter.items) {
          // The mask keeps the upper nibble, so any type from 80 to 95 counts here, e.g. 0x53 (83)
          // & 0xf0 = 0x50 (80). The single-file tour below requires exactly 80.
          if (item.marked && (item.fileType & 0xf0) == 80) {
            selectedItems.add(item);
          }
        }
      }
    } else {
      if (gridAdapter != null) {
        for (FileItem item : gridAdapter.items) {
          if (item.marked && (item.fileType & 0xf0) == 80) {
            selectedItems.add(item);
          }
        }
      }
    }

    // With no matching marked entries only a message is shown.
    if (selectedItems.size() == 0) {
      String msg = getString(R.string.msg_noselect_archive_file);
      ToastUtil.showToastWithDuration(FileBrowserActivity.this, msg, Toast.LENGTH_SHORT);
    } else {
      ArrayList<String> encodingList = new ArrayList<String>();
      String[] encodertemp = getResources().getStringArray(R.array.ftpencoding);
      for (int i = 0; i < encodertemp.length; i++) {
        encodingList.add(encodertemp[i]);
      }
      final String charset = AppSettings.getInstance().charset;
      final String title = getString(R.string.unzip);
      BatchUnZipDialog.show(this, getScrollMain(), title, selectedItems,
          currentDir.getAbsolutePath(), charset, encodingList, new TaskWithExtras() {
        @Override
        public void run(Object object) {
          Boolean dialogStart = (Boolean) object;
          // The dialog result is not used; the list is cleared and the folder reloaded in every
          // case.
          selectedItems.clear();
          saveScrollState();
          openSavedFolder();
        }
      });
    }
  }

  public void createFolder() {
    String title = getString(R.string.title_createfolder);
    String hint = getString(R.string.msg_enter_directory_name);
    // The forbidden characters are inserted into the warning text.
    String warning = String.format(getString(R.string.msg_warning_new_name), "/:*?<>|");
    // A one-element array so the dialog can write the checkbox state and the final callback can
    // read it.
    final boolean[] nomedia = new boolean[1];
    DialogHelper.showCheckBoxInputDialog(FileBrowserActivity.this, title, hint, "", warning, nomedia,
        new TaskWithExtras() {
      @Override
      public void run(Object obj) {
        String name = (String) obj;
        try {
          // Starts true so an invalid name falls through with nothing created and no message.
          boolean isExist = true;
          if (FileIntentHelper.isValidFileName(name)) {
            File newFile = new File(currentDir + File.separator + name);
            if (newFile.exists()) {
              String msg = String.format(getString(R.string.msg_exist_filename), name);
              ToastUtil.showToastWithDuration(FileBrowserActivity.this, msg, Toast.LENGTH_SHORT);
            } else if (currentDir instanceof SafFile && OtgFileUtils.exists(FileBrowserActivity.this, newFile.getAbsolutePath())) {
              String msg = String.format(getString(R.string.msg_exist_filename), name);
              ToastUtil.showToastWithDuration(FileBrowserActivity.this, msg, Toast.LENGTH_SHORT);
            } else {
              isExist = false;
            }
            if (!isExist) {
              // When the box is checked, a file with this name is created instead of a folder.
              if (nomedia[0]) {
                if (FileUtils.createFile(FileBrowserActivity.this, currentDir, name)) {
                  openSavedFolder();
                }
              } else if (FileUtils.createDirectory(FileBrowserActivity.this, currentDir, name)) {
                openSavedFolder();
              }
            }
          }
        } catch (Exception e) {
          ErrorLogger.log(e);
        }
      }
    });
  }

  public void confirmDelete(final FileItem item) {
    final ArrayList<String> paths = getSelectedPaths();
    // item may be null, in which case only the marked entries are used; an item already marked is
    // not added twice.
    if (item != null && !paths.contains(item.path)) {
      paths.add(item.path);
    }
    // No marked entries and no item means nothing to delete, so only a message is shown.
    if (paths.size() == 0) {
      String msg = this.getString(R.string.msg_noselect_file);
      ToastUtil.showToastWithDuration(FileBrowserActivity.this, msg, Toast.LENGTH_SHORT);
    } else {
      final DeleteConfirmDialog dialog = new DeleteConfirmDialog(this, new Callback2<Boolean, Boolean>() {
        @Override
        public void accept(Boolean value1, Boolean value2) {
          // value1 confirms the delete and value2 asks for the trash instead. Null in either
          // counts as false.
          if (value1 != null && value1) {
            // Saved first so the reload after the job returns to the same position.
            saveScrollState();
            if (viewMode == 0) {
              if (listAdapter != null) {
                boolean moveTrash = value2 != null && value2;
                if (moveTrash) {
                  File[] files = new File[paths.size()];
                  for (int i = 0; i < paths.size(); i++) {
                    files[i] = new File(paths.get(i));
                  }
                  String title = getString(R.string.to_trash_job);
                  MoveTrashCanProgressDialog2.createAndShow(FileBrowserActivity.this, title,
                      files, new TaskWithExtras() {
                        @Override
                        public void run(Object obj) {
                          openSavedFolder();
                        }
                      }
                  );
                } else {
                  String title = getString(R.string.delete_job);
                  CmdProgressDialog2.open(FileBrowserActivity.this,
                      3, title, "", paths, new TaskWithExtras() {
                    @Override
                    public void run(Object obj) {
                      Boolean cmdCancelled = (Boolean)obj;
                      Boolean delayRun = (Boolean)getExtra("STARTED_LOLLIPOP_GRANT_ACT");
                      // Refresh is postponed until the storage grant activity returns
                      if (delayRun != null && delayRun && cmdCancelled == null) {
                        grantPending.set(true);
                      } else {
                        openSavedFolder();
                      }
                    }
                  });
                }
              }
            } else {
              if (gridAdapter != null) {
                boolean moveTrash = value2 != null && value2;
                if (moveTrash) {
                  File[] files = new File[paths.size()];
                  for (int i = 0; i < paths.size(); i++) {
                    files[i] = new File(paths.get(i));
                  }
                  String title = getString(R.string.to_trash_job);
                  MoveTrashCanProgressDialog2.createAndShow(FileBrowserActivity.this, title, files, new TaskWithExtras() {
                    @Override
                    public void run(Object result) {
                      openSavedFolder();
                    }
                  });
                } else {
                  String title = getString(R.string.delete_job);
                  CmdProgressDialog2.open(FileBrowserActivity.this,
                      3, title, "", paths, new TaskWithExtras() {
                    @Override
                    public void run(Object obj) {
                      Boolean cmdCancelled = (Boolean)obj;
                      Boolean delayRun = (Boolean)getExtra("STARTED_LOLLIPOP_GRANT_ACT");
                      if (delayRun != null && delayRun && cmdCancelled == null) {
                        grantPending.set(true);
                      } else {
                        openSavedFolder();
                      }
                    }
                  });
                }
              }
            }
          }
        }
      });
      dialog.setPaths(paths);
      dialog.show();
    }
  }

  public void deleteItem(final FileItem item) {
    final ArrayList<String> paths = new ArrayList<String>();
    paths.add(item.path);
    final DeleteConfirmDialog dialog = new DeleteConfirmDialog(this, new Callback2<Boolean, Boolean>() {
      @Override
      public void accept(Boolean value1, Boolean value2) {
        if (value1 != null && value1) {
          saveScrollState();
          if (viewMode == 0) {
            if (listAdapter != null) {
              boolean moveTrash = value2 != null && value2;
              if (moveTrash) {
                File[] files = new File[paths.size()];
                for (int i = 0; i < paths.size(); i++) {
                  files[i] = new File(paths.get(i));
                }
                String title = getString(R.string.to_trash_job);
                MoveTrashCanProgressDialog2.createAndShow(FileBrowserActivity.this, title,
                    files, new TaskWithExtras() {
                      @Override
                      public void run(Object obj) {
                        openSavedFolder();
                      }
                    }
                );
              } else {
                String title = getString(R.string.delete_job);
                CmdProgressDialog2.open(FileBrowserActivity.this,
                    3, title, "", paths, new TaskWithExtras() {
                  @Override
                  public void run(Object obj) {
                    Boolean cmdCancelled = (Boolean)obj;
                    Boolean delayRun = (Boolean)getExtra("STARTED_LOLLIPOP_GRANT_ACT");
                    if (delayRun != null && delayRun && cmdCancelled == null) {
                      grantPending.set(true);
                    } else {
                      openSavedFolder();
                    }
                  }
                });
              }
            }
          } else {
            // In grid mode the trash choice is not consulted; the path always goes through
            // CmdProgressDialog2 as a delete.
            if (gridAdapter != null) {
              CmdProgressDialog2.open(FileBrowserActivity.this,
                  3, getString(R.string.delete_job), "", paths, new TaskWithExtras() {
                @Override
                public void run(Object obj) {
                  Boolean cmdCancelled = (Boolean)obj;
                  Boolean delayRun = (Boolean)getExtra("STARTED_LOLLIPOP_GRANT_ACT");
                  if (delayRun != null && delayRun && cmdCancelled == null) {
                    grantPending.set(true);
                  } else {
                    openSavedFolder();
                  }
                }
              });
            }
          }
        }
      }
    });
    dialog.setPaths(paths);
    dialog.show();
  }

  public boolean toggleMultiSelect() {
    selectionMode = !selectionMode;
    // Turning the mode on only changes the toolbar and shows a message; marks are kept.
    if (selectionMode) {
      setToolbarIcon(true, 0);
      String msg = getString(R.string.msg_multi_select_on);
      ToastUtil.showToastWithDuration(FileBrowserActivity.this, msg, Toast.LENGTH_SHORT);
    } else {
      // The toolbar icon is restored only while the command layout is visible; mediaCount above
      // zero selects icon 1.
      if (commandLayout.getVisibility() == View.VISIBLE) {
        if (mediaCount > 0) {
          setToolbarIcon(true, 1);
        } else {
          setToolbarIcon(false, 0);
        }
      }
      String msg = getString(R.string.msg_multi_select_off);
      ToastUtil.showToastWithDuration(FileBrowserActivity.this, msg, Toast.LENGTH_SHORT);
      // Turning the mode off clears every mark in the active adapter and resets allSelected.
      if (viewMode == 0) {
        if (listAdapter != null) {
          listAdapter.clearSelection();
          listAdapter.notifyDataSetChanged();
        }
      } else {
        if (gridAdapter != null) {
          gridAdapter.clearSelection();
          gridAdapter.notifyDataSetChanged();
        }
      }
      allSelected = false;
    }

    return selectionMode;
  }

  public boolean isMultiSelect() {
    return selectionMode;
  }

  private boolean selectionMode;
  private boolean allSelected;
  private LinearLayout bottomBar;
  private ViewGroup bottomBar2;
  private View commandLayout;
  private uk.co.deanwild.materialshowcaseview.f_2 showcaseView;
  private ImageView iconView;
  private String pathString;
  private boolean started = false;
  private AtomicBoolean grantPending;
}
