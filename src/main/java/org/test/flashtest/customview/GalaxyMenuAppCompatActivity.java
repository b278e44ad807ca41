package org.test.flashtest.customview;

import android.support.v7.app.AppCompatActivity;
import android.view.ViewConfiguration;

import java.lang.reflect.Field;

import org.test.flashtest.util.ErrorLogger;

/**
 * AppCompatActivity whose action bar shows the overflow ("more") button also on devices with a
 * hardware menu key, where the system would hide it.
 */
public class GalaxyMenuAppCompatActivity extends AppCompatActivity {

    /**
     * Makes the system believe there is no hardware menu key, so the overflow button shows. A
     * device without the hidden field keeps its own behaviour; the failure is logged.
     */
    protected void initGalaxyMenu() {
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            menuKeyField.setAccessible(true);
            menuKeyField.setBoolean(config, false);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
}
