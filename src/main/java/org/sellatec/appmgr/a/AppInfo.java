/*
 * Fills public fields describing one installed package. loadInfo asks the PackageManager for the
 * display label, and uses the raw package name when the package is not found. It then takes the
 * icon bitmap from the given AppResolver and tries to scale it with BitmapUtils. Intent filters
 * are collected separately into a private list through addIntentFilter.
 */
package org.sellatec.appmgr.a;

import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.util.ArrayList;

import org.sellatec.appmgr.AppResolver;
import org.test.flashtest.util.BitmapUtils;
import org.test.flashtest.util.ErrorLogger;

public class AppInfo {
    public Bitmap icon;
    public String label;
    public String packageName;
    private ArrayList<IntentFilter> intentFilters = new ArrayList<IntentFilter>();

    public Context context;

    public void loadInfo(AppResolver appResolver, Context context, String packageName) {
        this.context = context;
        this.packageName = packageName;

        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);

            this.label = info.loadLabel(pm).toString();
        } catch (PackageManager.NameNotFoundException e) {
            this.label = packageName;
        }
        BitmapDrawable bitmapDrawable = (BitmapDrawable) appResolver.getIconForPackage(packageName);
        if (bitmapDrawable != null) {

            Bitmap _tmpBitmap = bitmapDrawable.getBitmap();
            icon = _tmpBitmap;
            // icon already holds the unscaled bitmap, so if scaling throws an Exception or runs
            // out of memory, the error is only logged and the original bitmap is kept.
            try {
                icon = BitmapUtils.scaleToFit(icon, 70);
            } catch (Exception e) {
                ErrorLogger.log(e);
            } catch (OutOfMemoryError e) {
                ErrorLogger.log(e);
            }
        }
    }

    public void addIntentFilter(IntentFilter filter) {
        intentFilters.add(filter);
    }
}
