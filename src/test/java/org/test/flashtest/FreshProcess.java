package org.test.flashtest;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.test.flashtest.serviceback.UnZipServiceManager;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.task.RunnableTaskQueue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

/**
 * Robolectric creates a new ImageViewerApp for each test, in one class loader, and ends the one
 * before with onTerminate, which stops the static task queue (a thread cannot start twice). A
 * device starts each process with fresh statics: before each test's application is created, this
 * gives ImageViewerApp a new task queue, AppSettings a new instance and no storage volumes found
 * yet, and UnZipServiceManager no binding yet, as a new process has.
 */
public class FreshProcess implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        try {
            Field queue = ImageViewerApp.class.getDeclaredField("backgroundTasks");
            queue.setAccessible(true);
            queue.set(null, new RunnableTaskQueue());

            Constructor<AppSettings> constructor = AppSettings.class.getDeclaredConstructor();
            constructor.setAccessible(true);
            Field settings = AppSettings.class.getDeclaredField("instance");
            settings.setAccessible(true);
            settings.set(null, constructor.newInstance());
            AppSettings.selectedFiles.clear(); // the storage volumes found, filled once per process
            AppSettings.storageRoots.clear();

            for (String name : new String[] {"instance", "service"}) {
                Field field = UnZipServiceManager.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
