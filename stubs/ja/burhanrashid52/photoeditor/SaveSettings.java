/*
 * Stand-in for the PhotoEditor library (ja.burhanrashid52.photoeditor), which no registry serves,
 * written from the photo editor's and the comic viewers' calls under the names those calls use.
 */
package ja.burhanrashid52.photoeditor;

/** How the editor saves: whether the laid-over views are cleared after it, and whether it keeps transparency. */
public class SaveSettings {

    private final boolean clearViews;
    private final boolean transparency;

    private SaveSettings(boolean clearViews, boolean transparency) {
        this.clearViews = clearViews;
        this.transparency = transparency;
    }

    public boolean isClearViewsEnabled() {
        return clearViews;
    }

    public boolean isTransparencyEnabled() {
        return transparency;
    }

    /** Builds the settings: setClearViewsEnabled(boolean) clears the views after saving, setTransparencyEnabled(boolean) keeps transparency. */
    public static class Builder {
        private boolean clearViews = true;
        private boolean transparency = false;

        public Builder setClearViewsEnabled(boolean clearViews) {
            this.clearViews = clearViews;
            return this;
        }

        public Builder setTransparencyEnabled(boolean transparency) {
            this.transparency = transparency;
            return this;
        }

        public SaveSettings build() {
            return new SaveSettings(clearViews, transparency);
        }
    }
}
