/*
 * Shows a screen whose content comes entirely from the find_openas_app_in_market_activity layout,
 * with no further behavior.
 */
package belviren;

import android.app.Activity;
import android.os.Bundle;

import org.dalvero.zippertools.R;

@Deprecated
public class FindOpenAsAppInMarketActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.find_openas_app_in_market_activity);
	}

}
