/*
 * Shows the app's tools as a grid of cards that can be dragged into a new order, lets the user
 * search them by name, and starts the matching screen or action when a card is tapped. On activity
 * creation a progress dialog is shown while BuildUpRecyclerTask builds the card list in the
 * background from the order stored under "tool_box_order" and from three recently used tools; its
 * callback then creates the adapter and wires the click, edit-menu and drag listeners. A one-shot
 * layout listener sizes the grid columns from the list's measured width. Dropping a card starts
 * SaveOrderTask to store the new order, and typing in the search view runs SearchTask, whose match
 * positions drive the up and down buttons added to the search bar.
 */
package org.dalvero.toolbox.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.ListPopupWindow;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.renvanix.TransportMainActivity;
import com.wonshinhyo.dragrecyclerview.DragRecyclerView;
import com.wonshinhyo.dragrecyclerview.OnDragListener;

import filecompare.app.FolderCompareWrapperAct;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import dranoto.activity.GifChooserActivity;

import org.sellatec.app.ApplicationManager;
import org.sellatec.app.ProcessManager;
import org.valvolia.FTPServerControlActivity;
import org.nornevio.FtpSelectServerActivity;
import org.jalvovia.ui.HttpServerActivity;
import org.dalvero.appperm.AppPermActivity;
import org.dalvero.astrotheme.filelist2.BaseFragment;
import org.dalvero.toolbox.activity.ToolboxMainActivity;
import org.dalvero.toolbox.c.ActionCallback;
import org.dalvero.toolbox.d.ToolHistoryStore;
import org.dalvero.toolbox.fragment.cardlist.ToolboxCardAdapter;
import org.dalvero.toolbox.b.ToolEntry;
import org.dalvero.toolbox.b.ToolItem;
import org.dalvero.zipperplus.photocalendar.PhotoAlbumTabActivity;
import org.dalvero.zippertools.R;
import org.test.flashtest.browser.callback.Callback2;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.browser.smb.SmbSelectAccountAct;
import org.test.flashtest.calc.CalcMain;
import org.test.flashtest.compass.CompassActivity;
import org.test.flashtest.convertimgformat.ConvertImgFormatActivity;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.datecalculator.DateCalcMainActivity;
import org.test.flashtest.fingerpainter.FingerPaintListActivity;
import org.test.flashtest.level.LevelActivity;
import org.test.flashtest.mediascan.MediaScanUtil;
import org.test.flashtest.netscan.NetScanActivity;
import org.test.flashtest.pref.PreferenceStore;
import org.test.flashtest.quickshortcut.PermissionMgrShortCutAct;
import org.test.flashtest.resizeimg.ImagePreViewActivity;
import org.test.flashtest.sdcardcleaner.SDCardOptimizerAct;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.shortcutmake.CreateShortCutActivity;
import org.test.flashtest.stopwatch.UltimateStopwatchActivity;
import org.test.flashtest.systeminfo.SystemInfoAct;
import org.test.flashtest.todo.activities.ToDoWidgetConfigTab2;
import org.test.flashtest.unitconverter.ConverterMainActivity;
import org.test.flashtest.util.ActivityUtils;
import org.test.flashtest.util.CacheCleaner;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.DisplayUtil;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.ViewUtil;
import org.test.flashtest.viewer.colorpicker.PhotoColorPickerActivity;
import org.test.flashtest.viewer.comic.ComicViewerFastActivity;
import org.test.flashtest.viewer.text.LongText.ActText;
import org.test.flashtest.widgetmemo.MemoWidgetMainAct;

import tools.protractor.ProtactorActivity;
import tools.ruler.RulerMainActivity;

public class ToolboxFragment extends BaseFragment implements ActionCallback {

  /**
   * Tag for the drag-and-drop log lines.
   */
  private static final String logTag = ToolboxFragment.class.getSimpleName();

  /**
   * Set in onAttach only when the context is a ToolboxMainActivity, and cleared in onDetach; most
   * methods here dereference it with no null check, so they depend on being called while attached.
   */
  private ToolboxMainActivity activity;
  private ProgressBar progressBar;
  private DragRecyclerView recyclerView;
  private ToolboxCardAdapter adapter;
  private ProgressDialog progressDialog;
  /**
   * Records tool use and returns recent tools; it is created in onActivityCreated, so it is null
   * before that.
   */
  private ToolHistoryStore toolboxManager;
  /**
   * Pending order save; it is replaced on each drop and cancelled in onDestroy.
   */
  private SaveOrderTask saveOrderTask;
  /**
   * Search for the current query; it is cancelled whenever the query text changes.
   */
  private SearchTask searchTask;
  /**
   * Adapter positions of cards whose names contain the query, in ascending order; matchIndex is
   * the cursor into it for the up and down buttons. SearchTask replaces the list wholesale when it
   * finishes.
   */
  private ArrayList<Integer> matchPositions = new ArrayList<>();
  private int matchIndex;
  /**
   * Non-null only while the reorder action mode is showing.
   */
  protected ActionMode actionMode;

  /**
   * Outline background for the FTP popup, built on first use and then reused.
   */
  private Drawable popupBackground;
  /**
   * Last content width given to the FTP popup; zero means it has not been computed yet.
   */
  private int popupWidth = 0;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Needed so that onCreateOptionsMenu is called and the search item appears.
    setHasOptionsMenu(true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.toolbox_fragment, container, false);
    return rootView;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Both views are looked up here, because setupRecycler uses them as soon as onActivityCreated
    // runs.
    recyclerView = (DragRecyclerView)view.findViewById(R.id.toolsRv);
    progressBar = (ProgressBar)view.findViewById(R.id.progress);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Runs after onAttach, so activity is already set when the store is built from it. The
    // progress dialog opened next is dismissed in the BuildUpRecyclerTask callback inside
    // setupRecycler.
    toolboxManager = new ToolHistoryStore(activity);
    showProgressDialog();
    setupRecycler();
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    if (context instanceof ToolboxMainActivity) {
      this.activity = (ToolboxMainActivity)context;
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // Cleared so the fragment holds no activity after detach; callbacks that can arrive later,
    // such as the one in clearCache, check it before use.
    activity = null;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Stops an order save still in flight, so it does not write preferences after the fragment is
    // gone.
    if (saveOrderTask != null) {
      saveOrderTask.cancelSave();
    }
  }

  @Override
  public boolean canPop() {
    // Lets a back press close the reorder action mode first: it returns true only when an action
    // mode was open and has just been finished, and false otherwise.
    return finishActionMode();
  }

  @Override
  public void onRefresh() {

  }

  @Override
  public void onReset() {

  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.toolbox_menu, menu);

    // The search item's action view is a support SearchView. Its first child is a LinearLayout,
    // and the match label and the up and down buttons are appended to it below.
    MenuItem search = menu.findItem(R.id.action_search);
    SearchView searchView = (SearchView) search.getActionView();
    searchView.setQueryHint(getString(R.string.search));
    // Closing the search view clears the adapter filter so every card shows again; returning false
    // keeps the view's default close behaviour.
    searchView.setOnCloseListener(new SearchView.OnCloseListener() {
      @Override
      public boolean onClose() {
        if (adapter != null) {
          adapter.setFilter("");
          adapter.notifyDataSetChanged();
        }
        return false;
      }
    });
    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
      @Override
      public boolean onQueryTextSubmit(String s) {
        // Submit is left to SearchView's default handling; all the work happens on each text
        // change.
        return false;
      }

      @Override
      public boolean onQueryTextChange(String s) {
        // A new query makes the previous search stale. That search is cancelled so its results are
        // never published, and the match list and cursor are reset. Because matchPositions may be
        // the very list a finished task handed over, clear() empties that list too.
        if (searchTask != null) {
          searchTask.cancelSearch();
          matchPositions.clear();
          matchIndex = 0;
        }
        if (StringUtils.isNotEmpty(s)) {
          s = s.toLowerCase();
        }
        // Only a non-empty query starts a background search. An empty query still reaches
        // setFilter below, which is the same value onClose passes to reset the filter.
        if (StringUtils.isNotEmpty(s)) {
          searchTask = new SearchTask();
          searchTask.startTask(new String[] {s});
        }
        if (adapter != null) {
          adapter.setFilter(s);
          adapter.notifyDataSetChanged();
        }
        return false;
      }
    });

    // Each arrow button is a square two thirds of the toolbar height: a 168 px toolbar gives 112
    // px sides. Integer division truncates, so a 100 px toolbar gives 66 px.
    int finalSearchBarHeight = activity.getToolbar().getHeight();
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(finalSearchBarHeight * 2 / 3, finalSearchBarHeight * 2 / 3);
    ImageButton downButton = new ImageButton(activity);
    // From Lollipop on, the buttons get the theme's borderless ripple background; older versions
    // get a transparent background, so the button shows only its icon.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      setSelectableBackground(downButton);
    } else {
      downButton.setBackgroundColor(Color.TRANSPARENT);
    }
    downButton.setImageResource(R.drawable.ic_keyboard_arrow_down_black_36dp);

    // Down walks forward through matchPositions and up walks back. Both do nothing while no search
    // has produced matches.
    downButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        scrollToNextMatch();
      }
    });

    ImageButton upButton = new ImageButton(activity);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      setSelectableBackground(upButton);
    } else {
      upButton.setBackgroundColor(Color.TRANSPARENT);
    }
    upButton.setImageResource(R.drawable.ic_keyboard_arrow_up_black_36dp);

    upButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        scrollToPreviousMatch();
      }
    });

    // The match label and both arrow buttons are appended to the SearchView's inner layout, after
    // its own children, and that row is then aligned to the bottom.
    TextView matchesTextView = new TextView(activity);
    ((LinearLayout) searchView.getChildAt(0)).addView(matchesTextView);
    ((LinearLayout) searchView.getChildAt(0)).addView(upButton, lp);
    ((LinearLayout) searchView.getChildAt(0)).addView(downButton, lp);
    ((LinearLayout) searchView.getChildAt(0)).setGravity(Gravity.BOTTOM);
  }

  private void setupRecycler() {
    // The spinner stays up while two things happen independently: the layout pass that sizes the
    // grid, and the background build of the card list.
    progressBar.setVisibility(View.VISIBLE);
    // The RecyclerView has no width until it is laid out, so the column count is computed in the
    // first global layout callback. The listener removes itself at once, so the layout manager and
    // the spacing decoration are added only once.
    recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        try {
          if (recyclerView.getViewTreeObserver().isAlive()) {
            // removeOnGlobalLayoutListener exists from Jelly Bean on; older versions only have the
            // deprecated removeGlobalOnLayoutListener.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
              recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            } else {
              recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            int columnWidth = getResources().getDimensionPixelSize(R.dimen.cardview_cell_width);
            // The column count is the number of whole card widths that fit. For example, a 1080 px
            // wide list with 320 px cells gives 1080 / 320 = 3 columns, and the remainder is
            // dropped.
            int spanCount = recyclerView.getWidth() / columnWidth;
            GridLayoutManager lm = new GridLayoutManager(activity.getApplicationContext(), spanCount);
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(lm);

            // Spacing is given in dp and converted to pixels: 10 dp below each card, and 5 dp for
            // both horizontal values, which GridSpacingDecoration doubles on the outer columns.
            int bottomSpace = (int)DisplayUtil.dpToPx(activity, 10);
            int sideSpace = (int)DisplayUtil.dpToPx(activity, 5);
            int edgeSpace = (int)DisplayUtil.dpToPx(activity, 5);
            GridSpacingDecoration gridSpacingDecoration = new GridSpacingDecoration(spanCount, bottomSpace, sideSpace, edgeSpace);
            recyclerView.addItemDecoration(gridSpacingDecoration);
          }
        } catch (Exception e) {
          // Any failure here is only logged; the finally block still hides the spinner, so it
          // never stays up.
          ErrorLogger.logException(e);
        } finally {
          progressBar.setVisibility(View.GONE);
        }
      }
    });

    // The callback receives the ordered card entries and the recent tools and builds the adapter
    // from them. It also dismisses the dialog opened in onActivityCreated.
    new BuildUpRecyclerTask(new Callback2<List<ToolEntry>, List<ToolItem>>() {
      @Override
      public void accept(List<ToolEntry> toolItems, List<ToolItem> recentItems) {
        dismissProgressDialog();
        adapter = new ToolboxCardAdapter(activity.getApplicationContext(), toolItems, R.layout.toolbox_main_item_cardview);
        adapter.setMarkedItems(recentItems);
        recentItems.clear();
        adapter.setCardClickListener(new ToolboxCardAdapter.CardClickListener() {
          @Override
          public void onCardClick(View v, ToolEntry toolEntry) {
            //execute activity
            try {
              // Use is recorded first. The marks are refreshed 500 ms later instead of at once,
              // and the delayed task rereads the three most recent tools, so the tapped card
              // becomes marked. Errors in either step are logged and never stop the tool from
              // launching.
              toolboxManager.recordUse(toolEntry.getTool());//record used tool
              recyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                  try {
                    ArrayList<ToolItem> recentItems = toolboxManager.getRecentTools(3);
                    adapter.setMarkedItems(recentItems);
                    recentItems.clear();
                    adapter.notifyDataSetChanged();
                  } catch (Exception e) {
                    ErrorLogger.logException(e);
                  }
                }
              }, 500);
            } catch (Exception e) {
              ErrorLogger.logException(e);
            }

            // Most tools map to one screen started with an explicit intent; a few show a dialog or
            // a popup, or run an action directly.
            switch (toolEntry.getTool()) {
              case PHOTO_CALENDAR:
                Intent intent0 = new Intent(activity, PhotoAlbumTabActivity.class);
                startActivity(intent0);
                break;
              case IMAGE_RESIZE:
                Intent intent1 = new Intent(activity, ImagePreViewActivity.class);
                startActivity(intent1);
                break;
              case IMAGE_FORMAT_CONVERT:
                Intent intent2 = new Intent(activity, ConvertImgFormatActivity.class);
                startActivity(intent2);
                break;
              case COMIC_VIEWER:
                Intent intent3 = new Intent(activity, ComicViewerFastActivity.class);
                startActivity(intent3);
                break;
              case TEXT_VIEWER:
                Intent intent4 = new Intent(activity, ActText.class);
                startActivity(intent4);
                break;
              case MEDIA_SCANNER:
                // The media scan is started from a dialog instead of its own screen.
                MediaScanUtil.showScanDialog(activity);
                break;
              case SDCARD_OPT:
                Intent intent5 = new Intent(activity, SDCardOptimizerAct.class);
                startActivity(intent5);
                break;
              case CLEAR_CACHE:
                final String title = getString(R.string.warning);
                final String msg = getString(R.string.clear_cache_warn);
                // Clearing the cache asks first; clearCache runs only when the yes/no dialog hands
                // back true.
                DialogHelper.showYesNoDialogSimple(activity, title, msg, new TaskWithExtras() {
                  @Override
                  public void run(Object o) {
                    onConfirmed((Boolean)o);
                  }

                  public void onConfirmed(Boolean confirm) {
                    if (confirm) {
                      clearCache();
                    }
                  }
                });
                break;
              case LAN_NETWORK:
                Intent intent6 = new Intent(activity, SmbSelectAccountAct.class);
                startActivity(intent6);
                break;
              case PAINTER:
                Intent intent7 = new Intent(activity, FingerPaintListActivity.class);
                startActivity(intent7);
                break;
              case TEXT_EDITOR:
                // The text editor lives in a separate package. It is started by explicit component
                // name, with the extra_no_advertise flag set, only when that package is installed;
                // otherwise a dialog offers to open its store page.
                if (FileIntentHelper.hasPackageInfo(activity, "joa.zipper.editor")) {
                  Intent intent8 = new Intent();
                  intent8.setComponent(new ComponentName("joa.zipper.editor", "joa.zipper.editor.Main"));
                  intent8.putExtra("extra_no_advertise", true);
                  startActivity(intent8);
                } else {
                  ErrorLogger.logInfo("Zipper", "not found abc editor");
                  AlertDialog.Builder dlgbuilder = new RoundCornerAlertDialogBuilder(activity).setTitle(R.string.notice_caption).setMessage(R.string.msg_no_install_texteditor);
                  dlgbuilder.setIcon(android.R.drawable.ic_menu_help);
                  DialogInterface.OnClickListener dcl = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                      // Both buttons share this listener, but only the positive one acts, opening
                      // the store page for the editor package. If no app handles the market URI,
                      // the exception message is shown as a toast and nothing is started.
                      if (which == DialogInterface.BUTTON_POSITIVE) {
                        Uri uri = Uri.parse("market://details?id=joa.zipper.editor");
                        Intent goMarket = new Intent(Intent.ACTION_VIEW, uri);
                        try {
                          // NO_HISTORY keeps the store screen out of the back stack once the user
                          // leaves it.
                          goMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                          startActivity(goMarket);
                        } catch (ActivityNotFoundException e) {
                          ToastUtil.showToastWithDuration(getContext(), e.getMessage(), Toast.LENGTH_SHORT);
                        }
                      }
                    }
                  };
                  dlgbuilder.setPositiveButton(R.string.go_market_btn, dcl);
                  dlgbuilder.setNegativeButton(R.string.ignore_btn, dcl);

                  // Cancelling the dialog does nothing further.
                  dlgbuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                  });

                  // The info icon variant is picked by theme: on a light theme the variant for
                  // argument 2 replaces the default one.
                  int icon = DialogHelper.getInfoIcon(0);
                  if (ThemeUtils.isLightTheme(activity)) {
                    icon = DialogHelper.getInfoIcon(2);
                  }
                  dlgbuilder.setIcon(icon);
                  dlgbuilder.show();
                }
                break;
              case FILE_SHARE:
                // Once the confirmDelete setting is true, the transport screen opens directly.
                // Otherwise an explanation dialog with a checkbox comes first. On confirmation
                // with the box ticked, the setting is set in memory and
                // "pref_checked_msg_transport_act" is stored, so later taps skip the dialog.
                if (AppSettings.getInstance().confirmDelete) {
                  Intent intent9 = new Intent(activity, TransportMainActivity.class);
                  startActivity(intent9);
                } else {
                  // A one-element array lets the dialog write the checkbox state somewhere the
                  // final callback below can read it.
                  final boolean[] checked = new boolean[1];
                  final String caption = getString(R.string.notice_caption);
                  final String msgExp = getString(R.string.msg_exp_file_transport_act);
                  DialogHelper.showCheckBoxDialog(activity, caption, msgExp, getString(R.string.noMoreSee_cb), checked, true, new TaskWithExtras() {
                    @Override
                    public void run(Object o) {
                      onConfirmed((Boolean)o);
                    }

                    public void onConfirmed(final Boolean result) {
                      // A null or false result starts nothing.
                      if (result != null && result) {
                        if (checked[0]) {
                          AppSettings.getInstance().confirmDelete = true;
                          PreferenceStore.setBoolean(activity, "pref_checked_msg_transport_act", true);
                        }
                        Intent intent = new Intent(activity, TransportMainActivity.class);
                        startActivity(intent);
                      }
                    }
                  });
                }
                break;
              case FOLDER_COMPARE:
                Intent intent10 = new Intent(activity, FolderCompareWrapperAct.class);
                startActivity(intent10);
                break;
              case CALC:
                Intent intent11 = new Intent(activity, CalcMain.class);
                startActivity(intent11);
                break;
              case COLOR_PICKER:
                Intent intent12 = new Intent(activity, PhotoColorPickerActivity.class);
                startActivity(intent12);
                break;
              case CREATE_SHORTCUT:
                Intent intent13 = new Intent(activity, CreateShortCutActivity.class);
                startActivity(intent13);
                break;
              case COMPASS:
                Intent intent14 = new Intent(activity, CompassActivity.class);
                startActivity(intent14);
                break;
              case LEVEL:
                Intent intent15 = new Intent(activity, LevelActivity.class);
                startActivity(intent15);
                break;
              case UNIT_CONVERT:
                Intent intent16 = new Intent(activity, ConverterMainActivity.class);
                startActivity(intent16);
                break;
              case GIF:
                Intent intent17 = new Intent(activity, GifChooserActivity.class);
                startActivity(intent17);
                break;
              case PERM_MGR:
                // Marshmallow introduced runtime permissions, so from that version on
                // AppPermActivity is used; earlier versions go to PermissionMgrShortCutAct.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                  Intent intent18 = new Intent(activity, AppPermActivity.class);
                  startActivity(intent18);
                } else {
                  Intent intent18 = new Intent(activity, PermissionMgrShortCutAct.class);
                  startActivity(intent18);
                }
                break;
              case WIDGET_MEMO:
                Intent intent19 = new Intent(activity, MemoWidgetMainAct.class);
                startActivity(intent19);
                break;
              case WIDGET_TODO:
                Intent intent20 = new Intent(activity, ToDoWidgetConfigTab2.class);
                startActivity(intent20);
                break;
              case STOPWATCH:
                Intent intent21 = new Intent(activity, UltimateStopwatchActivity.class);
                startActivity(intent21);
                break;
              case DATE_CALC:
                Intent intent22 = new Intent(activity, DateCalcMainActivity.class);
                startActivity(intent22);
                break;
              case PROT:
                Intent intent23 = new Intent(activity, ProtactorActivity.class);
                startActivity(intent23);
                break;
              case RULER:
                Intent intent24 = new Intent(activity, RulerMainActivity.class);
                startActivity(intent24);
                break;
              case APPLICATION:
                Intent intent25 = new Intent(activity, ApplicationManager.class);
                startActivity(intent25);
                break;
              case SYSTEM_INFO:
                Intent intent26 = new Intent(activity, SystemInfoAct.class);
                startActivity(intent26);
                break;
              case HTTP_SERVER:
                Intent intent27 = new Intent(activity, HttpServerActivity.class);
                startActivity(intent27);
                break;
              case FTP_SERVER:
                // The FTP card opens a popup, anchored on the tapped card, to choose between
                // client and server.
                showFtpPopup(v);
                break;
              case IP_SCAN:
                Intent intent28 = new Intent(activity, NetScanActivity.class);
                startActivity(intent28);
                break;
              case TASK_KILLER:
                // Only this launch is wrapped, so a failure to start the process manager is logged
                // instead of propagating.
                try {
                  Intent intent29 = new Intent(activity, ProcessManager.class);
                  startActivity(intent29);
                } catch (Exception e) {
                  ErrorLogger.logException(e);
                }
                break;
            }
          }
        });
        // Choosing the edit item from the adapter's card menu enters reorder mode.
        adapter.setMenuEditListener(new ToolboxCardAdapter.MenuEditListener() {
          @Override
          public void onItemSelected(int menuItemId) {
            if (menuItemId == R.id.menu_edit) {
              startEditMode();
            }
          }
        });
        adapter.setDragListener(new OnDragListener() {
          @Override
          public void onDragStart(int position) {
          }

          @Override
          public void onMove(int fromPos, int toPos) {
            ErrorLogger.logInfo(logTag, "onMove: fromPosition= " + fromPos);
          }

          // Each drop cancels any unfinished save and starts a new one, so only the latest order
          // reaches preferences.
          @Override
          public void onDrop(int fromPos, int toPos) {
            ErrorLogger.logInfo(logTag, "onDrop: fromPosition= " + fromPos);
            if (saveOrderTask != null) {
              saveOrderTask.cancelSave();
            }
            saveOrderTask = new SaveOrderTask();
            saveOrderTask.startTask();
          }
        });
        recyclerView.setAdapter(adapter);
        // Edit mode and dragging both start off; startEditMode switches edit mode on.
        adapter.setEditMode(false);
        adapter.setDragEnabled(false);
      }
    }).startTask();
  }

  @Override
  public boolean isGone() {
    // True when the fragment is not attached or is being torn down; async callbacks check it
    // before touching the UI.
    return !isAdded() || isDetached() || isRemoving();
  }

  private void showProgressDialog() {
    try {
      // Any exception while creating or showing the dialog is logged, and loading carries on
      // without it.
      progressDialog = ProgressDialogs.createProgressDialog(activity);
      progressDialog.setIndeterminate(true);
      progressDialog.setMessage(getString(R.string.msg_wait_a_moment));
      progressDialog.setCancelable(false);
      progressDialog.show();
    } catch (Exception e) {
      ErrorLogger.logException(e);
    }
  }

  private void dismissProgressDialog() {
    try {
      // The field is null when showProgressDialog failed before assigning it; errors from dismiss
      // are logged.
      if (progressDialog != null) {
        progressDialog.dismiss();
      }
    } catch (Exception e) {
      ErrorLogger.logException(e);
    }
  }

  private void scrollToNextMatch() {
    // Scrolls to the match at the cursor, then advances the cursor. With matches [2, 5, 9] and
    // cursor 0, three presses scroll to 2, 5 and 9 and leave the cursor at 3, after which the
    // button does nothing.
    if (matchPositions.size() > matchIndex) {
      int nextMatchPosition = matchPositions.get(matchIndex++);
      recyclerView.getLayoutManager().scrollToPosition(nextMatchPosition);
    }
  }

  private void scrollToPreviousMatch() {
    // Steps the cursor back first, then scrolls there. From cursor 3 with matches [2, 5, 9], a
    // press moves the cursor to 2 and scrolls to position 9; at cursor 0 nothing happens.
    if (matchPositions.size() > 0 && matchIndex - 1 >= 0) {
      int prevMatchPosition = matchPositions.get(--matchIndex);
      recyclerView.getLayoutManager().scrollToPosition(prevMatchPosition);
    }
  }

  private void setSelectableBackground(View v) {
    // Use the theme's borderless selectable background.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      // The attribute is resolved with resolveRefs set to true, so outValue carries the drawable's
      // resource id, which setBackgroundResource needs.
      TypedValue outValue = new TypedValue();
      activity.getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, outValue, true);
      v.setBackgroundResource(outValue.resourceId);
    }
  }

  private void clearCache() {
    // A non-empty result message is toasted only while the fragment is still attached and the
    // activity reference is live. runOnUiThread makes the toast run on the UI thread whatever
    // thread delivers the result.
    CacheCleaner.clearCache(new Callback2<Boolean, String>() {
      @Override
      public void accept(Boolean result, final String msg) {
        if (!isGone() && activity != null && StringUtils.isNotEmpty(msg)) {
          activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              ToastUtil.showToastWithDuration(activity, msg, Toast.LENGTH_LONG);
            }
          });
        }
      }
    });
  }

  /**
   * Shows a two-entry list under the tapped card. Position 0 opens the FTP server picker and
   * position 1 the FTP server control screen; any choice dismisses the popup.
   */
  private void showFtpPopup(View anchor) {
    List<String> list = new ArrayList<String>();
    list.add(getString(R.string.startpage_ftpclient));
    list.add(getString(R.string.startpage_ftpserver));
    final ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, list);
    // The content width is computed once as 70% of the screen width, e.g. 756 px on a 1080 px
    // screen, and cached in popupWidth for later popups.
    int width = popupWidth;
    if (width == 0) {
      width = (int) (DisplayUtil.getScreenWidth(activity) * 0.7);
    }
    final ListPopupWindow popup = new ListPopupWindow(activity);
    popup.setAdapter(adapter);
    popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
    popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    popup.setAnchorView(anchor);
    popup.setModal(true);

    try {
      Drawable background = popup.getBackground();
      // Only a GradientDrawable default background is replaced, by an outline version built from
      // it once and then cached. If anything fails, the default background stays.
      if (background instanceof GradientDrawable) {
        if (popupBackground == null) {
          popupBackground = ViewUtil.createOutlineDrawable(activity, popup.getBackground());
        }
        if (popupBackground != null) {
          popup.setBackgroundDrawable(popupBackground);
        }
      }
    } catch (Exception e) {
      ErrorLogger.logException(e);
    }

    if (width > 0) {
      popupWidth = width;
      popup.setContentWidth(width);
    }
    popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position == 0) {
          Intent intent = new Intent(activity, FtpSelectServerActivity.class);
          startActivity(intent);
        } else if (position == 1) {
          Intent intent = new Intent(activity, FTPServerControlActivity.class);
          startActivity(intent);
        }
        popup.dismiss();
      }
    });
    popup.show();
  }

  /**
   * Calling this while the action mode is showing does nothing. The action mode has no menu items;
   * closing it, including through finishActionMode, clears actionMode and turns the adapter's edit
   * mode off again.
   */
  protected void startEditMode() {
    if (actionMode == null) {
      actionMode = activity.startSupportActionMode(new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode activityActionMode, Menu activityMenu) {
          return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
          // Returning false tells the framework the menu was not changed.
          return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode activityActionMode, MenuItem activityMenuItem) {
          return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode activityActionMode) {
          actionMode = null;
          adapter.setEditMode(false);
          adapter.notifyDataSetChanged();
        }
      });
      actionMode.setTitle(R.string.drag_drop_job);
      adapter.setEditMode(true);
      adapter.notifyDataSetChanged();
    }
  }

  /**
   * Returns whether an action mode was open. The field is cleared here as well as in
   * onDestroyActionMode.
   */
  private boolean finishActionMode() {
    boolean finished = false;
    if (actionMode != null) {
      actionMode.finish();
      actionMode = null;
      finished = true;
    }
    return finished;
  }

  /**
   * Builds the card entries and reads the recent tools off the UI thread, then hands both to the
   * callback when done.
   */
  public class BuildUpRecyclerTask extends CommonTask<Void, Void, Void> {

    private Callback2<List<ToolEntry>, List<ToolItem>> callback;
    /**
     * Both lists start empty, so a read that throws leaves an empty list instead of null.
     */
    private List<ToolEntry> items = new ArrayList<>();
    private List<ToolItem> recentItems = new ArrayList<>();

    public BuildUpRecyclerTask(Callback2<List<ToolEntry>, List<ToolItem>> callback) {
      super();
      this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... voids) {
      try {
        // Asks for three recent tools to mark; a failure is logged and leaves the list empty.
        recentItems = toolboxManager.getRecentTools(3);
      } catch (Exception e) {
        ErrorLogger.logException(e);
      }

      // The default order lists every id from FIRST_ID to LAST_ID inclusive, separated by commas;
      // for ids 0 to 3 it would read "0,1,2,3".
      StringBuffer defaultOrderBuffer = new StringBuffer();
      for (int i = ToolItem.FIRST_ID; i <= ToolItem.LAST_ID; i++) {
        if (defaultOrderBuffer.length() > 0) {
          defaultOrderBuffer.append(",");
        }
        defaultOrderBuffer.append(i);
      }
      String defaultOrder = defaultOrderBuffer.toString();
      // The stored order is used when present, and the default string otherwise.
      String order = PreferenceStore.getString2(activity, "tool_box_order", defaultOrder);
      try {
        // Blank tokens are skipped, and each remaining id is parsed and turned into an entry. A
        // token that is not a number throws, which abandons the rest of the string, logs the error
        // and leaves a short list.
        StringTokenizer st = new StringTokenizer(order, ",");
        while (st.hasMoreTokens()) {
          String id = st.nextToken().trim();
          if (StringUtils.isNotEmpty(id)) {
            ToolEntry item = createItem(ToolItem.fromId(Integer.parseInt(id)));
            if (item != null) {
              items.add(item);
            }
          }
        }
      } catch (Exception e) {
        ErrorLogger.logException(e);
      }

      // Any count other than LAST_ID + 1 means the stored order can't be used. For example, a
      // stored order missing one tool yields one entry too few. The preference is then cleared and
      // the list is rebuilt from the default order.
      if (items.size() != ToolItem.LAST_ID + 1 /* size mismatch */) {
        PreferenceStore.setString(activity, "tool_box_order", "");

        items.clear();
        try {
          StringTokenizer st = new StringTokenizer(defaultOrder, ",");
          while (st.hasMoreTokens()) {
            String id = st.nextToken().trim();

            if (StringUtils.isNotEmpty(id)) {
              ToolEntry item = createItem(ToolItem.fromId(Integer.parseInt(id)));
              if (item != null) {
                items.add(item);
              }
            }
          }
        } catch (Exception e) {
          ErrorLogger.logException(e);
        }
      }
      return null;
    }

    /**
     * Maps a tool to its card's icon resource and label; the GIF card uses a fixed label instead
     * of a string resource. A tool with no case here yields null, which both callers skip.
     */
    private ToolEntry createItem(ToolItem item) {
      ToolEntry itemEntry = null;
      switch (item) {

        case PHOTO_CALENDAR:
          itemEntry = new ToolEntry(ToolItem.PHOTO_CALENDAR, R.drawable.icon_photo_album_black_48dp, getString(R.string.fun_photo_calendar));
          break;

        case IMAGE_RESIZE:
          itemEntry = new ToolEntry(ToolItem.IMAGE_RESIZE, R.drawable.icon_photo_size_select_large_black_48dp, getString(R.string.fun_image_resize));
          break;

        case IMAGE_FORMAT_CONVERT:
          itemEntry = new ToolEntry(ToolItem.IMAGE_FORMAT_CONVERT, R.drawable.icon_autorenew_black_48dp, getString(R.string.img_format_convert));
          break;

        case COMIC_VIEWER:
          itemEntry = new ToolEntry(ToolItem.COMIC_VIEWER, R.drawable.icon_import_contacts_black_48dp, getString(R.string.fun_comic_viewer));
          break;

        case TEXT_VIEWER:
          itemEntry = new ToolEntry(ToolItem.TEXT_VIEWER, R.drawable.icon_text_fields_black_48dp, getString(R.string.text_viewer));
          break;

        case MEDIA_SCANNER:
          itemEntry = new ToolEntry(ToolItem.MEDIA_SCANNER,R.drawable.icon_image_search_black_48dp, getString(R.string.fun_media_scanner));
          break;

        case SDCARD_OPT:
          itemEntry = new ToolEntry(ToolItem.SDCARD_OPT, R.drawable.icon_sd_storage_black_48dp, getString(R.string.sdopt_sdcard_optimizer));
          break;

        case CLEAR_CACHE:
          itemEntry = new ToolEntry(ToolItem.CLEAR_CACHE, R.drawable.icon_broom_black_48dp, getString(R.string.menu_item_clearcache));
          break;

        case LAN_NETWORK:
          itemEntry = new ToolEntry(ToolItem.LAN_NETWORK, R.drawable.icon_lan_connect_black_48dp, getString(R.string.menu_item_lan_network));
          break;

        case PAINTER:
          itemEntry = new ToolEntry(ToolItem.PAINTER, R.drawable.icon_palette_black_48dp, getString(R.string.finger_painter));
          break;

        case TEXT_EDITOR:
          itemEntry = new ToolEntry(ToolItem.TEXT_EDITOR, R.drawable.icon_lead_pencil_black_48dp, getString(R.string.fun_text_editor));
          break;

        case FILE_SHARE:
          itemEntry = new ToolEntry(ToolItem.FILE_SHARE, R.drawable.icon_folder_network_black_48dp, getString(R.string.menu_item_file_share));
          break;

        case FOLDER_COMPARE:
          itemEntry = new ToolEntry(ToolItem.FOLDER_COMPARE, R.drawable.icon_scale_balance_black_48dp, getString(R.string.menu_item_folder_compare));
          break;

        case CALC:
          itemEntry = new ToolEntry(ToolItem.CALC, R.drawable.icon_calculator_black_48dp, getString(R.string.calc_app_name));
          break;

        case COLOR_PICKER:
          itemEntry = new ToolEntry(ToolItem.COLOR_PICKER, R.drawable.icon_eyedropper_black_48dp, getString(R.string.title_activity_color_picker));
          break;

        case CREATE_SHORTCUT:
          itemEntry = new ToolEntry(ToolItem.CREATE_SHORTCUT, R.drawable.icon_link_black_48dp, getString(R.string.create_cut_appname));
          break;

        case COMPASS:
          itemEntry = new ToolEntry(ToolItem.COMPASS, R.drawable.icon_compass_outline_black_48dp, getString(R.string.compass_label));
          break;

        case LEVEL:
          itemEntry = new ToolEntry(ToolItem.LEVEL, R.drawable.icon_elevator_black_48dp, getString(R.string.bubble_level));
          break;

        case UNIT_CONVERT:
          itemEntry = new ToolEntry(ToolItem.UNIT_CONVERT, R.drawable.icon_contrast_box_black_48dp, getString(R.string.converter_unit_converter));
          break;

        case GIF:
          itemEntry = new ToolEntry(ToolItem.GIF, R.drawable.icon_filmstrip_black_48dp, "GIF");
          break;

        case PERM_MGR:
          itemEntry = new ToolEntry(ToolItem.PERM_MGR, R.drawable.icon_shield_outline_black_48dp, getString(R.string.fun_permission_mgr));
          break;

        case WIDGET_MEMO:
          itemEntry = new ToolEntry(ToolItem.WIDGET_MEMO, R.drawable.icon_note_black_48dp, getString(R.string.widget_memo));
          break;

        case WIDGET_TODO:
          itemEntry = new ToolEntry(ToolItem.WIDGET_TODO, R.drawable.icon_clipboard_check_black_48dp, getString(R.string.todo_app_name));
          break;

        case STOPWATCH:
          itemEntry = new ToolEntry(ToolItem.STOPWATCH, R.drawable.icon_timer_black_48dp, getString(R.string.stwa_stopwatch));
          break;

        case DATE_CALC:
          itemEntry = new ToolEntry(ToolItem.DATE_CALC, R.drawable.icon_calendar_question_black_48dp, getString(R.string.datecalc_date_calculator));
          break;

        case PROT:
          itemEntry = new ToolEntry(ToolItem.PROT, R.drawable.icon_angle_acute_black_48dp, getString(R.string.prot_title));
          break;

        case RULER:
          itemEntry = new ToolEntry(ToolItem.RULER, R.drawable.icon_tape_measure_black_48dp, getString(R.string.ruler_app_name));
          break;

        case APPLICATION:
          itemEntry = new ToolEntry(ToolItem.APPLICATION, R.drawable.icon_android_black_48dp, getString(R.string.startpage_application));
          break;

        case SYSTEM_INFO:
          itemEntry = new ToolEntry(ToolItem.SYSTEM_INFO, R.drawable.icon_cellphone_android_black_48dp, getString(R.string.startpage_systeminfo));
          break;

        case HTTP_SERVER:
          itemEntry = new ToolEntry(ToolItem.HTTP_SERVER, R.drawable.icon_internet_explorer_black_48dp, getString(R.string.startpage_httpserver));
          break;

        case FTP_SERVER:
          itemEntry = new ToolEntry(ToolItem.FTP_SERVER, R.drawable.icon_access_point_network_black_48dp, getString(R.string.startpage_ftpserver));
          break;

        case IP_SCAN:
          itemEntry = new ToolEntry(ToolItem.IP_SCAN, R.drawable.icon_help_network_black_48dp, getString(R.string.ipscan_ip_scan));
          break;

        case TASK_KILLER:
          itemEntry = new ToolEntry(ToolItem.TASK_KILLER, R.drawable.icon_monitor_dashboard_black_48dp, getString(R.string.startpage_processmgr));
          break;

      }
      return itemEntry;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
      super.onPostExecute(aVoid);
      if (!ActivityUtils.isActivityAlive(activity)) {
        callback.accept(items, recentItems);
      }
    }
  }

  /**
   * Saves the adapter's current card order as comma-separated tool ids under "tool_box_order", the
   * same format BuildUpRecyclerTask parses. The string is built in the background and written in
   * onPostExecute, unless the task was cancelled first.
   */
  class SaveOrderTask extends CommonTask<Void, Void, Void> {
    /**
     * Set once the task has written or been cancelled; it stops both a second cancel and a late
     * write.
     */
    boolean finished = false;
    StringBuffer orderBuffer = new StringBuffer();

    @Override
    protected Void doInBackground(Void... voids) {
      try {
        List<ToolEntry> items = (List<ToolEntry>) adapter.getItems();
        for (ToolEntry item : items) {
          if (orderBuffer.length() > 0) {
            orderBuffer.append(",");
          }
          // For example, cards for tools 4, 1 and 7, in that order, produce "4,1,7".
          orderBuffer.append(item.getTool().getId());
        }
      } catch (Exception e) {
        ErrorLogger.logException(e);
      }
      return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
      super.onPostExecute(aVoid);
      try {
        // A save cancelled after its background step ran is dropped here, so the save started by
        // the newer drop is the one that lands.
        if (isStopped()) {
          return;
        }
        PreferenceStore.setString(activity, "tool_box_order", orderBuffer.toString());
      } finally {
        finished = true;
      }
    }

    /**
     * Runs only once: afterwards finished stays true and isStopped reports the task stopped, so
     * onPostExecute skips the write.
     */
    public void cancelSave() {
      if (!finished) {
        finished = true;
        cancel(false);
      }
    }

    private boolean isStopped() {
      return finished || isCancelled();
    }
  }

  /**
   * Finds the adapter positions of cards whose lowercased name contains the query, which the
   * caller has already lowercased, then publishes them as matchPositions and scrolls to the first.
   */
  class SearchTask extends CommonTask<String, Void, Void> {
    protected boolean finished = false;
    private ArrayList<Integer> matches = new ArrayList<>();

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
    }

    @Override
    protected Void doInBackground(String... args) {
      if (!isStopped()) {
        final String filterString = args[0];
        ToolboxCardAdapter theAdapter = (ToolboxCardAdapter)recyclerView.getAdapter();
        // Scans every item the attached adapter holds. With query "cal" and names "Calc", "Ruler"
        // and "Date calculator" at positions 0, 1 and 2, the matches are [0, 2].
        for (int i = 0; i < theAdapter.getItemCount(); i++) {
          ToolEntry toolEntry = (ToolEntry)theAdapter.getItem(i);
          if (toolEntry != null && toolEntry.getName().toLowerCase().contains(filterString)) {
            matches.add(i);
          }
        }
      }
      return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
      super.onPostExecute(aVoid);
      try {
        // Results of a search cancelled by newer typing are discarded, so they never overwrite the
        // newer query's matches.
        if (isStopped()) {
          return;
        }
        matchPositions = matches;
        // The cursor is reset to 0; scrollToNextMatch then shows the first match and leaves the
        // cursor at 1.
        matchIndex = 0;
        scrollToNextMatch();
      } finally {
        finished = true;
      }
    }

    /**
     * The same once-only cancel as in SaveOrderTask, keyed on the finished flag.
     */
    public void cancelSearch() {
      if (!finished) {
        finished = true;
        cancel(false);
      }
    }

    protected boolean isStopped() {
      return finished || isCancelled();
    }
  }

  /**
   * Adds spacing around grid cards: the same bottom gap under every card, and horizontal gaps that
   * are doubled on the outer side of the first and last columns.
   */
  class GridSpacingDecoration extends RecyclerView.ItemDecoration {

    private final int spanCount;
    private final int bottomSpacing;
    private final int sideSpacing;
    private final int edgeSpacing;

    public GridSpacingDecoration(int spanCount, int bottomSpacing, int sideSpacing, int edgeSpacing) {
      this.spanCount = spanCount;
      this.bottomSpacing = bottomSpacing;
      this.sideSpacing = sideSpacing;
      this.edgeSpacing = edgeSpacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
      int pos = parent.getChildAdapterPosition(view); // item position
      if (pos >= 0) { // can be -1, when Animator try to remove item
        // With 3 columns, positions 0, 4 and 8 fall in columns 0, 1 and 2, which at 5 dp spacing
        // get left/right gaps of 10/5, 5/5 and 5/10 dp. With a single column the first branch
        // always wins, so only the left gap is doubled.
        int column = pos % spanCount; // item column

        // There is no top gap; the bottom gap alone separates rows.
        outRect.top = 0;
        outRect.bottom = bottomSpacing;

          if (column == 0) { // first column - double space on the left
            outRect.left = sideSpacing * 2;
            outRect.right = edgeSpacing;
          } else if (column == spanCount - 1) { // last column - double space on the right
            outRect.left = sideSpacing;
            outRect.right = edgeSpacing * 2;
          } else { // middle columns
            outRect.left = sideSpacing;
            outRect.right = edgeSpacing;
          }

      } else { // can be -1, when Animator try to remove item
        // A view with no adapter position gets zero offsets on every side.
        outRect.left = 0;
        outRect.right = 0;
        outRect.top = 0;
        outRect.bottom = 0;
      }
    }
  }

}
