/*
 * The constructor reads each value from the NoteStore's settings through readInt and falls back to
 * the field defaults when a key is missing or unparsable. The setters change only these fields
 * until save writes every key back as text, with booleans stored as "1" or "0". Icons and
 * backgrounds are chosen by number and turned into drawables by name at run time through
 * getIconResId.
 */
package org.test.flashtest.todo.data;

import android.content.Context;

import org.test.flashtest.todo.db.NoteStore;

/**
 * The look of the to-do widgets, shared by all of them and kept in the NoteStore: text colours
 * and size, the check box icons, the background (a colour or one of the background images), a
 * line through finished items, a border and the scroll buttons. Text sizes are stored less 10,
 * as the size control shows them.
 */
public class TodoSettings {
    private static final int[] ICON_IDS = { 1, 2, 3 };
    private static final int[] BACKGROUND_IDS = { 1, 2, 3 };

    /**
     * The application context is stored, so holding the settings does not keep an activity alive.
     * getIconResId uses it to look up drawables.
     */
    private final Context context;

    private int activeColor = 0xFF212121;
    private int finishedColor = 0xFF9E9E9E;
    private int backColor = 0xFFFFF9C4;
    private int noteTextSize = 4;
    private int paddingCount = 0;
    private int iconId = 1;
    private int backgroundId = 1;
    private boolean cancelLineEnabled = true;
    private boolean pageUpDnEnabled = true;
    private boolean borderEnabled = true;
    private boolean useBgImage = false;

    public TodoSettings(Context context, NoteStore store) {
        this.context = context.getApplicationContext();
        activeColor = readInt(store, "active_color", activeColor);
        finishedColor = readInt(store, "finished_color", finishedColor);
        backColor = readInt(store, "back_color", backColor);
        noteTextSize = readInt(store, "note_text_size", noteTextSize);
        paddingCount = readInt(store, "padding_count", paddingCount);
        iconId = readInt(store, "icon_id", iconId);
        backgroundId = readInt(store, "background_id", backgroundId);
        // Booleans are read back as numbers, and only 1 counts as true. A stored "2" or "0" gives
        // false.
        cancelLineEnabled = readInt(store, "cancel_line", cancelLineEnabled ? 1 : 0) == 1;
        pageUpDnEnabled = readInt(store, "page_up_down", pageUpDnEnabled ? 1 : 0) == 1;
        borderEnabled = readInt(store, "border", borderEnabled ? 1 : 0) == 1;
        useBgImage = readInt(store, "use_bg_image", useBgImage ? 1 : 0) == 1;
    }

    /**
     * Every key is written, including unchanged ones. putSetting replaces any earlier value, so
     * repeated saves leave one row per key.
     */
    public void save(NoteStore store) {
        store.putSetting("active_color", String.valueOf(activeColor));
        store.putSetting("finished_color", String.valueOf(finishedColor));
        store.putSetting("back_color", String.valueOf(backColor));
        store.putSetting("note_text_size", String.valueOf(noteTextSize));
        store.putSetting("padding_count", String.valueOf(paddingCount));
        store.putSetting("icon_id", String.valueOf(iconId));
        store.putSetting("background_id", String.valueOf(backgroundId));
        store.putSetting("cancel_line", cancelLineEnabled ? "1" : "0");
        store.putSetting("page_up_down", pageUpDnEnabled ? "1" : "0");
        store.putSetting("border", borderEnabled ? "1" : "0");
        store.putSetting("use_bg_image", useBgImage ? "1" : "0");
    }

    private static int readInt(NoteStore store, String key, int defaultValue) {
        try {
            // getSetting returns the default's text when the key is missing. A stored value that
            // is not an integer, such as "abc", also falls back to the default through the catch.
            return Integer.parseInt(store.getSetting(key, String.valueOf(defaultValue)));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public int[] getIconIds() {
        return ICON_IDS;
    }

    public int[] getBackgroundIds() {
        return BACKGROUND_IDS;
    }

    /** the drawable named prefix + id, such as todo_icon_active_2, or 0 when there is none */
    public int getIconResId(int id, String prefix) {
        return context.getResources().getIdentifier(prefix + id, "drawable", context.getPackageName());
    }

    public int getActiveIconId() {
        return getIconResId(iconId, "todo_icon_active_");
    }

    public int getFinishedIconId() {
        return getIconResId(iconId, "todo_icon_finished_");
    }

    public int getBackgroundResId() {
        return getIconResId(backgroundId, "todo_background_");
    }

    /** no check box icon is shown when the chosen icon set has no image */
    public boolean hideCheckbox() {
        return getActiveIconId() == 0;
    }

    public void setIconId(int iconId) {
        this.iconId = iconId;
    }

    public int getBackgroundId() {
        return backgroundId;
    }

    public void setBackgroundId(int backgroundId) {
        this.backgroundId = backgroundId;
    }

    public int getNoteTextSize() {
        return noteTextSize;
    }

    public void setNoteTextSize(int noteTextSize) {
        this.noteTextSize = noteTextSize;
    }

    /** the title is two sizes larger than the items */
    public int getTitleTextSize() {
        // With the stored size kept less 10, a stored 4 gives the title 6.
        return noteTextSize + 2;
    }

    public int getPaddingCount() {
        return paddingCount;
    }

    public int getActiveColor() {
        return activeColor;
    }

    public void setActiveColor(int activeColor) {
        this.activeColor = activeColor;
    }

    public int getFinishedColor() {
        return finishedColor;
    }

    public void setFinishedColor(int finishedColor) {
        this.finishedColor = finishedColor;
    }

    public int getBackColor() {
        return backColor;
    }

    public void setBackColor(int backColor) {
        this.backColor = backColor;
    }

    public boolean isCancelLineEnabled() {
        return cancelLineEnabled;
    }

    public void setCancelLineEnabled(boolean cancelLineEnabled) {
        this.cancelLineEnabled = cancelLineEnabled;
    }

    public boolean isPageUpDnEnabled() {
        return pageUpDnEnabled;
    }

    public void setPageUpDnEnabled(boolean pageUpDnEnabled) {
        this.pageUpDnEnabled = pageUpDnEnabled;
    }

    public boolean isBorderEnabled() {
        return borderEnabled;
    }

    public void setBorderEnabled(boolean borderEnabled) {
        this.borderEnabled = borderEnabled;
    }

    public boolean isUseBgImage() {
        return useBgImage;
    }

    public void setUseBgImage(boolean useBgImage) {
        this.useBgImage = useBgImage;
    }
}
