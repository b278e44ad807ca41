package tools.ruler;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import org.dalvero.zippertools.R;

/**
 * Lets the user stretch the on-screen ruler to a real ruler laid on the screen, then saves the
 * resulting pixels per inch to the ruler's preferences.
 */
public class CalibrateActivity extends AppCompatActivity {

    private RulerCalibrateView calibrateView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ruler_activity_calibrate);

        calibrateView = (RulerCalibrateView) findViewById(R.id.calibrate_ruler_view);
        String units = getIntent().getStringExtra("ruler.app.mainactivity.EXTRA_UNITS");
        // the calibration ruler shows centimetres or inches; millimetres are calibrated on the
        // centimetre scale
        calibrateView.setUnits(units == null || units.equals("mm") ? "cm" : units);
        final float density = getIntent().getFloatExtra("ruler.app.mainactivity.EXTRA_DENSITY", 320.0f);
        // the guides are placed from the view's width, known once it is laid out
        calibrateView.post(new Runnable() {
            @Override
            public void run() {
                calibrateView.setUserDensity(density);
            }
        });
    }

    public void saveDensity(View view) {
        SharedPreferences settings = getSharedPreferences(getString(R.string.ruler_prefs_filename), MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putFloat(getString(R.string.ruler_prefs_density), calibrateView.getUserSetDensity());
        editor.apply();
        finish();
    }

    public void exitWithoutChange(View view) {
        finish();
    }
}
