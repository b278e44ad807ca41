/*
 * Shows shortcut entries as centered icon cells. Each position gets an ImageView, recycled when
 * possible, and every non-null item gets the icon from DialogHelper.getUsbIcon. The icon variant
 * comes from a theme flag that is read once in the constructor.
 */
package org.test.flashtest.browser.copy;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.util.ThemeUtils;

public class FileBrowserShortCutAdapter extends ShortCutAdapter {
    /**
     * Holds the result of ThemeUtils.isLightTheme, taken once at construction. It only picks the
     * icon variant passed to DialogHelper.
     */
    private boolean darkTheme;

    public FileBrowserShortCutAdapter(Context context, int height, boolean isDragable) {
        super(context, height, isDragable);
        darkTheme = ThemeUtils.isLightTheme(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView itm;
        // A new ImageView is built only when there is no recycled view, with full-size centered
        // layout and CENTER_INSIDE scaling. A recycled view is cast straight to ImageView.
        if (convertView == null) {
            itm = new ImageView(context);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            lp.gravity = Gravity.CENTER;
            itm.setLayoutParams(lp);
            itm.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        } else {
            itm = (ImageView) convertView;
        }

        ShortcutItem item = (ShortcutItem) getItem(position);
        if (item != null) {
            // Passes 2 when darkTheme is true and 0 otherwise. The item's fields are not read, so
            // every non-null item shows the same icon.
            itm.setImageResource(DialogHelper.getUsbIcon(darkTheme ? 2 : 0));
        }
        return itm;
    }

}
