/*
 * Looks up the accelerometer once at creation and listens to it only between resume and pause, so
 * the view gets no readings while the screen is hidden. Each reading is classed as lying or
 * standing and passed on with its screen-axis parts and its total size.
 */
package org.test.flashtest.level;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import org.dalvero.zippertools.R;
import org.test.flashtest.level.model.Body;
import org.test.flashtest.level.view.LevelView;

/**
 * The bubble level of the start page: each accelerometer reading goes to the LevelView while the
 * screen is shown.
 */
public class LevelActivity extends AppCompatActivity implements SensorEventListener {
	private LevelView levelView;
	private SensorManager sensorManager;
	private Sensor accelerometer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.level_main);
		setTitle(R.string.bubble_level);

		levelView = (LevelView) findViewById(R.id.levelView);
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// Without an accelerometer the notice is shown and no listener is registered on resume.
		if (accelerometer == null) {
			findViewById(R.id.noSensorTv).setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (accelerometer != null) {
			sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
		}
	}

	@Override
	protected void onPause() {
		// Stops the readings before the activity pauses, matching the registration in onResume.
		sensorManager.unregisterListener(this);
		super.onPause();
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		// The length of the reading: lying flat and still gives about 9.8 m/s² on z alone, and the
		// renderer divides x and y by it to get angles.
		float force = (float) Math.sqrt(x * x + y * y + z * z);
		levelView.applyForce(Body.fromGravity(x, y, z), x, y, force);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
