// Stand-in piece of the crash-reporting SDK (see io.fabric.sdk.android.Fabric): put on a kit class,
// names the kit classes it must start after.
package io.fabric.sdk.android.services.b;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface d_2 {

    Class<?>[] a();
}
