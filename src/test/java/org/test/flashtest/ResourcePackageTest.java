/*
 * Checks under Robolectric, with a plain Application, that the generated R class matches the
 * resource package loaded at runtime. A layout found by its R id inflates, and a view id from the
 * same R resolves inside it.
 */
package org.test.flashtest;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import org.dalvero.zippertools.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The resource package that aapt builds is the one Robolectric loads: a layout inflates from it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcePackageTest {

    @Test
    public void inflatesLayoutFromResourcePackage() {
        // Passing a null parent inflates the layout as a standalone tree, so the test needs no
        // activity or window.
        View view = LayoutInflater.from(RuntimeEnvironment.getApplication())
                .inflate(R.layout.help_detail_activity, null);
        // The instanceof check also fails on null, so both a missing id and a wrong view type fail
        // the test.
        assertTrue(view.findViewById(R.id.content_layout) instanceof LinearLayout);
    }
}
