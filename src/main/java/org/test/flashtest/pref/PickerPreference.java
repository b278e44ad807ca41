/*
 * A preference row with a PickIconView toggle in its widget area that stores a boolean under the
 * preference's key. The starting value is the persisted boolean or the XML default, which is true
 * when unset. Binding shows that value on the toggle. Each toggle change is written to the default
 * shared preferences on a background task. For the three file-open keys, the same task also copies
 * the value into the AppSettings fields that MainPreferences updates.
 */
package org.test.flashtest.pref;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;

import org.dalvero.zippertools.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.pref.widget.OnStateChangeListener;
import org.test.flashtest.pref.widget.PickIconView;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.util.ErrorLogger;

public class PickerPreference extends Preference {

    private boolean checked;
    private boolean lastValue;
    private String key;
    private Activity activity;
    
    public PickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupView(context);
    }

    /**
     * 화면에 보여줄 뷰를 생성한다.
     */
    private void setupView(final Context context) {
        setWidgetLayoutResource(R.layout.pref_picker);
        // The context must be an Activity, or the cast throws. It is kept for the background
        // write.
        activity = (Activity)context;
        // super(context, attrs) has already read the key from XML, so it is available here.
        key = getKey();
    }
    
    
    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // With no default value attribute, true is used.
        return a.getBoolean(index, true);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        if (restoreValue) {
            // Restores the saved boolean, with the current value of checked as the fallback.
            checked = getPersistedBoolean(checked);
        } else {
            checked = (Boolean)defaultValue;
            persistBoolean(checked);
        }
        
        lastValue = checked;
    }

    @Override
    protected void onBindView(View view) {
        PickIconView pick_icon_view = (PickIconView)view.findViewById(R.id.pickIconView);
        if(pick_icon_view != null)
        {
        	 // Each bind sets the toggle from checked, so a rebuilt row shows the last choice.
        	 pick_icon_view.setState(checked);
             pick_icon_view.setOnStateChangeListener(new OnStateChangeListener() {
                 @Override
                 public void onStateChanged(PickIconView v, boolean state)
                 {
                     if (state) {
                         ErrorLogger.logDebug("Zipper","On");
                         checked = true;
                     } else {
                    	 ErrorLogger.logDebug("Zipper","Off");
                         checked = false;
                     }
                     
                     // checked changes at once, while the write happens later on a background
                     // thread.
                     persistValue(checked);
                 }
             });
        }
        super.onBindView(view);    
    }
    
    private void persistValue(final boolean value) {
        ImageViewerApp.getBackgroundTasks().execute(new Runnable() {
			
			@Override
			public void run() {
				// The value goes straight to the default shared preferences under key, not through
				// persistBoolean.
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
	            SharedPreferences.Editor edit = pref.edit();
	            edit.putBoolean(key, value);
	            edit.apply();
	            if(key.equals("PREF_OPEN_WITH_TEXT_KEY")){
					AppSettings.getInstance().showPreview = value;
				}
				if(key.equals("PREF_OPEN_WITH_IMG_KEY")){
					AppSettings.getInstance().showFolders = value;
				}
				if(key.equals("PREF_OPEN_WITH_ZIP_KEY")){
					AppSettings.getInstance().showFiles = value;
				}
			}
		});
        
    }
}
