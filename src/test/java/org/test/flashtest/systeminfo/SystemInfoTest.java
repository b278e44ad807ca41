/*
 * Sends a sticky battery broadcast with fixed values, opens SystemInfoAct with the intent the
 * start page's tool sends, and reads every row of its list into maps from label to position and
 * from label to content. The summary contents are checked first. details then clicks a row by its
 * position and flattens the detail dialog into one string with texts, so the checks are simple
 * substring searches.
 */
package org.test.flashtest.systeminfo;

import android.app.Dialog;
import android.content.Intent;
import android.os.BatteryManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.dalvero.zippertools.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.test.flashtest.Device;

import java.util.LinkedHashMap;
import java.util.Map;

import trashcan.StartScreens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** System information, from the start page. */
@RunWith(RobolectricTestRunner.class)
public class SystemInfoTest {

    @Test
    public void showsDeviceCpuMemoryStorageBatteryAndDisplay() throws Exception {
        StartScreens screens = new StartScreens();
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED); // the device's sticky battery state
        // Level 45 of scale 100 is shown as 45%, both in the summary "Good (45%)" and in the
        // details.
        battery.putExtra("level", 45);
        battery.putExtra("scale", 100);
        battery.putExtra("health", BatteryManager.BATTERY_HEALTH_GOOD);
        battery.putExtra("status", BatteryManager.BATTERY_STATUS_CHARGING);
        battery.putExtra("plugged", BatteryManager.BATTERY_PLUGGED_USB);
        // The value is in tenths of a degree: 305 is shown as 30.5°C, and 30.5 × 9 / 5 + 32 =
        // 86.90°F.
        battery.putExtra("temperature", 305);
        battery.putExtra("voltage", 4100);
        // A sticky broadcast is handed to a receiver that registers later, so the screen reads
        // these values when it starts.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);

        Intent intent = screens.click(R.id.systeminfo_tv, SystemInfoAct.class);
        SystemInfoAct screen = Robolectric.buildActivity(SystemInfoAct.class, intent).setup().visible().get();
        Device.settle();
        ListView list = (ListView) screen.findViewById(R.id.list);
        // The LinkedHashMaps keep the list order; if a label appears twice, the later row's
        // position and content replace the earlier ones.
        Map<String, Integer> rows = new LinkedHashMap<>();
        Map<String, String> values = new LinkedHashMap<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            String label = ((TextView) row.findViewById(R.id.label)).getText().toString();
            rows.put(label, i);
            values.put(label, ((TextView) row.findViewById(R.id.content)).getText().toString());
        }
        assertTrue(values.get("CPU"), values.get("CPU").contains(Runtime.getRuntime().availableProcessors() + " core"));
        assertTrue(values.get("RAM memory"), values.get("RAM memory").endsWith("% used"));
        assertTrue(values.get("External storage"), values.get("External storage").endsWith("% used"));
        assertEquals("320 x 470", values.get("Screen"));
        assertEquals("Good (45%)", values.get("Battery"));

        String details = details(list, rows.get("Battery"));
        assertTrue(details, details.contains("Level | 45%") && details.contains("Status | Charging")
                && details.contains("Temperature | 30.5\u00B0C / 86.90\u00B0F") && details.contains("Plugged | USB"));
        details = details(list, rows.get("Screen"));
        // texts appends " | " after each text, so a label directly followed by its value reads
        // "Screen width | 320 (pixel)".
        assertTrue(details, details.contains("Screen width | 320 (pixel)") && details.contains("Screen density bucket | mdpi"));
        details = details(list, rows.get("Build ID"));
        assertTrue(details, details.contains("Build manufacturer | robolectric"));
    }

    /** Clicks a row; the texts of the detail dialog that it opens. */
    private static String details(ListView list, int position) throws Exception {
        // The row's position is passed both as the position and as the id.
        list.performItemClick(null, position, position);
        Device.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        StringBuilder texts = new StringBuilder();
        // Starting at the decor view takes in every text of the dialog window, title and buttons
        // included.
        texts(dialog.getWindow().getDecorView(), texts);
        dialog.dismiss();
        return texts.toString();
    }

    /**
     * Empty texts are skipped. A ListView is itself a ViewGroup, so it is tested first; otherwise
     * its attached children would be walked as well as the rows built from its adapter.
     */
    private static void texts(View view, StringBuilder out) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append(" | ");
        }
        if (view instanceof ListView) { // all rows, not only those on the screen
            ListView list = (ListView) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                texts(list.getAdapter().getView(i, null, list), out);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
