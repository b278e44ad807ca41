/*
 * Collects images from intent extras, a file browser dialog or the system pickers, previews them
 * in a ViewPager mirrored by a checkable list in a navigation drawer, and converts the checked
 * ones to a chosen output format, optionally scaled, into a working directory. The list adapter
 * and the pager adapter keep separate lists that hold the same ImageItem objects, so a check made
 * in one is seen by the other. OK opens a confirmation dialog, then ConvertTask runs in the
 * background: format code 50 builds a PdfDocument, and other codes load UseFreeImage and convert
 * each item through ConvertRunnable on a five-thread pool, collecting output files in the task's
 * results. Settings are read from PreferenceStore in onCreate before the spinners are built,
 * because the spinners select the loaded values.
 */
package org.test.flashtest.convertimgformat;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.AppCompatSpinner;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.github.clans.fab.FloatingActionButton;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.aware.TaggedImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import decorder.scapDec.convertFormat.NaverBlogFileDownloadActivity;
import decorder.scapDec.convertFormat.UseFreeImage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import dranoto.utils.MediaScanCommander;

import org.dalvero.zippertools.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.dialog.CmdBrowserDialog;
import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.browser.dialog.OpenAsDialog;
import org.test.flashtest.customview.GalaxyMenuAppCompatActivity;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.pref.PreferenceStore;
import org.test.flashtest.resizeimg.ImageFileInfo;
import org.test.flashtest.resizeimg.ImageResizer;
import org.test.flashtest.resizeimg.ViewCleaner;
import org.test.flashtest.systeminfo.DeviceInfo;
import org.test.flashtest.util.BitmapUtils;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.ImageUtils;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.ViewUtil;

public class ConvertImgFormatActivity extends GalaxyMenuAppCompatActivity implements View.OnClickListener {
    /**
     * Start folder for the file browser dialog; showFilePath sets it to the parent of the shown
     * file, and the menu falls back to the external storage root when it is null or empty.
     */
    private String lastBrowseDir;
    /**
     * DCIM/FormatChanged under external storage; loadPrefs uses it as workingDir when no folder
     * has been saved.
     */
    private File defaultDirectory;
    private static final String logTag = ConvertImgFormatActivity.class.getSimpleName();

    private ImageButton optionButton;
    private Button cancelButton;
    private Button okButton;
    private Button startButton;
    private TextView filePathTextView, fileSizeTextView;
    private TextView emptyTextView;
    private ViewGroup fileInfoLayout;
	private View fileInfoDivider;
	private ViewPager viewPager;
	private TextView pageTextView;
	private FloatingActionButton fab;

    private HorizontalScrollView filePathScroll;

    private ListView fileListView;
    private ListAdapter listAdapter;
    private ImagePagerAdapter pagerAdapter;
    private ViewPager.OnPageChangeListener pageChangeListener;
    private DisplayImageOptions displayOptions;
    private final ImageLoadingListener defaultLoadingListener = new SimpleImageLoadingListener();
    private ImageLoader imageLoader = ImageLoader.getInstance();
    
    private AppCompatSpinner imgSizeSpinner;
    private AppCompatSpinner imgTypeSpinner;
    
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;

    /**
     * Item whose path and size are shown; set by list clicks and page selection, cleared when the
     * list is cleared, and read by updateFileInfo.
     */
    private ImageItem selectedItem;

    /**
     * The running conversion, if any; starting a new one cancels the previous one first, and
     * releaseResources cancels it on destroy.
     */
    private ConvertTask convertTask;

	/**
	 * Preference keys; the size and format keys are written as soon as a spinner changes, the rest
	 * through savePrefs after the option dialog.
	 */
	private final String sizePrefKey = "pref_fc_imgresize_size";
    private final String customWidthPrefKey = "pref_fc_imgresize_custom_width";
    private final String customHeightPrefKey = "pref_fc_imgresize_custom_height";
	private final String formatPrefKey = "pref_fc_imageresize_format";
    private final String saveMediaStorePrefKey = "pref_fc_imagesize_save_mediastore";
	/**
	 * Becomes true once the usage dialog is closed with its box checked, after which
	 * showExplainDialog shows nothing.
	 */
	private final String explainPrefKey = "read_fc_resize_type_exp";

    //지원되는 출력 해상도
    public String[] sizeNames;
    /**
     * Holds six names from KitKat on and five before it, so spinner positions are matched to
     * format codes by name, never by index.
     */
    public String[] formatNames;

    /**
     * Position in sizeNames: 0 converts at full size, 1 to 9 scale by 90% down to 10%, and 10 uses
     * customWidth and customHeight.
     */
    public int sizeIndex = 0;		//확대축소 비율
    /**
     * Read only when sizeIndex is 10; ConvertRunnable ignores them unless both are above 10.
     */
    public int customWidth = 0, customHeight = 0;
    /**
     * Output folder; loadPrefs fills it from preferences or defaultDirectory and creates it when
     * missing.
     */
    public String workingDir = "";
    public boolean saveToMediaStore = true;
	
	/**
	 * -1 until a format is chosen or loaded; convertImages returns at once on -1, and
	 * buildOutputFile throws for any code without an extension.
	 */
	public int formatCode = -1;

    /**
     * Pager page views keyed by page position, put by instantiateItem, removed by destroyItem and
     * emptied by confirmClearList; the list's checkbox handler uses it to update the matching
     * page.
     */
    private WeakHashMap<Integer, View> itemViews = new WeakHashMap<>();

    /**
     * A single "imagepath" extra takes precedence over the "imageListPath" list; when neither
     * yields a first path, noInitialPath hides the file info row and makes onAttachedToWindow open
     * the options menu.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_formatcnv_layout);

        defaultDirectory = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM + "/FormatChanged");

        ArrayList<String> list = null;
        String initImageFile = "";
        try {
            if (getIntent() != null) {
                if (getIntent().hasExtra("imagepath")) {
                    initImageFile = getIntent().getStringExtra("imagepath");
                    if (StringUtils.isNotEmpty(initImageFile)) {
                        list = new ArrayList<>();
                        list.add(initImageFile);
                    }
                } else if (getIntent().hasExtra("imageListPath")) {
                    list = getIntent().getStringArrayListExtra("imageListPath");
                    if (list != null && list.size() > 0)
                        initImageFile = list.get(0);
                }
            }

            // Also true when the list extra is missing or empty, since initImageFile then stays
            // empty.
            if (TextUtils.isEmpty(initImageFile))
                noInitialPath = true;
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        if (list == null)
            list = new ArrayList<>();

        // Views must exist before setupFileList attaches adapters and listeners to them.
        initViews();

        setupFileList(list);
        // Preferences are loaded before initSpinners so the spinners' setSelection calls use the
        // saved size index and format code.
        loadPrefs();
        initSpinners();
        fileSizeTextView.setText("");

        if (noInitialPath)
            fileInfoLayout.setVisibility(View.INVISIBLE);

        showExplainDialog();
    }

    /**
     * Binds views and click listeners, sets up the drawer toggle, and builds the image loader
     * options used by both adapters.
     */
    private void initViews() {
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        cancelButton = (Button) findViewById(R.id.cancelBtn);
        okButton = (Button) findViewById(R.id.okBtn);

        fileInfoLayout = (ViewGroup) findViewById(R.id.fileInfoLayout);
        filePathTextView = (TextView) findViewById(R.id.filePathTv);
        fileSizeTextView = (TextView) findViewById(R.id.fileSizeTv);

        optionButton = (ImageButton) findViewById(R.id.optionBtn);

        fileListView = (ListView) findViewById(R.id.fileLv);
        emptyTextView = (TextView) findViewById(R.id.emptyTv);
        fileInfoDivider = findViewById(R.id.fileInfo_down_line);
        fileInfoDivider.setVisibility(View.INVISIBLE);
        filePathScroll = (HorizontalScrollView) findViewById(R.id.filePathScroll);
        pageTextView = (TextView) findViewById(R.id.pageTv);
        fab = (FloatingActionButton) findViewById(R.id.fab);

        pageTextView.setText("");
        pageTextView.setVisibility(View.INVISIBLE);

        //navigation drawer
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Both overrides only call super, so the toggle keeps its default drawer behaviour.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open,R.string.drawer_close) {
            public void onDrawerOpened(View container) {
                super.onDrawerOpened(container);
            }

            /** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed(View container) {
                super.onDrawerClosed(container);
            }
        };
        drawerToggle.setDrawerIndicatorEnabled(true);
        drawerLayout.setDrawerListener(drawerToggle);

        //spinner
        imgSizeSpinner = (AppCompatSpinner) findViewById(R.id.imgSizeSpinner);
        imgTypeSpinner = (AppCompatSpinner) findViewById(R.id.imgTypeSpinner);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        cancelButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
        optionButton.setOnClickListener(this);
        fab.setOnClickListener(this);

        // Empty or failed loads show the default file icon; bitmaps are kept in the memory cache
        // and EXIF orientation is applied.
        displayOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.file_default_icon)
                .showImageOnFail(R.drawable.file_default_icon)
                .cacheInMemory(true)
                .considerExifParams(true)
                .build();
    }

    /**
     * Adapters are built only on the first call, guarded by listAdapter being null; every path
     * becomes a file Uri wrapped in an ImageItem that starts checked, and the same objects go into
     * both adapters.
     */
    private void setupFileList(ArrayList<String> list) {
        if (listAdapter == null) {
            // Image loading pauses while the list scrolls or flings.
            fileListView.setOnScrollListener(new PauseOnScrollListener(imageLoader, true, true));
            // Only items backed by an existing local file are selected; the pager then jumps to
            // that item, and its page listener refreshes the path and size.
            fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (drawerLayout.isDrawerOpen(Gravity.START))
                        drawerLayout.closeDrawers();
                    ImageItem item = (ImageItem) listAdapter.getItem(position);
                    if (item != null && item.isLocalFile()) {
                        selectedItem = item;

                        int idx = pagerAdapter.indexOfUri(item.uri);
                        if (idx >= 0)
                            viewPager.setCurrentItem(idx, true);
                        else
                            fileSizeTextView.setText("");
                    }
                }
            });

            // Both adapters receive the same ArrayList of items, but each copies the references
            // into its own list, so later additions must be made to both.
            listAdapter = new ListAdapter(this);
            fileListView.setAdapter(listAdapter);

            ArrayList<ImageItem> items = new ArrayList<>();
            for (String s : list) {
                items.add(new ImageItem(Uri.fromFile(new File(s)), true));
            }
            listAdapter.setItems(items);

            pagerAdapter = new ImagePagerAdapter(this);
            pagerAdapter.setItems(items);
            viewPager.setAdapter(pagerAdapter);
            // Path and size are refreshed only for local files, while the page counter is updated
            // for every page, e.g. position 0 of 3 items shows "1/3".
            pageChangeListener = new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    ImageItem item = pagerAdapter.getItemAt(position);
                    if (item != null && item.isLocalFile()) {
                        selectedItem = item;
                        fileInfoLayout.setVisibility(View.VISIBLE);
                        fileInfoDivider.setVisibility(View.VISIBLE);
                        updateFileInfo();
                        showFilePath(selectedItem.getFilePath());
                    }
                    pageTextView.setText(String.valueOf(position + 1) + "/" + pagerAdapter.getCount());
                    pageTextView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            };
            viewPager.addOnPageChangeListener(pageChangeListener);

            // Called directly for page 0 so the first image's info and counter appear without a
            // swipe.
            if (items.size() > 0)
                pageChangeListener.onPageSelected(0);
        }

        // When the list is empty, the empty-state text stays visible.
        if (list != null && list.size() > 0)
            emptyTextView.setVisibility(View.GONE);
        else
            emptyTextView.setVisibility(View.VISIBLE);

        // Empties the caller's list once its paths have been copied into ImageItems, so the
        // intent's list is not kept around.
        list.clear();
    }
    /**
     * Fills both spinners and restores their selections; sizeNames has ten percentages and a
     * custom entry, so the custom entry is index 10.
     */
    private void initSpinners(){
        //spinner settings
        sizeNames = new String[]{
                "100%",
                "90%",
                "80%",
                "70%",
                "60%",
                "50%",
                "40%",
                "30%",
                "20%",
                "10%",
                getString(R.string.img_res_custom_size)
        };
        ArrayAdapter<String> sizeAdapter = new TextColorArrayAdapter<>(getApplicationContext(),
                android.R.layout.simple_spinner_item,
                android.R.id.text1,
                android.R.layout.simple_spinner_dropdown_item,
                android.R.id.text1,
                Arrays.asList(sizeNames));
        imgSizeSpinner.setAdapter(sizeAdapter);

        // Saves a size change right away and refreshes the shown target size.
        imgSizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (-1 != position) {
                    sizeIndex = position;
                    PreferenceStore.setInt(ConvertImgFormatActivity.this, sizePrefKey, position);
                    updateFileInfo();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Restores the size loaded by loadPrefs.
        imgSizeSpinner.setSelection(sizeIndex);
        //image type options
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {			//kitkat 이상부터
            // PDF is offered only from KitKat on, since PdfDocument is used for that output.
            formatNames = new String[]{
                    "BMP",
                    "WBMP",
                    "PNG",
                    "JPG",
                    "TIFF",
                    "PDF"};
        } else {
            formatNames = new String[]{
                    "BMP",
                    "WBMP",
                    "PNG",
                    "JPG",
                    "TIFF"};
        }
        ArrayAdapter<String> formatAdapter = new TextColorArrayAdapter<>(getApplicationContext(),
                android.R.layout.simple_spinner_item,
                android.R.id.text1,
                android.R.layout.simple_spinner_dropdown_item,
                android.R.id.text1,
                Arrays.asList(formatNames));
        imgTypeSpinner.setAdapter(formatAdapter);

        // The chosen name is mapped to a format code and saved at once; a name outside the switch
        // returns without changing formatCode.
        imgTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (-1 != position) {
                    // output format codes passed to UseFreeImage; 50 selects PDF output
                    switch (formatNames[position]) {
                        case "BMP":
                            formatCode = 0;
                            break;
                        case "WBMP":
                            formatCode = 19;
                            break;
                        case "PNG":
                            formatCode = 13;
                            break;
                        case "JPG":
                            formatCode = 2;
                            break;
                        case "TIFF":
                            formatCode = 18;
                            break;
                        case "PDF":
                            formatCode = 50;
                            break;
                        default:
                            return;
                    }
                    PreferenceStore.setInt(ConvertImgFormatActivity.this, formatPrefKey, formatCode);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Restores the saved code by looking up its name; code 50 is restored only when PDF is in
        // formatNames, and an unknown code leaves the spinner where it is.
        if (formatCode == 0)
            imgTypeSpinner.setSelection(Arrays.asList(formatNames).indexOf("BMP"));
        else if(formatCode == 19)
            imgTypeSpinner.setSelection(Arrays.asList(formatNames).indexOf("WBMP"));
        else if(formatCode == 13)
            imgTypeSpinner.setSelection(Arrays.asList(formatNames).indexOf("PNG"));
        else if(formatCode == 2)
            imgTypeSpinner.setSelection(Arrays.asList(formatNames).indexOf("JPG"));
        else if(formatCode == 18)
            imgTypeSpinner.setSelection(Arrays.asList(formatNames).indexOf("TIFF"));
        else if(formatCode == 50 && Arrays.asList(formatNames).contains("PDF"))
            imgTypeSpinner.setSelection(Arrays.asList(formatNames).indexOf("PDF"));
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * When started without a path, the options menu is opened 500 ms later by a simulated menu
     * key, unless the activity is finishing.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (noInitialPath) {
            //creating options menu by simulating menu key is delayed
            fileInfoLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        simulateMenuKey();
                    }
                }
            }, 500);
        }

    }

    /**
     * Resources are released before super.onDestroy, while views and the task are still reachable.
     */
    @Override
    protected void onDestroy() {
        releaseResources();
        super.onDestroy();
    }

    /**
     * Back first closes an open drawer and leaves the activity only when the drawer is closed.
     */
    @Override
    public void onBackPressed() {
        // close navigation drawer if opened
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawers();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPostCreate( Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }
    /**
     * 사용법 Dialog를 보여주기
     */
    private void showExplainDialog(){
        if(!PreferenceStore.getBoolean3(ConvertImgFormatActivity.this, explainPrefKey, false)){
            View layout = View.inflate(this, R.layout.image_formatcnv_explain_dialog, null);
            final CheckBox noMoreCheckBox = (CheckBox) layout.findViewById(R.id.noMoreSeeCB);
            noMoreCheckBox.setChecked(true);
            new RoundCornerAlertDialogBuilder(this)
                    .setView(layout)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (noMoreCheckBox.isChecked()) {
                                PreferenceStore.setBoolean(ConvertImgFormatActivity.this, explainPrefKey, true);
                            }
                        }
                    })
                    .create().show();
        }
    }
    /**
     * Builds the confirmation dialog with the working folder and a count of checked items whose
     * format code is 17, 18 or 19; when that count is zero a toast is shown and run is never
     * invoked.
     */
    private void confirmThenRun(final Runnable run) {
        View layout = View.inflate(this, R.layout.image_resize_confirm_dialog, null);

        final TextView tv = (TextView) layout.findViewById(R.id.convertTitleTv);
        ViewSwitcher vs = (ViewSwitcher) layout.findViewById(R.id.viewSwicher);
        // Shows the second child of the switcher in the shared confirm layout.
        vs.setDisplayedChild(1);

        tv.setText(R.string.img_format_convert);

        TextView savePathTv = (TextView) layout.findViewById(R.id.savePathTv2);
        TextView totalCntTv = (TextView) layout.findViewById(R.id.totalCntTv2);

        savePathTv.setText(workingDir);
        int selCnt = 0;
        if (listAdapter != null) {
            ArrayList<ImageItem> list = listAdapter.getCheckedItems();
            for (ImageItem item : list) {
				int code = item.getFormatCode();
				if ((code == 17) || (code == 18) || (code == 19)) {
                    selCnt++;
                }
            }
        }

        if (selCnt == 0) {
            showToast(getString(R.string.msg_noselect_file));
            return;
        }
        totalCntTv.setText(String.valueOf(selCnt));
        new RoundCornerAlertDialogBuilder(this).setView(layout)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The task is started only if the activity is not finishing when OK is
                        // tapped.
                        if (run != null && !isFinishing()) {
                            run.run();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create().show();
    }

    /**
     * Cancel finishes with RESULT_CANCELED, the floating button sends a menu key through ViewUtil,
     * OK checks the save location and asks for confirmation, and the option button opens the
     * resize options dialog.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancelBtn:
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.fab:
                try {
                    ViewUtil.sendMenuKeyEvent(this);
                } catch (Throwable e) {
                    ErrorLogger.logException(e);
                }
                break;
            case R.id.okBtn:
                String externalStorage = Environment.getExternalStorageDirectory().getAbsolutePath();

                ArrayList<String> storageList = new ArrayList<>();
                storageList.addAll(DeviceInfo.getStorageVolumes(true));
                // With more than one storage volume, a toast tells whether workingDir sits on the
                // primary external storage or on another volume; the loop stops at the first match
                // and conversion proceeds either way.
                if (storageList.size() > 1) {//2개 이상일때만
                    for (String path : storageList) {
                        if (path.equals(externalStorage)) {
                            if (workingDir.startsWith(path)) {
                                //내부 저장소를 선택했을 경우

                                ToastUtil.showToastResWithDuration(this, R.string.sdcard_status_it_is_internal_storage, Toast.LENGTH_SHORT);
                                break;
                            }
                        } else {
                            if (workingDir.startsWith(path)) {
                                //외부 저장소를 선택했을 경우

                                ToastUtil.showToastResWithDuration(this, R.string.sdcard_status_it_is_external_sdcard, Toast.LENGTH_SHORT);
                                break;
                            }
                        }
                    }
                }

                confirmThenRun(new Runnable() {
                    @Override
                    public void run() {
                        // Any earlier task is cancelled before the new one starts, so only one
                        // conversion runs at a time.
                        if (convertTask != null)
                            convertTask.cancelTask();
                        convertTask = new ConvertTask();
                        convertTask.startTask(new Void[]{null});
                    }
                });
                break;
            case R.id.optionBtn:
                // The dialog receives the current folder, custom size, size index and media store
                // flag; when result[0] is true, the label is refreshed, the settings are saved and
                // the size spinner is set to sizeIndex.
                ImageResizeDialog.show(ConvertImgFormatActivity.this,
                        getString(R.string.image_resize_option),
                        workingDir, customWidth, customHeight, sizeIndex,
                        saveToMediaStore, new TaskWithExtras<Boolean[]>() {
                            @Override
                            public void run(Boolean[] result) {
                                if (result != null && result[0]) {
                                    updateFileInfo();
                                    savePrefs();
                                    imgSizeSpinner.setSelection(sizeIndex);
                                }
                            }
                        });
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.image_preview_activity_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            MenuItem item = menu.findItem(R.id.menu_pictures_from_gallery);
            if (item != null)
                item.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle handles the home button before the menu items.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        switch (item.getItemId()) {
            // Only the first path the browser returns is added to the list.
            case R.id.menu_fileopen:
                if (lastBrowseDir == null || lastBrowseDir.length() == 0)
                    lastBrowseDir = Environment.getExternalStorageDirectory().getAbsolutePath();
                CmdBrowserDialog.show(ConvertImgFormatActivity.this, getString(R.string.file_opens), lastBrowseDir,
                        12, "", "", false, false, new TaskWithExtras<String[]>() {
                            @Override
                            public void run(String[] value) {
                                if (value != null && value.length >= 1) {
                                    addUris(Uri.fromFile(new File(value[0])));
                                }
                            }
                        });
                break;
            // From Lollipop on the single picker uses startImagePicker; older versions use a
            // GET_CONTENT chooser; both results come back through onActivityResult with request
            // code 201 or 200.
            case R.id.menu_picture_from_gallery:
                if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    startImagePicker(true);
                } else {
                    startGetContent();
                }
                break;
            case R.id.menu_pictures_from_gallery:
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    startImagePicker(false);
                }
                break;
            // Clearing the list is offered only from Jelly Bean on.
            case R.id.menu_clear_list:
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    confirmClearList();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
        FileIntentHelper.applyLocaleOverride(this);
    }

    /**
     * currentItems is the list adapter's live list, so each Uri is checked against items already
     * present and items added earlier in this call, and a Uri given twice is added once; each new
     * item is appended to both adapters.
     */
    private void addUris(Uri... uris) {
        if (uris.length == 0 || listAdapter == null)
            return;

        ArrayList<ImageItem> currentItems = listAdapter.getItems();
        boolean added = false;
        for (int i = 0; i < uris.length; i++) {
            Uri uri = uris[i];
            boolean exist = false;
            for (int k = 0; k < currentItems.size(); k++) {
                ImageItem ii = currentItems.get(k);
                if (ii.matchesUri(uri)) {
                    exist = true;
                    break;
                }
            }

            if (!exist) {
                ImageItem ii = new ImageItem(uri, true);
                listAdapter.getItems().add(ii);
                pagerAdapter.getItems().add(ii);
                added = true;
            }
        }
        if (added) {
            listAdapter.notifyDataSetChanged();
            pagerAdapter.notifyDataSetChanged();

            // The pager jumps to the first Uri passed in, whether it was new or already listed;
            // onPageSelected is called directly because setCurrentItem to the page already shown,
            // e.g. index 0 after adding to an empty list, reports no change.
            int idx = pagerAdapter.indexOfUri(uris[0]);
            if (idx >= 0) {
                viewPager.setCurrentItem(idx, true);
                pageChangeListener.onPageSelected(idx);
            }
        }

        if (emptyTextView.getVisibility() == View.VISIBLE)
            emptyTextView.setVisibility(View.GONE);
    }


    /**
     * Cached child views of a list row, stored as the row's tag.
     */
    class ItemViewHolder {
        ImageView thumbnail;
        TextView nameView;
        CheckBox selectBox;
    }

    /**
     * One image shared by both adapters: uri is what was added, localFile is set only when that
     * Uri resolves to an existing file, selected mirrors the checkboxes, and imageSize is filled
     * once by the pager's load listener.
     */
    class ImageItem {
        Uri uri;				//content Uri
        boolean selected;
        boolean sizeLoaded;
        int[] imageSize = new int[2];
        String displayName;

        private int formatCache = -1;
        private File localFile;

        public ImageItem(Uri uri, boolean sel) {
            this.uri = uri;
            this.selected = sel;

            // If the Uri cannot be resolved to a path, the error is logged and the item stays
            // non-local.
            try {
                String path = dranoto.utils.ImageUtils.getFilePath(ConvertImgFormatActivity.this, uri);

                if (StringUtils.isNotEmpty(path)) {
                    File f = new File(path);
                    if (f.exists() && f.isFile())
                        localFile = f;
                }
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }

        /**
         * Falls back to the Uri's path when there is no local file.
         */
        public String getFilePath() {
            return localFile != null ? localFile.getAbsolutePath() : uri.getPath();
        }

        /**
         * Local items use the file name; others cache the Uri's last path segment, or the current
         * time in milliseconds when that is empty.
         */
        public String getDisplayName() {
            if (localFile != null) {
                return localFile.getName();
            }

            if (TextUtils.isEmpty(displayName)) {
                displayName = uri.getLastPathSegment();
                if (TextUtils.isEmpty(displayName)) {
                    displayName = String.valueOf(System.currentTimeMillis());
                }

                // append an extension when the name carries no image type
                if ((FileUtils2.getFileTypeCodeOfName(displayName) & 0xf0) != 16) {
                    switch (getFormatCode()) {
                        case 18:
                            displayName += ".png";
                            break;
                        default:
                            displayName += ".jpg";
                            break;
                    }
                }
            }
            return displayName;
        }

        /**
         * The result is cached in formatCache; a failed detection leaves -1, so the next call
         * tries again.
         */
        public int getFormatCode() {
            if (formatCache == -1) {
                if (localFile != null) {
                    formatCache = FileUtils2.getFileTypeCodeOfFile(localFile);
                } else {
                    // Content Uris are sniffed from their stream, and the detected extension is
                    // turned into a type code through a placeholder file name; the stop flag is
                    // never set here, so detection runs to the end.
                    AtomicBoolean stop = new AtomicBoolean(false);
                    InputStream is = null;
                    try {
                        // detect the format from the stream content
                        is = getContentResolver().openInputStream(uri);
                        OpenAsDialog.FormatDetector formatDetector = new OpenAsDialog.FormatDetector(stop);
                        OpenAsDialog.DetectedFormat detectedFormat = formatDetector.detect(is);
                        if (detectedFormat != null && StringUtils.isNotEmpty(detectedFormat.extension)) {
                            String ext = detectedFormat.extension;
                            String name = "dummy." + ext;
                            formatCache = FileUtils2.getFileTypeCodeByExtension(ext, name);
                        }
                    } catch (Exception e) {
                        ErrorLogger.logException(e);
                    } finally {
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException e) {
                                ErrorLogger.logException(e);
                            }
                        }
                    }
                }
            }
            return formatCache;
        }

        /**
         * The file's existence is checked on every call, so a file deleted after it was added
         * makes the item non-local.
         */
        public boolean isLocalFile() {
            return localFile != null && localFile.exists();
        }

        public Uri getLoadUri() {
            return localFile != null ? Uri.fromFile(localFile) : uri;
        }

        public long getFileSize() {
            if (localFile != null) {
                return localFile.length();
            }

            // Negative sizes reported for a content Uri are clamped to 0, so they cannot lower the
            // task's source total.
            return Math.max(ImageUtils.getFileSize(ConvertImgFormatActivity.this, uri), 0);
        }

        /**
         * Compares only the Uri as added, so one image added once as a file Uri and once as a
         * content Uri counts as two items.
         */
        public boolean matchesUri(Uri u) {
            return uri.equals(u);
        }

        /**
         * Opens the Uri read-only and returns null when that fails; the caller must close or
         * detach the descriptor.
         */
        public ParcelFileDescriptor openDescriptor(Context context) {
            ParcelFileDescriptor pfd = null;
            try {
                ContentResolver resolver = context.getContentResolver();
                pfd = resolver.openFileDescriptor(uri, "r");
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
            return pfd;
        }
    }

    /**
     * Drawer list of thumbnails, names and checkboxes; getItems hands out the live list that
     * addUris appends to.
     */
    class ListAdapter extends BaseAdapter implements View.OnClickListener {
        private Context context;
        private ArrayList<ImageItem> items;
        private LayoutInflater inflater = null;

        public ListAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            items = new ArrayList<>();
        }

        public void setItems(ArrayList<ImageItem> list) {
            items.clear();
            items.addAll(list);

            notifyDataSetChanged();
        }

        public void clearItems() {
            items.clear();
            notifyDataSetChanged();
        }

        public ArrayList<ImageItem> getItems() {
            return items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns null for a position outside the list instead of throwing.
            return position >= 0 && position < items.size() ? items.get(position) : null;
        }

        /**
         * Returns a new list of the checked items in list order; later changes to the adapter do
         * not affect it.
         */
        public ArrayList<ImageItem> getCheckedItems() {
            ArrayList<ImageItem> al = new ArrayList<>();
            for (ImageItem ii : items) {
                if (ii.selected) {
                    al.add(ii);
                }
            }
            return al;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are recycled through ItemViewHolder; the checkbox's tag holds the position so one
         * click handler can find the item, and thumbnails load asynchronously into a view aware
         * tagged with that position.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ItemViewHolder holder;

            if (view == null) {
                view = inflater.inflate(R.layout.image_resize_list_item, null);

                holder = new ItemViewHolder();
                holder.thumbnail = (ImageView) view.findViewById(R.id.thumbIv);
                holder.nameView = (TextView) view.findViewById(R.id.nameTv);
                holder.selectBox = (CheckBox) view.findViewById(R.id.selChk);
                view.setTag(holder);
            } else {
                holder = (ItemViewHolder) view.getTag();
            }

            ImageItem item = (ImageItem) getItem(position);
            if (item != null) {
                holder.nameView.setText(item.getDisplayName());

                holder.selectBox.setChecked(item.selected);
                holder.selectBox.setTag(position);
                holder.selectBox.setOnClickListener(this);

                holder.thumbnail.setTag(R.id.thumbImageUniversalLoader, position);

                if (item.isLocalFile()) {
                    imageLoader.displayImage(item.getLoadUri().toString(), new TaggedImageViewAware(holder.thumbnail, position), displayOptions, (ImageLoadingListener) null);
                } else {
                    imageLoader.displayImage(item.getLoadUri().toString(),
                            new TaggedImageViewAware(holder.thumbnail, position),
                            displayOptions, null, null, null);
                }
            }
            return view;
        }

        /**
         * Toggles the item's flag instead of reading the checkbox, redraws the list, and updates
         * the checkbox on the pager page at the same position when that page is still in
         * itemViews.
         */
        @Override
        public void onClick(View v) {
            switch (v.getId())
            {
                case R.id.selChk:
                {
                    Object tag = v.getTag();
                    if (tag != null && tag instanceof Integer) {
                        int position = (Integer) tag;
                        ImageItem item = (ImageItem) getItem(position);
                        if (item != null) {
                            item.selected = !item.selected;
                            notifyDataSetChanged();
                            View view = itemViews.get(position);
                            if (view != null) {
                                CheckBox cb = (CheckBox) view.findViewById(R.id.selectChk);
                                if (cb != null)
                                    cb.setChecked(item.selected);
                            }
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Preview pages for the same ImageItem objects the list shows, kept in a separate ArrayList.
     */
    class ImagePagerAdapter extends PagerAdapter {
        Context context;
        ArrayList<ImageItem> items;
        LayoutInflater inflater = null;

        public ImagePagerAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            items = new ArrayList<>();
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            final View view;
            view = inflater.inflate(R.layout.image_resize_viewpager, null);
            final ImageView photo = (ImageView) view.findViewById(R.id.photoIv);
            CheckBox cb = (CheckBox) view.findViewById(R.id.selectChk);

            if (position < items.size()) {
                cb.setTag(items.get(position));
                cb.setChecked(items.get(position).selected);
                // Copies the checkbox state into the shared item and redraws the list so the
                // drawer shows the same check.
                cb.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Object tag = v.getTag();
                        if (tag != null && tag instanceof ImageItem) {
                            CheckBox cb = (CheckBox) v;
                            ((ImageItem) tag).selected = cb.isChecked();
                            listAdapter.notifyDataSetChanged();
                        }
                    }
                });

                final ImageItem item = items.get(position);
                photo.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        try {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                // The listener is removed first so the image loads once per page,
                                // not on every layout.
                                photo.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            } else {
                                photo.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }

                            SimpleImageLoadingListener listener = new SimpleImageLoadingListener() {
                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                    // Original pixel dimensions are read once per item; sizeLoaded
                                    // is set before reading, so a failed read is not retried and
                                    // imageSize stays 0 by 0.
                                    if (!items.get(position).sizeLoaded) {
                                        items.get(position).sizeLoaded = true;

                                        int[] size = null;
                                        try {
                                            if (item.isLocalFile()) {
                                                size = BitmapUtils.getFileImageSize(item.getFilePath());
                                            } else {
                                                size = BitmapUtils.getUriImageSize(ConvertImgFormatActivity.this, item.getLoadUri());
                                            }

                                            items.get(position).imageSize[0] = size[0];
                                            items.get(position).imageSize[1] = size[1];
                                        } catch (Exception e) {
                                            ErrorLogger.logException(e);
                                        }
                                    }

                                    // Only the page currently shown refreshes the file info, so
                                    // pages loaded off screen do not overwrite it.
                                    if (position == viewPager.getCurrentItem()) {
                                        updateFileInfo();
                                    }
                                }
                            };

                            if (item.isLocalFile()) {
                                imageLoader.displayImage(item.uri.toString(), new TaggedImageViewAware(photo, position), displayOptions, listener);
                            } else {
                                imageLoader.displayImage(item.uri.toString(),
                                        new TaggedImageViewAware(photo, position),
                                        displayOptions, null, listener, null);
                            }
                        } catch (Exception e) {
                            ErrorLogger.logException(e);
                        }
                    }
                });
            }

            ((ViewPager) container).addView(view);
            // Recorded so the list's checkbox handler can reach this page's checkbox.
            itemViews.put(position, view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            ((ViewPager) container).removeView(view);
            itemViews.remove(position);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        public ArrayList<ImageItem> getItems() {
            return items;
        }

        public ImageItem getItemAt(int position) {
            return position >= 0 && position < items.size() ? items.get(position) : null;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        public void setItems(List<ImageItem> items) {
            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        }

        public void clearItems() {
            this.items.clear();
            notifyDataSetChanged();
        }

        /**
         * Linear search by Uri equality; -1 when absent.
         */
        public int indexOfUri(Uri uri) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).matchesUri(uri)) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public int getItemPosition(Object object) {
            if (items.size() == 0)
                return POSITION_NONE;
            return super.getItemPosition(object);
        }
    }

    /**
     * Each stored value falls back to the field's current value; an empty working folder becomes
     * defaultDirectory, and the folder is created when missing.
     */
    private void loadPrefs() {
        sizeIndex = PreferenceStore.getInt3(this, sizePrefKey, sizeIndex);
        customWidth = PreferenceStore.getInt3(this, customWidthPrefKey, customWidth);
        customHeight = PreferenceStore.getInt3(this, customHeightPrefKey, customHeight);
		formatCode = PreferenceStore.getInt3(this, formatPrefKey, formatCode);
        workingDir = PreferenceStore.getString2(this, "pref_fc_imagesize_working_dir", workingDir);
        saveToMediaStore = PreferenceStore.getBoolean3(this, saveMediaStorePrefKey, saveToMediaStore);

        //create working directory if not exist
        if (workingDir == null || workingDir.length() == 0) {
            workingDir = defaultDirectory.getAbsolutePath();
        }
        File f = new File(workingDir);
        if (!f.exists() || !f.isDirectory()) {
            f.mkdirs();
        }
    }

    /**
     * Written on the background executor and skipped if the activity is finishing; the format code
     * is not written here because its spinner saves it directly.
     */
    private void savePrefs() {
        ImageViewerApp.getBackgroundTasks().execute(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    PreferenceStore.setInt(ConvertImgFormatActivity.this, sizePrefKey, sizeIndex);
                    PreferenceStore.setInt(ConvertImgFormatActivity.this, customWidthPrefKey, customWidth);
                    PreferenceStore.setInt(ConvertImgFormatActivity.this, customHeightPrefKey, customHeight);
                    PreferenceStore.setString(ConvertImgFormatActivity.this, "pref_fc_imagesize_working_dir", workingDir);
                    PreferenceStore.setBoolean(ConvertImgFormatActivity.this, saveMediaStorePrefKey, saveToMediaStore);
                }
            }
        });
    }

    /**
     * Stops the image loader and cancels any running conversion; failures are logged so
     * destruction continues.
     */
    private void releaseResources() {
        try {
            imageLoader.stop();
            if (convertTask != null)
                convertTask.cancelTask();
            ViewCleaner.clearListeners(cancelButton, true);
            ViewCleaner.clearListeners(startButton, true);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    /**
     * Background conversion whose progress values are (max, current) pairs. finished is set on
     * cancel or completion, isStopped also covers task cancellation and activity finishing, and
     * worker threads add to the results Vector and update the size totals while holding this
     * task's lock.
     */
    class ConvertTask extends CommonTask<Void, Integer, Void> {
        ProgressDialog progressDialog;
        boolean finished = false;
        Vector<ImageFileInfo> results = new Vector<>();
        long sourceTotalSize = 0;
        long resultTotalSize = 0;

		int doneCount = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // No progress dialog is shown if the task was cancelled before it started.
            if (!isStopped())
                showProgressDialog();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return runConvert(voids);
        }

        @Override
        protected void onPostExecute(Void result) {
            onConvertFinished(result);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            updateProgress(values);
        }

        /**
         * Only two-element arrays are applied, e.g. {4, 1} shows 1 of 4.
         */
        protected void updateProgress(Integer... values) {
            super.onProgressUpdate(values);

            if (values != null && values.length == 2) {
                try {
                    if (progressDialog != null) {
                        progressDialog.setMax(values[0]);
                        progressDialog.setProgress(values[1]);
                    }
                } catch (NullPointerException e) {
                    ErrorLogger.logException(e);
                }
            }
        }

        /**
         * Format code 50 builds a PDF, and its exception message or an out-of-memory notice is
         * shown as a toast; every other code goes through UseFreeImage.
         */
        protected Void runConvert(Void... voids) {
            if (!isStopped())
            {
                if (formatCode == 50) {
                    try {
                        convertToPdf();
                    } catch (Exception e) {
                        ErrorLogger.logException(e);
                        if (e != null && StringUtils.isNotEmpty(e.getMessage())) {
                            showToast(e.getMessage());
                        }
                    } catch (OutOfMemoryError e) {
                        showToast(getString(R.string.mgif_gif_complete_err));
                    }
                } else {
                    loadNativeAndConvert();
                }
            }
			return null;
        }

		/**
		 * A stopped task only marks itself finished, because cancelTask already closed the dialog;
		 * otherwise the dialog is dismissed and, when there are results, the first output path is
		 * shown, with " ..." added if there are more.
		 */
		protected void onConvertFinished(Void result)
		{
			super.onPostExecute(result);
			if (isStopped())
			{
				finished = true;
			}
			else
			{
				finished = true;
				dismissProgress();

				if (results.size() > 0)
				{
					try
					{
						String title = getString(R.string.convert_completed);
						String msg;
						if (results.size() == 1)
							msg = String.format(getString(R.string.msg_imagefile_converted), results.get(0).file.getAbsolutePath());
						else
							msg = String.format(getString(R.string.msg_imagefile_converted), results.get(0).file.getAbsolutePath() + " ...");
						DialogHelper.showYesNoDialog(ConvertImgFormatActivity.this, title, msg.toString(), false, new TaskWithExtras() {
							@Override
							public void run(Object value) {
								Boolean result = (Boolean) value;
								// Yes sends every result file through FileIntentHelper.
								if (result)
								{
									ArrayList<File> fileList = new ArrayList<File>();
									for (ImageFileInfo inf : results)
									{
										fileList.add(inf.file);
									}
									FileIntentHelper.sendFiles(ConvertImgFormatActivity.this, fileList, "");
								}
							}
						});
						// For image formats the total size is shown only when the output is not
						// larger than the source, e.g. 3 MB to 1.2 MB shows a toast and a growing
						// output shows nothing; for PDF the single file's size and path are shown.
						if (formatCode != 50) {
							if (sourceTotalSize > 0 && resultTotalSize <= sourceTotalSize) {
								String sizeStr1 = Formatter.formatFileSize(ConvertImgFormatActivity.this, sourceTotalSize);
								String sizeStr2 = Formatter.formatFileSize(ConvertImgFormatActivity.this, resultTotalSize);
								String frmStr = sizeStr1 + " -> " + sizeStr2;
								ToastUtil.showToastWithDuration(ConvertImgFormatActivity.this, frmStr, Toast.LENGTH_LONG);
							}
						} else {
							File f = results.get(0).file;
							String sizeStr = Formatter.formatFileSize(ConvertImgFormatActivity.this, f.length());
							String path = f.getAbsolutePath();
							String msg2 = String.format("%s\n%s", sizeStr, path);
							ToastUtil.showToastWithDuration(ConvertImgFormatActivity.this, msg2, Toast.LENGTH_LONG);
						}
					}
					catch (Exception e)
					{
						ErrorLogger.logException(e);
					}
				}
			}
		}

        /**
         * True once the task is finished or cancelled, or the activity is finishing; every loop
         * and worker checks it between items.
         */
        private boolean isStopped() {
            return finished || isCancelled() || isFinishing();
        }

        /**
         * Horizontal progress that back can cancel but a touch outside cannot; cancelling calls
         * cancelTask.
         */
        private void showProgressDialog() {
            progressDialog = ProgressDialogs.createProgressDialog(ConvertImgFormatActivity.this);
            progressDialog.setMessage(getString(R.string.msg_wait_a_moment));
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(true);
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMax(100);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (!isStopped()) {
                        cancelTask();
                    }
                }
            });
            progressDialog.show();
        }

        private void dismissProgress() {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }

        /**
         * Runs once, guarded by finished; cancel(false) does not interrupt running work, so
         * workers stop only at their next isStopped check.
         */
        public void cancelTask() {
            if (!finished) {
                finished = true;
                dismissProgress();
                this.cancel(false);
            }
        }

        /**
         * Returns -1 when no format is set, nothing is checked, no checked item has readable
         * dimensions, or the task stopped; otherwise 0, including after a caught exception.
         */
        private int convertImages() {
            if(formatCode == -1) {
                return -1;
            }
            ArrayList<ImageItem> targetList = new ArrayList<>();

            if (listAdapter != null)
                targetList.addAll(listAdapter.getCheckedItems());

            if (targetList.size() == 0) {
                showToast(getString(R.string.msg_noselect_file));
                return -1;
            }

            // source size of each remaining item, in the order of targetList
            ArrayList<int[]> sizeList = new ArrayList<>();

            // Reads each item's dimensions and drops items without two positive values; removing
            // and stepping i back together keeps sizeList aligned index for index with targetList,
            // e.g. when the second of three fails, the third is examined next at index 1.
            for (int i = 0; i < targetList.size(); i++) {
                if (isStopped())
                    break;

                ImageItem ii = targetList.get(i);
                int[] imgSize = null;

                if (ii.isLocalFile())
                {
                    imgSize = UseFreeImage.getSize(ii.getFilePath());
                }
                else
                {
                    try
                    {
                        if (!ii.isLocalFile())
                        {
                            // For content items the raw descriptor is detached and passed to
                            // getSize2 together with the source code from formatCodeFor.
                            ParcelFileDescriptor pfd = ii.openDescriptor(ConvertImgFormatActivity.this);
                            int fd = -1;
                            if (pfd != null)
                            {
                                if (pfd.getFileDescriptor() != null)
                                    fd = pfd.detachFd();
                            }

                            imgSize = UseFreeImage.getSize2(fd, formatCodeFor(ii));
                            pfd.close();
                        }
                    }
                    catch (Exception e)
                    {
                        ErrorLogger.logException(e);
                    }
                }

                if (imgSize == null || imgSize.length != 2 || imgSize[0] <= 0 || imgSize[1] <= 0)
                {
                    //image가 아닌 파일을 선택했음.
                    targetList.remove(i);
                    --i;
                }
                else
                {
                    sizeList.add(imgSize);
                }
            }

            if (targetList.size() == 0) {
                showToast(getString(R.string.msg_noselect_file));
                return -1;
            }

			// Sets the progress maximum to the number of valid items with nothing done.
			publishProgress(new Integer[] { targetList.size(), 0 });

            try
            {
                // doneCount holds the total, so each publishProgressNow reports (total, results so
                // far).
                doneCount = targetList.size();
                publishProgressNow();

                // Five items convert at a time; output files are named here, on this thread,
                // before each ConvertRunnable is queued.
                ExecutorService ts = Executors.newFixedThreadPool(5);

                for (int i = 0; i < targetList.size(); i++) {
                    if (isStopped())
                        break;

                    ImageItem ii = targetList.get(i);

                    File outputFile = makeOutputFile(ii.getDisplayName());
                    ts.execute(new ConvertRunnable(this, ii, outputFile, sizeList.get(i)));
                }
                // No new work is accepted; the wait lasts at most 30 minutes, after which the
                // method continues with whatever has finished.
                ts.shutdown();

                //작업이 완료되기를 기다림(최대 30분 대기)
                ts.awaitTermination(30 * 60, TimeUnit.SECONDS);

				ErrorLogger.logDebug(logTag, "End ndk Threadpoll");
                if (isStopped()) {
                    return -1;
                }

				// Completes the bar only when the task was not stopped.
				publishProgress(new Integer[] { targetList.size(), targetList.size() });
            }
            catch (Exception e)
            {
                ErrorLogger.logException(e);
                if (StringUtils.isNotEmpty(e.getMessage()))
                    showToast(e.getMessage());
            }
            return 0;
        }

        /**
         * Adds one page per checked local image, each page sized to its decoded bitmap, and writes
         * one PDF named after the first image into the working folder; the document is closed even
         * when a step throws.
         */
        @TargetApi(19)
        private void convertToPdf() throws Exception {
            ArrayList<File> targetList = new ArrayList<>();

            if (listAdapter != null) {
                for (ImageItem ii : listAdapter.getCheckedItems()) {
                    if (ii.isLocalFile()) {
                        targetList.add(ii.localFile);
                    }
                }
            }

            if (targetList.size() == 0) {
                showToast(getString(R.string.msg_noselect_file));
                return;
            }
            publishProgress(new Integer[]{targetList.size(), 0});

            PdfDocument doc = new PdfDocument();
            try {
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            paint.setDither(true);
            paint.setFilterBitmap(true);
            paint.setAntiAlias(true);

            // The decode limit is 2048, or 4096 when more than 50 of available memory is reported,
            // scaled by the size option, e.g. 2048 at sizeIndex 5 gives (int)(1024 * 0.5 + 1024) =
            // 1536; size 0 and custom size keep twice the base.
            int baseSize = 1024;
            int maxMem = DeviceUtil.getAvailableMemoryMb(ImageViewerApp.getInstance());
            if (maxMem > 50) {
                baseSize = 2048;
            }
            int maxBitmapSize = baseSize * 2;

            switch (sizeIndex) {
                case 1:
                    maxBitmapSize = (int) (baseSize * 0.9 + baseSize);
                    break;
                case 2:
                    maxBitmapSize = (int) (baseSize * 0.8 + baseSize);
                    break;
                case 3:
                    maxBitmapSize = (int) (baseSize * 0.7 + baseSize);
                    break;
                case 4:
                    maxBitmapSize = (int) (baseSize * 0.6 + baseSize);
                    break;
                case 5:
                    maxBitmapSize = (int) (baseSize * 0.5 + baseSize);
                    break;
                case 6:
                    maxBitmapSize = (int) (baseSize * 0.4 + baseSize);
                    break;
                case 7:
                    maxBitmapSize = (int) (baseSize * 0.3 + baseSize);
                    break;
                case 8:
                    maxBitmapSize = (int) (baseSize * 0.2 + baseSize);
                    break;
                case 9:
                    maxBitmapSize = (int) (baseSize * 0.1 + baseSize);
                    break;
            }

            for (int i = 0; i < targetList.size(); i++) {
                if (isStopped())
                    break;
                File f = targetList.get(i);

                // Images that fail to decode are skipped without a page, but the next page still
                // takes its loop index as page number.
                Bitmap bmp = BitmapUtils.decodeFileOriented(ConvertImgFormatActivity.this, f.getAbsolutePath(), maxBitmapSize);
                if (bmp != null && !bmp.isRecycled()) {
                    PdfDocument.PageInfo pi = new PdfDocument.PageInfo.Builder(bmp.getWidth(), bmp.getHeight(), i).create();
                    PdfDocument.Page page = doc.startPage(pi);
                    page.getCanvas().drawBitmap(bmp, 0, 0, paint);
                    doc.finishPage(page);

                    if (!isStopped())
                        publishProgress(new Integer[]{targetList.size(), i + 1});

                    // Each bitmap is recycled after its page is finished, so only one decoded
                    // image is held at a time.
                    bmp.recycle();
                }
            }

            // A stopped run writes no file; the file is media-scanned and added to results only
            // when it exists and is not empty.
            if (!isStopped()) {
                File f = makeOutputFile(targetList.get(0).getName());
                try {
                    FileOutputStream fos = new FileOutputStream(f);
                    try {
                        doc.writeTo(fos);
                    } finally {
                        fos.close();
                    }
                    if (f.exists() && f.length() > 0) {
                        MediaScanCommander.scanFile(f.getAbsolutePath());
                        ImageFileInfo info = new ImageFileInfo(f);
                        results.add(info);
                    }
                } catch (FileNotFoundException e) {
                    ErrorLogger.logException(e);
                } catch (IOException e) {
                    ErrorLogger.logException(e);
                }
            }
            } finally {
                doc.close();
            }
        }

        /**
         * If UseFreeImage.loadLibrary returns false, installLibrary runs and loading is tried
         * again; if it is still not loaded, another activity is started with request code 1
         * instead of converting.
         */
        private void loadNativeAndConvert() {
            boolean loaded = false;
            try {
                loaded = UseFreeImage.loadLibrary(ConvertImgFormatActivity.this);
                if (!loaded) {
                    UseFreeImage.installLibrary(ConvertImgFormatActivity.this);
                    UseFreeImage.loadLibrary(ConvertImgFormatActivity.this);
                }
            } catch (IOException e) {
                ErrorLogger.logException(e);
            }

            if (UseFreeImage.isLoadedLibrary()) {
                convertImages();
            } else {
                Intent intent = new Intent(ConvertImgFormatActivity.this, NaverBlogFileDownloadActivity.class);
                startActivityForResult(intent, 1);
            }
        }

		/**
		 * Called from worker threads after each result; publishes (doneCount, results.size()).
		 */
		public void publishProgressNow()
		{
			publishProgress(new Integer[] { doneCount, results.size() });
		}
    }

	/**
	 * Converts one item on a pool thread; sizeIndex, formatCode and the custom size are read from
	 * the activity when it runs, not when it is queued.
	 */
	class ConvertRunnable implements Runnable
	{
		ConvertTask convertTask;
		ImageItem item;
		File outputFile;
		int[] targetSize;

		ConvertRunnable(ConvertTask convertTask, ImageItem item, File outputFile, int[] targetSize)
		{
			this.convertTask = convertTask;
			this.item = item;
			this.outputFile = outputFile;
			this.targetSize = targetSize;
		}

		@Override
		public void run()
		{
			if (!convertTask.isStopped())
			{
				int ret = 0;
				int ch = -1;

                // For content items the raw descriptor is detached into ch and the
                // ParcelFileDescriptor closed; any failure sets ret to -1, which turns into a
                // failure toast below; local items leave ch at -1.
                try {
                    if (!item.isLocalFile()) {
                        ParcelFileDescriptor pfd = item.openDescriptor(ConvertImgFormatActivity.this);
                        int fd = -1;
                        if (pfd != null) {
                            if (pfd.getFileDescriptor() != null)
                                fd = pfd.detachFd();
                            pfd.close();
                        }
                        ch = fd;
                    }
                } catch (Exception e) {
                    ErrorLogger.logException(e);
                    ret = -1;
                }

                ImageFileInfo info = new ImageFileInfo(outputFile);

				if (ret == 0)
				{
					// Size index 0 converts without resizing.
					if (sizeIndex == 0)
					{
                        if (item.isLocalFile())
                            UseFreeImage.convert(item.getFilePath(), outputFile.getAbsolutePath(), formatCode);
                        else
                        {
                            UseFreeImage.convert2(ch, formatCodeFor(item), outputFile.getAbsolutePath(), formatCode);
                        }
					}
					else
					{
						// The target size is derived from the source dimensions, e.g. 1920x1080 at
						// 50% gives 960x540; custom size needs both values above 10, otherwise w
						// and h stay 0 and the method returns with no output and no message.
						int w = 0, h = 0;

						switch (sizeIndex)
						{
							case 1 : //90% resize
								w = (int) (targetSize[0] * 0.9);
								h = (int) (targetSize[1] * 0.9);
								break;
							case 2 : //80% resize
								w = (int) (targetSize[0] * 0.8);
								h = (int) (targetSize[1] * 0.8);
								break;
							case 3 : //70% resize
								w = (int) (targetSize[0] * 0.7);
								h = (int) (targetSize[1] * 0.7);
								break;
							case 4 : //60% resize
								w = (int) (targetSize[0] * 0.6);
								h = (int) (targetSize[1] * 0.6);
								break;
							case 5 : //50% resize
								w = (int) (targetSize[0] * 0.5);
								h = (int) (targetSize[1] * 0.5);
								break;
							case 6 : //40% resize
								w = (int) (targetSize[0] * 0.4);
								h = (int) (targetSize[1] * 0.4);
								break;
							case 7 : //30% resize
								w = (int) (targetSize[0] * 0.3);
								h = (int) (targetSize[1] * 0.3);
								break;
							case 8 : //20% resize
								w = (int) (targetSize[0] * 0.2);
								h = (int) (targetSize[1] * 0.2);
								break;
							case 9 : //10% resize
								w = (int) (targetSize[0] * 0.1);
								h = (int) (targetSize[1] * 0.1);
								break;
							case 10 : //custom
								if (customWidth > 10 && customHeight > 10)
								{
									w = customWidth;
									h = customHeight;
								}
								break;
						}

						if (w <= 0 || h <= 0)
							return;

                        if (item.isLocalFile())
                            UseFreeImage.convertAndResize(item.getFilePath(), outputFile.getAbsolutePath(), formatCode, w, h);
                        else
                        {
                            UseFreeImage.convertAndResize2(ch, formatCodeFor(item), outputFile.getAbsolutePath(), formatCode, w, h);
                        }
					}
				}

				// Skipped once stopped; success is judged by the output file existing, not by a
				// value returned from UseFreeImage.
				if (!convertTask.isStopped())
				{
                    if (ret != 0)
					{
						showToast(item.getDisplayName() + ": " + ConvertImgFormatActivity.this.getString(R.string.img_res_msg_fail_resize));
					}
					else
					{
						boolean isExists = (info.file != null && info.file.exists()) ? true : false;
						if (isExists)
						{
							// Five threads add to these totals, so the updates are made while
							// holding the task's lock.
							synchronized (convertTask) {
								convertTask.sourceTotalSize += item.getFileSize();
								convertTask.resultTotalSize += info.file.length();
							}

                            // The file info is refreshed before it is recorded and progress is
                            // published.
                            info.reload();
							convertTask.results.add(info);
							convertTask.publishProgressNow();
							if (saveToMediaStore)
							{
								// register the output in the media store
								String[] snames = FileUtils2.splitNameAndExtension(info.file);
								// The media store entry uses the output name without its
								// extension.
								ImageResizer.insertImage(getContentResolver(), snames[0], info.file, System.currentTimeMillis(), info);
							}
						}
					}
				}
			}
		}


	}

	/**
	 * Single selection uses ACTION_PICK with the image content type, multiple uses a GET_CONTENT
	 * chooser allowing multiple items plus a hint toast; if that launch fails, picks from the
	 * external images Uri, then a plain image pick, and shows an error toast only when the last
	 * one fails with a message. All use request code 201.
	 */
	private void startImagePicker(boolean single) {
    	if (single) {
            try {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType(MediaStore.Images.Media.CONTENT_TYPE);
                startActivityForResult(intent, 201);
                return;
            } catch (ActivityNotFoundException e) {
                ErrorLogger.logException(e);
            }
        } else {
            try {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                intent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(Intent.createChooser(intent, "Select Picture"), 201);
				ToastUtil.showToastResWithDuration(this, R.string.can_select_multiple_images, Toast.LENGTH_LONG);
                return;
            } catch (ActivityNotFoundException e) {
                ErrorLogger.logException(e);
            }
        }

    	try {
			startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                    201);
        } catch (ActivityNotFoundException e) {
            ErrorLogger.logException(e);
            try {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                startActivityForResult(intent, 201);
            } catch (ActivityNotFoundException e2) {
                ErrorLogger.logException(e2);
                if (e2.getMessage() != null)
                    ToastUtil.showToastRes(this, R.string.msg_no_found_launcher);
            }
        }
    }

    /**
     * Opens a chooser for any image with request code 200; a missing handler shows a toast.
     */
    private void startGetContent() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        try {
			startActivityForResult(Intent.createChooser(intent, getString(R.string.select_picture)), 200);
        } catch (ActivityNotFoundException e) {
            ToastUtil.showToastRes(this, R.string.msg_no_found_launcher);
            ErrorLogger.logException(e);
        }
    }

    /**
     * Asks before clearing, and only when the list has items; OK empties both adapters and
     * itemViews and resets the path, size, selection and page counter.
     */
    private void confirmClearList() {
        if (listAdapter != null && listAdapter.getCount() != 0) {
            AlertDialog.Builder dlg = new RoundCornerAlertDialogBuilder(ConvertImgFormatActivity.this)
                    .setTitle(getString(R.string.notice_caption))
                    .setMessage(getString(R.string.msg_clear_history))
                    .setPositiveButton(getString(R.string.ok_btn), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            emptyTextView.setVisibility(View.VISIBLE);

                            if (listAdapter != null) {
                                listAdapter.clearItems();
                                listAdapter.notifyDataSetChanged();
                            }
                            if (pagerAdapter != null) {
                                pagerAdapter.clearItems();
                                pagerAdapter.notifyDataSetChanged();
                            }

                            itemViews.clear();

                            fileSizeTextView.setText("");
                            filePathTextView.setText("");
                            selectedItem = null;

                            pageTextView.setText("");
                            pageTextView.setVisibility(View.INVISIBLE);
                        }
                    }).setNegativeButton(getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            int darkIcon = DialogHelper.getInfoIcon(0);    //dark color icon
            // light color icon for a light theme
            dlg.setIcon(ThemeUtils.isLightTheme(ConvertImgFormatActivity.this) ? DialogHelper.getInfoIcon(2) : darkIcon);
            dlg.show();
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ((requestCode == 200
				|| requestCode == 201) && resultCode == RESULT_OK) {
            ErrorLogger.logInfo(logTag, "Select result OK");

            try {
                if (data.getData() != null) {
                    addUris(data.getData());
                } else {
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        if (data.getClipData() != null) {
                            List<Uri> uris = new ArrayList<>();
                            ClipData clipData = data.getClipData();
                            if (clipData != null) {
                                for (int i = 0; i < clipData.getItemCount(); i++) {
                                    uris.add(clipData.getItemAt(i).getUri());
                                }
                            }
                            if (uris.size() > 0) {
                                addUris(uris.toArray(new Uri[0]));
                            }
                        }
                    }
                }
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }
    }

    /**
     * Set in onCreate when no initial image path was given.
     */
    private boolean noInitialPath = false;
    private int spareCounter = 0;

    /**
     * The key events are sent from a new thread because Instrumentation.sendKeySync cannot be
     * called on the main thread.
     */
    private void simulateMenuKey() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    try {
                        KeyEvent ke = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU);
                        new Instrumentation().sendKeySync(ke);

                        ke = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU);
                        new Instrumentation().sendKeySync(ke);
                    } catch (Exception e) {
                        ErrorLogger.logException(e);
                    }
                }
            }
        };
        thread.start();
    }

    /**
     * Posts to the UI thread so worker threads can call it; nothing is shown while the activity is
     * finishing.
     */
    private void showToast(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing())
                    ToastUtil.showToastWithDuration(ConvertImgFormatActivity.this, message, Toast.LENGTH_LONG);
            }
        });
    }

    /**
     * Records the parent of a shown path as the next start folder for the file browser, when that
     * folder exists.
     */
    private void showFilePath(String filePath) {
        if (!TextUtils.isEmpty(filePath))
            filePathTextView.setText(filePath);
        else
            filePathTextView.setText(filePath);

        File parent = (new File(filePath)).getParentFile();
        if (parent != null && parent.exists())
            lastBrowseDir = parent.getAbsolutePath();
    }

    /**
     * Shows "width=W, height=H --> target" for the selected item; the size reads 0 by 0 until the
     * pager's load listener fills it, and the path row scrolls to its end after 500 ms.
     */
    private void updateFileInfo() {
        if (listAdapter != null
                && listAdapter.getCount() > 0) {

            if (selectedItem != null) {
                String frmSize = "width=" + selectedItem.imageSize[0] + ", height=" + selectedItem.imageSize[1];
                String frmSize2 = " --> " + buildSizeLabel(selectedItem.imageSize[0], selectedItem.imageSize[1]);
                fileSizeTextView.setText(frmSize + frmSize2);

                //scroll to right
                filePathScroll.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing()) {
                            filePathScroll.fullScroll(View.FOCUS_RIGHT);
                        }
                    }
                }, 500);
            }
        }
    }

    /**
     * Builds the target label for the size option, e.g. 4000x3000 at index 5 gives
     * "2000x1500(50%)"; index 0 gives "100%", index 10 gives the custom "WxH", unknown dimensions
     * give only the percentage, and an index outside 0 to 10 gives an empty string.
     */
    private String buildSizeLabel(int w, int h) {
        int w2 = 0, h2 = 0;
        String label = "", text = "";

        switch (sizeIndex) {
            case 0:
                text = "100%";
                break;
            case 1:
                text = "90%";
                w2 = (int) (w * 0.9);
                h2 = (int) (h * 0.9);
                break;
            case 2:
                text = "80%";
                w2 = (int) (w * 0.8);
                h2 = (int) (h * 0.8);
                break;
            case 3:
                text = "70%";
                w2 = (int) (w * 0.7);
                h2 = (int) (h * 0.7);
                break;
            case 4:
                text = "60%";
                w2 = (int) (w * 0.6);
                h2 = (int) (h * 0.6);
                break;
            case 5:
                text = "50%";
                w2 = (int) (w * 0.5);
                h2 = (int) (h * 0.5);
                break;
            case 6:
                text = "40%";
                w2 = (int) (w * 0.4);
                h2 = (int) (h * 0.4);
                break;
            case 7:
                text = "30%";
                w2 = (int) (w * 0.3);
                h2 = (int) (h * 0.3);
                break;
            case 8:
                text = "20%";
                w2 = (int) (w * 0.2);
                h2 = (int) (h * 0.2);
                break;
            case 9:
                text = "10%";
                w2 = (int) (w * 0.1);
                h2 = (int) (h * 0.1);
                break;
            case 10:
                label = String.valueOf(customWidth) + "x" + String.valueOf(customHeight);
        }

        if (!StringUtils.isNotEmpty(text)) {
            return label;
        }

        if (w2 > 0 && h2 > 0) {
            text = String.valueOf(w2) + "x" + String.valueOf(h2) + "(" + text + ")";
        }

        return text;
    }

	// maps the item's file type code to the source format code of UseFreeImage
	private int formatCodeFor(ImageItem item)
	{
		// Type codes outside the switch give -1, which is passed on as the source code.
		int c = -1;

		int tc = item.getFormatCode();
		switch (tc)
		{
			case 16 : c = 25; break;
			case 17 : c = 2; break;
			case 18 : c = 13; break;
			case 19 : c = 0; break;
			case 20 : c = 18; break;
		}

		return c;
	}

	/**
	 * Output goes into workingDir.
	 */
	private File makeOutputFile(String srcName) throws Exception {
		return buildOutputFile(srcName, new File(workingDir));
	}

	/**
	 * Creates the folder if needed, picks the extension from formatCode and asks FileUtils2 for a
	 * name unique in the folder, e.g. "photo.jpg" with PNG output is based on "photo" and ends in
	 * ".png"; any other code throws, which convertImages logs and shows as a toast.
	 */
	private File buildOutputFile(String srcName, File targetDir) throws Exception {
		if (!targetDir.exists() || !targetDir.isDirectory()) {
			targetDir.mkdirs();
		}

		String[] sname = FileUtils2.splitNameAndExtensionFromName(srcName);
		String targetExt = "";
		
		if(formatCode == 0) {
			targetExt = "bmp";
		} else if(formatCode == 19) {
			targetExt = "wbmp";
		}
		else if(formatCode == 2) {
			targetExt = "jpg";
		} else if (formatCode == 13) {
			targetExt = "png";
		} else if(formatCode == 18){
			targetExt = "tiff";
		} else if (formatCode == 50) {
			targetExt = "pdf";
		} else {
			throw new Exception("Error no select convert format");
		}

		String dupName = FileUtils2.generateUniqueNameWithSuffix(sname[0], "." + targetExt, targetDir);
        File outFile = new File(targetDir, dupName + "." + targetExt);
        return outFile;
    }

    /**
     * Array adapter whose text views use the theme's primary text color, for both the closed
     * spinner and its drop-down.
     */
    class TextColorArrayAdapter<T> extends ArrayAdapter<T> {
        private int layoutResId;
        private int dropDownLayoutResId;
        private Context context;
        private final LayoutInflater inflater;
        private int textViewResId = 0;
        private int dropDownTextViewResId = 0;
        private List<T> items;
        private int textColor = Color.GRAY;

        public TextColorArrayAdapter(Context context, int layoutResId, int textViewResId,
                                     int dropDownLayoutResId, int dropDownTextViewResId, List<T> objects) {
            super(context, layoutResId, textViewResId, objects);
            this.context = context;
            this.layoutResId = layoutResId;
            this.inflater = LayoutInflater.from(context);
            this.textViewResId = textViewResId;
            this.dropDownLayoutResId = dropDownLayoutResId;
            this.dropDownTextViewResId = dropDownTextViewResId;
            this.items = objects;
            // The resolved value is used as the style for obtainStyledAttributes; if this throws,
            // textColor stays gray, and if the attribute is absent, white is used.
            try {
                TypedValue typedValue = new TypedValue();
                getTheme().resolveAttribute(android.R.attr.textColorPrimary, typedValue, true);
                TypedArray arr = obtainStyledAttributes(typedValue.data, new int[]{android.R.attr.textColorPrimary });
                textColor = arr.getColor(0, Color.WHITE);
                arr.recycle();
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }

        /**
         * Uses the drop-down layout; a 0 text id means the whole layout is the TextView, and a
         * wrong view type is rethrown as IllegalStateException; items that are not CharSequence
         * are shown through toString.
         */
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View view;
            TextView text;

            if (convertView == null) {
                view = inflater.inflate(dropDownLayoutResId, parent, false);
            } else {
                view = convertView;
            }

            try {
                if (dropDownTextViewResId == 0) {
                    //  If no custom field is assigned, assume the whole resource is a TextView
                    text = (TextView) view;
                } else {
                    //  Otherwise, find the TextView field within the layout
                    text = (TextView) view.findViewById(dropDownTextViewResId);
                }
                text.setTextColor(textColor);
            } catch (ClassCastException e) {
                ErrorLogger.logError("ArrayAdapter", "You must supply a resource ID for a TextView");
                throw new IllegalStateException(
                        "ArrayAdapter requires the resource ID to be a TextView", e);
            }

            T item = getItem(position);
            if (item instanceof CharSequence) {
                text.setText((CharSequence) item);
            } else {
                text.setText(item.toString());
            }

            return view;
        }

        /**
         * Same as getDropDownView but with the closed-spinner layout and text id.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            TextView text;

            if (convertView == null) {
                view = inflater.inflate(layoutResId, parent, false);
            } else {
                view = convertView;
            }

            try {
                if (textViewResId == 0) {
                    //  If no custom field is assigned, assume the whole resource is a TextView
                    text = (TextView) view;
                } else {
                    //  Otherwise, find the TextView field within the layout
                    text = (TextView) view.findViewById(textViewResId);
                }
                text.setTextColor(textColor);
            } catch (ClassCastException e) {
                ErrorLogger.logError("ArrayAdapter", "You must supply a resource ID for a TextView");
                throw new IllegalStateException(
                        "ArrayAdapter requires the resource ID to be a TextView", e);
            }

            T item = getItem(position);
            if (item instanceof CharSequence) {
                text.setText((CharSequence) item);
            } else {
                text.setText(item.toString());
            }

            return view;
        }
    }
}
