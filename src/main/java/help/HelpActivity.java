/*
 * Shows the help index as a two-level expandable list and opens a detail screen for the chosen
 * entry. On creation a HelpTask unpacks the bundled help archive and copies PNG assets into a
 * temporary folder. It then parses the index JSON for the device language into the shared groups
 * list and childrenByGroup map, and only after that attaches the adapter that reads them. Tapping
 * a child passes its title, the path of its page JSON and the image folder to HelpDetailActivity.
 * Destroying the activity cancels the loading task.
 */
package help;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.dalvero.zippertools.R;
import org.json.JSONArray;
import org.json.JSONObject;
import org.test.flashtest.customview.CustomBaseExpandableListAdapter;
import org.test.flashtest.pref.StoragePaths;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.ToastUtil;

public class HelpActivity extends Activity implements OnChildClickListener, OnGroupClickListener {

    private ExpandableListView listView;

    /**
     * Group rows in display order. childrenByGroup maps each group's index in this list, not its
     * JSON index, to its child rows. Both are filled by HelpTask.loadHelp and read by the adapter.
     */
    private ArrayList<GroupItem> groups;
    private HashMap<Integer, ArrayList<ChildItem>> childrenByGroup;
    private MyExpandableListAdapter adapter;
    /**
     * Kept so onDestroy can cancel loading that is still running.
     */
    private HelpTask loadTask;
    /**
     * Folder holding the unpacked JSON pages and the copied PNG images for the current language.
     * It is null until loading sets it, and while it is null or missing, child clicks open
     * nothing.
     */
    private File helpDir;

    /**
     * Asset path of the archive that unzipAssets expands into the temporary help folder.
     */
    private final String assetZipPath = "help/help.zip";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_activity);
        // The lists must exist before the adapter reads them, and the list view must be found
        // before listeners are attached to it.
        initLists();
        initViews();
        initAdapter();

        // The adapter is attached only when this task finishes, so the list stays empty while
        // loading runs.
        loadTask = new HelpTask();
        loadTask.startTask(new Void[]{null});
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling lets the unpack, copy and parse steps stop at their next isStopped check.
        if (loadTask != null)
            loadTask.cancelTask();
    }

    private void initViews() {
        listView = (ExpandableListView) findViewById(R.id.listview);
    }

    private void initLists() {
        groups = new ArrayList<GroupItem>();
        childrenByGroup = new HashMap<Integer, ArrayList<ChildItem>>();
    }

    /**
     * Only creates the adapter; it is handed to the list in HelpTask.showResult once the data is
     * loaded.
     */
    private void initAdapter() {
        adapter = new MyExpandableListAdapter();
        listView.setOnGroupClickListener(this);
        listView.setOnChildClickListener(this);
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // getChild returns null for an out-of-range child, and no detail screen opens unless the
        // help folder really exists. Returning false then leaves the click to the list's default
        // handling.
        ChildItem item = (ChildItem) adapter.getChild(groupPosition, childPosition);
        if (item != null) {
            if (helpDir != null && helpDir.exists() && helpDir.isDirectory()) {
                Intent i = new Intent(HelpActivity.this, HelpDetailActivity.class);
                i.putExtra("extra_title", item.title);
                // The detail screen reads the page JSON from this path and resolves image names
                // against the folder passed next. This works because loadHelp puts both kinds of
                // files in helpDir.
                i.putExtra("extra_json_fiepath", helpDir.getAbsolutePath() + File.separator + item.fileName);
                i.putExtra("extra_image_folder_path", helpDir.getAbsolutePath());
                startActivity(i);
                return true;
            }
        }
        return false;
    }

    /**
     * Callback method to be invoked when a group in this expandable list has been clicked.
     *
     * @param parent        The ExpandableListConnector where the click happened
     * @param v             The view within the expandable list/ListView that was clicked
     * @param groupPosition The group position that was clicked
     * @param id            The row id of the group that was clicked
     * @return True if the click was handled
     */
    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        // Returning false lets the list expand or collapse the group itself.
        return false;
    }

    /**
     * One group row built from an entry of the index's groups array. position keeps the JSON index
     * even when earlier groups were skipped for having no children.
     */
    class GroupItem {
        /**
         * 그룹의 위치(index)
         */
        long position;
        /**
         * 그룹명
         */
        String title;
        /**
         * 그룹의 key
         */
        String key;
        /**
         * 그룹의 배경이 밝은색으로 할 것인지 여부
         */
        boolean highlighted;
        /**
         * 그룹이 확장되었는지 여부
         */
        boolean expanded;

        /**
         * Constructor
         *
         * @param position
         * @param title
         * @param key
         * @param highlighted
         * @param expanded
         */
        public GroupItem(long position, String title, String key, boolean highlighted, boolean expanded) {
            super();
            this.position = position;
            this.title = title;
            this.key = key;
            this.highlighted = highlighted;
            this.expanded = expanded;
        }

    }

    /**
     * One child row. fileName is resolved against helpDir when the row is clicked, and position
     * holds the JSON index of its parent group.
     */
    class ChildItem {
        long position;
        String title;
        String fileName;

        /**
         * Constructor
         *
         * @param position
         * @param title
         * @param fileName
         */
        public ChildItem(long position, String title, String fileName) {
            super();
            this.position = position;
            this.title = title;
            this.fileName = fileName;
        }

    }

    /**
     * Serves groups and childrenByGroup to the list by position. Ids equal positions, which
     * hasStableIds declares stable.
     */
    public class MyExpandableListAdapter extends CustomBaseExpandableListAdapter {

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            Object item = null;
            // A group with no entry in the map, or a child position past the end, yields null
            // rather than throwing.
            ArrayList<ChildItem> childs = childrenByGroup.get(groupPosition);
            if (childs != null && childPosition < childs.size()) {
                item = childs.get(childPosition);
            }
            return item;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            ArrayList<ChildItem> childs = childrenByGroup.get(groupPosition);
            return childs != null ? childs.size() : 0;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            // Reuses the recycled row when the list supplies one, otherwise inflates a fresh child
            // row layout.
            LinearLayout rowFrame = convertView == null ? (LinearLayout) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.help_list_childrow, parent, false) : (LinearLayout) convertView;
            TextView contentTv = (TextView) rowFrame.findViewById(R.id.contentTv);
            ChildItem item = (ChildItem) getChild(groupPosition, childPosition);
            if (item != null) {
                contentTv.setText(item.title);
            }

            return rowFrame;
        }

        @Override
        public Object getGroup(int groupPosition) {
            // Out-of-range positions give null, which getGroupView treats as a row with no data to
            // bind.
            return groupPosition < groups.size() ? groups.get(groupPosition) : null;
        }

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            LinearLayout groupLayout = convertView == null ? (LinearLayout) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.help_list_grprow, parent, false) : (LinearLayout) convertView;
            ViewGroup groupRootLayout = (ViewGroup) groupLayout.findViewById(R.id.groupRootLayout);
            TextView name = (TextView) groupLayout.findViewById(R.id.help_grpname);

            GroupItem item = (GroupItem) getGroup(groupPosition);
            if (item != null) {
                name.setText(item.title);
                // Background depends only on highlighted. loadHelp creates every group with false,
                // so rows get normalColor.
                if (item.highlighted) {
                    groupRootLayout.setBackgroundColor(highlightColor);
                } else {
                    groupRootLayout.setBackgroundColor(normalColor);
                }


                if (isExpanded)
                    item.expanded = false;
                else
                    item.expanded = true;
            }


            return groupLayout;
        }

        /**
         * Colors are parsed once per adapter instance rather than on every row bind.
         */
        private int highlightColor = Color.parseColor("#FFFAE1");
        private int normalColor = Color.parseColor("#ffffff");
        private int textColor = Color.parseColor("#6e6e6e");

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

    }


    /**
     * Loads the help data through CommonTask hooks. onPreExecute prepares a cancellable progress
     * dialog, doInBackground runs loadHelp, and onPostExecute hands off to showResult. Each stage
     * checks isStopped, so cancelling from the dialog or from onDestroy halts work early.
     */
    private class HelpTask extends CommonTask {
        /**
         * Local cancel flag, set once by cancelTask and read together with isCancelled by
         * isStopped.
         */
        private boolean cancelled;
        private ProgressDialog progressDialog;

        @Override
        protected Object doInBackground(Object... params) {
            // The varargs array is cast back to Void[]. loadHelp ignores it and returns null on
            // every path.
            return loadHelp((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showResult((Void) result);
        }

        /*
         * (non-Javadoc)
		 *
		 * @see org.test.flashtest.util.CommonTask#onPreExecute
		 */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (isStopped())
                return;

            progressDialog = ProgressDialogs.createProgressDialog(HelpActivity.this);
            progressDialog.setMessage(getString(R.string.msg_wait_a_moment));
            // Touching outside cancels the dialog, and the listener below turns that into
            // cancelling the task.
            progressDialog.setCanceledOnTouchOutside(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    if (!isStopped())
                        cancelTask();
                }
            });
        }

        /**
         * 도움말 읽기
         *
         * @param params
         * @return
         */
        protected Void loadHelp(Void... params) {
            if (isStopped())
                return null;

            // Emptied first so this load starts from no rows.
            groups.clear();
            childrenByGroup.clear();

            // Files go under StoragePaths.tempDir/HelpFiles; mkdirs is only attempted when that
            // folder is missing.
            File helpTempDir = new File(StoragePaths.tempDir, "HelpFiles");
            if (!helpTempDir.exists())
                helpTempDir.mkdirs();
            try {
                // Unpacking comes first because it creates the per-language folders; the archive's
                // contents decide which languages exist.
                unzipAssets(helpTempDir.getAbsolutePath());
                if (isStopped())
                    return null;

                // Picks the folder for the device language, for example "ko" gives
                // HelpFiles/ko/json. If the archive lacks that language, either copying a PNG
                // fails into the catch below or the isDirectory check skips parsing. Either way
                // the list stays empty.
                final String language = Locale.getDefault().getLanguage().toLowerCase();
                helpDir = new File(helpTempDir, language + File.separator + "json");
                // Copies only .png files from the help asset folder next to the JSON pages, so the
                // detail screen can load images from helpDir.
                copyAssetDir("help", helpDir);

                if (isStopped())
                    return null;

                if (helpDir.isDirectory()) {
                    // Help_Index.hlp holds a groups array whose entries have title, key and a
                    // child array of title and filename entries. A missing key throws and aborts
                    // the rest of the parse.
                    File indexFile = new File(helpDir, "Help_Index.hlp");
                    FileInputStream in = new FileInputStream(indexFile);
                    String strJson = readStream(in);
                    JSONObject jObj = new JSONObject(strJson);
                    JSONArray jArray = jObj.getJSONArray("groups");
                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject group = (JSONObject) jArray.get(i);
                        String grpTitle = group.getString("title");
                        String grpKey = group.getString("key");

                        ArrayList<ChildItem> cItems = new ArrayList<ChildItem>();
                        JSONArray cArrays = group.getJSONArray("child");
                        for (int j = 0; j < cArrays.length(); j++) {
                            JSONObject child = (JSONObject) cArrays.get(j);
                            String cTitle = child.getString("title");
                            String fileName = child.getString("filename");
                            // Each child records the JSON index i of its group.
                            cItems.add(new ChildItem(i, cTitle, fileName));
                        }

                        // Groups with no children are dropped. For example, if JSON group 1 is
                        // empty, JSON group 2 becomes list group 1, so its children sit under key
                        // 1 while its GroupItem.position stays 2.
                        if (cItems.size() > 0) {
                            GroupItem item = new GroupItem(i, grpTitle, grpKey, false, false);

                            groups.add(item);
                            // keyed by the group's position in the list shown by the adapter
                            childrenByGroup.put(groups.size() - 1, cItems);
                        }
                    }
                }
            } catch (final Exception e) {
                // Any failure in unpacking, copying or parsing is logged. Unless the task was
                // cancelled, a non-empty message is shown as a long toast through runOnUiThread.
                // Groups parsed before the failure stay in the lists.
                ErrorLogger.log(e);
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (!isStopped()) {
                            if (!TextUtils.isEmpty(e.getMessage()))
                                ToastUtil.showToastWithDuration(HelpActivity.this, e.getMessage(), Toast.LENGTH_LONG);
                        }
                    }
                });
            }

            return null;
        }

        protected void showResult(Void result) {
            // Calls the base onPostExecute first. When cancelled, it returns before touching the
            // dialog or the list.
            super.onPostExecute(result);
            if (isStopped())
                return;

            if (progressDialog != null)
                progressDialog.dismiss();

            // Attaching the adapter here makes the list read the filled groups and childrenByGroup
            // for the first time.
            listView.setAdapter(adapter);
        }

        /**
         * assets의 help zip파일 압축풀기
         *
         * @param zipPath
         */
        private void unzipAssets(String zipPath) throws IOException {
            // unzip logs and swallows its own errors, so only a failure to open the asset reaches
            // loadHelp's catch.
            InputStream in = getAssets().open(assetZipPath);
            try {
                unzip(in, zipPath);
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

        private void copyAssetDir(String path, File targetDir) throws IOException {
            // Only direct entries of the asset folder are listed. Names not ending in .png are
            // skipped, and cancellation is checked after each entry.
            String assetFiles[] = getAssets().list(path);
            for (int i = 0; i < assetFiles.length; i++) {
                System.out.println(assetFiles[i]);
                if (assetFiles[i].endsWith(".png")) {
                    InputStream in = getAssets().open(path + File.separator + assetFiles[i]);
                    File outFile = new File(targetDir, assetFiles[i]);
                    OutputStream out = new FileOutputStream(outFile);
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                    out.close();
                    in.close();
                }

                if (isStopped())
                    break;
            }
        }

        /**
         * @param in
         * @param outPath
         */
        private void unzip(InputStream in, String outPath) {
            try {
                ZipInputStream zin = new ZipInputStream(in);
                ZipEntry ze = null;
                while ((ze = zin.getNextEntry()) != null) {
                    // Builds the target path from outPath plus the entry name, adding a separator
                    // only when the name lacks a leading one. For example, /t/HelpFiles with
                    // ko/json/a.hlp gives /t/HelpFiles/ko/json/a.hlp.
                    StringBuilder sb = new StringBuilder();
                    sb.append(outPath);
                    if (!ze.getName().startsWith(File.separator))
                        sb.append(File.separator);
                    sb.append(ze.getName());
                    File outFile = new File(sb.toString());
                    // Creating the parent first lets a file entry be written even when no
                    // directory entry for its folder came before it.
                    if (!outFile.getParentFile().exists())
                        outFile.getParentFile().mkdirs();

                    if (ze.isDirectory()) {
                        outFile.mkdirs();
                        continue;
                    } else {
                        OutputStream out = new FileOutputStream(outFile);
                        byte[] buf = new byte[1024];
                        int len;
                        // zin.read stops at the end of the current entry, so each file receives
                        // only its own bytes.
                        while ((len = zin.read(buf)) > 0) {
                            out.write(buf, 0, len);
                        }
                        out.close();
                    }

                    // Checked after each entry, so cancelling can leave a partly unpacked folder.
                    // Any exception is logged here and ends unpacking without reaching the caller.
                    if (isStopped())
                        break;
                }
                zin.close();
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

        public String readStream(InputStream is) throws IOException {
            // Returns an empty string for a null stream. Otherwise it decodes the whole stream as
            // UTF-8 and closes it even when reading fails.
            String json = "";
            if (is != null) {
                Writer writer = new StringWriter();

                char[] buffer = new char[1024];
                try {
                    Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                    int n;
                    while ((n = reader.read(buffer)) != -1) {
                        writer.write(buffer, 0, n);
                    }
                } finally {
                    is.close();
                }
                json = writer.toString();
            }

            return json;
        }

        /**
         * Task를 취소한다.
         */
        public void cancelTask() {
            // The flag makes repeated calls, from the dialog and from onDestroy, cancel only once.
            if (!cancelled) {
                cancelled = true;
                cancel(false);
            }
        }

        /**
         * Task가 취소되었는지 여부
         */
        private boolean isStopped() {
            // True after cancelTask, or once CommonTask itself reports cancellation.
            return cancelled || isCancelled();
        }
    }

}
