// Stand-in piece of the crash-reporting SDK (see io.fabric.sdk.android.Fabric): what a kit would
// identify the installation by. It holds only the application's package name; nothing is sent.
package io.fabric.sdk.android.services.common;

import android.content.Context;

public class IdManager {

    private final String packageName;

    public IdManager(Context context) {
        this.packageName = context.getPackageName();
    }

    public String getPackageName() {
        return packageName;
    }
}
