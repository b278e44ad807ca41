package org.test.flashtest.browser;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.test.flashtest.browser.sort.AbstractFileComparator;
import org.test.flashtest.browser.sort.CachedFile;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The orders that the sort dialog's choices give (FileBrowserActivity.applySortOptions hands them
 * to AbstractFileComparator.create as: type, folders apart, folders on top, ascending, natural,
 * folder-only option, folders ascending, folders natural).
 */
@RunWith(RobolectricTestRunner.class)
public class SortRulesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File[] files(String... names) throws Exception {
        List<File> files = new ArrayList<>();
        long time = 1_600_000_000_000L;
        for (String name : names) {
            File file = new File(folder.getRoot(), name.replace("/", ""));
            if (name.endsWith("/")) {
                file.mkdir();
            } else {
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(new byte[name.length()]);
                }
            }
            file.setLastModified(time += 60_000);
            files.add(new CachedFile(folder.getRoot(), file.getName()));
        }
        return files.toArray(new File[0]);
    }

    private static List<String> sorted(AbstractFileComparator comparator, File[] files) {
        comparator.sort(files);
        List<String> names = new ArrayList<>();
        for (File file : files) {
            names.add(file.getName());
        }
        return names;
    }

    @Test
    public void namesInNaturalOrderAndFoldersOnTheirOwn() throws Exception {
        assertEquals(Arrays.asList("F1", "f9", "f10"),
                sorted(AbstractFileComparator.create(32, false, false, true, true), files("f10", "f9", "F1")));
        assertEquals(Arrays.asList("F1", "f10", "f9"),
                sorted(AbstractFileComparator.create(32, false, false, true, false), files("f10", "f9", "F1")));
        // folders first, sorted descending on their own, files ascending
        assertEquals(Arrays.asList("b", "a", "x", "y"),
                sorted(AbstractFileComparator.create(32, true, true, true, false, true, false, false), files("y", "a/", "x", "b/")));
    }

    @Test
    public void dateSizeAndType() throws Exception {
        // made in this order, one minute apart: newest first when descending
        assertEquals(Arrays.asList("c", "b", "a"),
                sorted(AbstractFileComparator.create(33, false, false, false), files("a", "b", "c")));
        // largest first, folders before files
        assertEquals(Arrays.asList("d", "ccc", "bb"),
                sorted(AbstractFileComparator.create(34, true, true, false), files("bb", "d/", "ccc")));
        // by extension, then name; folders on top
        assertEquals(Arrays.asList("z", "a.jpg", "b.jpg", "a.txt"),
                sorted(AbstractFileComparator.create(35, true, true, true), files("a.txt", "b.jpg", "z/", "a.jpg")));
    }
}
