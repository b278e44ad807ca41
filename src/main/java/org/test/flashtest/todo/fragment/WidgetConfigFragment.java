/*
 * Lets the user choose which of sixteen to-do home-screen widget sizes are offered, by enabling or
 * disabling each widget provider component. On the first onActivityCreated, one checkbox row is
 * built per provider. Each row starts checked from the component's current enabled state and
 * records how many of its widgets are already placed. Unchecking a row that has placed widgets
 * shows a warning that only informs. Save compares every row with its starting state; if anything
 * differs, it asks for confirmation, applies the new states through the package manager and
 * finishes the hosting activity, while cancel just finishes it.
 */
package org.test.flashtest.todo.fragment;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.todo.ToDoWidget1x1;
import org.test.flashtest.todo.ToDoWidget1x2;
import org.test.flashtest.todo.ToDoWidget1x3;
import org.test.flashtest.todo.ToDoWidget1x4;
import org.test.flashtest.todo.ToDoWidget2x1;
import org.test.flashtest.todo.ToDoWidget2x2;
import org.test.flashtest.todo.ToDoWidget2x3;
import org.test.flashtest.todo.ToDoWidget2x4;
import org.test.flashtest.todo.ToDoWidget3x1;
import org.test.flashtest.todo.ToDoWidget3x2;
import org.test.flashtest.todo.ToDoWidget3x3;
import org.test.flashtest.todo.ToDoWidget3x4;
import org.test.flashtest.todo.ToDoWidget4x1;
import org.test.flashtest.todo.ToDoWidget4x2;
import org.test.flashtest.todo.ToDoWidget4x3;
import org.test.flashtest.todo.ToDoWidget4x4;
import org.test.flashtest.util.ThemeUtils;

@SuppressWarnings("deprecation")
public class WidgetConfigFragment extends Fragment implements View.OnClickListener {

    /**
     * Static counter shared by every instance of this fragment; each checkbox and the save button
     * take the next value as their view id, so onClick can tell them apart. It is only ever
     * incremented, so ids stay distinct across instances in the same process.
     */
    private static int nextId = 0;
    /**
     * Assigned at the start of setupViews; isWidgetInstalled and setProviderEnabled both read it,
     * so no row may be built before it is set.
     */
    private PackageManager pack_man;
    private Button btn_save;
    private Button btn_cancel;
    private View rootView;
    /**
     * Guards setupViews so rows and listeners are added only on the first onActivityCreated of
     * this instance; running it twice would append every checkbox to the layout again.
     */
    private AtomicBoolean initialized = new AtomicBoolean(false);

    private int position;

    /**
     * The position goes into the arguments bundle rather than a field, so it is still there when
     * the framework re-creates the fragment through its no-argument constructor.
     */
    public static WidgetConfigFragment createInstance(int position) {
        WidgetConfigFragment fragment = new WidgetConfigFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        position = getArguments().getInt("position");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept in rootView because the rows are built later, in
        // onActivityCreated, when getActivity() is available for the package manager and the
        // checkbox contexts.
        rootView = inflater.inflate(R.layout.todo_sizes_configuration, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!initialized.get()) {
            initialized.set(true);
            setupViews(rootView);
        }
    }

    private void setupViews(View v) {
        pack_man = getActivity().getPackageManager();

        // Rows are appended to this container in the order of the calls below, grouped by the
        // first dimension and then by the second.
        LinearLayout layout = (LinearLayout) v.findViewById(R.id.widgetListLayout);

        addWidgetRow(layout, ToDoWidget1x1.class, R.string.todo_app_name_1x1);
        addWidgetRow(layout, ToDoWidget1x2.class, R.string.todo_app_name_1x2);
        addWidgetRow(layout, ToDoWidget1x3.class, R.string.todo_app_name_1x3);
        addWidgetRow(layout, ToDoWidget1x4.class, R.string.todo_app_name_1x4);

        addWidgetRow(layout, ToDoWidget2x1.class, R.string.todo_app_name_2x1);
        addWidgetRow(layout, ToDoWidget2x2.class, R.string.todo_app_name_2x2);
        addWidgetRow(layout, ToDoWidget2x3.class, R.string.todo_app_name_2x3);
        addWidgetRow(layout, ToDoWidget2x4.class, R.string.todo_app_name_2x4);

        addWidgetRow(layout, ToDoWidget3x1.class, R.string.todo_app_name_3x1);
        addWidgetRow(layout, ToDoWidget3x2.class, R.string.todo_app_name_3x2);
        addWidgetRow(layout, ToDoWidget3x3.class, R.string.todo_app_name_3x3);
        addWidgetRow(layout, ToDoWidget3x4.class, R.string.todo_app_name_3x4);

        addWidgetRow(layout, ToDoWidget4x1.class, R.string.todo_app_name_4x1);
        addWidgetRow(layout, ToDoWidget4x2.class, R.string.todo_app_name_4x2);
        addWidgetRow(layout, ToDoWidget4x3.class, R.string.todo_app_name_4x3);
        addWidgetRow(layout, ToDoWidget4x4.class, R.string.todo_app_name_4x4);

        btn_save = (Button) v.findViewById(R.id.config_save_button);
        btn_save.setOnClickListener(this);
        // The save button's id is replaced after the sixteen rows have taken theirs, so it never
        // equals a checkbox id; on the first setup in a process the checkboxes get 1 to 16 and
        // save gets 17.
        btn_save.setId(++nextId);

        btn_cancel = (Button) v.findViewById(R.id.config_cancel_button);
        // Cancel leaves every component state untouched and only closes the activity.
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                getActivity().finish();
            }
        });
    }

    /**
     * One entry per addWidgetRow call, in layout order; onClick walks this list both to detect
     * changes and to find the checkbox that was clicked.
     */
    private ArrayList<ProviderRow> rows = new ArrayList<ProviderRow>();

    private void addWidgetRow(LinearLayout layout, Class<? extends AppWidgetProvider> provider_class, int resId) {
        ProviderRow r = new ProviderRow(provider_class, this, resId);

        layout.addView(r.checkBox);

        rows.add(r);
    }

    /**
     * Holds one provider's component, label and checkbox, plus its enabled state and placed-widget
     * count; both of those are read once at construction and not refreshed while the screen is
     * open.
     */
    class ProviderRow {
        ComponentName cn;
        String label;
        AppCompatCheckBox checkBox;
        boolean originallyChecked;
        Class<? extends AppWidgetProvider> provider_class;
        int widgetCount = 0;

        public ProviderRow(Class<? extends AppWidgetProvider> cls, WidgetConfigFragment owner, int res_id) {
            provider_class = cls;
            cn = new ComponentName(getActivity().getApplicationContext(), provider_class);
            label = owner.getResources().getString(res_id);
            // label and originallyChecked must be set before bindCheckBox, which uses them for the
            // checkbox text and its initial state.
            originallyChecked = owner.isWidgetInstalled(cn);
            widgetCount = owner.countWidgetIds(cn);
            bindCheckBox(owner, res_id);
        }

        private void bindCheckBox(WidgetConfigFragment owner, int res_id) {
            checkBox = new AppCompatCheckBox(owner.getActivity());
            checkBox.setText(label);
            // The fragment itself handles the click and matches this checkbox by the id assigned
            // on the next line.
            checkBox.setOnClickListener(owner);
            checkBox.setId(++nextId);
            checkBox.setChecked(originallyChecked);
        }
    }

    /**
     * A component left at its manifest default counts as installed when any installed provider's
     * string form contains its class name. An explicit setting decides directly: ENABLED gives
     * true, and DISABLED or any other state gives false.
     */
    public boolean isWidgetInstalled(ComponentName cn) {
        Context ctx = getActivity().getApplicationContext();
        AppWidgetManager wman = AppWidgetManager.getInstance(ctx);
        List<AppWidgetProviderInfo> provs = wman.getInstalledProviders();

        int state = pack_man.getComponentEnabledSetting(cn);

        if (state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
            for(AppWidgetProviderInfo p: provs) {
                String a = p.toString();
                String b = cn.getClassName();
                if (a.contains(b))
                    return true;
            }
            return false;
        }
        return PackageManager.COMPONENT_ENABLED_STATE_ENABLED == state;
    }

    /**
     * Number of widget instances of this provider currently placed; for example, two copies on the
     * home screen give 2, which drives the warning shown before unchecking.
     */
    public int countWidgetIds(ComponentName cn) {
        Context ctx = getActivity().getApplicationContext();
        AppWidgetManager wman = AppWidgetManager.getInstance(ctx);

        int[] ret = wman.getAppWidgetIds(cn);

        return ret.length;
    }

    @Override
    public void onClick(View v) {
        // The save button is matched first by id; any other id is looked up among the row
        // checkboxes.
        if (v.getId() == btn_save.getId()) {

            boolean hasChanges = false;
            // The loop does not stop early; hasChanges turns true as soon as any row differs from
            // its starting state and then stays true.
            for(ProviderRow r: rows) {
                hasChanges = (r.originallyChecked != r.checkBox.isChecked()) ? true : hasChanges;
            }

            if (hasChanges) {
                AlertDialog.Builder dlg_alert  = new RoundCornerAlertDialogBuilder(getActivity());
                dlg_alert.setTitle(getResources().getString(android.R.string.dialog_alert_title));
                dlg_alert.setMessage(getResources().getString(R.string.todo_config_save_warning_message));
                dlg_alert.setPositiveButton(getResources().getString(android.R.string.ok),new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Nothing is applied if the activity is already finishing, for
                                // example because it was closed while the dialog was showing.
                                if (getActivity().isFinishing()) {
                                    return;
                                }

                                for (ProviderRow r : rows) {
                                    // Only rows whose state changed get a new setting, so
                                    // untouched providers keep their manifest default instead of
                                    // being pinned to an explicit state.
                                    if (r.originallyChecked != r.checkBox.isChecked()) {
                                        int flag = r.checkBox.isChecked() ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
                                        setProviderEnabled(r.cn, flag);
                                    }
                                }

                                getActivity().finish();
                            }
                        });

                if (ThemeUtils.isLightTheme(getActivity())) {
                    dlg_alert.setIcon(DialogHelper.getAlertIcon(2));
                } else {
                    dlg_alert.setIcon(DialogHelper.getAlertIcon(0));
                }
                dlg_alert.show();
            } else {
                // Nothing changed, so the activity closes without asking.
                getActivity().finish();
            }
        } else {
            // Every row is compared with the clicked id; the ids are distinct, so at most one row
            // matches.
            for (ProviderRow r : rows) {
                if (v.getId() == r.checkBox.getId()) {
                    // Only unchecking a row that has placed widgets produces a warning, and the
                    // checkbox stays unchecked because the dialog only informs. Checking a row
                    // never shows a dialog.
                    if (r.widgetCount > 0 && !r.checkBox.isChecked()) {
                        AlertDialog.Builder dlg_alert  = new RoundCornerAlertDialogBuilder(getActivity());
                        dlg_alert.setTitle(getResources().getString(R.string.todo_config_disable_warning_title));

                        int res_id = R.string.todo_config_disable_warning_message_single;

                        // For example, a widgetCount of 3 selects the plural text and the [num]
                        // marker becomes "3"; a count of 1 keeps the singular text.
                        if (r.widgetCount > 1) {
                            res_id = R.string.todo_config_disable_warning_message_plural;
                        }

                        dlg_alert.setMessage(getResources().getString(res_id).replace("[num]", "" + r.widgetCount));
                        dlg_alert.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        int drawableIndex = 0;

                        if (ThemeUtils.isLightTheme(getActivity())) {
                            drawableIndex = 2;
                        }

                        dlg_alert.setIcon(DialogHelper.getAlertIcon(drawableIndex));

                        dlg_alert.show();
                    }
                }
            }
        }
    }

    public void setProviderEnabled(ComponentName cn, int enabledFlag) {
        // DONT_KILL_APP keeps the package manager from killing the app's process when the
        // component state changes.
        pack_man.setComponentEnabledSetting(cn, enabledFlag, PackageManager.DONT_KILL_APP);
    }
}
