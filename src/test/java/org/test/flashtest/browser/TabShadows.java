package org.test.flashtest.browser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test helper: lets ScrollableTabActivity's tabs (an ActivityGroup whose LocalActivityManager
 * starts FileBrowserActivity, SearchActivity and HistoryActivity) run under Robolectric as on a
 * device. robolectric.properties names both for every test class.
 */
public class TabShadows {

    /** Robolectric's ActivityThread has no system context for Android 15's SDK-sandbox check; an app's own activity is never a sandbox activity. */
    @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
    public static class Sandbox {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            return false;
        }
    }

    /** An embedded activity's getParent() is the group that Activity.attach gave it. */
    @Implements(Activity.class)
    public static class Embedded extends ShadowActivity {
        @RealObject
        private Activity activity;

        @Implementation
        @Override
        protected Activity getParent() {
            Activity parent = ReflectionHelpers.getField(activity, "mParent");
            return parent != null ? parent : super.getParent();
        }
    }
}
