/*
 * Drives the favorites feature end to end under Robolectric, in one test. It opens the start
 * page's favorites popup and follows its last entry into FavoriteActivity. There it adds a folder
 * through the name and folder dialogs, drags the folder to the top, checks the popup again, and
 * then deletes the folder. The start page activity is built once and reused throughout, while
 * FavoriteActivity is built twice from the same edit intent, so order and removal are checked both
 * on a fresh screen and in the popup. The helpers read row names from a list adapter and search a
 * view tree for a widget by type and text.
 */
package org.test.flashtest.favorite;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.dalvero.zippertools.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.test.flashtest.Device;
import org.test.flashtest.ScrollMain;
import org.test.flashtest.StartPageActivity;
import org.test.flashtest.customview.adapter.ListPopupTextIconAdapter;

import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Favorite folders: added, listed and ordered in FavoriteActivity, opened from the start page, removed. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    @Test
    public void favoriteIsAddedOpenedFromTheStartPageAndRemoved() throws Exception {
        Device.prepare();
        StartPageActivity start = Robolectric.buildActivity(StartPageActivity.class).setup().visible().get();
        Device.settle();
        String photo = start.getString(R.string.photo);
        String music = start.getString(R.string.search_type_music);

        // the start page's favorites: the two built-in folders and the entry that edits the list
        ListView popup = openFavorites(start);
        assertEquals(Arrays.asList(photo, music, start.getString(R.string.edit)), texts(popup));
        // No row view is passed; the click goes by position 2, the edit entry after the two
        // built-in folders.
        popup.performItemClick(null, 2, 2);
        Intent edit = shadowOf(start).getNextStartedActivity();
        assertEquals(FavoriteActivity.class.getName(), edit.getComponent().getClassName());

        // add: a name typed, the folder picked in the folder dialog (it opens at the storage root)
        FavoriteActivity favorites = Robolectric.buildActivity(FavoriteActivity.class, edit).setup().get();
        Device.settle();
        DragSortListView list = favorites.findViewById(R.id.list);
        assertEquals(Arrays.asList(photo, music), texts(list));
        favorites.findViewById(R.id.addBtn).performClick();
        AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) find(add.getWindow().getDecorView(), EditText.class, null)).setText("Home");
        // The folder button is matched by its label as well as its type, so another Button in the
        // dialog is not picked by mistake.
        find(add.getWindow().getDecorView(), Button.class, favorites.getString(R.string.fav_sel_folder)).performClick();
        Device.settle();
        // OK in the folder dialog accepts the folder it opened at, the storage root, which the
        // browser intent later carries as startpath.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        // The add dialog is confirmed only after the folder is chosen; the new favorite is
        // appended after the two built-in ones.
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.settle();
        assertEquals(Arrays.asList(photo, music, "Home"), texts(list));

        // dragged to the top; leaving the screen keeps the order
        list.moveItem(2, 0);
        // The order is checked afterwards through the start page popup, so it must survive this
        // back press.
        favorites.onBackPressed();
        Device.settle();
        assertTrue(favorites.isFinishing());

        // the start page lists it first and opens the browser in its folder
        popup = openFavorites(start);
        assertEquals(Arrays.asList("Home", photo, music, start.getString(R.string.edit)), texts(popup));
        // Row 0 is now Home; its intent must target ScrollMain with the storage root as the
        // startpath extra.
        popup.performItemClick(null, 0, 0);
        Intent browser = shadowOf(start).getNextStartedActivity();
        assertEquals(ScrollMain.class.getName(), browser.getComponent().getClassName());
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), browser.getStringExtra("startpath"));

        // removed
        favorites = Robolectric.buildActivity(FavoriteActivity.class, edit).setup().get();
        Device.settle();
        list = favorites.findViewById(R.id.list);
        assertEquals(Arrays.asList("Home", photo, music), texts(list));
        // The row is built through the adapter instead of taken from the list's children, so
        // position 0 maps to Home without depending on layout.
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.deleteBtn).performClick();
        Device.settle();
        assertEquals(Arrays.asList(photo, music), texts(list));
        // The popup, reopened on the same start page, again shows only the built-ins and the edit
        // entry.
        assertEquals(Arrays.asList(photo, music, start.getString(R.string.edit)), texts(openFavorites(start)));
    }

    /**
     * Each call clicks the favorites label anew and returns the list that Device.popupList yields
     * for the popup it opened.
     */
    private static ListView openFavorites(StartPageActivity start) throws Exception {
        start.findViewById(R.id.favoriate_tv).performClick();
        return Device.popupList();
    }

    /** The names of the rows that the list holds (favorites, or popup rows). */
    static List<String> texts(ListView list) {
        // Names come from the adapter items, not the row views: a FavoriteItem gives its name, and
        // any other item is cast to PopupItem, so a list of another item type throws
        // ClassCastException.
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            texts.add(item instanceof FavoriteItem ? ((FavoriteItem) item).name
                    : ((ListPopupTextIconAdapter.PopupItem) item).text);
        }
        return texts;
    }

    /**
     * Depth-first search for the first view that is an instance of type and, when text is
     * non-null, whose text equals it. A non-null text casts the view to TextView, so it must go
     * with a TextView type such as Button. Returns null when nothing matches.
     */
    static View find(View view, Class<?> type, String text) {
        if (type.isInstance(view) && (text == null || text.contentEquals(((TextView) view).getText()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
