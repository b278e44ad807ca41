// Stand-in piece of the crash-reporting SDK (see io.fabric.sdk.android.Fabric): a task that a kit's
// initialisation waits for. The stand-in has none.
package io.fabric.sdk.android.services.concurrency;

public interface Task {
}
