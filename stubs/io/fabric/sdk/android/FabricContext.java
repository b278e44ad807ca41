// Stand-in piece of the crash-reporting SDK (see Fabric): the context that a kit gets, the
// application's context with the kit's name and its own folder (".Fabric/<kit>") under files/.
package io.fabric.sdk.android;

import android.content.Context;
import android.content.ContextWrapper;

import java.io.File;

class FabricContext extends ContextWrapper {

    private final String componentName;
    private final String componentPath;

    FabricContext(Context base, String componentName, String componentPath) {
        super(base);
        this.componentName = componentName;
        this.componentPath = componentPath;
    }

    @Override
    public File getFilesDir() {
        return new File(super.getFilesDir(), componentPath);
    }

    String getComponentName() {
        return componentName;
    }
}
