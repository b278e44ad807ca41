/*
 * Fills a spinner with the coins of the bundled list and hands the picked coin's diameter to the
 * on-screen circle, which the user then resizes until it matches the real coin; saving stores the
 * circle view's pixels per inch in the ruler's preferences. The spinner's labels and the diameters
 * list are filled in the same loop, so a spinner position is also an index into the diameters.
 */
package tools.ruler;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.dalvero.zippertools.R;
import org.test.flashtest.util.ErrorLogger;

/**
 * Lets the user fit the on-screen circle to a real coin laid on the screen (the coins come from
 * the bundled list of diameters), then saves the resulting pixels per inch to the ruler's
 * preferences.
 */
public class CalibrateCoinActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {

    private CalibrateCoinView coinView;
    /** diameters in millimetres, in the spinner's order */
    private final ArrayList<Float> diameters = new ArrayList<Float>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ruler_activity_calibrate_coin);

        coinView = (CalibrateCoinView) findViewById(R.id.calibrate_coin_view);
        // The view starts from the density the caller passed, or 320 pixels per inch when the
        // intent carries none.
        coinView.setUserDensity(getIntent().getFloatExtra("ruler.app.mainactivity.EXTRA_DENSITY", 320.0f));

        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
        try {
            LinkedHashMap<String, LinkedHashMap<String, Float>> currencies = new CoinsParser()
                    .parse(getResources().openRawResource(R.raw.ruler_coins));
            // Labels read "<currency> <coin>", and each label's diameter is added right after it,
            // so both lists grow in step.
            for (Map.Entry<String, LinkedHashMap<String, Float>> currency : currencies.entrySet()) {
                for (Map.Entry<String, Float> coin : currency.getValue().entrySet()) {
                    adapter.add(currency.getKey() + " " + coin.getKey());
                    diameters.add(coin.getValue());
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        Spinner coinSpinner = (Spinner) findViewById(R.id.coin_spinner);
        coinSpinner.setAdapter(adapter);
        coinSpinner.setOnItemSelectedListener(this);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // The position indexes the diameters list because the adapter and the list were filled in
        // the same order.
        coinView.setCoinDiameter(diameters.get(pos));
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    public void saveDensity(View view) {
        SharedPreferences settings = getSharedPreferences(getString(R.string.ruler_prefs_filename), MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // The density saved is the one the coin view holds after the user's resizing; apply writes
        // it in the background, so finishing straight away loses nothing.
        editor.putFloat(getString(R.string.ruler_prefs_density), coinView.getUserDensity());
        editor.apply();
        finish();
    }

    /**
     * Leaves without writing the preferences, so the density saved before stays.
     */
    public void exitWithoutChange(View view) {
        finish();
    }
}
