/*
 * Hosts a LevelRenderer on a SurfaceView and ties the renderer's lifetime to the drawing surface.
 * surfaceCreated builds it from saved preferences, surfaceChanged passes on size changes, window
 * focus toggles pausing, and surfaceDestroyed pauses, stops and drops it. Touches and applyForce
 * calls reach the renderer only while one exists, which is why each entry point checks for null.
 */
package org.test.flashtest.level.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import org.test.flashtest.level.config.DisplayType;
import org.test.flashtest.level.config.Viscosity;
import org.test.flashtest.level.model.Body;
import org.test.flashtest.level.render.LevelRenderer;
import org.test.flashtest.util.DeviceUtil;

public class LevelView extends SurfaceView implements SurfaceHolder.Callback, View.OnTouchListener {

	private LevelRenderer renderer;
	
	public LevelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Registering as the holder callback is what drives renderer creation and teardown below.
		getHolder().addCallback(this);
		setFocusable(true);
		setOnTouchListener(this);
	}
	
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		if (renderer != null) {
			renderer.setPaused(!hasWindowFocus);
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (renderer != null) {
			renderer.setSurfaceSize(width, height);
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		// A renderer is built only when none exists, so after surfaceDestroyed clears it the next
		// surfaceCreated builds a fresh one with the current preference values.
		if (renderer == null) {
			renderer = new LevelRenderer(holder, 
					getContext(),  
					new Handler(), 
					getWidth(),
					getHeight(),
					prefs.getBoolean("preference_show_angle", true),
					DisplayType.valueOf(prefs.getString("preference_display_type", "ANGLE")),
					Viscosity.valueOf(prefs.getString("preference_viscosity", "MEDIUM")),
					prefs.getBoolean("preference_lock", false),
					prefs.getBoolean("preference_economy", false));
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		if (renderer != null) {
			renderer.setPaused(true);
			renderer.stop();
			// Clearing the field turns every other callback into a no-op until the surface is
			// created again.
			renderer = null;
		}
		DeviceUtil.requestGc();
	}
	
	public void applyForce(Body b, float x, float y, float force) {
		if (renderer != null) {
			renderer.applyForce(b, x, y, force);
		}
	}

	public boolean onTouch(View v, MotionEvent event) {
		// Only the initial press is forwarded, as integer pixel coordinates.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (renderer != null) {
				renderer.handleTouch((int) event.getX(), (int) event.getY());
			}
		}
		// Returning true consumes the whole gesture, so later events of it are still delivered
		// here.
		return true;
	}
}
