/*
 * Hosts the credit-card calibration view and stores the density the user sets on it. It seeds the
 * view with the density passed in the starting intent, and a spinner chooses which card side the
 * guides measure. saveDensity reads the density back from the view, stores it in shared
 * preferences and finishes.
 */
package tools.ruler;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import org.dalvero.zippertools.R;
import org.test.flashtest.util.ErrorLogger;

public class CalibrateCreditCardActivity extends AppCompatActivity
        implements AdapterView.OnItemSelectedListener {

    private final String tag = "CalibrateCardActivity";

    Spinner sideSpinner;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ruler_activity_calibrate_card);

        CalibrateCreditCardView cardView = (CalibrateCreditCardView)findViewById(R.id.calibrate_card_view);
        // An intent without the extra falls back to 320.
        cardView.setUserDensity(getIntent().getFloatExtra("ruler.app.mainactivity.EXTRA_DENSITY", 320.0f));

        ErrorLogger.debug(tag, "Received intent with user density = " + getIntent().getFloatExtra("ruler.app.mainactivity.EXTRA_DENSITY", 320.0f));

        // Set up the spinner for selecting the card side type
        sideSpinner = (Spinner)findViewById(R.id.card_side_spinner);
        // The adapter is filled in code with the long side first, so onItemSelected maps position
        // 0 to 3.37 and position 1 to 2.125.
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(
                this, android.R.layout.simple_spinner_item
        );

        adapter.add(getString(R.string.calibration_card_side_long));
        adapter.add(getString(R.string.calibration_card_side_short));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        sideSpinner.setAdapter(adapter);
        sideSpinner.setOnItemSelectedListener(this);
    }


    @Override
    protected void onResume() {
        super.onResume();

    }


    /**
     * Switching the side keeps the current scale, because the view reads its density from the
     * guides before resizing them for the new length. Spinners also report their initial
     * selection, so this runs once after setup.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        ErrorLogger.debug(tag, "New side selected: " + sideSpinner.getItemAtPosition(pos).toString());

        CalibrateCreditCardView cardView = (CalibrateCreditCardView)findViewById(R.id.calibrate_card_view);
        if (pos == 0) {
            cardView.setCardSideSize(3.37f);
        } else {
            cardView.setCardSideSize(2.125f);
        }
    }


    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Do nothing
        return;
    }


    /**
     * Public with a single View parameter, the signature a layout onClick attribute needs. apply
     * updates the in-memory preferences at once and writes to disk in the background, so finishing
     * right after does not wait for the write.
     */
    public void saveDensity(View view) {
        CalibrateCreditCardView cardView = (CalibrateCreditCardView)findViewById(R.id.calibrate_card_view);
        float density = cardView.getUserSetDensity();

        // Commit our update.
        SharedPreferences settings = getSharedPreferences(getString(R.string.ruler_prefs_filename), MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putFloat(getString(R.string.ruler_prefs_density), density);
        editor.apply();

        // End this activity
        this.finish();
    }


    /**
     * Leaves the stored density as it was.
     */
    public void exitWithoutChange(View view) {
        this.finish();
    }


}
