/*
 * Stand-in for the PhotoEditor library (ja.burhanrashid52.photoeditor), which no registry serves,
 * written from the photo editor's and the comic viewers' calls under the names those calls use.
 */
package ja.burhanrashid52.photoeditor;

/** How the editor saves: whether the laid-over views are cleared after it, and whether it keeps transparency. */
public class k {

    private final boolean clearViews;
    private final boolean transparency;

    private k(boolean clearViews, boolean transparency) {
        this.clearViews = clearViews;
        this.transparency = transparency;
    }

    public boolean isClearViewsEnabled() {
        return clearViews;
    }

    public boolean isTransparencyEnabled() {
        return transparency;
    }

    /** Builds the settings: a(boolean) clears the views after saving, b(boolean) keeps transparency. */
    public static class a_2 {
        private boolean clearViews = true;
        private boolean transparency = false;

        public a_2 a(boolean clearViews) {
            this.clearViews = clearViews;
            return this;
        }

        public a_2 b(boolean transparency) {
            this.transparency = transparency;
            return this;
        }

        public k a() {
            return new k(clearViews, transparency);
        }
    }
}
