// Stand-in piece of the crash-reporting SDK (see io.fabric.sdk.android.Fabric): put on a kit class,
// names the kit classes it must start after.
package io.fabric.sdk.android.services.concurrency;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface DependsOn {

    Class<?>[] value();
}
