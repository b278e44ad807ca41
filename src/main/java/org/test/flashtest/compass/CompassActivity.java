/*
 * Shows a compass and the device's position. The orientation sensor's azimuth is negated into
 * targetAngle, and a 20 ms handler loop (rotateTask) eases currentAngle toward it, rotating
 * CompassView and rebuilding the direction-letter and degree-digit images on each tick. A location
 * provider chosen at startup fills the text line with latitude and longitude in degrees, minutes
 * and seconds. onResume registers the sensor and location listeners and starts the loop; onPause
 * sets paused, which ends the loop on its next run, and unregisters them. An interference notice
 * is shown at creation until the user ticks its "don't show again" box.
 */
package org.test.flashtest.compass;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.dalvero.zippertools.R;
import org.test.flashtest.pref.PreferenceStore;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.ToastUtil;

/**
 * Compass activity
 */
public class CompassActivity extends AppCompatActivity {
	View viewCompass;
	CompassView compassPointer;
	TextView locationText;
	LinearLayout directionLayout;
	LinearLayout angleLayout;

	private SensorManager sensorManager;
	private Sensor compassSensor;
	private LocationManager locationManager;
	private String bestProvider;
	/**
	 * Angle the pointer is drawn at, kept in [0,360) by normalizeAngle and moved a step toward
	 * targetAngle on each rotateTask run.
	 */
	private float currentAngle;
	/**
	 * Negated sensor azimuth in [0,360), written by sensorListener and read by rotateTask and
	 * updateCompassDirection.
	 */
	private float targetAngle;
	private AccelerateInterpolator interpolator;
	/**
	 * rotateTask posts itself again only while this is false.
	 */
	private boolean paused;

	/**
	 * Preference key that stores whether the interference notice was dismissed for good.
	 */
	private final String interferenceKey = "compass_interference_info";

	private final float speedFactor = 1.0f;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If the layout cannot be set, the error is logged and toasted, and the activity finishes
		// and returns, so initViews never looks up views that do not exist.
		try {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.compass_main);
		} catch (Exception e) {
			ErrorLogger.log(e);
			String msg = e.getMessage();
			if (!TextUtils.isEmpty(msg)) {
				ToastUtil.showToastWithDuration(this, msg, Toast.LENGTH_SHORT);
			}
			finish();
			return;
		}
		// initViews must run before onResume, which writes to locationText and reads the angle
		// fields.
		initViews();
		initSensors();
		showInterferenceDialog();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// bestProvider is null when no enabled provider matched the criteria or the lookup threw;
		// the location line is then left blank.
		if (bestProvider != null) {
			try {
				showLocation(locationManager.getLastKnownLocation(bestProvider));
				// Updates are requested at most every 2000 ms or 10 m; a failure, such as a
				// SecurityException when location permission is missing, is only logged.
				locationManager.requestLocationUpdates(bestProvider, 2000, 10, locationListener);
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		} else {
			locationText.setText("");
		}
		if (compassSensor != null) {
			sensorManager.registerListener(sensorListener, compassSensor, SensorManager.SENSOR_DELAY_GAME);
		}
		// paused is cleared before the task is posted, because run() neither draws nor reposts
		// while paused is true.
		paused = false;
		handler.postDelayed(rotateTask, 20);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Setting paused first makes any rotateTask already queued return without posting itself
		// again.
		paused = true;
		if (compassSensor != null) {
			sensorManager.unregisterListener(sensorListener);
		}
		if (bestProvider != null) {
			try {
				locationManager.removeUpdates(locationListener);
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}
	}

	private void initViews() {
		currentAngle = 0;
		targetAngle = 0;
		interpolator = new AccelerateInterpolator();
		paused = true;

		viewCompass = findViewById(R.id.view_compass);
		compassPointer = (CompassView) findViewById(R.id.compass_pointer);
		locationText = (TextView) findViewById(R.id.textview_location);
		directionLayout = (LinearLayout) findViewById(R.id.layout_direction);
		angleLayout = (LinearLayout) findViewById(R.id.layout_angle);

		compassPointer.setImageResource(R.drawable.compass);
	}

	private void initSensors() {
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		// Sensor.TYPE_ORIENTATION may be missing, giving null; onResume and onPause check for that
		// before registering or unregistering.
		compassSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		try {
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_FINE);
			criteria.setAltitudeRequired(false);
			criteria.setBearingRequired(false);
			criteria.setCostAllowed(true);
			criteria.setPowerRequirement(Criteria.POWER_LOW);

			// With enabledOnly set to true, only an enabled provider is returned, or null if none
			// fits.
			bestProvider = locationManager.getBestProvider(criteria, true);
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	private void showInterferenceDialog() {
		// The notice is skipped once the user has ticked the box and pressed OK.
		boolean noMoreShow = PreferenceStore.getBoolean3(this, interferenceKey, false);
		if (!noMoreShow) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ViewGroup view1 = (ViewGroup) inflater.inflate(R.layout.compass_interference_exp_dialog, null, false);
			final CheckBox noMoreChk = (CheckBox) view1.findViewById(R.id.noMoreSeeChk);
			AlertDialog.Builder builder = new AlertDialog.Builder(CompassActivity.this);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						// The dialog is left alone while the activity is finishing; the preference
						// is saved only when the box is ticked.
						if (!isFinishing()) {
							dialog.dismiss();
							if (noMoreChk.isChecked())
								PreferenceStore.setBoolean(CompassActivity.this, interferenceKey, true);
						}
					}
				}
			});
			builder.setView(view1);
			builder.show();
		}
	}

	private void updateCompassDirection() {
		ImageView directionNorth = null;
		ImageView directionSouth = null;
		ImageView directionEast = null;
		ImageView directionWest = null;
		ViewGroup.LayoutParams wrapParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		directionLayout.removeAllViews();
		angleLayout.removeAllViews();

		// targetAngle is the negated azimuth, so negating it again gives the heading; e.g. azimuth
		// 90 gives targetAngle 270, and this gives 90, which shows E.
		float angle = normalizeAngle(targetAngle * -1);
		// The bands overlap, so headings between the main points get two letters: 135 lies in both
		// the E band (22.5 to 157.5) and the S band (112.5 to 247.5). Because N or S is added
		// before E or W, it reads "SE".
		if (angle > 22.5 && angle < 157.5) {
			directionEast = new ImageView(this);
			directionEast.setImageResource(R.drawable.compass_e);
			directionEast.setLayoutParams(wrapParams);
		} else if (angle > 202.5 && angle < 337.5) {
			directionWest = new ImageView(this);
			directionWest.setImageResource(R.drawable.compass_w);
			directionWest.setLayoutParams(wrapParams);
		}
		if (angle > 112.5 && angle < 247.5) {
			directionSouth = new ImageView(this);
			directionSouth.setImageResource(R.drawable.compass_s);
			directionSouth.setLayoutParams(wrapParams);
		} else if (angle < 67.5 || angle > 292.5) {
			directionNorth = new ImageView(this);
			directionNorth.setImageResource(R.drawable.compass_n);
			directionNorth.setLayoutParams(wrapParams);
		}
		if (directionSouth != null)
			directionLayout.addView(directionSouth);
		if (directionNorth != null)
			directionLayout.addView(directionNorth);
		if (directionEast != null)
			directionLayout.addView(directionEast);
		if (directionWest != null)
			directionLayout.addView(directionWest);

		// Digits are emitted without leading zeros: 245.7 truncates to 245 and shows 2, 4, 5; 7
		// shows just 7; for 105 addedBefore keeps the tens digit 0, giving 1, 0, 5.
		int nAngle = (int) angle;
		int nFirstDigit;
		int nSecondDigit;
		int nThirdDigit;
		boolean addedBefore = false;
		if (nAngle >= 100) {
			nFirstDigit = nAngle / 100;
			nAngle = nAngle % 100;
			addedBefore = true;
			angleLayout.addView(createDigitView(nFirstDigit));
		}
		if (nAngle >= 10 || addedBefore == true) {
			nSecondDigit = nAngle / 10;
			nAngle = nAngle % 10;
			angleLayout.addView(createDigitView(nSecondDigit));
		}
		nThirdDigit = nAngle;
		angleLayout.addView(createDigitView(nThirdDigit));
		ImageView view = new ImageView(this);
		view.setImageResource(R.drawable.compass_degree);
		view.setLayoutParams(wrapParams);
		angleLayout.addView(view);
	}

	/**
	 * A digit outside 0 to 9 returns a view with no image set.
	 */
	private ImageView createDigitView(int nDigit) {
		ImageView view = new ImageView(this);
		ViewGroup.LayoutParams wrapParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		switch (nDigit) {
			case 0:
				view.setImageResource(R.drawable.compass_number_0);
				break;
			case 1:
				view.setImageResource(R.drawable.compass_number_1);
				break;
			case 2:
				view.setImageResource(R.drawable.compass_number_2);
				break;
			case 3:
				view.setImageResource(R.drawable.compass_number_3);
				break;
			case 4:
				view.setImageResource(R.drawable.compass_number_4);
				break;
			case 5:
				view.setImageResource(R.drawable.compass_number_5);
				break;
			case 6:
				view.setImageResource(R.drawable.compass_number_6);
				break;
			case 7:
				view.setImageResource(R.drawable.compass_number_7);
				break;
			case 8:
				view.setImageResource(R.drawable.compass_number_8);
				break;
			case 9:
				view.setImageResource(R.drawable.compass_number_9);
				break;
		}
		view.setLayoutParams(wrapParams);
		return view;
	}

	private void showLocation(Location location) {
		// A null fix, e.g. no last known location, clears the text.
		if (location == null) {
			locationText.setText("");
		} else {
			StringBuilder sb = new StringBuilder();
			double latitude = location.getLatitude();
			double longitude = location.getLongitude();
			if (latitude >= 0) {
				sb.append(getString(R.string.location_north, formatCoordinate(latitude)));
			} else {
				// Negative latitude is shown as south with its absolute value; longitude is
				// handled the same way below.
				sb.append(getString(R.string.location_south, formatCoordinate(latitude * -1)));
			}
			sb.append("    ");
			if (longitude >= 0) {
				sb.append(getString(R.string.location_east, formatCoordinate(longitude)));
			} else {
				sb.append(getString(R.string.location_west, formatCoordinate(longitude * -1)));
			}
			locationText.setText(sb.toString());
		}
	}

	/**
	 * Whole degrees are kept, then the fraction is turned into whole seconds and split: 37.5665
	 * gives 37, 0.5665 × 3600 = 2039.4 → 2039, which is 33 minutes and 59 seconds, so 37°33'59".
	 */
	private String formatCoordinate(double coordinate) {
		int degree = 0;
		int minute = 0;
		int second = 0;
		degree = (int) coordinate;
		minute = (int) ((coordinate - degree) * 3600) / 60;
		second = (int) ((coordinate - degree) * 3600) % 60;
		return String.valueOf(degree) + "°" + String.valueOf(minute) + "'" + String.valueOf(second) + "\"";
	}

	/**
	 * Adding 720 keeps inputs down to -720 non-negative before %, since Java's % keeps the sign of
	 * the dividend; e.g. -90 becomes 630 % 360 = 270.
	 */
	private float normalizeAngle(float angle) {
		return (angle + 720) % 360;
	}

	/**
	 * handler
	 */
	protected final Handler handler = new Handler();

	/**
	 * rotation task
	 */
	protected Runnable rotateTask = new Runnable() {

		@Override
		public void run() {
			// When paused, or when the views are missing, the task ends here and is not posted
			// again.
			if (compassPointer != null && !paused) {
				if (currentAngle != targetAngle) {
					float to = targetAngle;
					float delta = 0;
					// The target is shifted by 360 so the pointer turns the short way: current 10,
					// target 350 gives to = -10, a gap of -20 rather than +340.
					if (to - currentAngle > 180) {
						to -= 360;
					} else if (to - currentAngle < -180) {
						to += 360;
					}
					float diff = to - currentAngle;
					if (Math.abs(diff) > 1) {
						diff = diff > 0 ? 1 : -1;
					}
					// Each tick moves a fraction of the remaining gap. AccelerateInterpolator with
					// its default factor squares its input, so 0.3 gives 0.09, and a 20° gap moves
					// 1.8°. Motion slows as it nears the target.
					delta = interpolator.getInterpolation(Math.abs(diff) > 1 ? 0.4f : 0.3f) * (to - currentAngle);
					currentAngle = normalizeAngle(currentAngle + delta);
					compassPointer.setAngle(currentAngle);
				}
				// Letters and digits follow targetAngle and are rebuilt on every tick, even when
				// the pointer is already at rest.
				updateCompassDirection();
				handler.postDelayed(rotateTask, 20);
			}
		}
	};

	private SensorEventListener sensorListener = new SensorEventListener() {

		@Override
		public void onSensorChanged(SensorEvent event) {
			// Invert the azimuth for the pointer rotation
			float value = event.values[0] * -1;
			// The sensor's azimuth, in [0,360), is negated to give (-360,0] and then normalized,
			// so 90 becomes 270.
			targetAngle = normalizeAngle(value);
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	LocationListener locationListener = new LocationListener() {

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			// Any status other than OUT_OF_SERVICE refreshes the text from bestProvider's last
			// known fix.
			if (status != LocationProvider.OUT_OF_SERVICE) {
				showLocation(locationManager.getLastKnownLocation(bestProvider));
			} else {
				locationText.setText("");
			}
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onLocationChanged(Location location) {
			showLocation(location);
		}
	};
}
