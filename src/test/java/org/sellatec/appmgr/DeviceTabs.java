package org.sellatec.appmgr;

import android.app.Activity;
import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Test helper: a TabActivity's tabs as on a device. Robolectric's own shadows stand in for the
 * TabActivity, its TabHost and the tab specs (a new, empty TabHost instead of the layout's, tab
 * changes that call the listener again for the tab already shown, no current activity); with these
 * the framework's code runs, and the tabs start their activities. Listed in
 * robolectric.properties for every test class.
 */
public class DeviceTabs {

    @Implements(TabActivity.class)
    public static class Group extends ShadowActivityGroup {
        @RealObject
        private TabActivity group;

        /** The activity of the tab shown, as ActivityGroup's own method answers. */
        @Implementation
        @Override
        protected Activity getCurrentActivity() {
            return group.getLocalActivityManager().getCurrentActivity();
        }
    }

    @Implements(TabHost.class)
    public static class Host extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
