/*
 * Builds the ordered list of tools ("accessories") offered to the user by merging a fixed
 * catalogue of tools that are available on this device with an order and visibility saved in
 * preferences as JSON. buildDefaultAccessories fills an id-keyed map and an id list in catalogue
 * order. loadAccessoriesFromPref walks the saved JSON order, keeps only ids found in the map, and
 * then appends every catalogue id the saved order lacks. startLoading runs that work in a
 * CommonTask, turns each selected item into an ActionItem with its icon, and passes the list to
 * the callback. The activity is held weakly, and each stage stops early if it is gone or
 * finishing.
 */
package org.test.flashtest;

import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;
import android.util.SparseArray;

import com.renvanix.TransportMainActivity;

import filecompare.app.FolderCompareWrapperAct;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import dranoto.activity.GifChooserActivity;

import org.dalvero.zipperplus.photocalendar.PhotoAlbumTabActivity;
import org.dalvero.zippertools.R;
import org.json.JSONArray;
import org.json.JSONObject;
import org.test.flashtest.browser.smb.SmbSelectAccountAct;
import org.test.flashtest.calc.CalcMain;
import org.test.flashtest.compass.CompassActivity;
import org.test.flashtest.convertimgformat.ConvertImgFormatActivity;
import org.test.flashtest.datecalculator.DateCalcMainActivity;
import org.test.flashtest.fingerpainter.FingerPaintListActivity;
import org.test.flashtest.level.LevelActivity;
import org.test.flashtest.minecraft.MineCraftUtilMainActivity;
import org.test.flashtest.netscan.NetScanActivity;
import org.test.flashtest.pref.PreferenceStore;
import org.test.flashtest.quickshortcut.PermissionMgrShortCutAct;
import org.test.flashtest.resizeimg.ImagePreViewActivity;
import org.test.flashtest.sdcardcleaner.SDCardOptimizerAct;
import org.test.flashtest.sdcardcleaner.callback.ResultCallback;
import org.test.flashtest.shortcutmake.CreateShortCutActivity;
import org.test.flashtest.stopwatch.UltimateStopwatchActivity;
import org.test.flashtest.todo.activities.ToDoWidgetConfigTab2;
import org.test.flashtest.tutorial.ActionItem;
import org.test.flashtest.unitconverter.ConverterMainActivity;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.Logger;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.viewer.colorpicker.PhotoColorPickerActivity;
import org.test.flashtest.viewer.comic.ComicViewerFastActivity;
import org.test.flashtest.viewer.text.LongText.ActText;
import org.test.flashtest.widgetmemo.MemoWidgetMainAct;

import tools.AccessoryItem;
import tools.protractor.ProtactorActivity;
import tools.ruler.RulerMainActivity;

/**
 * load accessories
 */
public class AccessoryLoader {

    /**
     * Task from the most recent startLoading call; isLoading reads it, and each new call replaces
     * it.
     */
    private LoadTask loadTask;
    /**
     * Receives the selected items when the task finishes, unless the task was cancelled first.
     */
    private ResultCallback<List<ActionItem>> callback;

    /**
     * Weak so the loader does not keep the activity alive; every use calls get() again because the
     * referent may be cleared at any time.
     */
    private WeakReference<Activity> activityRef;

    public AccessoryLoader(Activity act) {
        this.activityRef = new WeakReference<Activity>(act);
    }

    /**
     * Uses the default preference key. Items are appended to the caller's list, which is not
     * cleared first.
     */
    public void loadAccessories(ArrayList<AccessoryItem> list) {
        loadAccessoriesFromPref(list, "pref_accessory_orders");
    }

    /**
     * Appends to list the items in their saved order, followed by any available items the saved
     * order does not mention; on any failure the list keeps whatever was added so far.
     */
    public void loadAccessoriesFromPref(ArrayList<AccessoryItem> list, String pref) {
        // Maps each accessory id available on this device to its item.
        SparseArray<AccessoryItem> hash = new SparseArray<>();
        // The same ids in catalogue order, used below to append accessories the saved order does
        // not name.
        ArrayList<Integer> lastTail = new ArrayList<>();

        try {
            // Nothing is loaded once the activity is gone or finishing, because the catalogue
            // needs it for package checks and strings.
            if (activityRef.get() == null || activityRef.get().isFinishing()) {
                return;
            }

            buildDefaultAccessories(activityRef.get(), hash, lastTail);

            // Empty when no order has ever been saved under this key.
            String json = PreferenceStore.getString2(activityRef.get(), pref, "");

            if (TextUtils.isEmpty(json)) {
                // Two built-in default orders. The map holds id 39 only when its package is
                // installed, so the first variant leads with 39 and the second omits it; both mark
                // ids 14, 27 and 37 as not visible.
                if (hash.indexOfKey(39) >= 0) {
                    json = "{\"list\":[{\"visible\":true,\"id\":39},{\"visible\":true,\"id\":11},{\"visible\":true,\"id\":15},{\"visible\":true,\"id\":42},{\"visible\":true,\"id\":17},{\"visible\":true,\"id\":20},{\"visible\":true,\"id\":18},{\"visible\":true,\"id\":38},{\"visible\":true,\"id\":19},{\"visible\":true,\"id\":26},{\"visible\":true,\"id\":24},{\"visible\":true,\"id\":16},{\"visible\":false,\"id\":14},{\"visible\":true,\"id\":21},{\"visible\":true,\"id\":22},{\"visible\":true,\"id\":30},{\"visible\":true,\"id\":23},{\"visible\":false,\"id\":27},{\"visible\":true,\"id\":33},{\"visible\":true,\"id\":34},{\"visible\":true,\"id\":35},{\"visible\":false,\"id\":37},{\"visible\":true,\"id\":36}, {\"visible\":true,\"id\":12}]}";
                } else {
                    json = "{\"list\":[{\"visible\":true,\"id\":11},{\"visible\":true,\"id\":15},{\"visible\":true,\"id\":42},{\"visible\":true,\"id\":17},{\"visible\":true,\"id\":20},{\"visible\":true,\"id\":18},{\"visible\":true,\"id\":38},{\"visible\":true,\"id\":19},{\"visible\":true,\"id\":26},{\"visible\":true,\"id\":24},{\"visible\":true,\"id\":16},{\"visible\":false,\"id\":14},{\"visible\":true,\"id\":21},{\"visible\":true,\"id\":22},{\"visible\":true,\"id\":30},{\"visible\":true,\"id\":23},{\"visible\":false,\"id\":27},{\"visible\":true,\"id\":33},{\"visible\":true,\"id\":34},{\"visible\":true,\"id\":35},{\"visible\":false,\"id\":37},{\"visible\":true,\"id\":36},{\"visible\":true,\"id\":12}]}";
                }
            }

            // A malformed string is logged here and parsing stops, and so is JSON without a "list"
            // array, since optJSONArray then returns null and length() throws. Items already added
            // stay, and the loop below still appends the rest.
            if (StringUtils.isNotEmpty(json)) {
                try {
                    JSONObject jSubObj = new JSONObject(json);
                    JSONArray jarray = jSubObj.optJSONArray("list");
                    for (int k = 0; k < jarray.length(); k++) {
                        JSONObject jobj = jarray.getJSONObject(k);
                        // Ids absent from the map are skipped, such as 42 on x86 devices or
                        // unknown ids. A repeated id adds the same item object twice. Each kept
                        // item is updated from its saved entry by applyJson before it is added.
                        AccessoryItem item = hash.get(jobj.optInt("id"));
                        if (item != null) {
                            item.applyJson(jobj);
                            list.add(item);
                        }
                    }
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }

            // append accessories missing from the saved order
            for (int i = 0; i < lastTail.size(); i++) {
                boolean found = false;
                // Never null, because every id in lastTail was put into the map during the same
                // build.
                AccessoryItem ai = hash.get(lastTail.get(i));
                for (AccessoryItem item : list) {
                    if (ai.id == item.id) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    list.add(ai);
                }
            }

        } catch (Exception e) {
            // Logs the failure; the caller's list keeps whatever was added before it.
            Logger.logException(e);
        }
    }

    /**
     * Fills the map with the available accessories and records their ids in order.
     */
    private void buildDefaultAccessories(Activity act, SparseArray<AccessoryItem> hash, ArrayList<Integer> lastTail) {
        // Each entry below pairs a map put with a lastTail add, so the list mirrors the map's keys
        // in catalogue order. Ids 18, 19, 16, 14 and 27 all point at the same StartPageActivity
        // class name.
        hash.clear();
        // Read once; it gates the image format converter below.
        boolean isX86 = FileIntentHelper.isX86Device();

        // minecraft
        if (FileIntentHelper.isPackageInstalledWith("com.mojang.minecraftpe", act.getPackageManager())) {
            hash.put(39, new AccessoryItem(39, true, R.drawable.ic_minecraft_logo_96, act.getString(R.string.minecraft_util), MineCraftUtilMainActivity.class.getName()));
            lastTail.add(39);
        }

        // calendar
        hash.put(11, new AccessoryItem(11, true, R.drawable.ic_calendar_96, act.getString(R.string.fun_photo_calendar), PhotoAlbumTabActivity.class.getName()));
        lastTail.add(11);

        // image resize
        hash.put(15, new AccessoryItem(15, true, R.drawable.ic_resize_96, act.getString(R.string.fun_image_resize), ImagePreViewActivity.class.getName()));
        lastTail.add(15);

        // image format convert
        if (!isX86 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            hash.put(42, new AccessoryItem(42, true, R.drawable.ic_image_resize_96, act.getString(R.string.img_format_convert), ConvertImgFormatActivity.class.getName()));
            lastTail.add(42);
        }

        // comic book
        hash.put(17, new AccessoryItem(17, true, R.drawable.ic_comic_96, act.getString(R.string.fun_comic_viewer), ComicViewerFastActivity.class.getName()));
        lastTail.add(17);

        // text viewer
        hash.put(20, new AccessoryItem(20, true, R.drawable.ic_book_96, act.getString(R.string.text_viewer), ActText.class.getName()));
        lastTail.add(20);

        // media scanner
        hash.put(18, new AccessoryItem(18, true, R.drawable.ic_inspect_puzzle_96, act.getString(R.string.fun_media_scanner), StartPageActivity.class.getName()));
        lastTail.add(18);

        // sdcard optimizer
        hash.put(38, new AccessoryItem(38, true, R.drawable.ic_micro_sd_96, act.getString(R.string.sdopt_sdcard_optimizer), SDCardOptimizerAct.class.getName()));
        lastTail.add(38);

        // wipe cache
        hash.put(19, new AccessoryItem(19, true, R.drawable.ic_broom_96, act.getString(R.string.menu_item_clearcache), StartPageActivity.class.getName()));
        lastTail.add(19);

        // lan network
        hash.put(26, new AccessoryItem(26, true, R.drawable.ic_windows_96, act.getString(R.string.menu_item_lan_network), SmbSelectAccountAct.class.getName()));
        lastTail.add(26);

        // paint
        hash.put(24, new AccessoryItem(24, true, R.drawable.ic_paint_palette_96, act.getString(R.string.finger_painter), FingerPaintListActivity.class.getName()));
        lastTail.add(24);

        // text editor        
        hash.put(16, new AccessoryItem(16, true, R.drawable.ic_pencil_96, act.getString(R.string.fun_text_editor), StartPageActivity.class.getName()));
        lastTail.add(16);

        // photo map
        hash.put(14, new AccessoryItem(14, true, R.drawable.ic_map_96, act.getString(R.string.fun_photo_map), StartPageActivity.class.getName()));
        lastTail.add(14);

        // file transport
        hash.put(21, new AccessoryItem(21, true, R.drawable.ic_data_transfer_96, act.getString(R.string.menu_item_file_share), TransportMainActivity.class.getName()));
        lastTail.add(21);

        // folder compare
        hash.put(22, new AccessoryItem(22, true, R.drawable.ic_scale_96, act.getString(R.string.menu_item_folder_compare), FolderCompareWrapperAct.class.getName()));
        lastTail.add(22);

        // calculator
        hash.put(30, new AccessoryItem(30, true, R.drawable.ic_calculator_96, act.getString(R.string.calc_app_name), CalcMain.class.getName()));
        lastTail.add(30);

        // color picker
        hash.put(23, new AccessoryItem(23, true, R.drawable.ic_color_dropper_96, act.getString(R.string.title_activity_color_picker), PhotoColorPickerActivity.class.getName()));
        lastTail.add(23);

        // paid app list
        hash.put(27, new AccessoryItem(27, true, R.drawable.ic_dollar_96, act.getString(R.string.fun_paid_app_list), StartPageActivity.class.getName()));
        lastTail.add(27);

        // create shortcut
        hash.put(33, new AccessoryItem(33, true, R.drawable.ic_link_96, act.getString(R.string.create_cut_appname), CreateShortCutActivity.class.getName()));
        lastTail.add(33);

        // compass
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            hash.put(34, new AccessoryItem(34, true, R.drawable.ic_compass_96, act.getString(R.string.compass_label), CompassActivity.class.getName()));
            lastTail.add(34);
        }

        // level
        hash.put(35, new AccessoryItem(35, true, R.drawable.ic_level_96, act.getString(R.string.bubble_level), LevelActivity.class.getName()));
        lastTail.add(35);

        // Unit converter
        hash.put(36, new AccessoryItem(36, true, R.drawable.ic_replace_96, act.getString(R.string.converter_unit_converter), ConverterMainActivity.class.getName()));
        lastTail.add(36);

        // Ip scanner
        hash.put(37, new AccessoryItem(37, true, R.drawable.ic_router_96, act.getString(R.string.ipscan_ip_scan), NetScanActivity.class.getName()));
        lastTail.add(37);

        // permission manager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            hash.put(28, new AccessoryItem(28, true, R.drawable.ic_protect_96, act.getString(R.string.fun_permission_mgr), PermissionMgrShortCutAct.class.getName()));
            lastTail.add(28);
        }

        // memo
        hash.put(25, new AccessoryItem(25, true, R.drawable.ic_note_96, act.getString(R.string.widget_memo), MemoWidgetMainAct.class.getName()));
        lastTail.add(25);

        // Todo
        hash.put(29, new AccessoryItem(29, true, R.drawable.ic_todo_list_96, act.getString(R.string.todo_app_name), ToDoWidgetConfigTab2.class.getName()));
        lastTail.add(29);

        // stopwatch
        hash.put(31, new AccessoryItem(31, true, R.drawable.ic_stopwatch_96, act.getString(R.string.stwa_stopwatch), UltimateStopwatchActivity.class.getName()));
        lastTail.add(31);

        // date calculator
        hash.put(32, new AccessoryItem(32, true, R.drawable.ic_plus_day_96, act.getString(R.string.datecalc_date_calculator), DateCalcMainActivity.class.getName()));
        lastTail.add(32);

        // gif
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            hash.put(12, new AccessoryItem(12, true, R.drawable.ic_gif_96, act.getString(R.string.mgif_gif_title), GifChooserActivity.class.getName()));
            lastTail.add(12);
        }

        // protractor
        hash.put(40, new AccessoryItem(40, true, R.drawable.ic_measurement_tool_96, act.getString(R.string.prot_title), ProtactorActivity.class.getName()));
        lastTail.add(40);

        // ruler
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            hash.put(41, new AccessoryItem(41, true, R.drawable.ic_length_96, act.getString(R.string.ruler_app_name), RulerMainActivity.class.getName()));
            lastTail.add(41);
        }
    }

    /**
     * start load 
     * 
     * @param callback callback
     */
    public void startLoading(ResultCallback<List<ActionItem>> callback) {
        // Stored before the task starts, because finishLoading reads it when the background work
        // completes.
        this.callback = callback;

        loadTask = new LoadTask();
        // The background work runs loadAccessories; the callback fires afterwards through
        // finishLoading.
        loadTask.startTask((Void) null);
    }

    public boolean isLoading() {
        // False before any startLoading call; true afterwards until the task finishes or is
        // cancelled.
        return loadTask != null && loadTask.isRunning();
    }

    /**
     * load accessories task
     */
    class LoadTask extends CommonTask<Void, Void, Void> {

        /**
         * Set at the end of finishLoading so that isRunning turns false; together with isCancelled
         * it decides the early exits.
         */
        private boolean finished = false;

        /**
         * Receives the merged, ordered catalogue from loadAccessories.
         */
        private ArrayList<AccessoryItem> accessories = new ArrayList<>();
        /**
         * Only the selected items, converted, in catalogue order; this list is handed to the
         * callback.
         */
        private List<ActionItem> tutorialItems = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (isFinished()) {
                return;
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (isFinished()) {
                return null;
            }

            try {
                // The activity is checked again here because it may have finished between
                // startLoading and this background run.
                if (activityRef.get() == null || activityRef.get().isFinishing()) {
                    return null;
                }

                // Runs on the task's background thread and fills accessories in saved order.
                AccessoryLoader.this.loadAccessories(accessories);
                for (int i = 0; i < accessories.size(); i++) {
                    AccessoryItem item = accessories.get(i);
                    // Unselected items are dropped. Each kept item becomes an ActionItem with the
                    // same id and label and with the drawable loaded from its icon resource,
                    // marked selected.
                    if (item.selected) {
                        ActionItem actionItem = new ActionItem(item.id, item.label, activityRef.get().getResources().getDrawable(item.iconResId));
                        actionItem.setSelected(true);
                        tutorialItems.add(actionItem);
                    }
                }
            } catch (Exception e) {
                // Logged only; the items converted before the failure are still delivered.
                Logger.logException(e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            finishLoading(result);
        }

        protected void finishLoading(Void result) {
            super.onPostExecute(result);
            // A cancelled task skips the callback but is still marked finished, so isLoading
            // reports false.
            if (isFinished()) {
                finished = true;
                return;
            }

            // The list may be empty, for example when the activity was finishing during the
            // background step.
            callback.accept(tutorialItems);

            finished = true;
        }

        public boolean isRunning() {
            // False once finished or cancelled.
            return !isFinished();
        }

        private boolean isFinished() {
            return finished || isCancelled();
        }
    }
}
