/*
 * Base fragment for a file-browser screen. It wires a path bar with home, list/grid toggle and
 * filter buttons, an in-list filter search box, swipe-to-refresh, a floating create-folder button
 * and a RecyclerView that switches between list and grid layouts. Subclasses supply the adapter
 * and the click, home and path-change hooks. Every directory listing goes through loadDirectory,
 * whose task callback sets currentDir, calls onPathChanged, fills the adapter, toggles the empty
 * view and may scroll to and flash one item. Call order matters: setupRecyclerView must run before
 * filterController is created, and fileListResource must be set before loadDirectory is called
 * with a non-null directory.
 */
package org.dalvero.astrotheme.filelist2;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionButton;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.dalvero.astrotheme.activity.BaseActivity;
import org.dalvero.astrotheme.control.DividerItemDecoration;
import org.dalvero.astrotheme.filelist.FileListAdapter;
import org.dalvero.astrotheme.sub.FileActionHandler;
import org.dalvero.astrotheme.sub.FileListFragmentResource;
import org.dalvero.astrotheme.sub.SearchScrollHelper;
import org.dalvero.astrotheme.widget.MySwipeRefreshLayout;
import org.dalvero.astrotheme.widget.PreCachingGridLayoutManager;
import org.dalvero.astrotheme.widget.PreCachingLinearLayoutManager;
import org.dalvero.zippertools.R;
import org.test.flashtest.browser.FileItem;
import org.test.flashtest.browser.callback.Callback2;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.dialog.CmdProgressDialog2;
import org.test.flashtest.browser.dialog.MoveTrashCanProgressDialog2;
import org.test.flashtest.browser.dialog.SendConfirmDialog;
import org.test.flashtest.browser.dialog.confirm.DeleteConfirmDialog;
import org.test.flashtest.datecalculator.DateCalcMainActivity;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.settings.ImageItem;
import org.test.flashtest.util.DisplayUtil;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.ViewUtil;

/**
 * Subclasses must assign fileListAdapter inside initAdapter, because setupRecyclerView uses it
 * right after that call. They must also set rootPath before the navigation helpers run.
 */
@SuppressWarnings({"unchecked", "FieldCanBeLocal"})
public abstract class AbstractFileListFragment extends BaseFragment
  implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
  public static final String TAG = AbstractFileListFragment.class.getSimpleName();

  // navigateTo and isUnderRoot test paths against this value by plain string prefix. It is not
  // assigned here, so a subclass must set it before those methods are called; String.startsWith
  // throws NullPointerException for a null argument.
  protected String rootPath;
  protected String startPath;
  // Set only inside the listing callback, after results arrive. While a load is pending it still
  // names the previously shown directory, and onRefresh reloads whatever it holds.
  protected File currentDir;
  protected HashMap<String, ScrollState> scrollStates;

  // Toggle state for the select-all action. It is reset to false whenever the action mode is
  // created or destroyed, so each new selection session starts with "select" rather than
  // "deselect".
  protected boolean allSelected = false;
  protected MySwipeRefreshLayout refreshLayout;
  protected SearchView actionBarSearchView;
  protected MenuItem searchMenuItem;

  // File List Recycler View
  protected boolean useLinearLayout = false;
  protected RecyclerView fileListView;
  // 80dp in pixels, passed to PreCachingGridLayoutManager. updateSpanCount does not read it; it
  // computes its own width from dimension resources chosen by viewMode.
  protected int cellWidth;
  protected FileListAdapter fileListAdapter;
  protected DividerItemDecoration dividerDecoration;
  // The layout manager's saved scroll state, captured in onDestroyView and onSaveInstanceState and
  // reapplied in onStart. This keeps the scroll position when the view is rebuilt, for example
  // when coming back from the back stack.
  private Parcelable savedLayoutState;

  // Chooses which cell-width dimension updateSpanCount divides the list width by. It only has an
  // effect in grid mode.
  protected ViewMode viewMode = ViewMode.Normal;

  protected FloatingActionButton createFolderFab;

  // Search Feature
  protected ProgressBar searchProgressBar;
  protected android.support.design.widget.FloatingActionButton searchFab;
  protected ViewGroup powerSearchLayout, textSearchLayout;
  // Built in onViewCreated after setupRecyclerView, so it receives the adapter that initAdapter
  // assigned. The filter query listener and the arrow buttons drive it.
  protected SearchScrollHelper filterController;

  // External View Components
  protected ImageView emptyView;
  protected ImageView homeButton;
  protected HorizontalScrollView pathScrollView;
  protected LinearLayout pathContainer;
  protected ImageView listTypeButton;
  protected ImageView filterButton;
  protected SearchView filterSearchView;

  // File listing task
  protected FileListFragmentResource fileListResource;
  // The most recently started listing. loadDirectory calls cancelTask on it before replacing it,
  // so a fast second navigation supersedes the first.
  protected FileListFragmentResource.ReadFileList readFileListTask;

  // Non-null only while selection mode is active. Both onDestroyActionMode and finishSelectionMode
  // clear it, and canPop and updateSelectionTitle test it to know whether the mode is on.
  protected ActionMode actionMode;
  // Set only when the attached context is a BaseActivity; otherwise it stays null.
  protected BaseActivity baseActivity;
  protected FileActionHandler listScrollController;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Worked example: on a density-2.0 screen this gives 160 px per grid cell.
    cellWidth = (int) DisplayUtil.dpToPx(80.0F);
    // The persisted icon size picks the starting layout: 0 means linear list, any other value
    // means grid. The list-type button writes 0 or 1 back when toggled.
    if(AppSettings.getInstance().iconSize == 0) {
      useLinearLayout = true;
    } else {
      useLinearLayout = false;
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.atheme_file_list_fragment, container, false);
  }

  @Override
  @SuppressWarnings("ConstantConditions")
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    homeButton = (ImageView) view.findViewById(R.id.homeIv);
    pathScrollView = (HorizontalScrollView) view.findViewById(R.id.pathHorzSv);
    pathContainer = (LinearLayout) view.findViewById(R.id.pathContainerLayout);

    listTypeButton = (ImageView) view.findViewById(R.id.listTypeIv);
    filterButton = (ImageView) view.findViewById(R.id.filterIv);
    filterSearchView = (SearchView) view.findViewById(R.id.filterSearch);

    fileListView = (RecyclerView) view.findViewById(R.id.fileListRv);

    emptyView = (ImageView) view.findViewById(R.id.emptyView);
    refreshLayout = (MySwipeRefreshLayout) view.findViewById(R.id.refreshView);
    createFolderFab = (FloatingActionButton) view.findViewById(R.id.createFolderBtn);

    searchFab = (android.support.design.widget.FloatingActionButton) view.findViewById(R.id.searchFab);
    powerSearchLayout = (ViewGroup) view.findViewById(R.id.powerFileSearchFabLayout);
    textSearchLayout = (ViewGroup) view.findViewById(R.id.textSearchFabLayout);
    searchProgressBar = (ProgressBar) view.findViewById(R.id.fileSearchPb);

    // Search fab is hidden
    searchFab.setVisibility(View.GONE);

    emptyView.setVisibility(View.GONE);
    // The empty-folder image is tinted light gray. SRC_IN keeps only the icon's shape and replaces
    // its colors.
    emptyView.setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_IN);
    refreshLayout.setOnRefreshListener(this);
    createFolderFab.setOnClickListener(this);

    final DisplayMetrics metrics = getResources().getDisplayMetrics();
    // The pull distance is 100dp converted by hand. For example, density 3.0 gives 300 px before a
    // refresh triggers.
    refreshLayout.setDistanceToTriggerSync((int)(100 * metrics.density));
    refreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryDark);
    refreshLayout.setRecyclerView(fileListView);

    int textColor = Color.GRAY;
    homeButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    homeButton.setOnClickListener(this);
    ViewUtil.setBorderlessSelector(homeButton, getContext());

    listTypeButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    listTypeButton.setOnClickListener(this);
    ViewUtil.setBorderlessSelector(listTypeButton, getContext());

    filterButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    filterButton.setOnClickListener(this);
    ViewUtil.setBorderlessSelector(filterButton, getContext());

    // Typing filters the current list through filterController, but only for text that is not
    // blank. Clearing the box to spaces or nothing sends no search; the filter is reset only by
    // collapseFilterSearch.
    filterSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
      @Override
      public boolean onQueryTextSubmit(String s) {
        // Returning false leaves SearchView's default handling in place for both submit and close.
        return false;
      }

      @Override
      public boolean onQueryTextChange(String s) {
        if(fileListAdapter != null) {
          if(s.trim().length() > 0) {
            filterController.search(s);
          }
        }
        return false;
      }
    });

    filterSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
      @Override
      public boolean onClose() {
        return false;
      }
    });

    // Reaches into SearchView's first child, which is its internal LinearLayout, to append two
    // arrow buttons. If that child is missing or of another type, the arrows are simply not added.
    if(filterSearchView.getChildCount() > 0) {
      if(filterSearchView.getChildAt(0) instanceof LinearLayout) {
        final LinearLayout llContainer = (LinearLayout) filterSearchView.getChildAt(0);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // A single params object is shared by both arrows. It right-aligns them and centers them
        // vertically in the search bar row.
        params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;

        // The down arrow advances filterController to the next match, and the up arrow below moves
        // it to the previous one. Both do nothing until filterController exists.
        final ImageView shift_down = new ImageView(getContext());
        shift_down.setImageResource(R.drawable.ic_keyboard_arrow_down_black_24dp);
        shift_down.setLayoutParams(params);
        shift_down.setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_IN);
        ViewUtil.setBorderlessSelector(shift_down, getContext());
        shift_down.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            if(filterController != null) {
              filterController.selectNext();
            }
          }
        });

        final ImageView shift_up = new ImageView(getContext());
        shift_up.setImageResource(R.drawable.ic_keyboard_arrow_up_black_24dp);
        shift_up.setLayoutParams(params);
        shift_up.setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_IN);
        ViewUtil.setBorderlessSelector(shift_up, getContext());
        shift_up.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            if(filterController != null) {
              filterController.selectPrevious();
            }
          }
        });

        // Added after SearchView's own children, so the arrows appear at the far end of the bar in
        // this order: down, then up.
        llContainer.addView(shift_down);
        llContainer.addView(shift_up);
      }
    }

    // setupRecyclerView calls initAdapter, so fileListAdapter is non-null only after this call.
    // The two helpers below depend on that.
    scrollStates = new HashMap<>();
    setupRecyclerView();

    filterController = new SearchScrollHelper(this, fileListView, fileListAdapter);
    listScrollController = new FileActionHandler(this, fileListView);

    // On a first creation currentDir is null unless a subclass set it earlier; in that case
    // loadDirectory just stops the refresh spinner and returns.
    loadDirectory(currentDir);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Captures the layout manager state while the RecyclerView still exists, so that onStart can
    // restore it when the view is recreated.
    if(fileListView == null || fileListView.getLayoutManager() == null) {
      return;
    }

    savedLayoutState = fileListView.getLayoutManager().onSaveInstanceState();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if(fileListView == null || fileListView.getLayoutManager() == null) {
      return;
    }
    // Also captured on instance save, overwriting any state saved earlier in onDestroyView.
    savedLayoutState = fileListView.getLayoutManager().onSaveInstanceState();
  }

  @Override
  public void onStart() {
    super.onStart();
    // The saved state is never cleared, so every onStart reapplies the last captured state onto
    // the current layout manager.
    if(savedLayoutState == null || fileListView == null || fileListView.getLayoutManager() == null) {
      return;
    }

    fileListView.getLayoutManager().onRestoreInstanceState(savedLayoutState);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean canPop() {
    // Back handling closes one layer per press, in this order: selection mode, then the expanded
    // action bar search, then the expanded filter box. When any of these closes it returns true;
    // only when none is open does it defer to the base class.
    if(!finishSelectionMode(true)) {
      if(actionBarSearchView != null && !actionBarSearchView.isIconified()) {
        actionBarSearchView.onActionViewCollapsed();
      } else if(filterSearchView != null && !filterSearchView.isIconified()) {
        collapseFilterSearch();
      } else {
        return super.canPop();
      }
    }
    return true;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    if(context instanceof BaseActivity) {
      baseActivity = (BaseActivity) context;
    }
  }

  /**
   * Creates and initializes the file list resource for the list view.
   */
  protected void initFileListResource() {
    DateCalcMainActivity.adjustDateFormat();
    // loadDirectory reads the sort order from this resource's helper, so this method must run
    // before any directory is listed.
    fileListResource = new FileListFragmentResource(this, fileListView);
    fileListResource.initialize(getContext());
  }

  protected void setupRecyclerView() {
    // The divider is attached only in list mode; the grid layout is shown without it.
    dividerDecoration = new DividerItemDecoration(new ColorDrawable(0xFFD9D9D9));
    // In list mode the toggle button shows the grid icon, and in grid mode the list icon, so the
    // icon always names the layout the button switches to.
    if(useLinearLayout) {
      final PreCachingLinearLayoutManager layoutManager = new PreCachingLinearLayoutManager(getContext());
      fileListView.setLayoutManager(layoutManager);

      listTypeButton.setImageResource(R.drawable.ic_view_module_black_24dp);
      fileListView.addItemDecoration(dividerDecoration);
    } else { // grid
      final PreCachingGridLayoutManager layoutManager = new PreCachingGridLayoutManager(getContext(), fileListView, cellWidth);
      fileListView.setLayoutManager(layoutManager);

      listTypeButton.setImageResource(R.drawable.ic_view_list_black_24dp);
    }

    fileListView.setHasFixedSize(true);

    // Since each inheriting class has its own implementation, initAdapter must be called
    initAdapter();

    // Adapter clicks are forwarded to the abstract hooks. Long-click returns the subclass's
    // result, which tells the adapter whether the press was consumed.
    fileListAdapter.setOnItemClickListener(new FileListAdapter.OnItemClickListener() {
      @Override
      public void onItemClick(View v, int position, Object item) {
        onItemClick2(v, position, item);
      }
    });

    fileListAdapter.setOnItemLongClickListener(new FileListAdapter.OnItemLongClickListener() {
      @Override
      public boolean onItemLongClick(View v, int position, Object item) {
        return AbstractFileListFragment.this.onItemLongClick(v, position, item);
      }
    });

    fileListView.setAdapter(fileListAdapter);
    // Only the grid has a span count. It depends on the list width, which may not be known yet.
    if(!useLinearLayout) {
      updateSpanCount();
    }
  }

  // Convenience method for recreating without scrolling to new item
  protected void loadDirectory(final File dir) {
    // Reloads or opens dir without selecting any entry and without a completion callback.
    loadDirectory(dir, null, null);
  }

  protected void loadDirectory(final File dir, String newFile) {
    loadDirectory(dir, newFile, null);
  }

  /**
   * Start a task listing the directory {@code dir}
   * @param dir Directory to list
   * @param newFile Target new file to select from {@code dir}
   * @param onDone The callback for any additional operations after list is done
   */
  protected void loadDirectory(final File dir, String newFile, final Runnable onDone) {
    // The finally block stops the refresh spinner on every exit, including dir being null. It runs
    // right after the task starts, not when the listing finishes.
    try {
      if(dir == null) {
        if(refreshLayout.isRefreshing()) {
          refreshLayout.setRefreshing(false);
        }
        return;
      }

      // If the previous listing is still running it is cancelled. This keeps an older, slower
      // result from replacing a newer directory.
      if(readFileListTask != null) { // cancel old task if we are called again
        readFileListTask.cancelTask();
      }

      // The callback receives the listed items and the index of newFile within them. A negative
      // index means nothing needs to be highlighted.
      readFileListTask = new FileListFragmentResource.ReadFileList(getContext(), dir, newFile,
        fileListResource.getFileListHelper().getSortOrder(), AppSettings.getInstance().allowMove, new Callback2<ArrayList<FileItem>, Integer>() {
        @Override
        public void accept(final ArrayList<FileItem> result, final Integer scrollToPosition) {
          // The fragment may have been detached while the listing ran. In that case the result is
          // dropped and onDone is not run.
          if(isGone()) {
            return;
          }

          // currentDir and the path bar change only here, once a result exists, and onPathChanged
          // runs before the adapter receives the items.
          currentDir = dir;
          onPathChanged(dir);

          // Passed through even when null or empty. The adapter is always replaced, and the empty
          // view shows in both of those cases.
          fileListAdapter.setItems(result);

          if(result == null || result.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
          } else {
            emptyView.setVisibility(View.GONE);

            if(scrollToPosition >= 0) {
              // Posted so the scroll runs after the RecyclerView has processed the new items.
              fileListView.post(new Runnable() {
                @Override public void run() {
                  if(isGone()) {
                    return;
                  }

                  int targetPosition = scrollToPosition;
                  // With a header row the adapter positions are shifted by one. For example, index
                  // 4 in the result becomes adapter position 5.
                  if(fileListAdapter.hasHeader()) {
                    targetPosition += 1; // increment due to file list header
                  }

                  fileListAdapter.scrollToPosition2(targetPosition, 100);

                  final int target = targetPosition;
                  // Waits 100 ms for the scroll to settle so findViewByPosition can return the
                  // row. If the row still is not laid out, v is null and no flash is shown.
                  fileListView.postDelayed(new Runnable() {
                    @Override public void run() {
                      if(isGone()) {
                        return;
                      }

                      final View v = fileListView.getLayoutManager().findViewByPosition(target);
                      if(v != null) {
                        final Drawable background = v.getBackground();

                        // The flash starts from the row's own color when its background is a
                        // ColorDrawable, and from white otherwise. A color of 0, which is fully
                        // transparent, also becomes white so the fade is visible.
                        int animateToColor;
                        if(background instanceof ColorDrawable) {
                          animateToColor = ((ColorDrawable) background).getColor();
                        } else {
                          animateToColor = Color.WHITE;
                        }

                        int startColor = animateToColor == 0 ? Color.WHITE : animateToColor;
                        int bgColor = Color.rgb(0xFF, 0xDE, 0xFF); // animate to
                        // Fades the row's background from startColor to this fixed tint over 1000
                        // ms.
                        animateBackgroundColor(v, startColor, bgColor, 1000, new Runnable() {
                          @Override public void run() {
                            if(isGone()) { return; }

                            // The animator set the background through setBackgroundColor, which
                            // can replace the original drawable. Here the original drawable is put
                            // back and the row is rebound so its selector or state is redrawn.
                            ViewCompat.setBackground(v, background);
                            fileListAdapter.notifyItemChanged(target);
                          }
                        });
                      }
                    }
                  }, 100);
                }
              });
            }
          }

          // Runs after the items are in the adapter, for both empty and non-empty results, but
          // before the posted scroll and flash.
          if(onDone != null) {
            onDone.run();
          }
        }
      });

      // The list is scrolled to the top right away, while it still shows the old items; the new
      // items arrive later through the callback.
      readFileListTask.startTask((Void) null);
      fileListView.getLayoutManager().scrollToPosition(0);
    } finally {
      if(refreshLayout.isRefreshing()) {
        refreshLayout.setRefreshing(false);
      }
    }
  }

  // Animates the view's backgroundColor property through ObjectAnimator. onEnd is hooked to both
  // cancel and end, and Android calls onAnimationEnd after onAnimationCancel, so a cancelled
  // animation runs onEnd twice; onEnd must tolerate that.
  private void animateBackgroundColor(View view, int color1, int color2, int duration, final Runnable onEnd) {
    // ArgbEvaluator interpolates alpha, red, green and blue separately, so the fade passes through
    // intermediate colors instead of jumping.
    ObjectAnimator bgSwitcher = ObjectAnimator.ofObject(view, "backgroundColor", new ArgbEvaluator(), color1, color2);
    bgSwitcher.setDuration(duration);
    bgSwitcher.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationCancel(Animator animation) {
        onEnd.run();
      }

      @Override
      public void onAnimationEnd(Animator animation) {
        onEnd.run();
      }
    });
    bgSwitcher.start();
  }

  // =============================================================
  protected abstract void initAdapter();

  protected abstract boolean onItemLongClick(View view, int position, Object item);

  protected abstract void onItemClick2(View view, int position, Object item);

  protected abstract void onHomeClick();

  /**
   * Called when the listing of {@code newDir} has been loaded, before its items are shown.
   * @param newDir The directory that was listed.
   */
  protected abstract void onPathChanged(File newDir);

  // =============================================================
  protected void onSelectModeChanged(boolean selectMode) {
  }

  /**
   * Start the selection mode and allow us to do operations with selected items.
   */
  protected void startSelectionMode() {
    // The callback keeps allSelected and the adapter's selection in step with the action mode's
    // lifecycle.
    actionMode = getBaseActivity().startSupportActionMode(new ActionMode.Callback() {
      @Override
      public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        actionMode.getMenuInflater().inflate(R.menu.atheme_file_list_menu_on_selectmode, menu);
        allSelected = false;
        return true;
      }

      @Override
      public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        // Returning false tells the action mode that the menu was not changed.
        return false;
      }

      @Override
      public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        switch(menuItem.getItemId()) {
          case R.id.menu_delete:
            if(fileListAdapter != null && fileListAdapter.getSelectedCount() > 0) {
            }
            break;
          case R.id.menu_select_all:
            // Each press alternates between selectAll and deselectAll, tracked by allSelected
            // instead of the adapter's actual count.
            if(allSelected == false) {
              allSelected = true;
              if(fileListAdapter != null) {
                fileListAdapter.selectAll();
              }
            } else {
              allSelected = false;
              if(fileListAdapter != null) {
                fileListAdapter.deselectAll();
              }
            }
            break;
        }

        // Returns false for every item, including the ones handled above.
        return false;
      }

      @Override
      public void onDestroyActionMode(ActionMode actionMode) {
        // Clears the field so that finishSelectionMode, canPop and updateSelectionTitle see that
        // the mode has ended. All items are deselected however the mode was closed.
        AbstractFileListFragment.this.actionMode = null;
        allSelected = false;
        if(fileListAdapter != null) {
          fileListAdapter.deselectAll();
        }
      }
    });

    // Sets the count title at once instead of waiting for the first selection change.
    if(fileListAdapter != null) {
      updateSelectionTitle();
    }
  }

  /**
   * Call to leave from selection mode
   * @param deselectAllItems set this to true to clear already selected items
   * @return true if selectMode reset, false otherwise
   */
  protected boolean finishSelectionMode(boolean deselectAllItems) {
    // Returns true only when a mode was active and was finished. With no action mode it does
    // nothing and returns false, which lets canPop move on to the next layer.
    boolean reset = false;
    if(actionMode != null) {
      actionMode.finish();
      actionMode = null;

      if(deselectAllItems && fileListAdapter != null) {
        fileListAdapter.deselectAll();
      }

      reset = true;
    }
    return reset;
  }

  /**
   * Update the selection item count
   */
  protected void updateSelectionTitle() {
    if(actionMode != null) {
      if(fileListAdapter != null) {
        // Title format is selected count over total item count. For example, 3 marked among 42
        // items shows "3/42".
        actionMode.setTitle(fileListAdapter.getSelectedCount() + "/" + fileListAdapter.getItemCount());
      } else {
        actionMode.setTitle("");
      }
    }
  }

  /**
   * Collapse the search view and reset the key filter
   */
  protected void collapseFilterSearch() {
    // Acts only while the filter box is expanded. It hides the box, resets the match cursor and
    // clears the adapter filter by passing an empty string.
    if(filterSearchView != null && !filterSearchView.isIconified()) {
      filterSearchView.onActionViewCollapsed();
      filterSearchView.setVisibility(View.GONE);

      if(fileListAdapter != null) {
        filterController.reset();
        fileListAdapter.setFilter("");
      }
    }
  }

  // One-shot layout wait. The listener removes itself on its first call, using the API 16 name
  // where it exists, and then passes the RecyclerView's current width to runThis. Exceptions are
  // logged instead of thrown, so a failing task cannot break layout.
  protected void runWhenLaidOut(final TaskWithExtras<Integer> runThis) {
    fileListView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @SuppressWarnings("deprecation")
      @Override
      public void onGlobalLayout() {
        try {
          if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            fileListView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
          } else {
            fileListView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
          }

          runThis.run(fileListView.getWidth());
        } catch(Exception e) {
          ErrorLogger.logError(e);
        }
      }
    });
  }

  protected void updateSpanCount() {
    // A width of 0 means the list has not been measured yet, so the same calculation is deferred
    // until layout.
    int width = fileListView.getWidth();
    // The list can still have 0 width when it is not laid out yet.
    // In that case, run when laid out.
    if(width == 0) {
      runWhenLaidOut(new TaskWithExtras() {
        @Override
        public void run(Object w) {
          onWidth((Integer) w);
        }

        public void onWidth(Integer w) {
          if(isGone() || w == null) { return; }

          // The cell width comes from viewMode, and spanCount is integer division. For example,
          // 1080 px divided by a 270 px cell gives 4 columns; 1000 px gives 3, and the remainder
          // is dropped.
          int cellWidth = getResources().getDimensionPixelSize(R.dimen.recycler_cell_normal_width);
          switch(viewMode) {
            case Small:
              cellWidth = getResources().getDimensionPixelSize(R.dimen.recycler_cell_small_width);
              break;
            case Normal:
              break;
            case Large:
              cellWidth = getResources().getDimensionPixelSize(R.dimen.recycler_cell_large_width);
              break;
          }

          int spanCount = w / cellWidth;
          // Rechecked at callback time, because the user may have switched to list mode while
          // waiting for layout.
          if(!useLinearLayout && fileListView.getLayoutManager() instanceof GridLayoutManager) {
            ((GridLayoutManager) fileListView.getLayoutManager()).setSpanCount(spanCount);
          }
        }
      });
    } else {
      // Same calculation as the deferred branch, applied immediately because the width is known.
      int cellWidth = getResources().getDimensionPixelSize(R.dimen.recycler_cell_normal_width);
      switch(viewMode) {
        case Small:
          cellWidth = getResources().getDimensionPixelSize(R.dimen.recycler_cell_small_width);
          break;
        case Normal:
          break;
        case Large:
          cellWidth = getResources().getDimensionPixelSize(R.dimen.recycler_cell_large_width);
          break;
      }

      int spanCount = width / cellWidth;
      // LinearLayoutManager does not have span count method;
      if(!useLinearLayout && fileListView.getLayoutManager() instanceof GridLayoutManager) {
        ((GridLayoutManager) fileListView.getLayoutManager()).setSpanCount(spanCount);
      }
    }
  }

  /**
   * Navigate from within this fragment to a path supplied
   */
  public boolean navigateTo(String newPath) {
    return navigateTo(newPath, null);
  }

  public boolean navigateTo(String newPath, String selectNewFile) {
    // Plain string prefix test against rootPath. Any path whose text begins with it is loaded;
    // otherwise nothing happens and false is returned.
    if(newPath.startsWith(rootPath)) {
      loadDirectory(new File(newPath), selectNewFile);
      return true;
    }

    return false;
  }

  public boolean isUnderRoot(String path) {
    return path.startsWith(rootPath);
  }

  // =============================================================
  @Override
  public void onClick(View view) {
    switch(view.getId()) {
      case R.id.createFolderBtn: {
        onCreateFolder();
        break;
      }
      case R.id.filterIv: {
        // The filter button toggles the box: it shows and expands it when hidden, and collapses
        // and clears it otherwise.
        if(filterSearchView.getVisibility() != View.VISIBLE) {
          filterSearchView.setVisibility(View.VISIBLE);
          filterSearchView.onActionViewExpanded();
        } else {
          collapseFilterSearch();
        }
        break;
      }
      case R.id.homeIv: {
        onHomeClick();
        break;
      }
      case R.id.listTypeIv: {
        // Toggling flips the layout, saves the choice as iconSize (0 for list, 1 for grid) and
        // installs a new layout manager.
        useLinearLayout = !useLinearLayout;
        if(useLinearLayout) {
          AppSettings.getInstance().iconSize = 0;

          PreCachingLinearLayoutManager linearLayoutManager = new PreCachingLinearLayoutManager(getContext());
          fileListView.setLayoutManager(linearLayoutManager);

          listTypeButton.setImageResource(R.drawable.ic_view_module_black_24dp);

          // Removing before adding keeps exactly one divider instance, even when the same
          // decoration is already attached.
          fileListView.removeItemDecoration(dividerDecoration);
          fileListView.addItemDecoration(dividerDecoration);
        } else {
          AppSettings.getInstance().iconSize = 1;

          PreCachingGridLayoutManager layoutManager = new PreCachingGridLayoutManager(getContext(), fileListView, cellWidth);
          fileListView.setLayoutManager(layoutManager);

          listTypeButton.setImageResource(R.drawable.ic_view_list_black_24dp);

          // A fresh grid manager needs its span count recomputed from the current width and
          // viewMode.
          updateSpanCount(); // apply new set of span count
          fileListView.removeItemDecoration(dividerDecoration);
        }

        onSelectModeChanged(useLinearLayout);
        // Re-setting the adapter makes the RecyclerView rebuild its rows for the new layout
        // manager.
        fileListView.setAdapter(fileListAdapter);
        break;
      }
    }
  }

  // Snapshot of a scroll position: the first visible adapter position plus the pixel top of the
  // first child. GridLayoutManager is a subclass of LinearLayoutManager, so grid lists also take
  // the first branch.
  public class ScrollState {
    final int position;
    final int offset;

    public ScrollState(RecyclerView rv) {
      RecyclerView.LayoutManager lm = rv.getLayoutManager();
      if(lm instanceof LinearLayoutManager) {
        LinearLayoutManager llm = (LinearLayoutManager) lm;
        position = llm.findFirstVisibleItemPosition();
        View v = rv.getChildAt(0); // The first visible item...
        // The top edge of child 0 relative to the list. It is negative when the row is partly
        // scrolled off, and 0 when there are no children.
        offset = v == null ? 0 : v.getTop();
      } else {
        GridLayoutManager glm = (GridLayoutManager) lm;
        position = glm.findFirstVisibleItemPosition();
        View v = rv.getChildAt(0);
        offset = v == null ? 0 : v.getTop();
      }
    }

    public void restorePosition(RecyclerView rv) {
      if(rv.getLayoutManager() instanceof LinearLayoutManager) {
        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) rv.getLayoutManager();
        // Posted so that the scroll applies after any pending layout, for example right after new
        // items were set.
        rv.post(new Runnable() {
          @Override public void run() {
            linearLayoutManager.scrollToPositionWithOffset(position, offset);
          }
        });
      } else {
        final GridLayoutManager gridLayoutManager = (GridLayoutManager) rv.getLayoutManager();
        rv.post(new Runnable() {
          @Override public void run() {
            gridLayoutManager.scrollToPositionWithOffset(position, offset);
          }
        });
      }
    }
  }

  // Cell-size choices read by updateSpanCount. Normal uses the default cell-width dimension.
  public enum ViewMode {
    Small,
    Normal,
    Large
  }

  @Override
  public void onRefresh() {
    // With no directory there is nothing to reload, so the spinner is stopped here. Otherwise
    // loadDirectory's finally block stops it.
    if(currentDir != null) {
      loadDirectory(currentDir);
    } else {
      refreshLayout.setRefreshing(false);
    }
  }

  /**
   * Lists the current folder again, after its entries or the sort order changed.
   */
  public void onRefresh2() {
    // Same reload as onRefresh but without touching the spinner directly. Reloading resets the
    // list to the top.
    if(currentDir != null) {
      loadDirectory(currentDir);
    }
  }

  protected void onCreateFolder() {
    // override when necessary
  }

  // =========================================================
  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.atheme_file_list_menu, menu);

    searchMenuItem = menu.findItem(R.id.menu_search);
    // Only the action view's listeners are set here. Its query callbacks return false and do no
    // filtering.
    actionBarSearchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);

    actionBarSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
      @Override
      public boolean onQueryTextSubmit(String s) {
        return false;
      }

      @Override
      public boolean onQueryTextChange(String s) {
        return false;
      }
    });

    actionBarSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
      @Override
      public boolean onClose() {
        return false;
      }
    });

    // Tapping the search icon closes the filter box, collapses the action bar search again and
    // hands control to onSearchOpened. As a result this search view never stays open from that
    // tap.
    actionBarSearchView.setOnSearchClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        collapseFilterSearch();
        actionBarSearchView.onActionViewCollapsed();
        onSearchOpened();
      }
    });
  }

  protected void onSearchOpened() {
    // override to react when the action bar search is opened
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean executed = false;
    switch(item.getItemId()) {
      // The filter item is reported as handled but does nothing here. All other items go to the
      // base class.
      case R.id.menu_filter:
        executed = true;
        break;
      default:
        executed = super.onOptionsItemSelected(item);
        break;
    }

    return executed;
  }

  /**
   * To delete items selected,
   * items must be a {@link FileItem} or a {@link ImageItem}
   * @param allItems an arrayList containing the items
   * @param runOnDone a callback executed after the selected files were removed
   * @param <T> either a ImageItem or a FileItem
   */
  protected <T> void deleteSelected(ArrayList<T> allItems, final Runnable runOnDone) {
    // Collects the paths of checked items: ImageItems with selected set and FileItems with marked
    // set; items of other types are skipped. With no paths it shows a toast; otherwise the confirm
    // dialog decides between moving to the trash and deleting permanently.
    final ArrayList<String> paths = new ArrayList<>();
    if(allItems != null) {
      for(T item : allItems) {
        if(item instanceof ImageItem) {
          ImageItem temp = (ImageItem) item;
          if(temp.selected) {
            paths.add(temp.path);
          }
          // Skips the FileItem check, since this item was already handled as an ImageItem.
          continue;
        }
        if(item instanceof FileItem) {
          FileItem temp = (FileItem) item;
          if(temp.marked) {
            paths.add(temp.path);
          }
        }
      }
    }

    if(paths.size() == 0) {
      ToastUtil.showToastWithDuration(getContext(), getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
    } else {
      DeleteConfirmDialog dlg = new DeleteConfirmDialog(getContext(), new Callback2<Boolean, Boolean>() {
        @Override
        public void accept(Boolean delete, Boolean toTrashCan) {
          // A null or false answer means the user declined, and nothing is deleted.
          if(delete == null || delete == false) {
            return;
          }
          // The trash path copies the collected paths into a File array for the progress dialog.
          if(toTrashCan != null && toTrashCan) {

            File[] delFiles = new File[paths.size()];
            for(int i = 0; i < paths.size(); i++) {
              delFiles[i] = new File(paths.get(i));
            }

            MoveTrashCanProgressDialog2.createAndShow(getContext(), getString(R.string.to_trash_job), delFiles, new TaskWithExtras<Boolean>() {
              @Override
              public void run(Boolean b) {
                // runOnDone runs only when the job reports true. The paths list is cleared in both
                // success and failure.
                if(b != null && b == true && runOnDone != null) {
                  runOnDone.run();
                }
                paths.clear();
              }
            });
          } else {
            CmdProgressDialog2.open(getContext(), 3, getString(R.string.delete_job), "",
              paths, new TaskWithExtras<Boolean>() {
                @Override
                public void run(Boolean result) {
                  if(result != null && result == true && runOnDone != null) {
                    runOnDone.run();
                  }
                  paths.clear();
                }
              });
          }
        }
      });

      // The dialog gets the same list instance that the callbacks later clear.
      dlg.setPaths(paths);
      dlg.show();
    }
  }

  // Builds a send confirmation from checked items: ImageItems that are selected and whose position
  // is not 2, and FileItems that are marked and have itemType 1. The message lists their names and
  // the dialog receives them as Files.
  protected <T> void sendSelected(ArrayList<T> allItems) {
    final ArrayList<String> paths = new ArrayList<>();
    StringBuilder sb = new StringBuilder(
      getString(R.string.msg_sendall_selected_files) + "\n");

    if(allItems != null) {
      for(T item : allItems) {
        if(item instanceof ImageItem) {
          ImageItem temp = (ImageItem) item;
          if(temp.selected && temp.position != 2) {
            paths.add(temp.path);
            // List at most 200 names
            if(paths.size() < 200) {
              sb.append(temp.name + "\n");
            }
          }
          continue;
        }
        if(item instanceof FileItem) {
          FileItem temp = (FileItem) item;
          if(temp.marked && temp.itemType == 1) {
            paths.add(temp.path);
            // List at most 200 names
            if(paths.size() < 200) {
              sb.append(temp.name + "\n");
            }
          }
        }
      }
    }

    if(paths.size() == 0) {
      ToastUtil.showToastWithDuration(getContext(), getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
    } else {
      // More than one path switches both the title and the dialog's mode to the send-all version.
      boolean multiple = paths.size() > 1 ? true : false;
      String title = multiple ? getString(R.string.popup_menitem_sendto_all)
        : getString(R.string.popup_menitem_sendto);

      if(paths.size() >= 200) {
        sb.append("...more...\n");
      }

      ArrayList<File> sendFiles = new ArrayList<>();
      for(int i = 0; i < paths.size(); i++) {
        sendFiles.add(new File(paths.get(i)));
      }
      new SendConfirmDialog(getContext(), sendFiles, multiple).show(title, sb.toString());
    }
  }
}
