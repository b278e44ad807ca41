/*
 * Runs a finger-painting screen that needs three file names from the launching intent: a
 * preferences file, a canvas image and a background image. onCreate builds the views, the color
 * strip and a one-entry brush history, then starts a SaveLoadTask that restores saved settings and
 * the previous canvas in the background. Buttons, menu items, the seek bar and dialogs all feed
 * numeric action ids into runMenuAction/runAction, which pick a brush (applyBrush), a shape
 * (applyShape), the eraser or an edit command, and install the resulting Paint on the drawing
 * view. Any change to drawSettings posts message 0 to PaintHandler, which redraws the tool labels.
 * Background images come from the camera or a picker, may pass through a crop activity, and are
 * previewed and copied before the back view shows them; leaving the screen saves settings and, if
 * the user agrees, the canvas.
 */
package org.test.flashtest.fingerpainter;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import dranoto.utils.ImageUtils;
import org.dalvero.zippertools.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.customview.CircleButton;
import org.test.flashtest.customview.GalaxyMenuAppCompatActivity;
import org.test.flashtest.fingerpainter.brush.BrushFactory;
import org.test.flashtest.fingerpainter.state.PaintState;
import org.test.flashtest.fingerpainter.model.BrushItem;
import org.test.flashtest.fingerpainter.model.BrushSelection;
import org.test.flashtest.fingerpainter.brush.BrushSettings;
import org.test.flashtest.fingerpainter.model.DrawSettings;
import org.test.flashtest.fingerpainter.model.PaletteColor;
import org.test.flashtest.fingerpainter.control.SlideHolder;
import org.test.flashtest.fingerpainter.dialog.BackgroundDialog;
import org.test.flashtest.fingerpainter.dialog.BrushSelectDialog;
import org.test.flashtest.fingerpainter.dialog.PaintTextDialog;
import org.test.flashtest.fingerpainter.dialog.PreviewDialog;
import org.test.flashtest.fingerpainter.dialog.SelectBrushView;
import org.test.flashtest.fingerpainter.dialog.color.ColorPickerDialog;
import org.test.flashtest.fingerpainter.fonts.FontScanner;
import org.test.flashtest.fingerpainter.shape.PathShape2;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.pref.StoragePaths;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.tutorial.OutsideTouchListener;
import org.test.flashtest.tutorial.TutorialPopup;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ColorUtils;
import org.test.flashtest.util.CropIntentUtils;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.DisplayUtil;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.ViewUtil;

/**
 * Main activity: a simple finger-paint that lets draw with finger or a stylus.
 */
public class FingerPaint extends GalaxyMenuAppCompatActivity implements View.OnClickListener {
    /**
     * Created in onCreate; only onBackPressed reads it, through hasContent(), together with dirty
     * to decide whether leaving needs a save prompt.
     */
    PaintState paintState;
    /** Common paint state and settings */
    public int bgColor = Color.TRANSPARENT;
    final int toolPencil = 1;
    final int toolBlur = 2;
    /**
     * Upper bound of the seek bar in size mode, so penSize and eraseSize set by dragging stay
     * within 0..70.
     */
    final int maxBrushSize = 70;
    /**
     * Upper bound of the seek bar in opacity mode; opacity is a percent that applyBrush and
     * applyShape turn into a 0..255 alpha.
     */
    final int maxOpacity = 100;

    /** end: Common paint state and settings */

    private Toolbar toolbar;
    private MyView paintView;
    private BackView backView;
    private HorizontalScrollView colorScrollView;
    private LinearLayout colorScrollContent;
    private SlideHolder slideHolder;
    private ImageView slideMenuButton;
    private ListView historyList;
    private View penColorView;
    private TextView shapeTypeText;
    private TextView penSizeText;
    private TextView alphaText;
    private ImageView brushButton;
    private ImageView openBrushButton;
    private ImageView shapeButton;
    private ImageView textButton;
    private ImageView eraserButton;
    private ImageView sizeButton;
    private ImageView alphaButton;
    private ImageView undoButton;
    private ImageView redoButton;
    private ImageView addBgButton;
    private ImageView sendButton;
    private ImageView trashButton;
    private ImageView saveButton;
    private ImageView saveAsButton;
    private ImageView helpButton;
    /**
     * One seek bar serves both size and opacity; its tag (1 for size, 2 for opacity) records the
     * current mode and is read by isSizeMode and isAlphaMode.
     */
    private SeekBar sizeSeekBar;
    private ViewGroup sizeSeekLayout;
    private TextView sizeSeekText;
    private CircleButton fab;
    /** end: views */

    // shows the current size as a toast
    private Runnable hideSeekRunnable;

    private final String logTag = "FingerPaint";

    /** file names */
    private String prefFileName;
    /**
     * Name of the canvas PNG inside the work image directory; SAVE_ALL writes it, and READ falls
     * back to it when no saved path is stored.
     */
    private String workFileName;
    /**
     * Name of the background image inside the back image directory; PreviewDialog copies chosen
     * images to this name and READ falls back to it.
     */
    private String backImgFileName;
    /**
     * Fixed camera capture target in the back image directory; each capture reuses the name, so a
     * new photo replaces the previous one.
     */
    private final String tempImageName = "temp_12345.jpg";
    /**
     * Fixed output file for the crop activity; its modification time tells onActivityResult
     * whether the crop really wrote a fresh image.
     */
    private final String tempCropName = "temp_crop_123456789.jpg";
    @Deprecated
    private final String paintObjFileName = "fingerPaintObj.dat"; // not used
    /**
     * Passed to PreviewDialog as its work file path, alongside the source image and the
     * destination background file.
     */
    private final String hiddenFileName = ".231231231";

    /** preference keys */
    private final String wokFileKey = "WOK_FILE";
    private final String fontFilePathKey = "FONT_FILEPATH";
    private final String fontPreviewKey = "FONT_PREVIEWTEXT";
    private final String fontFreeStyleKey = "FONT_FREE_STYLE";
    /**
     * Despite the key names, this key and the size key store the general drawing color and pen
     * size from drawSettings, not only text settings.
     */
    private final String fontColorKey = "FONT_COLOR";
    private final String fontSizeKey = "FONT_SIZE";
    private final String eraseSizeKey = "ERASE_SIZE";

    /**
     * Coalesces label refreshes: callers remove any pending message 0 before sending a new one, so
     * bursts of changes cause a single refreshToolLabels.
     */
    private PaintHandler handler;

    private HistoryAdapter historyAdapter;

    private TutorialPopup tutorial;

    /**
     * Settings of the custom brush (id 8): its color follows setColor, and the brush dialog
     * replaces the whole object when it returns a custom brush.
     */
    private BrushSettings brushStyle;
    /**
     * Current drawing state (color, pen and eraser size, opacity, brush and shape type, fill,
     * stamp and font settings); applyBrush and applyShape read it and SaveLoadTask saves and
     * restores part of it.
     */
    private DrawSettings drawSettings;

    /**
     * Each background task is kept so a newer request of the same kind, or onDestroy, can cancel
     * the older one first.
     */
    private SaveLoadTask saveLoadTask;
    private ExportTask exportTask;
    private FontLoadTask fontLoadTask;

    /**
     * True while the eraser paint is installed; it decides whether the size bar edits eraseSize or
     * penSize and whether the eraser button switches back to the brush.
     */
    boolean eraserMode = false;
    boolean selectionActive = false;
    /**
     * While true, a back press first tries to discard an uncommitted shape before any save prompt.
     */
    boolean cancelEnabled = true;

    // active tool type: pen/shape/text
    final int toolPen = 1;
    final int toolShape = 2;
    final int toolText = 3;
    private int currentTool = toolPen;

    // track the active brush (pencil/blur/highlighter/etc)
    int lastBrushId = 1;
    /**
     * Last shape id given to applyShape; 16 stands for freehand drawing with the current brush
     * rather than a shape.
     */
    private int currentShapeType = 16;

    /** Color Picker with scroll view*/
    private ArrayList<PaletteColor> colorList = new ArrayList<>();

    /**
     * Integer tag of the highlighted palette cell, or null before the first tap.
     */
    private Object selectedColorTag;

    private ColorClickListener colorClickListener;

    /**
     * When true, a successful PNG export is also registered in the MediaStore image table.
     */
    public boolean saveToGallery = true;

    /**
     * Last preview text from the text dialog; passed back to the dialog and stored in preferences.
     */
    private String fontPreviewText = "";

    /**
     * Set by every toolbar click and every regular action; together with paintState it decides
     * whether a back press asks to save.
     */
    boolean dirty = false;

    /**
     * Moves the highlight frame from the previously tapped cell to the tapped one, then acts on
     * the tag: tag 0 opens the color picker through action 9, and tag n picks colorList[n - 1].
     * For example tag 3 gives index 2, the third parsed color. The picker cell itself stays
     * highlighted after it opens the dialog.
     */
    class ColorClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // deselect previously selected cell (unselect the color)
            if (selectedColorTag != null) {
                // findViewWithTag compares tags with equals, so the boxed Integer finds the cell
                // by value.
                View tv = colorScrollContent.findViewWithTag(selectedColorTag);
                if (tv != null) {
                    View iv = tv.findViewById(R.id.selectCell);
                    if (iv != null) {
                        iv.setVisibility(View.INVISIBLE);
                    }
                }
            }

            Object obj = v.getTag();
            // Tags come from addColorCellWithBg, which stores the cell index as an Integer;
            // anything else is ignored.
            if (obj != null && obj instanceof Integer) {
                View tv = colorScrollContent.findViewWithTag(obj);
                if (tv != null) {
                    View iv = tv.findViewById(R.id.selectCell);
                    if (iv != null) {
                        iv.setVisibility(View.VISIBLE);
                        selectedColorTag = obj;

                        int idx = (Integer) obj;
                        if (idx == 0) {
                            // first cell opens the color picker
                            runMenuAction(9);
                        } else {
                            // Shifts past the picker cell; the bounds check keeps a tag beyond the
                            // list from indexing out of range.
                            idx -= 1;
                            if (idx < colorList.size()) {
                                int color = colorList.get(idx).color;
                                setColor(color);
                            }
                        }
                    }
                }
            }
        }
    }

    // invoked when activity is created
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView for the inflated views
        // to use it; clickCount 1 selects the dark no-action-bar theme.
        if (AppSettings.getInstance().clickCount == 1) {
            setTheme(R.style.AppCompat_NoActionBar_Black900);
        }
        super.onCreate(savedInstanceState);
        // Window features must be requested before content is set, so this comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.paint_main_layout_wrapper);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED); // enable hardware acceleration
        // All three extras are required; without any one of them the activity finishes and returns
        // before building any view, so no later code runs on uninitialized fields.
        if (getIntent() == null || !getIntent().hasExtra("pref_filename") || !getIntent().hasExtra("work_filename") || !getIntent().hasExtra("back_img_filename")) {
            // error, cannot run
            finish();
            return;
        }
        prefFileName = getIntent().getStringExtra("pref_filename");
        workFileName = getIntent().getStringExtra("work_filename");
        backImgFileName = getIntent().getStringExtra("back_img_filename");

        // Present but empty extras are rejected the same way, since every file path below is built
        // from these names.
        if (TextUtils.isEmpty(prefFileName) || TextUtils.isEmpty(workFileName) || TextUtils.isEmpty(backImgFileName)) {
            // error, cannot run
            finish();
            return;
        }

        // Order matters: initViews finds the views and creates historyAdapter, initColorPalette
        // fills colorScrollContent, initDefaultBrush needs paintView and historyAdapter, and
        // refreshToolLabels needs the drawSettings created by initDefaultBrush.
        paintState = new PaintState();
        handler = new PaintHandler(this);

        initViews();
        initColorPalette();
        initDefaultBrush();
        refreshToolLabels();

        // The save buttons stay hidden; saving happens through the back-press dialog instead.
        saveButton.setVisibility(View.GONE);
        saveAsButton.setVisibility(View.GONE);

        // The READ task starts after the defaults are built, so stored values override them when
        // it finishes.
        saveLoadTask = new SaveLoadTask(this, SaveMode.READ);
        saveLoadTask.startTask(new Void[]{null});

        // Posted with a 200 ms delay after removing earlier posts, so quick successive size
        // changes produce a single toast showing the final value.
        hideSeekRunnable = new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    ToastUtil.showToastWithDuration(FingerPaint.this, "Size: " + sizeSeekBar.getProgress(), Toast.LENGTH_SHORT);
                }
            }
        };
    }

    @Override
    protected void onDestroy() {
        // Cancelling sets each task's own flag and calls cancel(false), so work already running
        // continues, but the post-execute callbacks see the flag and skip their dialogs, callbacks
        // and finish().
        super.onDestroy();
        if (fontLoadTask != null) {
            fontLoadTask.cancelFontLoad();
        }
        if (exportTask != null) {
            exportTask.cancelExport();
        }
        if (saveLoadTask != null) {
            saveLoadTask.cancelTask();
        }
    }

    /**
     * Looks up every view, wires the shared seek bar and all toolbar buttons to this activity's
     * onClick, and creates the history list with its adapter.
     */
    private void initViews() {
        toolbar = (Toolbar) findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        initGalaxyMenu();

        paintView = (MyView) findViewById(R.id.paintView);
        backView = (BackView) findViewById(R.id.paintBackView);

        colorScrollView = (HorizontalScrollView) findViewById(R.id.colorScrollView);
        colorScrollContent = (LinearLayout) findViewById(R.id.colorScrollViewContent);

        slideHolder = (SlideHolder) findViewById(R.id.slideHolder);
        slideMenuButton = (ImageView) findViewById(R.id.slidemenuBtn);
        historyList = (ListView) findViewById(R.id.historyList);
        penColorView = findViewById(R.id.selPenColor);
        shapeTypeText = (TextView) findViewById(R.id.selShapeTypeTv);
        penSizeText = (TextView) findViewById(R.id.selPenSizeTv);
        alphaText = (TextView) findViewById(R.id.selAlphaTv);
        brushButton = (ImageView) findViewById(R.id.brushBtn);
        openBrushButton = (ImageView) findViewById(R.id.openBrushBtn);
        shapeButton = (ImageView) findViewById(R.id.shapeBtn);
        textButton = (ImageView) findViewById(R.id.textBtn);
        eraserButton = (ImageView) findViewById(R.id.eraserBtn);
        sizeButton = (ImageView) findViewById(R.id.sizeBtn);
        alphaButton = (ImageView) findViewById(R.id.alphaBtn);
        undoButton = (ImageView) findViewById(R.id.undoBtn);
        redoButton = (ImageView) findViewById(R.id.redoBtn);
        addBgButton = (ImageView) findViewById(R.id.addBgBtn);
        sendButton = (ImageView) findViewById(R.id.sendBtn);
        trashButton = (ImageView) findViewById(R.id.trashBtn);
        saveButton = (ImageView) findViewById(R.id.saveBtn);
        saveAsButton = (ImageView) findViewById(R.id.saveAsBtn);
        helpButton = (ImageView) findViewById(R.id.helpBtn);
        sizeSeekBar = (SeekBar) findViewById(R.id.sizeSeekBar);
        sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar pSeekBar) {
                // When the drag ends the current tool is rebuilt so the new value is baked into a
                // new Paint: in size mode the eraser is rebuilt with action 10, otherwise the
                // brush (shapeType 16) or the active shape. In opacity mode the eraser is left
                // alone, since its paint does not use opacity.
                if (isSizeMode()) {
                    if (eraserMode) {
                        runMenuAction(10);
                    } else {
                        if (drawSettings.shapeType == 16) {
                            runMenuAction(drawSettings.brushType);
                        } else {
                            runMenuAction(drawSettings.shapeType);
                        }
                    }
                } else {
                    if (!eraserMode) {
                        if (drawSettings.shapeType == 16) {
                            runMenuAction(drawSettings.brushType);
                        } else {
                            runMenuAction(drawSettings.shapeType);
                        }
                    }
                }

                // Shows the size toast 200 ms after release; the earlier pending post is removed
                // first so only one toast appears.
                sizeSeekBar.removeCallbacks(hideSeekRunnable);
                sizeSeekBar.postDelayed(hideSeekRunnable, 200);
            }

            @Override
            public void onStartTrackingTouch(SeekBar pSeekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar pSeekBar, int pProgress, boolean pFromUser) {
                // Only user drags write settings; setProgress calls from setEraserMode and onClick
                // report fromUser false and leave drawSettings unchanged.
                if (pFromUser) {
                    if (isSizeMode()) {
                        if (eraserMode) {
                            drawSettings.eraseSize = pProgress;
                        } else {
                            drawSettings.penSize = pProgress;
                        }
                    } else {
                        drawSettings.opacity = pProgress;
                    }
                    // Refreshes the labels live while dragging, removing any queued refresh so
                    // only one is pending.
                    handler.removeMessages(0);
                    handler.sendEmptyMessage(0);
                }
            }
        });
        sizeSeekBar.setMax(maxBrushSize);
        sizeSeekLayout = (ViewGroup) findViewById(R.id.sizeSeekLayout);
        sizeSeekText = (TextView) findViewById(R.id.sizeSeekTv);

        // The seek bar row stays hidden until the size or opacity button opens it.
        sizeSeekLayout.setVisibility(View.GONE);

        fab = (CircleButton) findViewById(R.id.fab);
        fab.setOnClickListener(this);
        brushButton.setOnClickListener(this);
        openBrushButton.setOnClickListener(this);    // brush
        shapeButton.setOnClickListener(this);
        textButton.setOnClickListener(this);
        eraserButton.setOnClickListener(this);
        sizeButton.setOnClickListener(this);
        alphaButton.setOnClickListener(this);
        undoButton.setOnClickListener(this);
        redoButton.setOnClickListener(this);
        addBgButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        trashButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        saveAsButton.setOnClickListener(this);
        helpButton.setOnClickListener(this);
        slideMenuButton.setOnClickListener(this);

        historyAdapter = new HistoryAdapter();
        historyList.setAdapter(historyAdapter);
        historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // A history tap re-applies the brush id with saveHistory false, so the list is not
                // reordered; the new paint uses the current color, size and opacity, not the paint
                // stored in the item.
                BrushItem bi = (BrushItem) historyAdapter.getItem(pos);
                if (eraserMode) setEraserMode(false);
                applyBrush(bi.id, false);
                slideHolder.close();
            }
        });
    }

    private void initDefaultBrush() {
        // default brush: a pencil, no blur, solid
        currentTool = toolPen;
        drawSettings = new DrawSettings(12, 50, Color.BLACK, lastBrushId, currentShapeType, false);
        // must update brushStyle color when drawSettings color is updated
        brushStyle = new BrushSettings(4, drawSettings.color);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(drawSettings.color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(drawSettings.penSize);
        Paint textPaint = new Paint();  // for text shape only
        textPaint.setAntiAlias(true);
        textPaint.setDither(true);
        textPaint.setColor(drawSettings.color);
        // Converts 20 sp into pixels with the display's scaled density; at a scaled density of 2
        // the text size becomes 40 px.
        int textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, getResources().getDisplayMetrics());
        textPaint.setTextSize(textSize);

        // Installs the stroke paint and the separate text paint on the drawing view before the
        // first touch.
        paintView.setPaint(paint);
        paintView.setTextPaint(textPaint);

        // add paint to history
        BrushItem bi = new BrushItem(1, getString(R.string.paint_pen), paint, null);
        historyAdapter.addItem(bi);
    }

    /**
     * Sends the color to the view, drawSettings and the custom brush settings, then queues a label
     * refresh so the swatch in the toolbar shows the new color.
     */
    public void setColor(int color) {
        paintView.setColor(color);
        drawSettings.color = color;
        brushStyle.color = color; // keep the custom brush color in sync
        handler.removeMessages(0);
        handler.sendEmptyMessage(0);
    }

    /**
     * Menu item ids match runAction cases: 11 brush menu, 10 eraser, 9 color picker, 12 undo, 13
     * redo, 14 clear, 15 shape menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        int base = Menu.NONE;
        menu.add(base, 11, 0, getString(R.string.paint_brush));
        menu.add(base, 10, 0, getString(R.string.paint_eraser));
        menu.add(base, 9, 0, getString(R.string.paint_color));
        menu.add(base, 12, 0, getString(R.string.paint_undo));
        menu.add(base, 13, 0, getString(R.string.paint_redo));
        menu.add(base, 14, 0, getString(R.string.paint_clear));
        menu.add(base, 15, 0, getString(R.string.paint_shape));
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any id that runMenuAction does not handle goes to the superclass.
        if (runMenuAction(item.getItemId())) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Shown on focus gain rather than in onCreate, so the paint view it is shown on is
        // attached and laid out; shouldShow decides whether the tutorial for this screen is still
        // due.
        if (hasFocus && TutorialPopup.shouldShow(this, 4)) {
            // The popup instance is reused across focus changes; touching outside dismisses it and
            // clears the field, so a later focus gain builds a fresh one if it is still due.
            if (tutorial == null) {
                tutorial = new TutorialPopup(this, 4);
                tutorial.setOutsideTouchListener(new OutsideTouchListener() {
                    @Override
                    public void onOutsideTouch() {
                        tutorial.dismiss();
                        tutorial = null;
                    }
                });
            }
            if (!tutorial.isShown()) {
                tutorial.show(paintView);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back press order: close the slide menu, then discard an uncommitted shape, and only then
        // finish or ask whether to save.
        if (slideHolder.isOpened()) {
            slideHolder.close();
        } else {
            if (cancelEnabled) {
                if (cancelSelection()) {
                    return;
                }
            }

            // With nothing changed and no content the activity finishes at once; otherwise Yes
            // saves everything and No saves only the settings, and both tasks finish the activity
            // when done, while Cancel keeps it open.
            if (!dirty && (paintState == null || !paintState.hasContent())) {
                // there is no content to be saved so finish activity
                finish();
            } else {
                // there are content so ask whether to save or not
                String title = getString(R.string.confirm);
                String msg = getString(R.string.msg_do_you_save_file);
                String yesStr = getString(R.string.Yes);
                Runnable yesTask = new Runnable() {
                    @Override
                    public void run() {
                        // Any earlier task is cancelled first, so only the newest save task
                        // reaches finishLoadSave and calls finish().
                        if (saveLoadTask != null) {
                            saveLoadTask.cancelTask();
                        }
                        saveLoadTask = new SaveLoadTask(FingerPaint.this, SaveMode.SAVE_ALL);
                        saveLoadTask.startTask(new Void[]{null});
                    }
                };
                String noStr = getString(R.string.No);
                Runnable noTask = new Runnable() {
                    @Override
                    public void run() {
                        if (saveLoadTask != null) {
                            saveLoadTask.cancelTask();
                        }
                        saveLoadTask = new SaveLoadTask(FingerPaint.this, SaveMode.SAVE_ONLY_SETTING);
                        saveLoadTask.startTask(new Void[]{null});
                    }
                };
                String cancelStr = getString(android.R.string.cancel);
                Runnable cancelTask = new Runnable() {
                    @Override
                    public void run() {
                    }
                };
                DialogHelper.showThreeButtonDialogWithCancel(this, title, msg, yesStr, yesTask, noStr, noTask, cancelStr, cancelTask, null);
            }
        }
    }

    /**
     * Builds preview items for the brush dialog in the current color at width 12: six brushes,
     * eight shapes and four stamps, whose ids match the runAction cases. initialButtonId is 0 from
     * the brush action and 1 from the shape action, and the dialog's choice comes back through
     * handleSelection.
     */
    private void showBrushMenu(int initialButtonId) {
        int initialColor = drawSettings.color;
        // setup paints for default for brush menu

        // normal paint
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(initialColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(12);

        // neon paint
        Paint[] npaints = new Paint[2];
        BrushFactory.createNeonPaints(initialColor, 12, npaints);

        // outline paint
        Paint[] outlinePaints = new Paint[2];
        BrushFactory.createOutlinePaints(initialColor, 12, outlinePaints);

        // custom paint
        Paint customPaint = new Paint(paint);
        // The custom preview gets a blur only when both a blur style and a positive radius are
        // set, the same test applyBrush uses for brush 8.
        if (brushStyle.blurStyle != null && brushStyle.blurRadius > 0) {
            customPaint.setMaskFilter(new BlurMaskFilter(brushStyle.blurRadius, brushStyle.blurStyle));
        } else {
            customPaint.setMaskFilter(null);
        }

        new Paint(paint);
        new Paint(paint);

        // brush items
        ArrayList<BrushItem> fullList = new ArrayList<BrushItem>();
        fullList.add(new BrushItem(1, getString(R.string.paint_pen), paint, null));
        fullList.add(new BrushItem(2, getString(R.string.paint_blur), BrushFactory.createBlurPaint(initialColor), null));
        fullList.add(new BrushItem(3, getString(R.string.paint_neon), npaints[0], npaints[1]));
        fullList.add(new BrushItem(4, getString(R.string.paint_outline), outlinePaints[0], outlinePaints[1]));
        fullList.add(new BrushItem(5, getString(R.string.paint_highlighter), BrushFactory.createHighlighterPaint(initialColor, 20), null));
        fullList.add(new BrushItem(8, getString(R.string.paint_custom), customPaint, null));

        // shape items
        ArrayList<BrushItem> shapeList = new ArrayList<BrushItem>();
        // Shape ids are the runAction shape cases; 16 means freehand drawing, while text (20) and
        // stamp (24) are reached through other paths.
        shapeList.add(new BrushItem(16, getString(R.string.paint_pen), null, null));
        shapeList.add(new BrushItem(17, getString(R.string.paint_line), null, null));
        shapeList.add(new BrushItem(18, getString(R.string.paint_rect), null, null));
        shapeList.add(new BrushItem(19, getString(R.string.paint_oval), null, null));
        shapeList.add(new BrushItem(21, getString(R.string.paint_arrow), null, null));
        shapeList.add(new BrushItem(22, getString(R.string.paint_star), null, null));
        shapeList.add(new BrushItem(23, getString(R.string.paint_heart), null, null));
        shapeList.add(new BrushItem(25, getString(R.string.cc_icon), null, null));

        // stamp items
        ArrayList<BrushItem> stampList = new ArrayList<BrushItem>();
        // Stamp ids 26 to 29 are not action ids; handleSelection maps them to stamp settings and
        // then runs the stamp shape 24.
        stampList.add(new BrushItem(26, getString(R.string.paint_heart) + " 1", null, null));
        stampList.add(new BrushItem(27, getString(R.string.paint_heart) + " 2", null, null));
        stampList.add(new BrushItem(28, getString(R.string.paint_star), null, null));
        stampList.add(new BrushItem(29, getString(R.string.cc_icon), null, null));

        BrushSelectDialog dlg = new BrushSelectDialog();
        TaskWithExtras selectAction =
                new TaskWithExtras() {
                    @Override
                    public void run(Object returnValue) {
                        handleSelection((BrushSelection) returnValue);
                    }

                    // selectionType 0 is a brush, 1 a shape, 2 a new custom brush and 3 a stamp.
                    // For shapes, an id of 0 or less means only the fill option changed, so the
                    // current rectangle or oval paint is switched between fill-and-stroke and
                    // stroke in place.
                    public void handleSelection(BrushSelection selection) {
                        if (selection != null) {
                            // Copied before dispatch, because applyShape reads drawSettings.filled
                            // when it builds the shape paint.
                            drawSettings.filled = selection.filled;
                            if (selection.selectionType == 0) {
                                // brush
                                runMenuAction(selection.id);
                            } else if (selection.selectionType == 1) {
                                // shape
                                if (selection.id > 0) {
                                    // Shape 25 carries a stamp value that applyShape passes to the
                                    // view.
                                    if (selection.id == 25) {
                                        drawSettings.stampValue = selection.stampValue;
                                    }
                                    runMenuAction(selection.id);
                                } else {
                                    if (!eraserMode) {
                                        switch (drawSettings.shapeType) {
                                            case 18:
                                            case 19:
                                                if (drawSettings.filled) {
                                                    paintView.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
                                                } else {
                                                    paintView.getPaint().setStyle(Paint.Style.STROKE);
                                                }
                                                break;
                                        }
                                    }
                                }
                            } else if (selection.selectionType == 2) {
                                // handle custom brush creating
                                if (selection.settings != null) {
                                    brushStyle = new BrushSettings(selection.settings);
                                    // The dialog's settings are copied into a new BrushSettings
                                    // and the custom brush id 8 is applied at once.
                                    runMenuAction(8);
                                }
                            } else if (selection.selectionType == 3) {
                                // handle stamp selection
                                switch (selection.id) {
                                    case 26:
                                        drawSettings.stampRes = R.drawable.paint_stamp_heart1;
                                        break;
                                    case 27:
                                        drawSettings.stampRes = R.drawable.paint_stamp_heart2;
                                        break;
                                    case 28:
                                        drawSettings.stampRes = R.drawable.paint_stamp_star1;
                                        break;
                                    case 29:
                                        // Stamp 29 uses no drawable (-1) but the stamp value from
                                        // the dialog.
                                        drawSettings.stampRes = -1;
                                        drawSettings.stampValue = selection.stampValue;
                                        break;
                                }
                                // Every stamp choice runs shape 24, which passes stampRes and
                                // stampValue to the view; an unknown stamp id keeps the previous
                                // stampRes.
                                runMenuAction(24);
                            }
                        }
                    }
                };

        dlg.show(this, brushStyle, initialButtonId, fullList, shapeList, stampList, drawSettings.filled, selectAction);
    }

    /**
     * Cancels any earlier font scan, scans fonts in the background, then shows the text dialog
     * with the resulting map. The dialog returns four strings: the text, "1" for free style, a
     * font file path and the preview text; on success the text is added to the given shape.
     */
    public void showFontPicker(final PathShape2 shape) {
        if (fontLoadTask != null) {
            fontLoadTask.cancelFontLoad();
        }
        fontLoadTask = new FontLoadTask(this, new TaskWithExtras() {
            @Override
            public void run(Object returnValue) {
                onFontSelected((HashMap<String, String>) returnValue);
            }

            public void onFontSelected(HashMap<String, String> returnValue) {
                PaintTextDialog dlg = new PaintTextDialog();
                dlg.show(FingerPaint.this, drawSettings.fontPath, drawSettings.fontFreeStyle, fontPreviewText, returnValue, new TaskWithExtras<String[]>() {
                    @Override
                    public void run(String[] returnValue) {
                        onTextResult(returnValue);
                    }

                    public void onTextResult(String[] returnValue) {
                        boolean addedText = false;
                        try {
                            // Any other array shape, empty text or exception leaves addedText
                            // false, and the pending shape is cleared below.
                            if (returnValue != null && returnValue.length == 4) {
                                String text = returnValue[0];
                                if (StringUtils.isNotEmpty(text)) {
                                    boolean freeStyle = returnValue[1].equals("1");
                                    // Font size comes from pen size: 2.5 times penSize truncated,
                                    // then scaled by the display's scaled density; penSize 12
                                    // gives 30, and at a scaled density of 3 that becomes 90 px.
                                    int fontSize = (int) (drawSettings.penSize * 2.5);
                                    DisplayMetrics metrics = new DisplayMetrics();
                                    getWindowManager().getDefaultDisplay().getMetrics(metrics);
                                    fontSize = (int) (fontSize * metrics.scaledDensity);

                                    File fontFile = null;
                                    // The chosen font is used and remembered only if it is a
                                    // readable regular file; otherwise fontFile stays null and the
                                    // stored font path is unchanged.
                                    if (StringUtils.isNotEmpty(returnValue[2])) {
                                        fontFile = new File(returnValue[2]);
                                        if (fontFile.exists() && fontFile.canRead() && fontFile.isFile()) {
                                            drawSettings.fontPath = fontFile.getAbsolutePath();
                                        } else {
                                            fontFile = null;
                                        }
                                    }
                                    drawSettings.fontFreeStyle = freeStyle;
                                    fontPreviewText = returnValue[3];
                                    paintView.addTextShape(shape, text, fontSize, freeStyle, fontFile);
                                    addedText = true;
                                }
                            }
                        } catch (Exception e) {
                            ErrorLogger.log(e);
                        }
                        if (!addedText) {
                            paintView.clearCurrent();
                        }
                    }
                });
            }
        });
        fontLoadTask.startTask(new Void[]{null});
    }

    // select a brush and record it in the history
    private boolean selectBrush(int id) {
        return applyBrush(id, true);
    }

    /**
     * Builds a round-capped stroke paint from the current color, pen size and opacity, then
     * specializes it by brush id and installs it with freehand mode 0. It sets brushType and
     * resets shapeType to 16 before the switch, so labels show the pen; an unknown id returns
     * false but still leaves those fields and lastBrushId changed.
     */
    private boolean applyBrush(int id, boolean saveHistory) {
        boolean found = true;

        this.lastBrushId = id;

        int color = drawSettings.color;
        int pwidth = drawSettings.penSize;
        // Opacity percent to alpha: opacity 50 gives 50 * 255 / 100 = 127.5, cast to 127.
        int alpha = (int) ((drawSettings.opacity * 255) / 100.0F);
        BrushItem bi = null;

        drawSettings.brushType = id;
        drawSettings.shapeType = 16;
        handler.removeMessages(0);
        handler.sendEmptyMessage(0);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(pwidth);
        paint.setAlpha(alpha);

        switch (id) {
            case 1: {
                // View shape 0 is freehand drawing, the same code applyShape uses for shape 16.
                paintView.setShape(0);
                paintView.setPaint(paint);
                if (saveHistory) {
                    bi = new BrushItem(id, getString(R.string.paint_pen), paint, null);
                    historyAdapter.addItem(bi);
                }
                break;
            }

            case 2: {
                Paint bpaint = BrushFactory.createBlurPaintWithWidth(color, pwidth);
                bpaint.setAlpha(alpha);

                paintView.setShape(0);
                paintView.setPaint(bpaint);

                if (saveHistory) {
                    bi = new BrushItem(id, getString(R.string.paint_blur), bpaint, null);
                    historyAdapter.addItem(bi);
                }
                break;
            }

            // Neon and outline brushes use two paints; both get the opacity alpha before being
            // installed.
            case 3: {
                Paint[] npaints = new Paint[2];
                BrushFactory.createNeonPaints(color, pwidth, npaints);
                npaints[0].setAlpha(alpha);
                npaints[1].setAlpha(alpha);

                paintView.setShape(0);
                paintView.setPaint(npaints[0], npaints[1]);

                if (saveHistory) {
                    bi = new BrushItem(id, getString(R.string.paint_neon), npaints[0], npaints[1]);
                    historyAdapter.addItem(bi);
                }
                break;
            }

            case 4: {
                Paint[] npaints = new Paint[2];
                BrushFactory.createOutlinePaints(color, pwidth, npaints);
                npaints[0].setAlpha(alpha);
                npaints[1].setAlpha(alpha);

                paintView.setShape(0);
                paintView.setPaint(npaints[0], npaints[1]);
                if (saveHistory) {
                    bi = new BrushItem(id, getString(R.string.paint_outline), npaints[0], npaints[1]);
                    historyAdapter.addItem(bi);
                }
                break;
            }

            case 5: {
                // The highlighter keeps the alpha chosen by the factory; the opacity setting is
                // not applied to it.
                Paint hpaint = BrushFactory.createHighlighterPaint(color, pwidth);
                paintView.setShape(0);
                paintView.setPaint(hpaint);
                if (saveHistory) {
                    bi = new BrushItem(id, getString(R.string.paint_highlighter), hpaint, null);
                    historyAdapter.addItem(bi);
                }
                break;
            }

            case 8: {
                // use settings in brushStyle to create a custom paint
                paint.setColor(brushStyle.color);
                paint.setStrokeWidth(brushStyle.strokeWidth);
                if (brushStyle.blurStyle != null && brushStyle.blurRadius > 0) {
                    paint.setMaskFilter(new BlurMaskFilter(brushStyle.blurRadius, brushStyle.blurStyle));
                } else {
                    paint.setMaskFilter(null);
                }

                paintView.setShape(0);
                paintView.setPaint(paint);

                if (saveHistory) {
                    bi = new BrushItem(id, getString(R.string.paint_custom), paint, null);
                    historyAdapter.addItem(bi);
                }
                break;
            }

            default: {
                found = false;
                break;
            }
        }

        return found;
    }

    /**
     * Maps shape ids to view shape codes: 16 to 0, 17 to 1, 18 to 2, 19 to 3, 20 to 4, 21 to 5, 22
     * to 6, 23 to 7, 24 to 8 and 25 to 11. It stores the id in shapeType first, so an unknown id
     * returns false yet has already changed shapeType; brushType is left as it was.
     */
    private boolean applyShape(int shapeId) {
        boolean found = true;
        currentShapeType = shapeId;
        int color = drawSettings.color;
        int pwidth = drawSettings.penSize;
        int alpha = (int) ((drawSettings.opacity * 255) / 100.0F);
        boolean filled = drawSettings.filled;

        drawSettings.shapeType = shapeId;
        handler.removeMessages(0);
        handler.sendEmptyMessage(0);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(color);
        // Freehand drawing is always stroked; other shapes use fill-and-stroke when the fill
        // option is on, so a filled rectangle paints its interior.
        if (16 == shapeId) {
            paint.setStyle(Paint.Style.STROKE);
        } else if (filled) {
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
        } else {
            paint.setStyle(Paint.Style.STROKE);
        }

        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(pwidth);
        paint.setAlpha(alpha);

        switch (shapeId) {
            case 16:
                paintView.setPaint(paint);
                paintView.setShape(0);
                break;
            case 17:
                paintView.setPaint(paint);
                paintView.setShape(1);
                break;
            case 18:
                paintView.setPaint(paint);
                paintView.setShape(2);
                break;
            case 19:
                paintView.setPaint(paint);
                paintView.setShape(3);
                break;
            // Text also updates the separate text paint's color, since the view draws the
            // characters with that paint.
            case 20: {
                Paint tpaint = BrushFactory.createTextPaint(color);
                tpaint.setAlpha(alpha);

                paintView.setShape(4);
                paintView.setPaint(tpaint);
                paintView.setTextPaintColor(color);
                break;
            }
            case 21: {
                // Arrow, star and heart paints are built from the color only, so the pen width and
                // fill style set above do not reach them.
                Paint apaint = BrushFactory.createArrowPaint(color);
                apaint.setAlpha(alpha);
                paintView.setShape(5);
                paintView.setPaint(apaint);
                break;
            }
            case 22: {
                Paint spaint = BrushFactory.createStarPaint(color);
                spaint.setAlpha(alpha);
                paintView.setShape(6);
                paintView.setPaint(spaint);
                break;
            }
            case 23: {
                Paint hpaint = BrushFactory.createHeartPaint(color);
                hpaint.setAlpha(alpha);
                paintView.setShape(7);
                paintView.setPaint(hpaint);
                break;
            }
            case 24:
                // stamp
                paint.setStrokeWidth(pwidth * 3);
                paint.setAlpha(alpha);
                paintView.setShape(8, drawSettings.stampRes, drawSettings.stampValue);
                paintView.setPaint(paint);
                break;
            case 25:
                paintView.setPaint(paint);
                paintView.setShape(11, drawSettings.stampValue);
                break;
            default:
                found = false;
                break;
        }
        return found;
    }

    /**
     * Discards the active shape only when it exists, is active and is not yet committed; the
     * return value lets a back press stop there.
     */
    private boolean cancelSelection() {
        boolean canceled = false;
        if (paintView.activeShape != null && paintView.activeShape.isActive()) {
            if (!paintView.activeShape.committed) {
                paintView.clearCurrent(); // cancel the uncommitted shape
                selectionActive = false;
                canceled = true;
                paintView.invalidate();
            }
        }
        return canceled;
    }

    // track the selected tool and apply it
    private boolean runMenuAction(int id) {
        return runAction(id, true);
    }

    private boolean runAction(int id, boolean regularOperation) {
        boolean processed = true;

        if (regularOperation) {
            this.dirty = true;
        }

        // Every action first discards any uncommitted shape, so it cannot receive the new paint.
        cancelSelection();

        switch (id) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 8: {
                // Leaving eraser mode first puts the size bar back on penSize before the brush is
                // built.
                if (eraserMode) setEraserMode(false);
                processed = selectBrush(id);
                break;
            }

            case 11: {
                showBrushMenu(0);
                break;
            }

            case 15: {
                showBrushMenu(1);
                break;
            }

            case 9: {
                int initialColor = drawSettings.color;
                ColorPickerDialog dlg = new ColorPickerDialog(this, initialColor, new ColorPickerDialog.ColorDialogListener() {
                    @Override
                    public void onColorPicked(ColorPickerDialog dialog, int color) {
                        setColor(color);
                    }

                    @Override
                    public void onCancelled(ColorPickerDialog dialog) {
                    }
                });
                dlg.show();
                break;
            }

            // Builds the eraser from eraseSize; the CLEAR transfer mode writes transparent pixels
            // whatever the paint color, and view shape 20 selects erasing. setEraserMode runs
            // after the paint is installed so the size bar switches to eraseSize.
            case 10: {
                int pwidth = drawSettings.eraseSize;
                Paint eraserPaint = new Paint();
                eraserPaint.setAntiAlias(true);
                eraserPaint.setDither(true);
                eraserPaint.setColor(bgColor);
                eraserPaint.setStyle(Paint.Style.STROKE);
                eraserPaint.setStrokeJoin(Paint.Join.ROUND);
                eraserPaint.setStrokeCap(Paint.Cap.ROUND);
                eraserPaint.setStrokeWidth(pwidth);
                eraserPaint.setMaskFilter(null);
                eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                paintView.setShape(20);
                paintView.setPaint(eraserPaint);
                setEraserMode(true);
                handler.removeMessages(0);
                handler.sendEmptyMessage(0);
                break;
            }

            case 12: {
                paintView.undo();
                break;
            }

            case 13: {
                paintView.redo();
                break;
            }

            case 14: {
                // Clearing goes through the trash button so the confirmation dialog is always
                // shown; the click also sets dirty and cancels the selection again.
                trashButton.performClick();
                break;
            }

            // Shape ids, including text (20) and stamp (24); eraser mode is left first so the size
            // bar shows penSize.
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
                // when selecting a shape
                if (eraserMode) setEraserMode(false);
                processed = applyShape(id);
                break;
            default:
                processed = false;
                break;
        }

        return processed;
    }


    // init color palette
    private void initColorPalette() {
        // Parses the sixteen hex colors, adds the picker cell with tag 0 and the drawable
        // background, then one cell per color with tags 1 to 16; colorCount is 16, so the last
        // color cell gets the end margin.
        colorClickListener = new ColorClickListener();
        colorList.clear();
        String[] colColorString = new String[]{
                "#000000", "#FFFFFF", "#FF0000", "#00FF00",
                "#0000FF", "#FFFF00", "#00FFFF", "#FF00FF",
                "#C0C0C0", "#808080", "#800000", "#808000",
                "#008000", "#800080", "#008080", "#000080"
        };
        for (String colColorString1 : colColorString) {
            colorList.add(new PaletteColor(Color.parseColor(colColorString1)));
        }
        int iconSize = (int) DisplayUtil.dpToPx(this, 40);
        // first cell opens the color picker
        addColorCellWithBg(
                colorScrollContent
                , 0
                , R.drawable.paint_picker_sel_icon
                , 0
                , colorList.size()
                , iconSize
                , iconSize
        );
        for (int i = 0; i < colorList.size(); i++) {
            PaletteColor colColor = colorList.get(i);
            addColorCell(
                    colorScrollContent
                    , colColor.color
                    , i + 1
                    , colorList.size()
                    , iconSize
                    , iconSize
            );
        }
    }

    private void addColorCell(LinearLayout strip, int color, int idx, int colorCount, int width, int height) {
        addColorCellWithBg(strip, color, 0, idx, colorCount, width, height);
    }

    /**
     * Inflates one cell, fills it with the color, hides its highlight and tags it with idx for
     * ColorClickListener. bgId 0 gives a black frame, otherwise the drawable frames the cell.
     */
    private void addColorCellWithBg(LinearLayout strip, int color, int bgId, int idx, int colorCount, int width, int height) {
        RelativeLayout rootView = (RelativeLayout) getLayoutInflater().inflate(R.layout.paint_main_layout_color_scroll_item, null);
        ImageView iv = (ImageView) rootView.findViewById(R.id.colorCellIv);
        View selectCell = rootView.findViewById(R.id.selectCell);
        iv.setBackgroundColor(color);
        selectCell.setVisibility(View.INVISIBLE);
        rootView.setClickable(true);
        rootView.setOnClickListener(colorClickListener);
        rootView.setTag(idx);
        // Only the first cell gets left padding; the others start at 0, so neighboring cells are
        // separated by the 2 px right padding.
        if (idx == 0) {
            rootView.setPadding(2, 2, 2, 2);
        } else if (idx == colorCount) {
            rootView.setPadding(0, 2, 2, 2);
        } else {
            rootView.setPadding(0, 2, 2, 2);
        }

        // set bordering around the color box
        if (bgId > 0) {
            rootView.setBackgroundResource(bgId);
        } else {
            rootView.setBackgroundColor(Color.BLACK);
        }
        LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        strip.addView(rootView, rootParams);
        // The params object is the one just attached to the cell, so setting the margin after
        // addView still takes effect when the strip is laid out.
        if (idx == colorCount) {
            rootParams.setMargins(0, 0, (int) DisplayUtil.dpToPx(this, 5), 0);
        }
    }

    /**
     * Derives the shape label and highlighted tool group from shapeType: shapes 17 to 25 name the
     * shape, text selects the text group and the stamp keeps the pen group. For 16 and any other
     * value the label is the pen name followed by the brush name in parentheses, for example the
     * neon name for brush 3.
     */
    private void refreshToolLabels() {
        String shapeText;
        int sizeLabel = drawSettings.penSize;
        int opacity = drawSettings.opacity;
        int selectedTool = toolPen;

        switch (drawSettings.shapeType) {
            case 17: {
                shapeText = getString(R.string.paint_line);
                selectedTool = toolShape;
                break;
            }

            case 18: {
                shapeText = getString(R.string.paint_rect);
                selectedTool = toolShape;
                break;
            }

            case 19: {
                shapeText = getString(R.string.paint_oval);
                selectedTool = toolShape;
                break;
            }

            case 20: {
                shapeText = "Text";
                selectedTool = toolText;
                break;
            }
            case 21: {
                shapeText = getString(R.string.paint_arrow);
                selectedTool = toolShape;
                break;
            }
            case 22: {
                shapeText = getString(R.string.paint_star);
                selectedTool = toolShape;
                break;
            }
            case 23: {
                shapeText = getString(R.string.paint_heart);
                selectedTool = toolShape;
                break;
            }
            case 24:
                shapeText = getString(R.string.paint_stamp);
                break;
            case 25: {
                shapeText = getString(R.string.cc_icon);
                selectedTool = toolShape;
                break;
            }
            default: {
                shapeText = getString(R.string.paint_pen);
                selectedTool = toolPen;
                switch (drawSettings.brushType) {
                    case 2:
                        shapeText += "(" + getString(R.string.paint_blur) + ")";
                        break;
                    case 3:
                        shapeText += "(" + getString(R.string.paint_neon) + ")";
                        break;
                    case 4:
                        shapeText += "(" + getString(R.string.paint_outline) + ")";
                        break;
                    case 5:
                        shapeText += "(" + getString(R.string.paint_highlighter) + ")";
                        break;
                    case 8:
                        shapeText += "(" + getString(R.string.paint_custom) + ")";
                        break;
                }
                break;
            }
        }

        // Shows color, size and opacity from drawSettings; the size label shows penSize even while
        // erasing.
        penColorView.setBackgroundColor(drawSettings.color);
        shapeTypeText.setText(shapeText);
        penSizeText.setText(sizeLabel + "(sz)");
        alphaText.setText(opacity + "%(op)");

        updateToolIcons(selectedTool);
    }

    @Override
    public void onClick(View v) {

        // every click cancels an uncommitted shape selection
        dirty = true;
        cancelSelection();

        // The brush button leaves eraser mode and re-applies the last brushType, which also resets
        // any shape back to freehand.
        if (brushButton == v) {
            if (eraserMode) {
                setEraserMode(false);
            }
            runMenuAction(drawSettings.brushType);
        } else if (openBrushButton == v) {
            runMenuAction(11);
        } else if (shapeButton == v) {
            runMenuAction(15);
        } else if (textButton == v) {
            runMenuAction(20);
        } else if (eraserButton == v) {
            // The eraser button toggles: a second tap acts as a brush button tap.
            if (!eraserMode) {
                runMenuAction(10);
            } else {
                brushButton.performClick();
            }
        } else if (sizeButton == v) {
            sizeSeekText.setText(R.string.paint_size);
            // Setting the maximum before the progress matters, because setProgress clamps to the
            // current maximum; opacity 90 set while the maximum was still 70 would show as 70.
            sizeSeekBar.setMax(maxBrushSize);
            // A second tap in the same mode hides or shows the row; a tap from opacity mode
            // switches the row to size mode and un-highlights the opacity icon.
            if (isSizeMode()) {
                // when it is already in size mode, size button opens and closes the sub-toolbar
                if (sizeSeekLayout.getVisibility() == View.VISIBLE) {
                    // collapse
                    sizeSeekLayout.setVisibility(View.GONE);
                    sizeButton.setImageResource(R.drawable.paint_toolbar_resize);
                } else {
                    // expand
                    sizeSeekLayout.setVisibility(View.VISIBLE);
                    if (eraserMode) {
                        sizeSeekBar.setProgress(drawSettings.eraseSize);
                    } else {
                        sizeSeekBar.setProgress(drawSettings.penSize);
                    }
                    // Tag 1 marks size mode for isSizeMode and the seek bar listener.
                    sizeSeekBar.setTag(1);
                    sizeButton.setImageResource(R.drawable.paint_toolbar_resize_sel);
                    sizeSeekBar.removeCallbacks(hideSeekRunnable);
                    sizeSeekBar.postDelayed(hideSeekRunnable, 200);
                }
            } else {
                // switch the sub-toolbar to size mode
                alphaButton.setImageResource(R.drawable.paint_toolbar_alpha);
                sizeSeekLayout.setVisibility(View.VISIBLE);
                if (eraserMode) {
                    sizeSeekBar.setProgress(drawSettings.eraseSize);
                } else {
                    sizeSeekBar.setProgress(drawSettings.penSize);
                }
                sizeSeekBar.setTag(1);
                sizeButton.setImageResource(R.drawable.paint_toolbar_resize_sel);
                sizeSeekBar.removeCallbacks(hideSeekRunnable);
                sizeSeekBar.postDelayed(hideSeekRunnable, 200);
            }
        } else if (alphaButton == v) {
            // Mirrors the size button with maximum 100 and tag 2, showing the current opacity in a
            // toast instead of the delayed size toast.
            sizeSeekText.setText(R.string.paint_opaque);
            sizeSeekBar.setMax(maxOpacity);
            if (isAlphaMode()) {
                if (sizeSeekLayout.getVisibility() == View.VISIBLE) {
                    // collapse
                    sizeSeekLayout.setVisibility(View.GONE);
                    alphaButton.setImageResource(R.drawable.paint_toolbar_alpha);
                } else {
                    // expand
                    sizeSeekLayout.setVisibility(View.VISIBLE);
                    sizeSeekBar.setProgress(drawSettings.opacity);
                    sizeSeekBar.setTag(2);
                    alphaButton.setImageResource(R.drawable.paint_toolbar_alpha_sel);
                    ToastUtil.showToastWithDuration(this, "Opaque: " + sizeSeekBar.getProgress(), Toast.LENGTH_SHORT);
                }
            } else {
                sizeButton.setImageResource(R.drawable.paint_toolbar_resize);
                sizeSeekLayout.setVisibility(View.VISIBLE);
                sizeSeekBar.setProgress(drawSettings.opacity);
                sizeSeekBar.setTag(2);
                alphaButton.setImageResource(R.drawable.paint_toolbar_alpha_sel);
                ToastUtil.showToastWithDuration(this, "Opaque: " + sizeSeekBar.getProgress(), Toast.LENGTH_SHORT);
            }
        } else if (undoButton == v) {
            runMenuAction(12);
        } else if (redoButton == v) {
            runMenuAction(13);
        } else if (addBgButton == v) {
            BackgroundDialog dlg = new BackgroundDialog();
            dlg.show(this, new TaskWithExtras() {
                @Override
                public void run(Object returnValue) {
                    onChoice((Integer) returnValue);
                }

                // Dialog choices: 1 picks a background color, 2 takes a photo, 3 picks an image
                // file.
                public void onChoice(Integer returnValue) {
                    if (returnValue != null) {
                        switch (returnValue) {
                            case 1:
                                ColorPickerDialog dlg2 = new ColorPickerDialog(FingerPaint.this, bgColor, new ColorPickerDialog.ColorDialogListener() {
                                    @Override
                                    public void onColorPicked(ColorPickerDialog dialog, int color2) {
                                        bgColor = color2;
                                        // Mode 1 is a plain color background, mode 2 an image with
                                        // a path.
                                        backView.applyBackground(1, "");
                                        // text color related to the luminance of the selected background
                                        if (ColorUtils.getLuminance(bgColor) > 0.5) {
                                            sizeSeekText.setTextColor(0xFF808080);
                                        } else {
                                            sizeSeekText.setTextColor(0xFFAAAAAA);
                                        }
                                    }

                                    @Override
                                    public void onCancelled(ColorPickerDialog dialog) {
                                    }
                                });
                                dlg2.show();
                                break;
                            case 2:
                                takePhoto();
                                break;
                            case 3:
                                pickImage();
                                break;
                        }
                    }
                }
            });
        } else if (sendButton == v) {
            // save as file of PNG format
            saveAsPng();
        } else if (trashButton == v) {
            // confirm to clear the whole canvas
            String title = getString(R.string.confirm);
            String msg = getString(R.string.msg_want_to_clear);
            TaskWithExtras yesTask = new TaskWithExtras() {
                @Override
                public void run(Object returnValue) {
                    onClearConfirmed((Boolean) returnValue);
                }

                public void onClearConfirmed(Boolean returnValue) {
                    // Only a true answer clears the canvas.
                    if (returnValue) {
                        paintView.clearAll();
                    }
                }
            };
            DialogHelper.showYesNoDialogSimple(this, title, msg, yesTask);
        } else if (slideMenuButton == v) {
            slideHolder.toggle(true);
        } else if (helpButton == v) {
            startActivity(new Intent(this, FingerPaintTutorialAct.class));
        } else if (fab == v) {
            ViewUtil.sendMenuKeyEvent(this);
        }
    }

    // handle results of the camera, image picker and crop activities
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Request codes: 1 camera capture, 2 image picker, 3 crop. Camera and picker images first
        // go to the crop activity; if it cannot be started the original goes straight to the
        // preview dialog.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:    // photo taken
                    try {
                        File curdir = FingerPaintListActivity.getBackImageDir();
                        File tfile = new File(curdir, tempImageName);
                        if (tfile.exists() && tfile.isFile()) {
                            boolean started = startCrop(tfile);
                            // A true result means the crop activity was launched and its result
                            // will arrive with request code 3.
                            if (started) return; // perform crop

                            // use original if failed to perform crop
                            if (!curdir.exists()) {
                                curdir.mkdirs();
                            }

                            File backFile = new File(curdir, backImgFileName);
                            File workFile = new File(curdir, hiddenFileName);
                            PreviewDialog dlg = new PreviewDialog();
                            dlg.show(
                                    FingerPaint.this
                                    , tfile.getAbsolutePath()
                                    , workFile.getAbsolutePath()
                                    , backFile.getAbsolutePath()
                                    , new TaskWithExtras() {
                                        @Override
                                        public void run(Object returnValue) {
                                            onImageReady((String) returnValue);
                                        }

                                        // The dialog returns the path of the copied image; only an
                                        // existing file becomes the image background.
                                        public void onImageReady(String imgPath) {
                                            if (StringUtils.isNotEmpty(imgPath)) {
                                                File iFile = new File(imgPath);
                                                if (iFile.exists()) {
                                                    backView.applyBackground(2, iFile.getAbsolutePath());
                                                }
                                            }
                                        }
                                    }
                            );
                        } else {
                            // error
                            ToastUtil.showToastWithDuration(this, getString(R.string.msg_file_not_exist), Toast.LENGTH_SHORT);
                        }
                    } catch (OutOfMemoryError e) {
                        ToastUtil.showToastWithDuration(this, e.getMessage(), Toast.LENGTH_SHORT);
                        ErrorLogger.log(e);
                        DeviceUtil.requestGc();
                    } catch (Exception e) {
                        ToastUtil.showToastWithDuration(this, e.getMessage(), Toast.LENGTH_SHORT);
                        ErrorLogger.log(e);
                    }
                    break;
                case 2:    // image file selected to load
                    try {
                        Uri imageUri = intent.getData();
                        // The picker returns a content URI, which is turned into a file path; if
                        // no path can be found the user is asked to choose another file.
                        String imgPath2 = ImageUtils.getFilePathFromUri(ImageViewerApp.getInstance(), imageUri);
                        if (TextUtils.isEmpty(imgPath2)) {
                            ToastUtil.showToastWithDuration(this, "It failed to read image file.\nPlease select other file.", Toast.LENGTH_SHORT);
                            return;
                        }
                        File f = new File(imgPath2);
                        if (f.exists() && f.isFile()) {
                            boolean started = startCrop(f);
                            if (started) return; // perform crop

                            // use original if failed to perform crop
                            File curdir = FingerPaintListActivity.getBackImageDir();
                            if (!curdir.exists()) {
                                curdir.mkdirs();
                            }
                            File backFile = new File(curdir, backImgFileName);
                            File workFile = new File(curdir, hiddenFileName);
                            PreviewDialog dlg = new PreviewDialog();
                            // preview and copy the background image
                            dlg.show(FingerPaint.this, imgPath2, workFile.getAbsolutePath(), backFile.getAbsolutePath(), new TaskWithExtras() {
                                @Override
                                public void run(Object returnValue) {
                                    onImageReady((String) returnValue);
                                }

                                public void onImageReady(String imgPath3) {
                                    if (StringUtils.isNotEmpty(imgPath3)) {
                                        File iFile = new File(imgPath3);
                                        if (iFile.exists()) {
                                            backView.applyBackground(2, iFile.getAbsolutePath());
                                        }
                                    }
                                }
                            });
                        } else {
                            ToastUtil.showToastWithDuration(this, getString(R.string.msg_file_not_exist), Toast.LENGTH_SHORT);
                        }
                    } catch (OutOfMemoryError e) {
                        ToastUtil.showToastWithDuration(this, e.getMessage(), Toast.LENGTH_SHORT);
                        ErrorLogger.log(e);
                        DeviceUtil.requestGc();
                    } catch (Exception e) {
                        ToastUtil.showToastWithDuration(this, e.getMessage(), Toast.LENGTH_SHORT);
                        ErrorLogger.log(e);
                    }
                    break;
                case 3: {    // image cropped
                    File curdir = FingerPaintListActivity.getBackImageDir();
                    File tfile = new File(curdir, tempCropName);
                    // the crop result may come back as bitmap data; write it to the temp file
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        Bitmap photo = extras.getParcelable("data");
                        if (photo != null) {
                            // compress bitmap to a file
                            try {
                                FileOutputStream fout = new FileOutputStream(tfile);
                                photo.compress(Bitmap.CompressFormat.JPEG, 100, fout);
                                fout.close();
                            } catch (Exception e) {
                                ErrorLogger.log(e);
                            }
                        }
                    }
                    // The limit is 1000 * 60 * 2 = 120000 ms, so a crop file last written three
                    // minutes ago counts as old.
                    if (tfile.lastModified() < (System.currentTimeMillis() - 1000 * 60 * 2)) {
                        // the temp file is older than 2 minutes, so it was not created by this crop
                        // use original instead
                        if (pendingCropFile != null) {
                            importImageFile(pendingCropFile);
                            // The remembered original is cleared after use, so a later stale crop
                            // result cannot import it twice.
                            pendingCropFile = null;
                        }
                    } else {
                        importImageFile(tfile);
                    }
                    break;
                }
            }
        } else if (resultCode == RESULT_CANCELED) {
            switch (requestCode) {
                case 3:
                    // use original if cancel crop
                    if (pendingCropFile != null) {
                        importImageFile(pendingCropFile);
                        pendingCropFile = null;
                    }
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        FileIntentHelper.applyLocaleOverride(this);
    }

    /**
     * Records the mode and, in size mode, moves the seek bar to the matching size; this
     * setProgress reports fromUser false, so it does not write drawSettings.
     */
    private void setEraserMode(boolean eraserMode) {
        this.eraserMode = eraserMode;
        if (isSizeMode()) {
            if (eraserMode) sizeSeekBar.setProgress(drawSettings.eraseSize);
            else sizeSeekBar.setProgress(drawSettings.penSize);
        }
    }

    /**
     * The tag is null until the size or opacity button is first tapped, and then neither mode is
     * reported.
     */
    private boolean isSizeMode() {
        Object tag = sizeSeekBar.getTag();
        return (tag != null && tag instanceof Integer && (Integer) tag == 1) ? true : false;
    }

    private boolean isAlphaMode() {
        Object tag = sizeSeekBar.getTag();
        return (tag != null && tag instanceof Integer && (Integer) tag == 2) ? true : false;
    }

    /**
     * Eraser mode highlights only the eraser icon whatever the tool; otherwise exactly one of
     * brush, shape or text is highlighted. The tool is stored in currentTool in both cases.
     */
    private void updateToolIcons(int tool) {
        if (eraserMode) {
            eraserButton.setImageResource(R.drawable.paint_toolbar_eraser_sel);
            brushButton.setImageResource(R.drawable.paint_toolbar_pencile);
            shapeButton.setImageResource(R.drawable.paint_toolbar_shape);
            textButton.setImageResource(R.drawable.paint_toolbar_text);
        } else {
            eraserButton.setImageResource(R.drawable.paint_toolbar_eraser);
            if (tool == toolPen) {
                brushButton.setImageResource(R.drawable.paint_toolbar_pencile_sel);
                shapeButton.setImageResource(R.drawable.paint_toolbar_shape);
                textButton.setImageResource(R.drawable.paint_toolbar_text);
            } else if (tool == toolShape) {
                shapeButton.setImageResource(R.drawable.paint_toolbar_shape_sel);
                brushButton.setImageResource(R.drawable.paint_toolbar_pencile);
                textButton.setImageResource(R.drawable.paint_toolbar_text);
            } else if (tool == toolText) {
                textButton.setImageResource(R.drawable.paint_toolbar_text_sel);
                brushButton.setImageResource(R.drawable.paint_toolbar_pencile);
                shapeButton.setImageResource(R.drawable.paint_toolbar_shape);
            }
        }
        currentTool = tool;
    }

    private void pickImage() {
        try {
            Intent imagePickerIntent = new Intent(Intent.ACTION_PICK);
            imagePickerIntent.setType("vnd.android.cursor.dir/image");
            startActivityForResult(imagePickerIntent, 2);
        } catch (ActivityNotFoundException e) {
            ErrorLogger.log(e);
            try {
                startActivityForResult(new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 2);
            } catch (ActivityNotFoundException e1) {
                ErrorLogger.log(e1);
                try {
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType("image/*");
                    startActivityForResult(intent, 2);
                } catch (ActivityNotFoundException e2) {
                    ErrorLogger.log(e2);
                    if (e2.getMessage() != null) {
                        ToastUtil.showToastWithDuration(this, e2.getMessage(), Toast.LENGTH_SHORT);
                    }
                }
            }
        }
    }

    /**
     * Creates the back image directory if needed and asks the camera to write to the fixed temp
     * file, which request code 1 later reads.
     */
    private void takePhoto() {
        File curdir = FingerPaintListActivity.getBackImageDir();
        if (!curdir.exists()) {
            curdir.mkdirs();
        }
        File tfile = new File(curdir, tempImageName);
        Intent intent = CropIntentUtils.createCaptureIntent(tfile);
        startActivityForResult(intent, 1);
    }

    /**
     * Original image remembered while the crop activity runs; used when the crop is cancelled or
     * its output is stale.
     */
    private File pendingCropFile;

    /**
     * Clears any earlier original, then records the target only after the crop activity was
     * launched. It returns false only when building or launching the crop intent throws, in which
     * case the caller uses the original image.
     */
    private boolean startCrop(final File cropTarget) {
        this.pendingCropFile = null;
        if (cropTarget.exists()) {
            File curdir = FingerPaintListActivity.getBackImageDir();
            if (!curdir.exists()) {
                curdir.mkdirs();
            }
            File tfile = new File(curdir, tempCropName);
            try {
                Intent intent = CropIntentUtils.createCropIntent(cropTarget, tfile);
                startActivityForResult(intent, 3);
                this.pendingCropFile = cropTarget;
            } catch (Exception e) {
                ErrorLogger.log(e);
                return false;
            }
        }
        return true;
    }

    /**
     * Previews and copies an image file into the background slot: PreviewDialog gets the source,
     * the work file and the destination, and the returned path becomes an image background. A
     * missing file shows a toast; memory errors also request a garbage collection.
     */
    private void importImageFile(File tfile) {
        try {
            File curdir = FingerPaintListActivity.getBackImageDir();
            if (tfile.exists() && tfile.isFile()) {
                if (!curdir.exists()) {
                    curdir.mkdirs();
                }

                File backFile = new File(curdir, backImgFileName);
                File workFile = new File(curdir, hiddenFileName);
                PreviewDialog dlg = new PreviewDialog();
                dlg.show(FingerPaint.this,
                        tfile.getAbsolutePath(), workFile.getAbsolutePath(), backFile.getAbsolutePath(),
                        new TaskWithExtras() {
                            @Override
                            public void run(Object returnValue) {
                                onImageReady((String) returnValue);
                            }

                            public void onImageReady(String imagePath) {
                                if (!TextUtils.isEmpty(imagePath)) {
                                    File file = new File(imagePath);
                                    if (file.exists()) {
                                        backView.applyBackground(2, file.getAbsolutePath());
                                    }
                                }
                            }
                        }
                );
            } else {
                ToastUtil.showToastWithDuration(this, getString(R.string.msg_file_not_exist), Toast.LENGTH_SHORT);
            }
        } catch (OutOfMemoryError e) {
            ToastUtil.showToastWithDuration(this, e.getMessage(), Toast.LENGTH_SHORT);
            ErrorLogger.log(e);
            DeviceUtil.requestGc();
        } catch (Exception e) {
            ToastUtil.showToastWithDuration(this, e.getMessage(), Toast.LENGTH_SHORT);
            ErrorLogger.log(e);
        }
    }

    /**
     * Cancels any running export, makes sure the output directory exists and names the file after
     * the current time in milliseconds plus .png, so successive exports do not overwrite each
     * other. The export leaves out the background.
     */
    private void saveAsPng() {
        if (exportTask != null) {
            exportTask.cancelExport();
        }
        File storageDir = new File(StoragePaths.fingerPaintDir);
        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }
        String filename = System.currentTimeMillis() + ".png";
        File tempFile = new File(storageDir, filename);
        this.exportTask = new ExportTask(this, tempFile, false);
        exportTask.startTask(new Void[]{null});
    }

    /**
     * Writes the bitmap as full-quality JPEG when compress is true, otherwise as PNG, then
     * recycles it, so the bitmap cannot be drawn after this call. It returns true when no
     * exception or memory error occurred; errors are logged and their message shown, and the
     * stream is always closed.
     */
    private boolean saveBitmap(Context baseContext, File file, Bitmap mutableBitmap, boolean compress) {
        boolean result = false;
        FileOutputStream fout = null;
        try {
            fout = new FileOutputStream(file);
            if (compress) {
                mutableBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fout);
            } else {
                mutableBitmap.compress(Bitmap.CompressFormat.PNG, 100, fout);
            }
            mutableBitmap.recycle();
            result = true;
        } catch (Exception e) {
            ErrorLogger.log(e);
            if (e.getMessage() != null) {
                ToastUtil.showToastWithDuration(baseContext, e.getMessage(), Toast.LENGTH_SHORT);
            }
        } catch (OutOfMemoryError e) {
            ErrorLogger.log(e);
            if (e.getMessage() != null) {
                ToastUtil.showToastWithDuration(baseContext, e.getMessage(), Toast.LENGTH_SHORT);
            }
        } finally {
            try {
                if (fout != null) {
                    fout.close();
                }
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * Describes the written file for the MediaStore image table and inserts the row. date_modified
     * is in seconds, so a dateTaken of 1500 ms stores 1. The MIME type follows the compress flag,
     * and the width argument goes into the orientation column, where the only caller passes 0.
     */
    private Uri insertMediaRecord(ContentResolver resolver, String title, File file, long dateTaken, boolean compress, int width) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, title);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
        values.put("date_modified", dateTaken / 1000);
        if (compress == false) {
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        } else {
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        }
        values.put(MediaStore.Images.ImageColumns.SIZE, file.length());
        final String mediaPath = file.getPath();
        values.put(MediaStore.MediaColumns.DATA, mediaPath);
        values.put("orientation", width);
        return resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    private void openFile(File file) {
        Intent intent = FileIntentHelper.createViewIntent(this, file);
        startActivity(intent);
    }

    public HistoryAdapter getHistoryAdapter() {
        return historyAdapter;
    }

    /**
     * READ restores settings and the canvas; SAVE_ALL stores settings, the background path and the
     * canvas, then finishes; SAVE_ONLY_SETTING stores settings only, then finishes.
     */
    static enum SaveMode {READ, SAVE_ALL, SAVE_ONLY_SETTING}

    /**
     * History holder of brushes
     */
    public class HistoryAdapter extends BaseAdapter {
        final int maxHistory = 10;
        private Vector<BrushItem> historyItems = new Vector<>();
        private AtomicBoolean dirtyFlag = new AtomicBoolean(false);
        private LayoutInflater inflater;

        public HistoryAdapter() {
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void addItem(BrushItem bv) {
            // add new item to front of history
            synchronized (this) {
                // Insertion and trimming run under the adapter's lock, so concurrent adds cannot
                // interleave the insert and the removal.
                historyItems.add(0, bv);
                if (historyItems.size() > maxHistory) {
                    historyItems.remove(historyItems.size() - 1);
                }
                // Change notification must reach the list on the UI thread: it is sent directly
                // there and posted from any other thread, skipped once the activity is finishing.
                setDirty(true);
                if (Looper.getMainLooper() == Looper.myLooper()) {
                    notifyDataSetChanged();
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing()) notifyDataSetChanged();
                        }
                    });
                }
            }
        }

        public void setDirty(boolean dirty) {
            dirtyFlag.set(dirty);
        }

        @Override
        public int getCount() {
            // A pending dirty flag is cleared here and triggers one more notification.
            if (dirtyFlag.get()) {
                dirtyFlag.set(false);
                notifyDataSetChanged();
            }
            return historyItems.size();
        }

        @Override
        public Object getItem(int pos) {
            // Out-of-range positions return null, and getView then leaves the row unfilled.
            if (pos >= 0 && pos < historyItems.size()) {
                return historyItems.get(pos);
            }
            return null;
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(int pos, View itemView, ViewGroup parent) {
            ViewGroup rootView;
            // Reuses the recycled row when the list offers one, inflating a new row only for a
            // null view.
            if (itemView == null) {
                itemView = inflater.inflate(R.layout.paint_select_brush_dialog_item, null, false);
            }
            rootView = (ViewGroup) itemView;
            BrushItem bi = (BrushItem) getItem(pos);

            if (bi != null) {
                TextView titleTv = (TextView) rootView.findViewById(R.id.paintTitle);
                SelectBrushView paintView = (SelectBrushView) rootView.findViewById(R.id.paintView);
                View divider = rootView.findViewById(R.id.paintBottomLine);

                titleTv.setText(bi.title);
                paintView.setBrush(bi);
                divider.setVisibility(View.INVISIBLE);
            }

            return rootView;
        }
    } // end inner class HistoryAdapter extends BaseAdapter

    /**
     * handler for UI redraw
     */
    static class PaintHandler extends Handler {
        WeakReference<FingerPaint> activityRef;

        PaintHandler(FingerPaint act) {
            activityRef = new WeakReference<>(act);
        }

        @Override
        public void handleMessage(Message msg) {
            FingerPaint act = activityRef.get();
            if (act == null || act.isFinishing()) {
                return;
            }
            try {
                switch (msg.what) {
                    // Message 0 is the only one sent; it redraws labels and tool icons after a
                    // setting changes.
                    case 0: {
                        // update the label after changing properties
                        act.refreshToolLabels();
                        break;
                    }
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    }

    /**
     * Runs one load or save of the drawing state with a progress dialog. The background part reads
     * or writes the SharedPreferences file named by prefFileName, and the post-execute part
     * finishes the activity after a save or re-applies the background after a load.
     */
    class SaveLoadTask extends CommonTask {

        boolean cancelled = false;
        SaveMode saveMode;
        WeakReference<FingerPaint> activityRef;
        ProgressDialog progressDialog;
        private int bgColorMode;
        private String bgImagePath = "";
        private String wokFilePath = "";

        public SaveLoadTask(FingerPaint act, SaveMode mode) {
            activityRef = new WeakReference<>(act);
            this.saveMode = mode;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadOrSaveInBackground((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            finishLoadSave((Void) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog is shown only if the task was not cancelled and the activity is
            // still alive.
            if (!cancelled && !isCancelled()) {
                if (activityRef.get() != null && !activityRef.get().isFinishing()) {
                    String msg = getString(R.string.msg_wait_a_moment);
                    progressDialog = ProgressDialogs.showProgressDialogOptions(activityRef.get(), "", msg, true, true);
                }
            }
        }

        protected Void loadOrSaveInBackground(Void... params) {
            if (cancelled || isCancelled()) return null;
            // Both save modes write background mode and color, font settings, color, pen size and
            // eraser size; only SAVE_ALL adds the background path and the canvas bitmap.
            if (this.saveMode == SaveMode.SAVE_ALL || this.saveMode == SaveMode.SAVE_ONLY_SETTING) {
                try {
                    SharedPreferences pref = getSharedPreferences(prefFileName, MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putInt("BK_COLOR_MODE", backView.backgroundMode);
                    editor.putInt("BK_COLOR", bgColor);
                    editor.putString(fontFilePathKey, drawSettings.fontPath);
                    editor.putString(fontPreviewKey, fontPreviewText);
                    editor.putBoolean(fontFreeStyleKey, drawSettings.fontFreeStyle);
                    editor.putInt(fontColorKey, drawSettings.color);
                    editor.putInt(fontSizeKey, drawSettings.penSize);
                    editor.putInt(eraseSizeKey, drawSettings.eraseSize);

                    if (this.saveMode == SaveMode.SAVE_ALL) {
                        editor.putString("BK_IMG_PATH", backView.backgroundImagePath);

                        // save current working canvas as image file
                        File pdir = FingerPaintListActivity.getWorkImageDir();
                        if (!pdir.exists()) {
                            pdir.mkdirs();
                        }
                        final String fname = workFileName;
                        File ifile = new File(pdir, fname);
                        // The canvas is written as PNG; the path is stored and RESULT_OK set only
                        // if that write succeeded, so the calling screen sees OK only for a saved
                        // canvas.
                        boolean compressed = saveBitmap(FingerPaint.this, ifile, paintView.drawingBitmap, false);
                        if (compressed) {
                            editor.putString(wokFileKey, ifile.getAbsolutePath());
                            setResult(RESULT_OK);
                        }
                    }
                    // apply() stores the values in memory at once and writes the file
                    // asynchronously.
                    editor.apply();
                } catch (Exception e) {
                    ErrorLogger.log(e);
                } catch (OutOfMemoryError e) {
                    ErrorLogger.log(e);
                }
            } else {
                // The current values serve as defaults, so keys missing from the file keep the
                // values set by initDefaultBrush; a missing background mode reads as 0.
                SharedPreferences pref = getSharedPreferences(prefFileName, MODE_PRIVATE);
                bgColorMode = pref.getInt("BK_COLOR_MODE", 0);

                bgImagePath = pref.getString("BK_IMG_PATH", "");
                bgColor = pref.getInt("BK_COLOR", bgColor);
                drawSettings.fontPath = pref.getString(fontFilePathKey, drawSettings.fontPath);
                fontPreviewText = pref.getString(fontPreviewKey, fontPreviewText);
                drawSettings.fontFreeStyle = pref.getBoolean(fontFreeStyleKey, drawSettings.fontFreeStyle);
                drawSettings.color = pref.getInt(fontColorKey, drawSettings.color);
                drawSettings.penSize = pref.getInt(fontSizeKey, drawSettings.penSize);
                drawSettings.eraseSize = pref.getInt(eraseSizeKey, drawSettings.eraseSize);
                wokFilePath = pref.getString(wokFileKey, "");

                // Without a stored canvas path, an existing file named workFileName in the work
                // directory is used instead; the same fallback follows for the background image.
                if (TextUtils.isEmpty(wokFilePath) && StringUtils.isNotEmpty(workFileName)) {
                    File curdir = FingerPaintListActivity.getWorkImageDir();
                    File workFile = new File(curdir, workFileName);
                    if (workFile.exists()) {
                        wokFilePath = workFile.getAbsolutePath();
                    }
                }
                if (TextUtils.isEmpty(bgImagePath) && StringUtils.isNotEmpty(backImgFileName)) {
                    File curdir = FingerPaintListActivity.getBackImageDir();
                    File backFile = new File(curdir, backImgFileName);
                    if (backFile.exists()) {
                        bgImagePath = backFile.getAbsolutePath();
                    }
                }

                if (StringUtils.isNotEmpty(wokFilePath)) {
                    if (paintView != null) paintView.setBeforeWorkImg(wokFilePath);
                }
                // Only image mode 2 with a path restores the image background, and then the
                // background color is reset to transparent; finishLoadSave applies the background
                // again.
                if (bgColorMode == 2 && StringUtils.isNotEmpty(bgImagePath)) {
                    if (backView != null) {
                        backView.applyBackground(bgColorMode, bgImagePath);
                        bgColor = Color.TRANSPARENT;
                    }
                }
                // The restored color and tool are applied on the UI thread without marking the
                // drawing dirty. brushType and shapeType are not among the stored keys, so this
                // rebuilds whatever tool is set at that moment with the restored color and sizes.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing()) {
                            setColor(drawSettings.color);
                            // restore the last brush or shape
                            if (drawSettings.shapeType == 16) {
                                runAction(drawSettings.brushType, false);
                            } else {
                                runAction(drawSettings.shapeType, false);
                            }
                        }
                    }
                });
            }
            return null;
        }

        /**
         * The progress dialog is dismissed even when cancelled; after that a cancelled task does
         * nothing else.
         */
        protected void finishLoadSave(Void result) {
            super.onPostExecute(result);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (cancelled || isCancelled()) return;

            if (saveMode == SaveMode.SAVE_ALL || saveMode == SaveMode.SAVE_ONLY_SETTING) {
                if (activityRef.get() != null && !activityRef.get().isFinishing()) {
                    activityRef.get().finish();
                }
            } else {
                if (backView != null && bgColorMode == 2 && StringUtils.isNotEmpty(bgImagePath)) {
                    if (backView != null) backView.applyBackground(bgColorMode, bgImagePath);
                }
            }
        }

        /**
         * to make sure current AsyncTask is cancelled for several reasons
         */
        public void cancelTask() {
            if (cancelled == false) {
                cancelled = true;
                cancel(false);
            }
        }

    }// end class SaveLoadTask

    /**
     * Renders the canvas to a PNG file in the background, optionally registers it in the gallery,
     * and afterwards offers to send or open the file.
     */
    class ExportTask extends CommonTask {

        boolean cancelled = false;
        WeakReference<FingerPaint> activityRef;
        ProgressDialog progressDialog;
        File outputFile;
        boolean exported = false;
        boolean withBackground = false;

        public ExportTask(FingerPaint act, File outputFile, boolean withBackground) {
            activityRef = new WeakReference<>(act);
            this.outputFile = outputFile;
            this.withBackground = withBackground;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return exportImage((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onExportDone((Void) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!cancelled && !isCancelled()) {
                if (activityRef.get() != null && !activityRef.get().isFinishing()) {
                    String msg = getString(R.string.msg_wait_a_moment);
                    progressDialog = ProgressDialogs.showProgressDialogOptions(activityRef.get(), "", msg, true, true);
                }
            }
        }

        protected Void exportImage(Void... params) {
            if (cancelled || isCancelled())
                return null;

            try {
                // The gallery record is inserted only when the image was written and saveToGallery
                // is set. exported tells onExportDone whether to show the send dialog; it is set
                // first, since a gallery that refuses the record (API 29+) leaves the file sendable.
                boolean saved = paintView.saveImage(outputFile, withBackground, backView);
                if (saved) {
                    this.exported = true;
                    if (saveToGallery) {
                        insertMediaRecord(getContentResolver(), outputFile.getName(), outputFile, System.currentTimeMillis(), false, 0);
                    }
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            } catch (OutOfMemoryError e) {
                ErrorLogger.log(e);
            }
            return null;
        }

        /**
         * After a successful export shows a dialog with the file path offering send, cancel and
         * open; the actions check cancellation again because the dialog can outlive the task.
         */
        protected void onExportDone(Void result) {
            super.onPostExecute(result);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (cancelled || isCancelled())
                return;
            if (exported) {
                String title = getString(R.string.menu_item_send);
                String msg = String.format(getString(R.string.msg_do_want_to_send_file), outputFile.getAbsolutePath());
                String yesStr = getString(R.string.menu_item_send);
                Runnable yesAction = new Runnable() {
                    @Override
                    public void run() {
                        if (!cancelled && !isCancelled()) {
                            ArrayList<File> array = new ArrayList<>();
                            array.add(outputFile);
                            // The file is shared through FileIntentHelper as a one-item list.
                            FileIntentHelper.sendFiles(FingerPaint.this, array, "");
                        }
                    }
                };
                String noStr = getString(R.string.cancel);
                Runnable noAction = new Runnable() {
                    @Override
                    public void run() {
                    }
                };
                String openStr = getString(R.string.open);
                Runnable openAction = new Runnable() {
                    @Override
                    public void run() {
                        if (!cancelled && !isCancelled()) {
                            openFile(outputFile);
                        }
                    }
                };

                DialogHelper.showThreeButtonDialog(FingerPaint.this, title, msg, yesStr, yesAction, noStr, noAction, openStr, openAction);
            }
        }


        /**
         * to make sure current AsyncTask is cancelled for several reasons
         */
        public void cancelExport() {
            if (cancelled == false) {
                cancelled = true;
                cancel(false);
            }
        }
    }// end class ExportTask

    /**
     * Scans the available font files in the background and hands the name-to-path map to the
     * callback on the UI thread.
     */
    class FontLoadTask extends CommonTask {

        boolean cancelled = false;
        WeakReference<FingerPaint> activityRef;
        ProgressDialog progressDialog;
        TaskWithExtras<HashMap<String, String>> callback;
        HashMap<String, String> fontMap;

        public FontLoadTask(FingerPaint act, TaskWithExtras<HashMap<String, String>> callback) {
            activityRef = new WeakReference<>(act);
            this.callback = callback;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadFonts((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onFontsLoaded((Void) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!cancelled && !isCancelled()) {
                if (activityRef.get() != null && !activityRef.get().isFinishing()) {
                    String msg = getString(R.string.msg_wait_a_moment);
                    progressDialog = ProgressDialogs.showProgressDialogOptions(activityRef.get(), "", msg, true, true);
                }
            }
        }

        protected Void loadFonts(Void... params) {
            if (cancelled || isCancelled())
                return null;
            // The scan runs on the background thread; fontMap is read only in onFontsLoaded.
            fontMap = FontScanner.scanFontFiles();
            return null;
        }

        protected void onFontsLoaded(Void result) {
            super.onPostExecute(result);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (cancelled || isCancelled())
                return;
            // After the callback runs, the callback, map and activity reference are released so
            // the finished task holds nothing.
            callback.run(fontMap);
            callback = null;
            fontMap = null;
            activityRef.clear();
        }


        /**
         * to make sure current AsyncTask is cancelled for several reasons
         */
        public void cancelFontLoad() {
            // Repeat calls do nothing; a cancelled scan never calls the callback, so no text
            // dialog appears.
            if (cancelled == false) {
                cancelled = true;
                cancel(false);
            }
        }
    }// end class FontLoadTask

}
