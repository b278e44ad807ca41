/*
 * Keeps the file list's sort settings in sync with PreferenceStore and builds the
 * AbstractFileComparator that applies them. loadPreferences reads every stored value into the
 * public fields and builds sortOrder without saving anything. changeSortMode maps a sort code to a
 * fixed set of options; applySort then builds the comparator, saves every option and reads them
 * back into the fields. sortOrder stays null until one of these has run with a code from 32 to 36.
 */
package org.dalvero.astrotheme.sub;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import org.dalvero.astrotheme.filelist2.AbstractFileListFragment;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.sort.AbstractFileComparator;
import org.test.flashtest.pref.PreferenceStore;

// sort 를 담당하는 클래스
public class SortPreferences extends HostViewHolder {
    /**
     * applySort acts only on codes 32 to 36, and loadPreferences uses 36 when nothing is stored.
     */
    public int sortMode;
    /**
     * Holds the stored ascending flag read through isSortBaseAsc, which getFolderFirst returns.
     */
    public boolean folderFirst = false;
    public boolean separateFolders = false;
    public boolean folderUpFirst = false;
    public boolean naturalSort = false;
    public boolean useFolderSortOption = false;
    public boolean folderNameAscend = false;
    public boolean folderNameNaturalSort = false;

    public AbstractFileComparator sortOrder;

    public SortPreferences(AbstractFileListFragment fragment, RecyclerView listView) {
        super(fragment, listView);
    }

    public void loadPreferences(Context context) {

        sortMode = PreferenceStore.getInstance().getSortBaseType(context, 36);
        folderFirst = PreferenceStore.getInstance().isSortBaseAsc(context, true);
        separateFolders = PreferenceStore.getBoolean3(context, "SORT_BASE_SEPARATE_KEY", true);
        folderUpFirst = PreferenceStore.getBoolean3(context, "SORT_BASE_FOLDERUP_KEY", true);
        naturalSort = PreferenceStore.getBoolean3(context, "SORT_NATURAL_SORT_KEY", false);
        useFolderSortOption = PreferenceStore.getBoolean3(context, "SORT_USE_FOLDER_SORT_OPT", false);
        folderNameAscend = PreferenceStore.getBoolean3(context, "SORT_FOLDER_NAME_ASCEND", false);
        folderNameNaturalSort = PreferenceStore.getBoolean3(context, "SORT_FOLDER_NAME_NATUARAL_SORT", false);
        // Passing false only builds sortOrder. The fields keep exactly what was read, even for
        // mode 36, whose comparator ignores them.
        applySort(context, sortMode, folderFirst, separateFolders, folderUpFirst, naturalSort, useFolderSortOption, folderNameAscend, folderNameNaturalSort, false);
    }

    /**
     * Builds sortOrder for the given code. When saveToPref is set, it also saves every option and
     * reloads the fields from the store. Codes outside 32 to 36 return at once, leaving sortOrder
     * and the stored values unchanged.
     */
    private void applySort(Context context, int sortMode, boolean sortOrderAsc, boolean separateFolders, boolean folderUpFirst, boolean naturalFileSort, boolean folderSortUse, boolean folderNameAscend, boolean folderNameNaturalSort, boolean saveToPref) {

        switch (sortMode) {

            case 32:
                sortOrder = AbstractFileComparator.create(32, separateFolders, folderUpFirst, sortOrderAsc, naturalFileSort, folderSortUse, folderNameAscend, folderNameNaturalSort);
                break;
            // Modes 33 and 34 pass false for natural sort whatever naturalFileSort holds, yet the
            // flag is still saved as given.
            case 33:
                sortOrder = AbstractFileComparator.create(33, separateFolders, folderUpFirst, sortOrderAsc, false, folderSortUse, folderNameAscend, folderNameNaturalSort);
                break;

            case 34:
                sortOrder = AbstractFileComparator.create(34, separateFolders, folderUpFirst, sortOrderAsc, false, folderSortUse, folderNameAscend, folderNameNaturalSort);
                break;
            // Mode 35 also forces folders to be separated.
            case 35:
                sortOrder = AbstractFileComparator.create(35, true, folderUpFirst, sortOrderAsc, false, folderSortUse, folderNameAscend, folderNameNaturalSort);
                break;
            // Mode 36 builds a fixed type-32 comparator with preset options. It also resets the
            // local ascending and folder-sort values so those are what get saved. separateFolders,
            // folderUpFirst and naturalFileSort are saved as the caller passed them.
            case 36:
                sortOrderAsc = true;
                sortOrder = AbstractFileComparator.create(32, true, true, true, false, false, false, false);
                folderNameNaturalSort = false;
                folderNameAscend = false;
                folderSortUse = false;
                break;
            default:
                return;
        }
        if (saveToPref) {
            PreferenceStore.getInstance().setSortBaseType(context, sortMode);
            PreferenceStore.getInstance().setSortBaseAsc(context, sortOrderAsc);
            PreferenceStore.setBoolean(context, "SORT_BASE_SEPARATE_KEY", separateFolders);
            PreferenceStore.setBoolean(context, "SORT_BASE_FOLDERUP_KEY", folderUpFirst);
            PreferenceStore.setBoolean(context, "SORT_NATURAL_SORT_KEY", naturalFileSort);
            PreferenceStore.setBoolean(context, "SORT_USE_FOLDER_SORT_OPT", folderSortUse);
            PreferenceStore.setBoolean(context, "SORT_FOLDER_NAME_ASCEND", folderNameAscend);
            PreferenceStore.setBoolean(context, "SORT_FOLDER_NAME_NATUARAL_SORT", folderNameNaturalSort);

            // Reads back what was just written, with the current field as fallback, so the fields
            // match the store. For example, changeSortMode(33, false) leaves sortMode 33,
            // folderFirst false and naturalSort true.
            this.sortMode = PreferenceStore.getInstance().getSortBaseType(context, this.sortMode);
            this.folderFirst = PreferenceStore.getInstance().isSortBaseAsc(context, this.folderFirst);
            this.separateFolders = PreferenceStore.getBoolean3(context, "SORT_BASE_SEPARATE_KEY", this.separateFolders);
            this.folderUpFirst = PreferenceStore.getBoolean3(context, "SORT_BASE_FOLDERUP_KEY", this.folderUpFirst);
            this.naturalSort = PreferenceStore.getBoolean3(context, "SORT_NATURAL_SORT_KEY", this.naturalSort);
            this.useFolderSortOption = PreferenceStore.getBoolean3(context, "SORT_USE_FOLDER_SORT_OPT", this.useFolderSortOption);
            this.folderNameAscend = PreferenceStore.getBoolean3(context, "SORT_FOLDER_NAME_ASCEND", this.folderNameAscend);
            this.folderNameNaturalSort = PreferenceStore.getBoolean3(context, "SORT_FOLDER_NAME_NATUARAL_SORT", this.folderNameNaturalSort);
        }
    }

    public int getSortMode() {
        return this.sortMode;
    }

    /**
     * Uses the application context. Codes 32 to 35 turn on separate folders, folder-up-first and
     * natural sort and turn off the folder-name options. Code 36 resets everything, and any other
     * code is ignored.
     */
    public void changeSortMode(int sortSetting, boolean ascending) {
        if (sortSetting == 36) {
            applySort(ImageViewerApp.getInstance(), 36, true, false, false, false, false, false, false, true);
        } else if (sortSetting == 32) {
            applySort(ImageViewerApp.getInstance(), 32, ascending, true, true, true, false, false, false, true);
        } else if (sortSetting == 33) {
            applySort(ImageViewerApp.getInstance(), 33, ascending, true, true, true, false, false, false, true);
        } else if (sortSetting == 34) {
            applySort(ImageViewerApp.getInstance(), 34, ascending, true, true, true, false, false, false, true);
        } else if (sortSetting == 35) {
            applySort(ImageViewerApp.getInstance(), 35, ascending, true, true, true, false, false, false, true);
        }
    }

    public boolean getFolderFirst() {
        return folderFirst;
    }

    public AbstractFileComparator getSortOrder() {
        return sortOrder;
    }

}
