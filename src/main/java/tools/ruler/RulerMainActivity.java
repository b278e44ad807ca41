package tools.ruler;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.Time;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Locale;

import org.dalvero.zippertools.R;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.util.Logger;

import tools.ruler.tutorial.TutorialDialog;

/**
 * A class to implement the activity responsible for the main ruler display. Uses the navigation drawer
 * pattern to hide controls (including the action bar if allowed) when the user isn't interacting with them.
 */
public class RulerMainActivity extends AppCompatActivity implements View.OnClickListener, OnDoneCallback {

    private final String logTag = "RulerMainActivity";

    private SharedPreferences prefs;
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;

    private MeasurementDbHelper databaseHelper;

    /**
     * Preference values are kept as the strings "true", "false", "high", "low" and unit codes, and
     * compared with equals.
     */
    private String brightness = "high";
    private String subdivisionHalf = "true";
    private String subdivisionQuarter = "true";
    private String subdivisionEighth = "true";
    private String units = "in";

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private Button clearButton;
    private ActionBarAutoHide autoHideRunnable;
    private GestureDetectorCompat gestureDetector;
    private Menu optionsMenu;

    private boolean actionBarAnimating = false;

    private ListView drawerList;
    private MeasurementCursorAdapter mmAdapter;
    private Cursor measurementCursor; // Need to hold a reference for later close()

    /**
     * The density table stays null until readDefaultDensity runs.
     */
    private HashMap<String, Integer> densityTable;

    /**
     * Method called when the activity is started.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ruler_activity_main);

        // The helper must exist before setupDrawer, because setupDrawer calls onDone, which
        // queries the database.
        databaseHelper = new MeasurementDbHelper(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.top_toolbar);
        setSupportActionBar(toolbar);

        setupDrawer();

        gestureDetector = new GestureDetectorCompat(this, new TapGestureListener());

        // Get access to the shared preferences that will be used to restore settings.
        prefs = getSharedPreferences(getString(R.string.ruler_prefs_filename), Activity.MODE_PRIVATE);

        // add a preference change listener
        prefsListener = new PreferenceChangeListener();
        // SharedPreferences holds change listeners only weakly. The prefsListener field is what
        // keeps this listener from being collected.
        prefs.registerOnSharedPreferenceChangeListener(prefsListener);

        // Restore the guide positions if the state was saved.
        if (savedInstanceState != null) {
            RulerView mRulerView = (RulerView) findViewById(R.id.main_rulerview);
            RulerView mRulerViewBrightnessLow = (RulerView) findViewById(R.id.main_rulerview_brightness_low);
            // Both views get the saved guides. Which one is shown is decided later, in onResume,
            // and that step copies the guides from the hidden view.
            mRulerView.setLeftGuideX(savedInstanceState.getFloat("leftGuideX"));
            mRulerView.setTopGuideY(savedInstanceState.getFloat("topGuideY"));
            mRulerViewBrightnessLow.setLeftGuideX(savedInstanceState.getFloat("leftGuideX"));
            mRulerViewBrightnessLow.setTopGuideY(savedInstanceState.getFloat("topGuideY"));
        }

        ImageButton saveMeasurementButton = (ImageButton) findViewById(R.id.main_save_measurement_button);
        saveMeasurementButton.setOnClickListener(this);

        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The flag is written before the dialog is shown, so a recreated activity, for example
        // after rotation, does not show the tutorial again. This flag lives in the default
        // preferences, not the ruler file.
        if (!defaultPrefs.getBoolean("pref_show_ruler_tutorial", false)) {
            final SharedPreferences.Editor editor = defaultPrefs.edit();
            editor.putBoolean("pref_show_ruler_tutorial", true);
            editor.apply();

            TutorialDialog tutorialDialog = new TutorialDialog(this);
            tutorialDialog.show();
        }
    }


    /**
     * Specifies what happens when the Android back button is pressed.
     */
    @Override
    public void onBackPressed() {

        // Closes the drawer if it's open
        if (isDrawerOpen()) {
            drawerLayout.closeDrawers();
        } else if (getSupportActionBar().isShowing()) {
            // Back hides a visible bar before it is allowed to leave the activity.
            hideActionBar();
        } else {
            super.onBackPressed();
        }

    }

    /**
     * Method called when the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
        if (measurementCursor != null) {
            measurementCursor.close();
        }
    }

    /**
     * Configure the layout for the navigation drawer.
     */
    private void setupDrawer() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerList = (ListView) findViewById(R.id.left_drawer);

        // Toggle the navigation drawer by using an actionBarDrawerToggle (see below), which interacts with an actionBar.
        drawerToggle = new NavigationDrawerToggle(this,
                drawerLayout,
                (Toolbar) findViewById(R.id.top_toolbar),
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        drawerLayout.setDrawerListener(drawerToggle);

        // Enable the clear button handler.
        clearButton = (Button) findViewById(R.id.clearBtn);
        clearButton.setOnClickListener(this);
        clearButton.setTypeface(null, Typeface.NORMAL);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        onDone();
    }

    /**
     * Query the database and repopulate the drawer.
     */
    @Override
    public void onDone() {
        // The previous cursor is closed before it is replaced, because the new adapter takes over
        // the new one. Rows come newest first by _id.
        if (measurementCursor != null) {
            measurementCursor.close();
        }
        String[] sqlSelectColumns = {"_id", "date", "x", "y", "units"};
        measurementCursor = databaseHelper.getReadableDatabase().
                query("Measurements", sqlSelectColumns, null, null, null, null, "_id DESC");
        mmAdapter = new MeasurementCursorAdapter(this, measurementCursor);
        // The adapter calls back into onDone when it changes data, so the list is re-queried.
        mmAdapter.setDataChangedListener(this);
        drawerList.setAdapter(mmAdapter);
    }

    /**
     * Method called after method onStart() was called and the activity's view hierarchy has been restored;
     * here, the state of the navigation drawer is synced with the state of its linked action bar toggle.
     *
     * @param savedInstanceState Bundle object containing the activity's previously saved state.
     *                           This may be null if the activity has never existed before.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }

    /**
     * Stores state information in the Bundle object passed at rotation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

        RulerView mRulerView = getActiveRulerView();

        // Store the left guide and top guide positions.
        outState.putFloat("leftGuideX", mRulerView.getLeftGuideX());
        outState.putFloat("topGuideY", mRulerView.getTopGuideY());

        super.onSaveInstanceState(outState);
    }

    /**
     * Method called when the activity is resumed, sets the system UI layout flags, hides the action bar,
     * locks the navigation drawer closed, and applies the density, units, brightness, and subdivisions
     * stored in SharedPreferences.
     */
    @Override
    protected void onResume() {

        // Lay out the content behind the system bars.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE|
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        );

        // A transparent icon keeps the home area blank next to the drawer indicator.
        getSupportActionBar().setIcon(android.R.color.transparent);

        // Disable the action bar and keep the drawer closed at the start.
        lockDrawer();

        applyDensityPreference();
        applyUnitsPreference();
        applyBrightnessPreference();
        applySubdivisionPreference();

        super.onResume();
    }

    /**
     * Hides the action bar and locks the drawer closed.
     */
    public void lockDrawer() {
        hideActionBar();
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }


    /**
     * Hides the action bar if it is not already in the process of hiding.
     */
    public void hideActionBar() {
        Logger.log("RulerLib_MainActivity", "Hiding action bar with smooth animation.");

        // Hide the action bar by updating its location (if not in the middle of rendering).
        if (!actionBarAnimating) {
            // The flag is set before any animation starts and is cleared only by the end actions.
            // Until then, dispatchTouchEvent bypasses the gesture detector, and onKeyDown ignores
            // the menu key.
            actionBarAnimating = true;
            final Toolbar toolbar = (Toolbar) findViewById(R.id.top_toolbar);

            // Animate the action bar out depending on the Android version
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // Sliding the toolbar up by its own height moves it fully off screen.
                    // getSupportActionBar().hide() runs in the end action, after the 300 ms
                    // animation finishes. The negative translation stays in place until
                    // showActionBar animates it back to 0.
                    toolbar.animate()
                            .translationY(-toolbar.getHeight())
                            .setDuration(300)
                            .withEndAction(new HideActionBarEndAction());
                } else {
                    // Without the Jelly Bean animation API, the bar is hidden immediately and the
                    // flag is cleared in the same step.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            (new HideActionBarEndAction()).run();
                        }
                    });
                }
            } catch (NoSuchFieldError e) {
                Logger.logException(e);

                // Fall back to hiding without animation on the main thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        (new HideActionBarEndAction()).run();
                    }
                });
            }
        }
    }


    /**
     * Shows the action bar if it is not already in the process of showing.
     */
    public void showActionBarIfIdle() {
        showActionBar(false);
    }

    /**
     * Shows the action bar if no show or hide animation is running (hideIgnored == false), otherwise
     * shows the action bar anyway (hideIgnored == true).
     *
     * @param hideIgnored True to show the action bar even while an animation is running.
     */
    public void showActionBar(boolean hideIgnored) {
        Logger.log("RulerLib_MainActivity", "Showing action bar with smooth animation.");

        // With hideIgnored true, a running animation is overridden. The save button uses this so
        // the bar always comes back after a measurement is stored.
        if (!actionBarAnimating || hideIgnored) {
            actionBarAnimating = true;
            final Toolbar toolbar = (Toolbar) findViewById(R.id.top_toolbar);

            // show() runs before the slide-in, so the bar is visible while it animates from its
            // negative offset back to 0.
            getSupportActionBar().show();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                toolbar.animate()
                        .translationY(0)
                        .setDuration(300)
                        .withEndAction(new ShowActionBarEndAction());
            } else {
                (new ShowActionBarEndAction()).run();
            }
        }
    }

    /**
     * Captures the physical menu key and sets a request to show or hide the actionbar based on its state.
     *
     * @param keyCode The physical key code.
     * @param event   The key event.
     * @return The result of the super method onKeyDown.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Capture pushes of the menu button.
        if (keyCode == KeyEvent.KEYCODE_MENU && !actionBarAnimating) {

            // Stop any active requests to display or hide the actionbar
            if (autoHideRunnable != null) {
                // Cancelling a pending request before posting a new one stops an earlier toggle
                // from running after this one.
                drawerLayout.removeCallbacks(autoHideRunnable);
            } else {
                autoHideRunnable = new ActionBarAutoHide();
            }

            if (getSupportActionBar().isShowing()) {
                // A showing bar stores false here, which makes the posted runnable hide it. A
                // hidden bar stores true, which makes it show.
                autoHideRunnable.setHideRequested(false);
            } else {
                autoHideRunnable.setHideRequested(true);
            }

            // Post the request with a short delay.
            drawerLayout.postDelayed(autoHideRunnable, 200);
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Method to create the action bar menu for the preference and subdivision options.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if present.
        getMenuInflater().inflate(R.menu.ruler_main, menu);

        optionsMenu = menu;

        // Set the brightness toggle icon for the current brightness.
        if (brightness.equals("high")) {
            // The icon shows the brightness a tap would switch to, so high brightness shows the
            // low icon.
            optionsMenu.findItem(R.id.ruler_action_brightness).setIcon(getResources().getDrawable(R.drawable.ruler_ic_brightness_low));
        } else {
            optionsMenu.findItem(R.id.ruler_action_brightness).setIcon(getResources().getDrawable(R.drawable.ruler_ic_brightness_high));
        }

        optionsMenu.findItem(R.id.ruler_action_brightness).setVisible(false);

        // Update the subdivision menu if settings have been stored in SharedPreferences.
        if (subdivisionHalf.equals("true")) {
            optionsMenu.findItem(R.id.ruler_menu_subdivision_1_2).setChecked(true);
        } else {
            optionsMenu.findItem(R.id.ruler_menu_subdivision_1_2).setChecked(false);
        }

        if (subdivisionQuarter.equals("true")) {
            optionsMenu.findItem(R.id.ruler_menu_subdivision_1_4).setChecked(true);
        } else {
            optionsMenu.findItem(R.id.ruler_menu_subdivision_1_4).setChecked(false);
        }

        if (subdivisionEighth.equals("true")) {
            optionsMenu.findItem(R.id.ruler_menu_subdivision_1_8).setChecked(true);
        } else {
            optionsMenu.findItem(R.id.ruler_menu_subdivision_1_8).setChecked(false);
        }

        // Subdivision items apply only to inch rulers. "in" and "in-frac" both contain "in", so
        // both enable them, while metric units disable them.
        if (units.equals("cm") || units.equals("mm")) {
            optionsMenu.findItem(R.id.ruler_menu_subdivision_1_2).setEnabled(false);
            optionsMenu.findItem(R.id.ruler_menu_subdivision_1_4).setEnabled(false);
            optionsMenu.findItem(R.id.ruler_menu_subdivision_1_8).setEnabled(false);
        } else if (units.contains("in")) {
            optionsMenu.findItem(R.id.ruler_menu_subdivision_1_2).setEnabled(true);
            optionsMenu.findItem(R.id.ruler_menu_subdivision_1_4).setEnabled(true);
            optionsMenu.findItem(R.id.ruler_menu_subdivision_1_8).setEnabled(true);
        }

        return true;
    }

    /**
     * Method to specify what happens when the user selects a menu item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns true, then it has handled the app icon touch event
        if (!drawerToggle.onOptionsItemSelected(item)) {

            int id = item.getItemId();

            // Start the calibration activity with the current ruler settings.
            if (id == R.id.ruler_menu_calibrate_ruler) {
                RulerView rV = (RulerView) findViewById(R.id.main_rulerview);

                Intent i = new Intent(this, CalibrateActivity.class);
                // Both ruler views receive the same density and units, so reading them from the
                // bright view is correct even while dimmed.
                i.putExtra("ruler.app.mainactivity.EXTRA_DENSITY", rV.getCurrentDensity());
                i.putExtra("ruler.app.mainactivity.EXTRA_UNITS", rV.getUnits());
                i.putExtra("ruler.app.mainactivity.EXTRA_BRIGHTNESS", this.brightness);
                Logger.log(logTag, "Put extra density " + rV.getCurrentDensity());
                startActivity(i);
                return true;
            } else if (id == R.id.ruler_menu_calibrate_card) {
                RulerView rV = (RulerView) findViewById(R.id.main_rulerview);

                // Start the credit card calibration activity.
                Intent i = new Intent(this, CalibrateCreditCardActivity.class);
                i.putExtra("ruler.app.mainactivity.EXTRA_DENSITY", rV.getCurrentDensity());
                i.putExtra("ruler.app.mainactivity.EXTRA_UNITS", rV.getUnits());
                i.putExtra("ruler.app.mainactivity.EXTRA_BRIGHTNESS", this.brightness);
                Logger.log(logTag, "Put extra density " + rV.getCurrentDensity());
                startActivity(i);
                return true;
            } else if (id == R.id.ruler_menu_calibrate_coin) {
                RulerView rV = (RulerView) findViewById(R.id.main_rulerview);

                // Start the coin calibration activity.
                Intent i = new Intent(this, CalibrateCoinActivity.class);
                i.putExtra("ruler.app.mainactivity.EXTRA_DENSITY", rV.getCurrentDensity());
                i.putExtra("ruler.app.mainactivity.EXTRA_UNITS", rV.getUnits());
                i.putExtra("ruler.app.mainactivity.EXTRA_BRIGHTNESS", this.brightness);
                Logger.log(logTag, "Put extra density " + rV.getCurrentDensity());
                startActivity(i);
                return true;

            } else if (id == R.id.ruler_menu_calibrate_default) {

                // Detect the default density to use.
                float defaultDensity = readDefaultDensity();

                // Set the new density in SharedPreferences.
                final SharedPreferences.Editor editor = prefs.edit();
                // Writing the preference is enough to update the display. The change listener
                // calls applyDensityPreference, which pushes the density to both ruler views.
                editor.putFloat(getString(R.string.ruler_prefs_density), defaultDensity);
                editor.apply();

                // Disable the action bar.
                lockDrawer();

            } else if (id == R.id.ruler_menu_units_cm) {
                // Update SharedPreferences.
                final SharedPreferences.Editor editor = prefs.edit();
                editor.putString(getString(R.string.ruler_prefs_units), "cm");
                editor.apply();

                // Disable the action bar.
                lockDrawer();

            } else if (id == R.id.ruler_menu_units_mm) {
                // Update SharedPreferences.
                final SharedPreferences.Editor editor = prefs.edit();
                editor.putString(getString(R.string.ruler_prefs_units), "mm");
                editor.apply();

                // Disable the action bar.
                lockDrawer();

            } else if (id == R.id.ruler_menu_units_in_fractional) {
                // Update SharedPreferences.
                final SharedPreferences.Editor editor = prefs.edit();
                editor.putString(getString(R.string.ruler_prefs_units), "in-frac");
                editor.apply();

                // Disable the action bar.
                lockDrawer();
            } else if (id == R.id.ruler_menu_units_in) {
                // Update SharedPreferences.
                final SharedPreferences.Editor editor = prefs.edit();
                editor.putString(getString(R.string.ruler_prefs_units), "in");
                editor.apply();

                // Disable the action bar.
                lockDrawer();
            } else if (id == R.id.ruler_menu_subdivision_1_2) {
                final SharedPreferences.Editor editor = prefs.edit();

                // The toggle is based on the field, not on the menu item's checked state. The
                // field catches up only when the preference listener calls
                // applySubdivisionPreference after apply().
                if (subdivisionHalf.equals("true")) {
                    editor.putString(getString(R.string.ruler_prefs_subdivisons_1_2), "false");
                } else {
                    editor.putString(getString(R.string.ruler_prefs_subdivisons_1_2), "true");
                }

                editor.apply();
                // The checkbox is flipped by hand because the menu does not toggle checkable items
                // itself. This keeps it in step with the value just written.
                item.setChecked(item.isChecked() ? false : true);

            } else if (id == R.id.ruler_menu_subdivision_1_4) {
                final SharedPreferences.Editor editor = prefs.edit();

                // Toggle the checked status of the menu item and commit the change to shared preferences.
                if (subdivisionQuarter.equals("true")) {
                    editor.putString(getString(R.string.ruler_prefs_subdivisons_1_4), "false");
                    editor.apply();
                } else {
                    editor.putString(getString(R.string.ruler_prefs_subdivisons_1_4), "true");
                    editor.apply();
                }

                item.setChecked(item.isChecked() ? false : true);

            } else if (id == R.id.ruler_menu_subdivision_1_8) {
                final SharedPreferences.Editor editor = prefs.edit();

                if (subdivisionEighth.equals("true")) {
                    editor.putString(getString(R.string.ruler_prefs_subdivisons_1_8), "false");
                    editor.apply();
                } else {
                    editor.putString(getString(R.string.ruler_prefs_subdivisons_1_8), "true");
                    editor.apply();
                }

                item.setChecked(item.isChecked() ? false : true);

            } else if (id == R.id.ruler_action_brightness) {
                Logger.log(logTag, "Brightness button pressed");

                // Update SharedPreferences.
                final SharedPreferences.Editor editor = prefs.edit();

                // Cycle between high and low brightness and commit the change back to shared preferences.
                if (brightness.equals("high")) {
                    editor.putString(getString(R.string.ruler_prefs_brightness), "low");
                } else if (brightness.equals("low")) {
                    editor.putString(getString(R.string.ruler_prefs_brightness), "high");
                }

                editor.apply();

                // Disable the action bar.
                lockDrawer();
            }

            // Calibration items return true early, and every other item also passes through to
            // super.
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Method to add an event listener that captures touches for the entire activity;
     * for example, an event is captured when a touch happens outside the bounds of the drawerLayout.
     *
     * @param event The event captured.
     * @return True if the event is handled by the gestureDetector or the super method onTouchEvent.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Logger.log("RulerLib_MainActivity", "Touch Event detected!");

        if (gestureDetector.onTouchEvent(event))
            return true;
        return super.onTouchEvent(event);
    }

    /**
     * Method to realize an alternative way of detecting events when the drawer is closed,
     * since onTouchEvent is interrupted when a DrawerLayout widget is present.
     *
     * @param event The event captured.
     * @return True if the event is handled by the gestureDetector or the super method dispatchTouchEvent.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        // Only pass touches to the gesture detector while the drawer is closed and the action bar isn't animating.
        if (!isDrawerOpen() && !actionBarAnimating) {
            if (gestureDetector.onTouchEvent(event))
                return true;
            return super.dispatchTouchEvent(event);
        } else {
            return super.dispatchTouchEvent(event);
        }
    }

    /**
     * Helper method to determine if the drawer is opened.
     *
     * @return True if the start drawer is open.
     */
    private boolean isDrawerOpen() {
        return drawerLayout.isDrawerOpen(Gravity.START);
    }

    /**
     * Displays a dialog to enter exact measurement size along a specified axis using values parsed to a string.
     *
     * @param axis String identifier for axis: {"x"|"y"}
     */
    public void showMeasurementDialog(String axis) {
        AlertDialog.Builder mBuilder = new RoundCornerAlertDialogBuilder(this);
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.ruler_set_measurement_dialog, null);
        final EditText editText = (EditText) layout.findViewById(R.id.measurement_dialog_value);
        final TextView textUnits = (TextView) layout.findViewById(R.id.measurement_dialog_units);
        // The first two characters name the unit: "in-frac" and "in" both show "in", and "cm" and
        // "mm" show as they are. This requires units to be at least two characters long.
        textUnits.setText(units.substring(0, 2));
        // Two decimals for cm and inches, e.g. 3.14159 shows as "3.14". Millimetres use one, e.g.
        // 25.46 shows as "25.5". The same patterns are used when saving, so stored values match
        // what the dialog shows.
        DecimalFormat df = new DecimalFormat("###0.00");
        if (units.equals("mm")) {
            df = new DecimalFormat("###0.0");
        }

        mBuilder.
                setView(layout).
                setTitle(R.string.set_measurement_dialog_title).
                setNegativeButton(R.string.set_measurement_dialog_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        if (axis == "x") {
            editText.setText(df.format(getActiveRulerView().getMeasuredLengthX()));

            mBuilder.setPositiveButton(R.string.set_measurement_dialog_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    // Set the measured length to the new value entered in the dialog field.
                    Dialog mDialog = (Dialog) dialog;
                    String dialogText = ((EditText) mDialog.findViewById(R.id.measurement_dialog_value)).getText().toString();
                    // DecimalFormat uses the default locale and may write ',' as the decimal
                    // separator, but Float.parseFloat accepts only '.'. For example, "12,50"
                    // becomes "12.50" before parsing.
                    dialogText = dialogText.replace(',', '.');
                    // Empty text leaves the length unchanged. Unparseable text is logged and
                    // ignored, and the dialog closes without changing the ruler.
                    if (!dialogText.isEmpty()) {
                        try {
                            float x = Float.parseFloat(dialogText);
                            getActiveRulerView().setMeasuredLengthX(x);
                            dialog.dismiss();
                        } catch (NumberFormatException e) {
                            Logger.log("RulerLib_MainActivity", "Parse error, ignore");
                            dialog.dismiss();
                        }
                    }
                }
            });
        } else if (axis == "y") {
            editText.setText(df.format(getActiveRulerView().getMeasuredLengthY()));

            mBuilder.setPositiveButton(R.string.set_measurement_dialog_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                    // Set the measured length to the new value entered in the dialog field.
                    Dialog mDialog = (Dialog) dialog;
                    String dialogText = ((EditText) mDialog.findViewById(R.id.measurement_dialog_value)).getText().toString();
                    dialogText = dialogText.replace(',', '.');
                    if (!dialogText.isEmpty()) {
                        try {
                            float y = Float.parseFloat(dialogText);
                            getActiveRulerView().setMeasuredLengthY(y);
                            dialog.dismiss();
                        } catch (NumberFormatException e) {
                            Logger.log("RulerLib_MainActivity", "Parse error, ignore");
                            dialog.dismiss();
                        }
                    }
                }
            });
        }

        mBuilder.show();
    }

    /**
     * Returns the default density for the device, read from the bundled density table.
     * If the device is not listed, then the display's xdpi value is returned.
     *
     * @return The default density for the device in PPI
     */
    public float readDefaultDensity() {

        try {
            DensityParser mDensityParser = new DensityParser();
            // The raw table is parsed again on every call. A parse failure is only logged, and the
            // lookup below then runs on whatever table is held.
            densityTable = mDensityParser.parse(getResources().openRawResource(R.raw.ruler_default_density));
        } catch (Exception e) {
            Logger.log(logTag, "Parser exception: " + e.toString());
            Logger.logException(e);
        }

        Logger.log(logTag, "Read densities: " + densityTable.toString());
        Logger.log(logTag, Build.DEVICE + " " + Build.BRAND + " " + Build.ID + " " +
                Build.MANUFACTURER + " " + Build.PRODUCT + " " + Build.SERIAL);

        // Set the default density
        float defaultDensity;

        // Use the listed density for the device if it is in the table.
        if (densityTable.containsKey(Build.DEVICE)) {
            // Table entries are Integer pixels-per-inch keyed by Build.DEVICE and are widened to
            // float here.
            defaultDensity = (float) densityTable.get(Build.DEVICE);
            Logger.log(logTag, "Setting default density from device list: " + Build.DEVICE + " " + defaultDensity + " PPI");
        } else {
            // xdpi is the display's reported physical pixels per inch along the X axis.
            defaultDensity = getResources().getDisplayMetrics().xdpi;
            Logger.log(logTag, "Setting default density from device specs: " + Build.DEVICE + " " + defaultDensity + " PPI");
        }

        return defaultDensity;
    }

    /**
     * Helper method used during both onResume and onSharedPrefListener to set the density.
     */
    public void applyDensityPreference() {

        // Set the default density
        float defaultDensity = 0;

        float densityPreference = prefs.
                getFloat(getString(R.string.ruler_prefs_density), defaultDensity);

        // A stored density of 0, or no stored value, means no calibration has been saved. The
        // density then comes from the device table or from the display's xdpi.
        if (densityPreference == 0) {
            // Detect the default density to use.
            defaultDensity = readDefaultDensity();
        } else {
            defaultDensity = densityPreference;
        }

        RulerView mRulerView = (RulerView) findViewById(R.id.main_rulerview);
        RulerView mRulerViewBrightnessLow = (RulerView) findViewById(R.id.main_rulerview_brightness_low);
        mRulerView.setDensityPreference(defaultDensity);
        mRulerViewBrightnessLow.setDensityPreference(defaultDensity);
    }

    /**
     * Helper method used during both onResume and onSharedPrefListener to set the units.
     */
    public void applyUnitsPreference() {

        String locale = Locale.getDefault().getCountry();

        // Set the default units depending on the user's locale.
        String defaultUnits = "cm";

        // Only the US, Canada and the UK default to fractional inches. Every other country code,
        // including an empty one, keeps "cm". A break is not needed because the only group is
        // last.
        switch (locale) {
            case "US":
            case "CA":
            case "GB":
                defaultUnits = "in-frac";
        }

        // Update units if settings have been stored in SharedPreferences.
        String unitsPref = prefs.
                getString(getString(R.string.ruler_prefs_units), defaultUnits);
        // The units field mirrors the stored preference and drives the dialog and save formatting.
        // It stays "in" only until the first onResume.
        units = unitsPref;

        // Update the menu item for subdivisions with the correct enabled state based on the measurement units.
        if (units.equals("cm") || units.equals("mm")) {
            if (optionsMenu != null) {
                optionsMenu.findItem(R.id.ruler_menu_subdivision_1_2).setEnabled(false);
                optionsMenu.findItem(R.id.ruler_menu_subdivision_1_4).setEnabled(false);
                optionsMenu.findItem(R.id.ruler_menu_subdivision_1_8).setEnabled(false);
            }
        } else if (units.contains("in")) {
            if (optionsMenu != null) {
                optionsMenu.findItem(R.id.ruler_menu_subdivision_1_2).setEnabled(true);
                optionsMenu.findItem(R.id.ruler_menu_subdivision_1_4).setEnabled(true);
                optionsMenu.findItem(R.id.ruler_menu_subdivision_1_8).setEnabled(true);
            }
        }

        RulerView mRulerView = (RulerView) findViewById(R.id.main_rulerview);
        RulerView mRulerViewBrightnessLow = (RulerView) findViewById(R.id.main_rulerview_brightness_low);
        mRulerView.setUnits(unitsPref);
        mRulerViewBrightnessLow.setUnits(unitsPref);
    }

    /**
     * Helper method used during both onResume and onSharedPrefListener to set the appropriate brightness.
     */
    public void applyBrightnessPreference() {

        // Update brightness level if settings have been stored in SharedPreferences.
        brightness = prefs.
                getString(getString(R.string.ruler_prefs_brightness), brightness);

        // Show the low brightness ruler view if brightness is set to low,
        // keeping the guides in the same place.
        RulerView mRulerView = (RulerView) findViewById(R.id.main_rulerview);
        RulerView mRulerViewBrightnessLow = (RulerView) findViewById(R.id.main_rulerview_brightness_low);

        // Switch between bright and dim mode.
        if (brightness.equals("low")) {

            // The guides are copied from the view being hidden to the one being shown, so
            // switching brightness leaves them in place.
            float leftGuideX = mRulerView.getLeftGuideX();
            float topGuideY = mRulerView.getTopGuideY();
            mRulerView.setVisibility(View.GONE);

            mRulerViewBrightnessLow.setVisibility(View.VISIBLE);
            mRulerViewBrightnessLow.setLeftGuideX(leftGuideX);
            mRulerViewBrightnessLow.setTopGuideY(topGuideY);

            if (optionsMenu != null) {
                // Update the drawable for the brightness toggle in the actionbar.
                optionsMenu.findItem(R.id.ruler_action_brightness).setIcon
                        (getResources().getDrawable
                                (R.drawable.ruler_ic_brightness_high)
                        );
            }
        } else { // Brightness is set to high

            float leftGuideX = mRulerViewBrightnessLow.getLeftGuideX();
            float topGuideY = mRulerViewBrightnessLow.getTopGuideY();
            mRulerView.setVisibility(View.VISIBLE);
            mRulerViewBrightnessLow.setVisibility(View.GONE);
            mRulerView.setLeftGuideX(leftGuideX);
            mRulerView.setTopGuideY(topGuideY);

            if (optionsMenu != null) {
                // Update the drawable for the brightness toggle in the actionbar.
                optionsMenu.findItem(R.id.ruler_action_brightness).setIcon
                        (getResources().getDrawable
                                (R.drawable.ruler_ic_brightness_low)
                        );
            }
        }

        Logger.log("RulerLib_MainActivity", "Brightness set to " + brightness);
    }

    /**
     * Helper method used during both onResume and onSharedPrefListener to set the subdivision menu items.
     */
    public void applySubdivisionPreference() {

        Logger.log("RulerLib_MainActivity", "Fetching subdivision settings!");

        // Update subdivision settings if saved in SharedPreferences.
        subdivisionHalf = prefs.getString(getString(R.string.ruler_prefs_subdivisons_1_2), subdivisionHalf);
        subdivisionQuarter = prefs.getString(getString(R.string.ruler_prefs_subdivisons_1_4), subdivisionQuarter);
        subdivisionEighth = prefs.getString(getString(R.string.ruler_prefs_subdivisons_1_8), subdivisionEighth);

        // Update the subdivision menu if settings have been stored in SharedPreferences.
        if (optionsMenu != null) {

            MenuItem mSubR2 = optionsMenu.findItem(R.id.ruler_menu_subdivision_1_2);
            if (subdivisionHalf.equals("true")) {
                mSubR2.setChecked(true);
            } else {
                mSubR2.setChecked(false);
            }

        }

        RulerView mRulerView = (RulerView) findViewById(R.id.main_rulerview);
        RulerView mRulerViewBrightnessLow = (RulerView) findViewById(R.id.main_rulerview_brightness_low);
        // Subdivisions are passed as "true"/"false" strings to both views, so a brightness switch
        // shows the same marks.
        mRulerView.setSubdivisions(subdivisionHalf, subdivisionQuarter, subdivisionEighth);
        mRulerViewBrightnessLow.setSubdivisions(subdivisionHalf, subdivisionQuarter, subdivisionEighth);
    }

    /**
     * Returns the ruler view that is currently visible. This method helps with toggling brightness.
     *
     * @return The visible RulerView.
     */
    public RulerView getActiveRulerView() {
        // Check which ruler is active based on visibility.
        RulerView activeRuler = (RulerView) findViewById(R.id.main_rulerview);
        RulerView dimRuler = (RulerView) findViewById(R.id.main_rulerview_brightness_low);
        int visibility = activeRuler.getVisibility();
        // Any state other than VISIBLE means the dim ruler is the active one. After
        // applyBrightnessPreference, exactly one of the two views is VISIBLE.
        if (visibility != View.VISIBLE) {
            activeRuler = dimRuler;
        }
        return activeRuler;
    }

    /**
     * Handles the clear button and the save measurement button.
     *
     * @param v The clicked view.
     */
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        switch (viewId) {
            case R.id.clearBtn: {
                // Clear the database
                try {
                    SQLiteDatabase dbw = databaseHelper.getWritableDatabase();
                    dbw.delete("Measurements", null, null);
                    dbw.close();
                    // The list is re-queried so the drawer shows the emptied table.
                    onDone();
                } catch (Exception e) {
                    Logger.logException(e);
                }
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                break;
            }
            case R.id.main_save_measurement_button: {
                // Save the measured values to the database
                try {
                    SQLiteDatabase dbw = databaseHelper.getWritableDatabase();
                    Time now = new Time();
                    now.setToNow();
                    String nowString = now.format2445(); // RFC 2445 date and time
                    Logger.log(logTag, "Date: " + nowString);

                    // Values are stored as text in the default locale's number format, matching
                    // the dialog.
                    DecimalFormat df = new DecimalFormat("###0.00");
                    if (units.equals("mm"))
                        df = new DecimalFormat("###0.0");

                    String x = df.format(getActiveRulerView().getMeasuredLengthX());
                    String y = df.format(getActiveRulerView().getMeasuredLengthY());
                    String units = getActiveRulerView().getUnits();
                    // Both "in" and "in-frac" are stored as "in", so saved rows carry only cm, mm
                    // or in.
                    if (units.contains("in")) // store all inch variants as "in"
                        units = "in";
                    Logger.log(logTag, "Measurements: " + x + " " + y + " " + units);

                    ContentValues vals = new ContentValues();
                    vals.put("date", nowString);
                    vals.put("x", x);
                    vals.put("y", y);
                    vals.put("units", units);
                    long id = dbw.insert("Measurements", "null", vals);
                    // Keep only the 30 most recent records.
                    String sqlQueryKeep30LastOnly = "DELETE FROM Measurements " +
                            "WHERE _id NOT IN (SELECT _id FROM Measurements ORDER BY _id DESC LIMIT 30)";
                    Logger.log(logTag, "Sql query to keep only the 30 last records: " + sqlQueryKeep30LastOnly);
                    dbw.execSQL(sqlQueryKeep30LastOnly);
                    dbw.close();
                    onDone();
                    Logger.log(logTag, "Inserted new measurement with id: " + id);
                } catch (Exception e) {
                    Logger.logException(e);
                }

                drawerLayout.openDrawer(findViewById(R.id.left_drawer_container));
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                // The drawer is unlocked and the bar shown, bypassing any running animation, so
                // the saved list can be reached right away.
                showActionBar(true);
                break;
            }
        }
    }

    /*
     * Inner classes
     */

    /**
     * A modified ActionBarDrawerToggle that updates the action bar and enables user interaction with
     * the ruler when the drawer is closed.
     */
    class NavigationDrawerToggle extends ActionBarDrawerToggle {

        /**
         * Instantiates the custom ActionDrawerToggle to specify how it interacts with the drawer.
         *
         * @param mActivity    Activity that owns the drawer.
         * @param drawerLayout DrawerLayout object that contains the drawer.
         * @param toolbar      Toolbar used to render the drawer indicator
         * @param openDrawerContentDescRes Resource ID for a user-friendly description string for accessibility services.
         * @param closeDrawerContentDescRes  Resource ID for a user-friendly description string for accessibility services.
         */
        NavigationDrawerToggle(Activity mActivity, DrawerLayout drawerLayout, Toolbar toolbar, int openDrawerContentDescRes, int closeDrawerContentDescRes) {

            super(mActivity,
                    drawerLayout,
                    toolbar,
                    openDrawerContentDescRes,
                    closeDrawerContentDescRes);
        }

        /**
         * Called when the drawer is in a closed state so the action bar is updated to reflect this and the
         * drawer is locked in a closed drawer mode to enable ruler interaction.
         *
         * @param drawerView View object containing the drawer.
         */
        @Override
        public void onDrawerClosed(View drawerView) {
            super.onDrawerClosed(drawerView);

            getSupportActionBar().setTitle(R.string.ruler_app_name);

            // Closing the drawer also hides the bar and locks the drawer, so taps reach the ruler
            // again.
            hideActionBar();

            // Lock the drawer closed.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

            // Rebuild the options menu.
            supportInvalidateOptionsMenu();
        }

        /**
         * Called when the drawer is in an open state so the action bar is updated to reflect this.
         *
         * @param drawerView View object containing the drawer.
         */
        @Override
        public void onDrawerOpened(View drawerView) {
            super.onDrawerOpened(drawerView);

            getSupportActionBar().setTitle(R.string.navigation_drawer_open_title);

            // Rebuild the options menu.
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Single taps on the X or Y handle open the exact-length dialog. Other qualifying taps toggle
     * the action bar and the drawer lock.
     */
    class TapGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {

            // Show or hide the action bar if touching the non-drawer portion of the layout after a single tap.
            ActionBar mBar = getSupportActionBar();
            if (getActiveRulerView().getXHandleRect().contains((int) e.getX(), (int) e.getY())) {
                Logger.log("RulerLib_MainActivity", "Hit X handle, show dialog!");
                showMeasurementDialog("x");
            } else if (getActiveRulerView().getYHandleRect().contains((int) e.getX(), (int) e.getY())) {
                Logger.log("RulerLib_MainActivity", "Hit Y handle, show dialog!");
                showMeasurementDialog("y");
            } else {

                // Make a rectangle for the button hit-detect (used to ignore the tap-to-hide behavior
                // when the save measurement button is tapped).
                Rect mR = new Rect();
                View mV = findViewById(R.id.main_save_measurement_button);
                mV.getHitRect(mR);
                // The save button's hit rect is widened unevenly, in raw pixels, so taps near the
                // button don't toggle the bar. For example, (500,800)-(600,900) becomes
                // (490,790)-(620,930).
                mR.set(mR.left - 10, mR.top - 10, mR.right + 20, mR.bottom + 30);
                Rect mRleft = new Rect();
                View mVleft = drawerList;
                mVleft.getHitRect(mRleft);
                Logger.log(logTag, "Drawer rect = " + mRleft.toString() + " " + mR.toString() + " " + mR.contains((int) e.getX(), (int) e.getY()) + e.getX() + " " + e.getY());

                // A tap toggles the bar only if it falls below the bar's height and outside the
                // widened save button rect. Content is laid out behind the system bars, so taps in
                // the top strip are excluded.
                if (!(e.getY() <= mBar.getHeight()) &&
                        !mR.contains((int) e.getX(), (int) e.getY()) &&
                        !drawerLayout.isDrawerOpen(findViewById(R.id.left_drawer_container))) {

                    Logger.log("RulerLib_MainActivity", "Hiding or showing action bar because of tap!");

                    // Stop any active requests to display or hide the actionbar
                    if (autoHideRunnable != null) {
                        drawerLayout.removeCallbacks(autoHideRunnable);
                    }

                    // Hide or show depending on the current state of the action bar.
                    if (mBar.isShowing()) {
                        hideActionBar();

                        // Lock the drawer closed while the action bar is hidden.
                        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    } else {
                        showActionBarIfIdle();

                        // Unlock the drawer when the action bar is shown.
                        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    }

                }
            }

            // Returning false leaves the event unconsumed. The confirmed tap arrives after the
            // touch sequence has already been dispatched normally, so the ruler still receives its
            // own touches.
            return false;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning false from onDown means the detector reports down events as unhandled.
            // dispatchTouchEvent then keeps passing them on to the views.
            return false;
        }
    }

    /**
     * Runnable that shows or hides the action bar after a press of the menu key.
     */
    class ActionBarAutoHide implements Runnable {

        /**
         * This value is set by onKeyDown before each post.
         */
        boolean hideRequested = false;

        public void setHideRequested(boolean b) {
            hideRequested = b;
        }

        @Override
        public void run() {
            // hideRequested is true when the bar was hidden at the menu key press, so this branch
            // shows the bar and unlocks the drawer. When false, the bar was showing, so it is
            // hidden and the drawer is locked closed.
            if (hideRequested) {
                showActionBarIfIdle();
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            } else {
                hideActionBar();
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
        }
    }

    class ShowActionBarEndAction implements Runnable {

        @Override
        public void run() {
            // Clearing the flag lets taps and the menu key toggle the bar again.
            actionBarAnimating = false;
        }
    }

    class HideActionBarEndAction implements Runnable {

        @Override
        public void run() {

            // hide() runs only after the slide-out, so the bar stays visible while it animates.
            getSupportActionBar().hide();

            actionBarAnimating = false;
        }
    }

    class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * This method serves as a single place to detect and intercept shared preference changes.
         *
         * @param sharedPreferences The SharedPreferences instance that contained the changed preference.
         * @param key               The key for the shared preference value that is changed.
         */
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

            // Modify the callback depending on the key.
            if (key.equals(getString(R.string.ruler_prefs_density))) {
                applyDensityPreference();
            } else if (key.equals(getString(R.string.ruler_prefs_units))) {
                applyUnitsPreference();
            } else if (key.equals(getString(R.string.ruler_prefs_brightness))) {
                applyBrightnessPreference();
            } else if (key.equals(getString(R.string.ruler_prefs_subdivisons_1_2)) ||
                    key.equals(getString(R.string.ruler_prefs_subdivisons_1_4)) ||
                    key.equals(getString(R.string.ruler_prefs_subdivisons_1_8))) {

                applySubdivisionPreference();
            }
        }
    }
}
