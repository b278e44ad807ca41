/*
 * Base activity for screens that show a contextual action bar over a selectable list. A subclass
 * assigns selectionAdapter and calls showActionMode when the selection changes. The mode is
 * started once and then reused, and its menu and item clicks go to the populateActionMenu and
 * handleActionItem hooks. Ending the mode, through finishActionMode or by the user, clears the
 * adapter's selection and drops the mode reference.
 */
package org.sellatec.app;

import android.content.Context;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;

import org.test.flashtest.customview.GalaxyMenuAppCompatActivity;

public class BaseApplicationActivity extends GalaxyMenuAppCompatActivity {
    protected ActionMode actionMode;
    protected SelectableAdapter selectionAdapter;

    /**
     * Sets up what the app tool screens share: the overflow menu button of the action bar.
     */
    protected void initBaseViews() {
        initGalaxyMenu();
    }

    protected void showActionMode() {
        // Repeat calls only refresh the title, and a mode that is already running is not
        // restarted.
        if (actionMode == null) {
            actionMode = startSupportActionMode(new android.support.v7.view.ActionMode.Callback() {
                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    menu.clear();
                    populateActionMenu(menu);
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    // Returning false tells the framework the menu was not changed here.
                    return false;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    return handleActionItem(item);
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    // This also runs when the user dismisses the bar, so the selection is cleared
                    // on that path too.
                    actionMode = null;
                    if (selectionAdapter != null) {
                        selectionAdapter.clearSelection();
                    }
                }
            });
        }
        if (selectionAdapter != null) {
            updateActionTitle(selectionAdapter.getSelectedCount());
        }
    }

    protected void populateActionMenu(Menu menu){

    }

    protected boolean handleActionItem(MenuItem item) {
        return false;
    }

    /**
     * Returns true only when a mode was active and has now been ended.
     */
    protected boolean finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
            if (selectionAdapter != null) {
                selectionAdapter.clearSelection();
            }
            return true;
        }
        return false;
    }

    protected void updateActionTitle(int selectedCount) {
        if (actionMode != null) {
            if (selectionAdapter != null) {
                // The title shows selected over total, so 2 of 5 items gives "2/5".
                actionMode.setTitle(selectedCount + "/" + selectionAdapter.getCount());
            } else {
                actionMode.setTitle("");
            }
        }
    }

    /**
     * Subclasses track the selection themselves, and the activity only reads the count and clears
     * it.
     */
    static abstract class SelectableAdapter<T> extends ArrayAdapter<T> {
        public SelectableAdapter(Context context, int resource) {
            super(context, resource);
        }
        abstract int getSelectedCount();

        abstract void clearSelection();
    }
}
