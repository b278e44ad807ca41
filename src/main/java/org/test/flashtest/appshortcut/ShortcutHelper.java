/*
 * Wraps the API 25 ShortcutManager for the edit activity, which calls clearShortcuts and then
 * publishShortcuts. Publishing builds one dynamic shortcut per item whose class can be loaded,
 * each opening that class with a view intent that carries the item id. Items whose class cannot be
 * loaded are logged and skipped, and the remaining ones are added and reported as used.
 */
package org.test.flashtest.appshortcut;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.ToastUtil;

import tools.AccessoryItem;

@TargetApi(25)
public class ShortcutHelper {

    private static ShortcutManager getShortcutManager(Context context) {
        ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
        // Rate limiting only triggers a toast; the caller's add or remove call still goes ahead.
        if (shortcutManager.isRateLimitingActive()) {
            ToastUtil.showToastWithDuration(context, "Shortcut Manager Rate-Limiting is active", Toast.LENGTH_SHORT);
        }
        return shortcutManager;
    }

    public static void clearShortcuts(Context context) {
        ShortcutManager shortcutManager = getShortcutManager(context);
        shortcutManager.removeAllDynamicShortcuts();
    }

    public static void publishShortcuts(Context context, List<AccessoryItem> infos) {
        ShortcutManager shortcutManager = getShortcutManager(context);
        // A null or empty list publishes nothing, so after a clear no dynamic shortcuts remain.
        if (infos != null && infos.size() > 0) {
            List<ShortcutInfo> shortInfos = new ArrayList<ShortcutInfo>();
            for (AccessoryItem item : infos) {
                Class<?> cls = null;
                Intent intent = null;
                try {
                    // className must name a loadable class; a failure skips only that item.
                    cls = Class.forName(item.className);
                    intent = new Intent(context, cls);
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("zipper://app_shortcut?" + item.id));
                }
                catch (ClassNotFoundException e) {
                    ErrorLogger.log(e);
                    continue;
                }

                // The shortcut id is derived from the item id, so the same item keeps the same
                // shortcut id across saves.
                String shortId = "shortcut_" + item.id;
                ShortcutInfo info = new ShortcutInfo.Builder(context, shortId)
                        .setShortLabel(item.label)
                        .setIcon(Icon.createWithResource(context, item.iconResId))
                        .setIntent(intent)
                        .build();
                shortInfos.add(info);
            }

            // If no item resolved, the manager is not called at all.
            if (shortInfos.size() > 0) {
                shortcutManager.addDynamicShortcuts(shortInfos);
                //report each published shortcut as used to the shortcut manager
                for (ShortcutInfo info : shortInfos) {
                    shortcutManager.reportShortcutUsed(info.getId());
                }
            }
        }
    }
}
