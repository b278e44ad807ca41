/*
 * Hosts the to-do widget settings screen: a two-tab pager of preference and widget-size fragments,
 * a navigation drawer, and a list of all stored notes with copy and delete buttons. A floating
 * button exports the notes to a text file. Shortly after creation a delayed runnable attaches the
 * pager and starts LoadTask, which reads every note from NoteStore and hands them to NoteAdapter.
 * Row buttons route through NoteAdapter.onClick to copyNote or deleteNote; a delete removes the
 * note from the store, then from the adapter, then redraws the placed home-screen widgets. Export
 * runs exportNotes, then the save dialog, then an optional overwrite prompt, then startExport,
 * which feeds the adapter's current list to ExportTask.
 */
package org.test.flashtest.todo.activities;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionButton;

import com.common.util.text.clipboard.ClipboardHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.customview.SlidingTabLayout;
import org.test.flashtest.editor.hex.ui.HexFileSaveDialog;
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
import org.test.flashtest.todo.db.NoteStore;
import org.test.flashtest.todo.data.TodoItem;
import org.test.flashtest.todo.fragment.PreferenceFrag;
import org.test.flashtest.todo.fragment.WidgetConfigFragment;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.ToastUtil;

/**
 * Handles clicks of its own floating button only; the copy and delete buttons in list rows are
 * handled by NoteAdapter.
 */
public class ToDoWidgetConfigTab2 extends AppCompatActivity implements View.OnClickListener {

    private final String TAG = "ToDoWidgetConfigTab2";

    private ViewPager viewPager;
    private SlidingTabLayout tabLayout;

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;

    private ListView noteList;
    private TextView emptyView;

    private ProgressBar loadingBar;

    private FloatingActionButton fab;

    /**
     * Holds the notes shown in noteList and is also the source for export, so an export only sees
     * notes once LoadTask has filled it.
     */
    private NoteAdapter noteAdapter;
    /**
     * Kept so onDestroy can cancel a load that is still running.
     */
    private LoadTask loadTask;

    /**
     * Folder for the next export; starts null and is replaced by the parent folder of each path
     * chosen in the save dialog.
     */
    private File exportDir;
    /**
     * The latest export; starting a new one cancels this one first.
     */
    private ExportTask exportTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.todo_tabs2);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        tabLayout = (SlidingTabLayout) findViewById(R.id.tabs);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        noteList = (ListView) findViewById(R.id.noteLv);
        loadingBar = (ProgressBar) findViewById(R.id.loadingPb);
        emptyView = (TextView) findViewById(R.id.emptyTv);

        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(this);

        noteAdapter = new NoteAdapter(this);
        noteList.setAdapter(noteAdapter);

        // Tabs share the strip width equally; the page listener's callbacks are all empty.
        tabLayout.setDistributeEvenly(true);
        tabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // The toggle links the action-bar home icon to the drawer; it relies on the syncState,
        // onConfigurationChanged and onOptionsItemSelected forwarding further down.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close) {
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }

            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }
        };

        drawerLayout.setDrawerListener(drawerToggle);

        // Shows the home icon that drawerToggle turns into the drawer button.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // The pager and the note list are set up shortly after creation
        tabLayout.postDelayed(new Runnable() {
            public void run() {
                // If the activity starts finishing during the 100 ms delay, neither the pager
                // adapter nor the load is started.
                if (!isFinishing()) {
                    TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
                    viewPager.setAdapter(adapter);
                    tabLayout.setViewPager(viewPager);

                    loadTask = new LoadTask();
                    loadTask.startTask((Void) null);
                }
            }
        }, 100);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancelLoad marks the task done, so finishLoad will not touch this activity's views after
        // it is destroyed.
        if (loadTask != null) {
            loadTask.cancelLoad();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open start-side drawer and consumes the press; only with the drawer
        // closed does the activity handle back itself.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawers();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after state restore so the toggle's icon matches whether the drawer was left open.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home-button click to open or close the drawer; other items fall
        // through to the default handling.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fab:

                exportNotes();

                break;
        }
    }

    /**
     * Shows the note text in a dialog. The copy action puts the text on the clipboard only while
     * the activity is not finishing, and cancel does nothing.
     */
    private void copyNote(final TodoItem note) {
        DialogHelper.showTwoButtonDialog(this, getString(R.string.copy), note.text, getString(R.string.copy), new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    copyText(note.text, true);
                }
            }
        }, getString(R.string.cancel), new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    private void deleteNote(final TodoItem note) {
        // The question is followed by the note text on a new line; work happens only on a yes and
        // while the activity is not finishing.
        DialogHelper.showYesNoDialogSimple(this, getString(R.string.confirm), getString(R.string.msg_delete_qustion) + "\n" + note.text, new TaskWithExtras() {
            @Override
            public void run(Object yesBoolean) {
                onConfirmed(((Boolean) yesBoolean));
            }

            public void onConfirmed(Boolean yesBoolean) {
                if (yesBoolean.booleanValue()) {
                    if (!isFinishing()) {
                        // The row is removed from the list only after the store delete. If the
                        // store throws, the error is logged and the list and widgets stay as
                        // they are.
                        try {
                            NoteStore store = new NoteStore(getApplicationContext());
                            store.delete(note);
                        } catch (Exception ex) {
                            ErrorLogger.log(ex);
                            return;
                        }

                        noteAdapter.removeNote(note);

                        // Placed widgets are redrawn so they reflect the note removal too.
                        updateWidgets();

                        ToastUtil.showToastWithDuration(ToDoWidgetConfigTab2.this, "Deleted", Toast.LENGTH_SHORT);
                    }
                }
            }
        });
    }

    private void copyText(String txt, boolean bReplaceLastLine) {
        if (bReplaceLastLine) {
            ClipboardHelper.copyText(txt, this);
        } else {
            ClipboardHelper.copyText(txt, this);
        }

    }

    /**
     * Fetches the placed instances of each of the 16 widget size classes and redraws them. A
     * single try covers every call, so an exception for one class is logged and the classes after
     * it are skipped.
     */
    private void updateWidgets() {
        try {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());

            updateWidgetType(appWidgetManager, ToDoWidget2x2.class);
            updateWidgetType(appWidgetManager, ToDoWidget2x4.class);
            updateWidgetType(appWidgetManager, ToDoWidget2x3.class);
            updateWidgetType(appWidgetManager, ToDoWidget2x1.class);

            updateWidgetType(appWidgetManager, ToDoWidget1x1.class);
            updateWidgetType(appWidgetManager, ToDoWidget1x2.class);
            updateWidgetType(appWidgetManager, ToDoWidget1x3.class);
            updateWidgetType(appWidgetManager, ToDoWidget1x4.class);

            updateWidgetType(appWidgetManager, ToDoWidget3x1.class);
            updateWidgetType(appWidgetManager, ToDoWidget3x2.class);
            updateWidgetType(appWidgetManager, ToDoWidget3x3.class);
            updateWidgetType(appWidgetManager, ToDoWidget3x4.class);

            updateWidgetType(appWidgetManager, ToDoWidget4x1.class);
            updateWidgetType(appWidgetManager, ToDoWidget4x2.class);
            updateWidgetType(appWidgetManager, ToDoWidget4x3.class);
            updateWidgetType(appWidgetManager, ToDoWidget4x4.class);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    private void updateWidgetType(AppWidgetManager appWidgetManager, Class<? extends ToDoWidget2x2> clazz) {
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(getApplicationContext(), clazz));
        for (int id : appWidgetIds) {
            ToDoWidget2x2.updateWidget(getApplicationContext(), appWidgetManager, id, ToDoWidget2x2.ScrollDirection.NONE);
        }
    }

    private void exportNotes() {
        // With no notes there is nothing to export, so no dialog is shown.
        if (noteAdapter == null || noteAdapter.getCount() <= 0) {
            return;
        }

        // Reuses the folder from the last save while it still exists; otherwise it falls back to a
        // Temp folder at the external storage root and creates it if it is missing.
        if (exportDir == null || !exportDir.exists()) {
            exportDir = new File(Environment.getExternalStorageDirectory() + "/Temp");
            if (!exportDir.exists()) {
                exportDir.mkdirs();
            }
        }

        // The default name holds only the two-digit month and day, so exports on the same day
        // share a name and reach the overwrite prompt below.
        SimpleDateFormat sdf = new SimpleDateFormat("MM_dd");
        String dateFmt = sdf.format(new Date());

        String fileName = "ZipperTodo_" + dateFmt + ".txt";

        final File file = new File(exportDir, fileName);

        // The dialog is prefilled with the default path, and its callback receives the chosen
        // paths as an array.
        HexFileSaveDialog.create(this, getString(R.string.save_batch_file), file.getAbsolutePath(), 14, getString(R.string.save), true,
                new TaskWithExtras<String[]>() {
                    @Override
                    public void run(String[] result) {
                        onSelected(result);
                    }

                    public void onSelected(String[] filenames) {
                        // Any result other than exactly one chosen path is ignored.
                        if (filenames == null || filenames.length != 1) {
                            return;
                        }

                        try {
                            final File selected = new File(filenames[0]);
                            // The chosen folder becomes exportDir for the next export, but only
                            // when it is an existing directory.
                            if (selected.getParentFile() != null && selected.getParentFile().isDirectory()) {
                                exportDir = selected.getParentFile();
                            }

                            // An existing file is written only after the user confirms. A no, a
                            // null answer or a finishing activity drops the export.
                            if (selected.exists()) {
                                DialogHelper.showYesNoDialogSimple(ToDoWidgetConfigTab2.this, getString(R.string.confirm),
                                        getString(R.string.recyclebin_move_type_when_exist), new TaskWithExtras() {
                                            @Override
                                            public void run(Object retval) {
                                                onConfirmed((Boolean) retval);
                                            }

                                            public void onConfirmed(Boolean retval) {
                                                if (retval != null && retval.booleanValue()) {
                                                    if (!isFinishing()) {
                                                        startExport(selected);
                                                    }
                                                }
                                            }
                                        });
                            } else {
                                startExport(selected);
                            }
                        } catch (Exception ex) {
                            ErrorLogger.log(ex);
                        }
                    }
                });
    }

    private void startExport(File file) {
        // Any earlier export is cancelled first, so only one export is tracked in exportTask.
        if (exportTask != null) {
            exportTask.cancelExport();
        }

        if (noteAdapter != null) {
            int cnt = noteAdapter.getCount();
            if (cnt <= 0) {
                return;
            }
            // Passes the adapter's own list, not a copy, so the export reads the same list the
            // screen shows.
            exportTask = new ExportTask(this, file, TodoItem.class, noteAdapter.getNotes(), null);
            exportTask.startTask((Void) null);
        }
    }

    /**
     * Keeps the notes in its own list and ties each row's copy and delete buttons to that row's
     * note through the view tag; clicks on those buttons come back to its onClick.
     */
    class NoteAdapter extends BaseAdapter implements View.OnClickListener {
        private LayoutInflater inflater = null;

        private Context context;

        private ArrayList<TodoItem> notes;

        public NoteAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            notes = new ArrayList<TodoItem>();
        }

        /**
         * Replaces the current contents with data and then empties data, so the caller's list is
         * cleared by this call; the old notes are dropped rather than merged.
         */
        public void setNotes(ArrayList<TodoItem> data) {
            notes.clear();
            notes.addAll(data);
            data.clear();
            notifyDataSetChanged();
        }

        /**
         * ArrayList.remove drops the first element equal to noteItem; if none matches, the list is
         * unchanged but the view still refreshes.
         */
        public void removeNote(TodoItem noteItem) {
            notes.remove(noteItem);
            notifyDataSetChanged();
        }

        public ArrayList<TodoItem> getNotes() {
            return notes;
        }

        @Override
        public int getCount() {
            return notes.size();
        }

        @Override
        public Object getItem(int index) {
            // Out-of-range positions yield null instead of throwing; getView then skips binding
            // for that row.
            if (index < 0 || index >= notes.size()) {
                return null;
            }
            return notes.get(index);
        }

        @Override
        public long getItemId(int position) {
            // Ids are just positions, so they shift after a removal.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh = null;

            // A row view is inflated only when there is none to recycle. The holder stored in its
            // tag saves the findViewById lookups when a row is reused.
            if (convertView == null) {
                vh = new ViewHolder();
                convertView = inflater.inflate(R.layout.todo_all_note_list_item, null);
                vh.noteText = (TextView) convertView.findViewById(R.id.noteContentTv);

                vh.copyButton = (ImageButton) convertView.findViewById(R.id.copyBtn);
                vh.deleteButton = (ImageButton) convertView.findViewById(R.id.deleteBtn);

                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            TodoItem note = (TodoItem) getItem(position);
            if (note != null) {
                // The note is stored in each button's tag and set again on every bind, so the
                // buttons of a recycled row act on the note the row now shows.
                vh.copyButton.setTag(note);
                vh.copyButton.setOnClickListener(this);

                vh.deleteButton.setTag(note);
                vh.deleteButton.setOnClickListener(this);

                vh.noteText.setText(note.text);
            }

            return convertView;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.copyBtn: {
                    Object o = v.getTag();
                    if (o == null || !(o instanceof TodoItem)) {
                        return;
                    }

                    TodoItem note = (TodoItem) o;
                    copyNote(note);
                    break;
                }
                case R.id.deleteBtn: {
                    Object o = v.getTag();
                    if (o == null || !(o instanceof TodoItem)) {
                        return;
                    }

                    TodoItem note = (TodoItem) o;
                    deleteNote(note);
                    break;
                }
            }
        }

        class ViewHolder {
            TextView noteText;
            ImageButton copyButton;
            ImageButton deleteButton;
        }
    }

    class TabPagerAdapter extends FragmentPagerAdapter {
        /**
         * Titles are read from resources when the adapter is built, and their count sets the page
         * count to two.
         */
        private String titles[] = {getString(R.string.todo_preference), getString(R.string.todo_size)};

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int index) {
            Fragment frag = null;

            // Index 0 is the preference page and index 1 the widget-size page; any other index
            // yields null.
            switch (index) {
                case 0:
                    frag = PreferenceFrag.createInstance(0);
                    break;
                case 1:
                    frag = WidgetConfigFragment.createInstance(1);
                    break;
            }

            return frag;
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Only positions 0 and 1 are valid; any other value throws
            // ArrayIndexOutOfBoundsException.
            return titles[position];
        }
    }

    /**
     * Loads all notes from NoteStore and shows them, with the loading bar visible during the load.
     * The overridden hooks forward to loadNotes and finishLoad. Together, done and isCancelled
     * tell each step to stop once the load has finished or been cancelled.
     */
    class LoadTask extends CommonTask {
        private ArrayList<TodoItem> loadedNotes;
        private boolean done = false;

        @Override
        protected Object doInBackground(Object... params) {
            return loadNotes((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            finishLoad((Void) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (isStopped()) {
                return;
            }

            // The loading bar is shown only when the load has not already been stopped.
            loadingBar.setVisibility(View.VISIBLE);
        }

        protected Void loadNotes(Void... p) {
            if (isStopped()) {
                return null;
            }

            try {
                NoteStore store = new NoteStore(getApplicationContext());
                // On error loadedNotes stays null, so finishLoad leaves the adapter as it was.
                loadedNotes = store.getAllNotes();
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        protected void finishLoad(Void p) {
            super.onPostExecute(p);
            // A stopped load returns here without touching any views, so the loading bar keeps its
            // current state.
            if (isStopped()) {
                done = true;
                return;
            }

            if (loadedNotes != null) {
                noteAdapter.setNotes(loadedNotes);
            }

            // The empty message follows the adapter count, so it also appears when the load failed
            // and no notes were shown before.
            if (noteAdapter.getCount() == 0) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }

            loadingBar.setVisibility(View.GONE);

            // Marks the load as done so a later cancelLoad does nothing.
            done = true;
        }

        public void cancelLoad() {
            // Setting done first makes finishLoad return early even if the task still reaches it;
            // a second call does nothing.
            if (!done) {
                done = true;
                cancel(false);
            }
        }

        private boolean isStopped() {
            return (done || isCancelled());
        }

    }


}
