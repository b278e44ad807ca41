package pelmelix.movemodule;

import android.app.Application;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.test.flashtest.Device;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The device's side of HiddenzoneService: the screens start it with startService; this hands the
 * intent that a screen started last to the service, lets its worker thread do the job and the
 * job's events reach the screen.
 */
public final class ServiceJobs {

    private ServiceJobs() {
    }

    /** Runs the job that a screen sent to HiddenzoneService; returns its intent. */
    public static Intent runStarted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && (intent.getComponent() == null
                || !HiddenzoneService.class.getName().equals(intent.getComponent().getClassName())));
        assertNotNull("no job was sent to HiddenzoneService", intent);
        Robolectric.buildService(HiddenzoneService.class, intent).create().startCommand(0, 1);
        for (int i = 0; i < 500 && HiddenzoneService.isRunning(); i++) {
            Thread.sleep(20);
        }
        Device.settle();
        return intent;
    }
}
