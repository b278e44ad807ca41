/*
 * Drives the file browser and the open-with chooser in Robolectric, end to end: a web page is
 * written to external storage, two fake viewer apps are registered with the package manager, and
 * tapping the page's row must start ChooserActivityEx. The chooser is then built from that very
 * intent, its list is checked, filtered through the search field and tapped, and the test follows
 * the view intent it starts. Both viewers must be registered before the browser is started.
 */
package belviren;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;

import org.dalvero.zippertools.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;
import org.test.flashtest.Device;
import org.test.flashtest.ScrollMain;
import org.test.flashtest.browser.FileBrowserActivity;
import org.test.flashtest.browser.FileItem;
import org.test.flashtest.browser.TabShadows;
import org.test.flashtest.provider.FileManagerProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The "open with" chooser lists the activities that can open a file and starts the chosen one. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TabShadows.Sandbox.class, TabShadows.Embedded.class})
public class OpenAsChooserTest {

    @Test
    public void chooserListsTheViewersOfAFileAndStartsTheChosenOne() throws Exception {
        Device.prepare();
        File page = new File(Environment.getExternalStorageDirectory(), "page.html");
        try (FileOutputStream out = new FileOutputStream(page)) {
            out.write("<p>hello</p>".getBytes("UTF-8"));
        }
        // Two viewers give the chooser more than one app to offer; their labels are what the list
        // assertions compare.
        installViewer("com.example.browser", "Web Browser");
        installViewer("com.example.reader", "Page Reader");

        // the browser's tap on a web page offers the apps that view it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScrollMain.class);
        // Both extras point at the page's folder, so the browser opens where page.html lies.
        intent.putExtra("browserroot", page.getParent());
        intent.putExtra("startpath", page.getParent());
        ScrollMain main = Robolectric.buildActivity(ScrollMain.class, intent).setup().visible().get();
        Device.settle();
        FileBrowserActivity browser = (FileBrowserActivity) main.getCurrentActivity();
        ListView list = browser.findViewById(R.id.list);
        // Every row is checked and only the one named page.html is clicked, so the test does not
        // depend on where that row falls in the listing.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof FileItem && "page.html".equals(((FileItem) item).name)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        Device.settle();
        Intent chooserIntent = shadowOf(browser).getNextStartedActivity();
        // The browser does not open the page itself; it hands the file to the chooser activity.
        assertEquals(ChooserActivityEx.class.getName(), chooserIntent.getComponent().getClassName());

        ChooserActivityEx chooser = Robolectric.buildActivity(ChooserActivityEx.class, chooserIntent).setup().visible().get();
        Device.settle();
        RecyclerView grid = chooser.findViewById(R.id.resolverList);
        // the app's own download screen takes any file too
        assertEquals(Arrays.asList("Page Reader", "Web Browser", "ZipperTools"), sorted(labels(grid)));

        // the search field marks the text in the labels that hold it
        ((EditText) chooser.findViewById(R.id.searchEdit)).setText("read");
        Device.settle();
        // The labels are read again after the search because filtering can change the list, and
        // their index is then used as the adapter position of the row.
        int reader = labels(grid).indexOf("Page Reader");
        android.view.View row = grid.findViewHolderForAdapterPosition(reader).itemView;
        CharSequence title = ((android.widget.TextView) row.findViewById(android.R.id.text1)).getText();
        // "read" occurs in "Page Reader" only as "Read", so one highlight span shows that the
        // match ignores case and marks a single stretch.
        assertEquals(1, ((android.text.Spanned) title).getSpans(0, title.length(),
                android.text.style.BackgroundColorSpan.class).length);

        row.performClick();
        Intent started = shadowOf(chooser).getNextStartedActivity();
        assertEquals(new ComponentName("com.example.reader", "com.example.reader.ViewActivity"), started.getComponent());
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // The viewer gets the page as the provider's base URI followed by the file's absolute
        // path, not as a bare file path.
        assertEquals(FileManagerProvider.BASE_URI + page.getAbsolutePath(), started.getDataString());
        assertTrue(chooser.isFinishing());
    }

    // Sorts the given list in place and returns that same list, so the comparison does not depend
    // on the chooser's order.
    private static List<String> sorted(List<String> labels) {
        java.util.Collections.sort(labels);
        return labels;
    }

    private static List<String> labels(RecyclerView grid) {
        ResolverAdapter adapter = (ResolverAdapter) grid.getAdapter();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each label comes from the adapter's target at that position, in adapter order.
            labels.add(adapter.getTarget(i).displayLabel.toString());
        }
        return labels;
    }

    /** An installed app whose activity views content URIs. */
    private static void installViewer(String packageName, String label) throws Exception {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName component = new ComponentName(packageName, packageName + ".ViewActivity");
        ActivityInfo activity = packages.addActivityIfNotPresent(component);
        // The label is set on both the activity and its application, so the chooser shows it
        // whichever of the two it reads.
        activity.nonLocalizedLabel = label;
        activity.applicationInfo.nonLocalizedLabel = label;
        activity.exported = true;
        // The filter takes ACTION_VIEW with the default category on content URIs.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("content");
        packages.addIntentFilterForActivity(component, filter);
    }
}
