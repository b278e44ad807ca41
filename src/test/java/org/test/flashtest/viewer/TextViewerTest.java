/*
 * Drives ActText through Robolectric as a user would. Each test writes the same 200-line EUC-KR
 * file, starts the viewer from the intent FileIntentHelper builds for a plain host activity, and
 * waits until the list has rows and laid-out children before acting. Menu items are clicked by id,
 * dialogs are reached through ShadowDialog's latest dialog, and results are read back from the
 * action bar and from the first visible list row. Later tests reuse the file to check three more
 * things: the history left by a destroyed viewer, a preference change applied on resume, and a
 * print layout asked for twice while the first layout is still blocked.
 */
package org.test.flashtest.viewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.CancellationSignal;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.dalvero.zippertools.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.test.flashtest.Device;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.viewer.text.LongText.ActText;
import org.test.flashtest.viewer.text.LongText.ActTextPreference;
import org.test.flashtest.viewer.text.LongText.TextListAdapter;
import org.test.flashtest.viewer.text.LongText.TokenListener;
import org.test.flashtest.viewer.text.LongText.print.TextPrinter;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The text viewer: a file opened from the file browser (FileIntentHelper's intent), its encodings,
 * go to line and bookmarks, and the history that the start page's "text viewer" opens with.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextViewerTest {
    // ActText's menu ids
    static final int HISTORY = 2, BOOKMARKS = 3, ADD_BOOKMARK = 4, GOTO = 5, ENCODING = 7, SETTINGS = 9;

    /**
     * Rewritten by writeText before every test, in the application's external files folder, so
     * each test starts from the same content.
     */
    private File file;

    @Before
    public void writeText() throws Exception {
        file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "story.txt");
        StringBuilder text = new StringBuilder();
        for (int i = 1; i <= 200; i++) {
            text.append("줄 ").append(i).append(" of the story\r\n");
        }
        // The text is encoded as EUC-KR, where the Hangul syllable takes two bytes and each ASCII
        // character takes one; the first test expects the viewer to report this encoding as its
        // subtitle.
        Files.write(file.toPath(), text.toString().getBytes(Charset.forName("EUC-KR")));
    }

    /**
     * A bare host Activity passes the file to FileIntentHelper.openText, and the intent it starts
     * is the one used to build the viewer, so the viewer receives exactly what the browser would
     * send.
     */
    private ActText openFromBrowser() throws Exception {
        Activity browser = Robolectric.buildActivity(Activity.class).setup().get();
        FileIntentHelper.openText(browser, file, true);
        return loaded(Robolectric.buildActivity(ActText.class, shadowOf(browser).getNextStartedActivity()).setup().visible().get());
    }

    /**
     * Returns only once the adapter holds at least one row and the ListView has laid out a child,
     * because line() reads child views and cannot work on an empty list; the waiting goes through
     * ImageViewerTest.waitFor.
     */
    private static ActText loaded(ActText viewer) throws Exception {
        ImageViewerTest.waitFor(() -> viewer.textListView.getAdapter().getCount() > 0 && viewer.textListView.getChildCount() > 0);
        return viewer;
    }

    private static String line(ActText viewer, int visibleRow) {
        return ((TextView) viewer.textListView.getChildAt(visibleRow).findViewById(R.id.text)).getText().toString();
    }

    /**
     * Fills the first text field of the newest AlertDialog (the go to line prompt), presses its
     * positive button, then calls Device.idle() so the jump is handled before the caller starts
     * waiting on the list.
     */
    private static void answer(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = findEdit(dialog.getWindow().getDecorView());
        input.setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle();
    }

    /**
     * Searches depth-first and returns the first EditText in child order, or null when the tree
     * holds none.
     */
    static EditText findEdit(android.view.View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                EditText e = findEdit(((android.view.ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    @Test
    public void readsTheFileInItsEncodingAndAnother() throws Exception {
        ActText viewer = openFromBrowser();
        assertEquals(201, viewer.textListView.getAdapter().getCount());   // the last line is empty
        assertEquals("story.txt", viewer.getSupportActionBar().getTitle().toString());
        assertEquals("EUC-KR", viewer.getSupportActionBar().getSubtitle().toString());
        assertEquals("줄 1 of the story", line(viewer, 0));

        // The encoding dialog lists charset names as plain adapter items; the loop finds the index
        // of ISO-8859-1 by comparing each item with that string.
        shadowOf(viewer).clickMenuItem(ENCODING);
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView encodings = choice.getListView();
        int latin1 = -1;
        for (int i = 0; i < encodings.getAdapter().getCount(); i++) {
            if ("ISO-8859-1".equals(encodings.getAdapter().getItem(i))) latin1 = i;
        }
        // Choosing an encoding rereads the file, so the test waits again for rows, for the new
        // subtitle and for laid-out children before it reads row 0.
        encodings.performItemClick(null, latin1, latin1);
        loaded(viewer);
        ImageViewerTest.waitFor(() -> "ISO-8859-1".equals(String.valueOf(viewer.getSupportActionBar().getSubtitle())));
        ImageViewerTest.waitFor(() -> viewer.textListView.getChildCount() > 0);
        String raw = new String("줄 1 of the story".getBytes("EUC-KR"), "ISO-8859-1");
        assertEquals(raw, line(viewer, 0));
    }

    @Test
    public void goesToALineAndBackThroughABookmark() throws Exception {
        ActText viewer = openFromBrowser();
        shadowOf(viewer).clickMenuItem(GOTO);
        // The prompt takes a one-based line number: 150 puts list position 149 at the top.
        answer("150");
        ImageViewerTest.waitFor(() -> viewer.textListView.getFirstVisiblePosition() == 149);
        assertEquals("줄 150 of the story", line(viewer, 0));

        // The bookmark dialog is a plain Dialog, not an AlertDialog, so its comment field and OK
        // button are found by id.
        shadowOf(viewer).clickMenuItem(ADD_BOOKMARK);
        Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.commentEd)).setText("the middle");
        add.findViewById(R.id.okBtn).performClick();

        shadowOf(viewer).clickMenuItem(GOTO);
        // Going back to the top first shows that choosing the bookmark is what moves the list.
        answer("1");
        ImageViewerTest.waitFor(() -> viewer.textListView.getFirstVisiblePosition() == 0);

        shadowOf(viewer).clickMenuItem(BOOKMARKS);
        Dialog marks = ShadowDialog.getLatestDialog();
        ListView list = marks.findViewById(R.id.list);
        ImageViewerTest.waitFor(() -> list.getChildCount() == 1);
        // A bookmark row shows the zero-based position and the comment, "149: the middle", and
        // clicking it brings the list back to position 149.
        assertEquals("149: the middle", ((TextView) list.getChildAt(0).findViewById(R.id.bookmarkFolder)).getText().toString());
        list.performItemClick(null, 0, 0);
        ImageViewerTest.waitFor(() -> viewer.textListView.getFirstVisiblePosition() == 149);
    }

    @Test
    public void theStartPageOpensItWithTheHistory() throws Exception {
        Activity browser = Robolectric.buildActivity(Activity.class).setup().get();
        FileIntentHelper.openText(browser, file, true);
        // Kept as a controller so the viewer can be paused, stopped and destroyed later, as
        // happens when the user leaves it.
        ActivityController<ActText> first = Robolectric.buildActivity(ActText.class, shadowOf(browser).getNextStartedActivity());
        ActText read = loaded(first.setup().visible().get());
        shadowOf(read).clickMenuItem(GOTO);
        answer("80");
        ImageViewerTest.waitFor(() -> read.textListView.getFirstVisiblePosition() == 79);
        first.pause().stop().destroy();          // leaving the viewer keeps the file and its line

        // the start page's text viewer tool starts ActText with no file: it offers the history
        ActText viewer = Robolectric.buildActivity(ActText.class, new Intent(RuntimeEnvironment.getApplication(), ActText.class)).setup().visible().get();
        // With no file in its intent, ActText opens its history dialog during setup; the one entry
        // names the file by its absolute path.
        Dialog history = ShadowDialog.getLatestDialog();
        ListView list = history.findViewById(R.id.list);
        ImageViewerTest.waitFor(() -> list.getChildCount() == 1);
        assertEquals(file.getAbsolutePath(), ((TextView) list.getChildAt(0).findViewById(R.id.bookmarkFolder)).getText().toString());
        list.performItemClick(null, 0, 0);
        loaded(viewer);
        assertEquals("story.txt", viewer.getSupportActionBar().getTitle().toString());
        ImageViewerTest.waitFor(() -> viewer.textListView.getFirstVisiblePosition() == 79);   // where it was left
    }

    @Test
    public void settingsTakeEffectOnReturn() throws Exception {
        Activity browser = Robolectric.buildActivity(Activity.class).setup().get();
        FileIntentHelper.openText(browser, file, true);
        // The controller is kept so the viewer can be paused while settings are shown and resumed
        // afterwards, in the order a real return from settings follows.
        ActivityController<ActText> controller = Robolectric.buildActivity(ActText.class, shadowOf(browser).getNextStartedActivity());
        ActText viewer = loaded(controller.setup().visible().get());
        // Line numbers start out visible; the row's number view is checked again after the return.
        android.view.View number = viewer.textListView.getChildAt(0).findViewById(R.id.number);
        assertEquals(android.view.View.VISIBLE, number.getVisibility());

        shadowOf(viewer).clickMenuItem(SETTINGS);
        // The SETTINGS item only starts ActTextPreference; the test builds that activity itself
        // from the recorded intent.
        Intent intent = shadowOf(viewer).getNextStartedActivity();
        controller.pause();
        ActTextPreference settings = Robolectric.buildActivity(ActTextPreference.class, intent).setup().visible().get();
        ListView items = settings.getListView();
        int at = -1;
        // The preference list can hold categories as well as preferences, so the index of
        // pref_show_linenumber is looked up by key instead of being assumed.
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            Object item = items.getAdapter().getItem(i);
            if (item instanceof Preference && "pref_show_linenumber".equals(((Preference) item).getKey())) at = i;
        }
        assertTrue(((CheckBoxPreference) items.getAdapter().getItem(at)).isChecked());
        // Clicking a CheckBoxPreference row toggles it, which turns the line numbers off.
        items.performItemClick(null, at, at);                     // untick the line numbers
        settings.finish();

        // The viewer must pick up the changed setting on resume; after that its rows either lack
        // the number view or keep it hidden.
        controller.resume();
        ImageViewerTest.waitFor(() -> viewer.textListView.getChildCount() > 0);
        android.view.View hidden = viewer.textListView.getChildAt(0).findViewById(R.id.number);
        assertTrue(hidden == null || hidden.getVisibility() != android.view.View.VISIBLE);
    }

    @Test
    public void printLayoutAskedAgainBeforeTheFirstEndsIsAnswered() throws Exception {
        ActText viewer = openFromBrowser();
        // The viewer's own line source, which the proxy below wraps so that every call to it
        // blocks until the gate opens.
        TokenListener shown = ((TextListAdapter) viewer.textListView.getAdapter()).getTextSource();
        CountDownLatch gate = new CountDownLatch(1);   // holds the first layout on its first line
        // A dynamic proxy implements TokenListener by waiting on the latch and then forwarding
        // each call unchanged to the shown source. The first layout therefore stalls on its first
        // read of a line while the second request arrives.
        TextListAdapter lines = new TextListAdapter(viewer, (TokenListener) java.lang.reflect.Proxy.newProxyInstance(
                TokenListener.class.getClassLoader(), new Class<?>[]{TokenListener.class}, (proxy, method, args) -> {
                    gate.await();
                    return method.invoke(shown, args);
                }));
        // TextPrintAdapter is built by reflection, through setAccessible, from its first declared
        // constructor. That constructor takes the printer, margins, context, line adapter, list
        // view, two ints and the document name.
        java.lang.reflect.Constructor<?> make = Class.forName("org.test.flashtest.viewer.text.LongText.print.TextPrintAdapter").getDeclaredConstructors()[0];
        make.setAccessible(true);
        PrintDocumentAdapter print = (PrintDocumentAdapter) make.newInstance(new TextPrinter(), PrintAttributes.Margins.NO_MARGINS, viewer, lines, viewer.textListView, 0, 9, "story.txt");
        // A4 at 300 by 300 dpi with no margins; the same object serves as both the old and the new
        // attributes in the second call, so nothing changes between the two requests.
        PrintAttributes a4 = new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("r", "r", 300, 300)).setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
        AtomicInteger finished = new AtomicInteger();
        PrintDocumentAdapter.LayoutResultCallback count = new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) { finished.incrementAndGet(); }
        };
        // The first call passes null as the old attributes, as a first layout does; the second
        // call arrives while the first is still blocked on the gate.
        print.onLayout(null, a4, new CancellationSignal(), count, null);
        print.onLayout(a4, a4, new CancellationSignal(), count, null);   // the same size, the first still running
        gate.countDown();
        // Both callbacks must report onLayoutFinished once the gate opens: the counter reaching 2
        // shows that the second request was answered and not dropped while the first was running.
        ImageViewerTest.waitFor(() -> finished.get() == 2);
    }
}
