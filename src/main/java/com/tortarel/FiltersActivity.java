/*
 * Runs a photo editing screen for one image file named in the launching intent. It shows the image
 * in a PhotoEditorView canvas and offers four pager tabs: preset filters,
 * brightness/contrast/saturation sliders, drawing with text and emoji overlays, and rotation or an
 * external crop. Every change to the pixels is first placed in previewView, an ImageView that is
 * never attached to the layout, and refreshPreview then copies its bitmap into the canvas. The
 * first refreshPreview call also builds photoEditor, so the undo, drawing, text and save handlers
 * depend on onCreate having run it. Saving writes the canvas to a timestamped JPEG, adds it to the
 * gallery, then offers to share or open it.
 */
package com.tortarel;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.tortarel.bottomtab.BrightnessFragment;
import com.tortarel.bottomtab.EditorMainFragment;
import com.tortarel.bottomtab.FiltersFragment;
import com.tortarel.bottomtab.RotateCropFragment;
import com.tortarel.bottomtab.base.BaseTabFragment;
import com.tortarel.bottomtab.editor.DrawingPropertiesBottomSheet;
import com.tortarel.bottomtab.editor.EditorSheet;
import com.tortarel.bottomtab.editor.TextEditorDialog;

import ja.burhanrashid52.photoeditor.OnPhotoEditorListener;
import ja.burhanrashid52.photoeditor.PhotoEditor;
import ja.burhanrashid52.photoeditor.PhotoEditorView;
import ja.burhanrashid52.photoeditor.SaveSettings;
import ja.burhanrashid52.photoeditor.ViewType;

import dranoto.utils.ImageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.util.BitmapUtils;
import org.test.flashtest.util.CropIntentUtils;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.PreferenceUtil;
import org.test.flashtest.util.ProgressDialogs;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastPopup;
import org.test.flashtest.util.ToastUtil;

/**
 * Hosts the image editor. It needs the native filter library and the "image_path" and "image_size"
 * extras. It keeps three bitmaps: the decoded source, a per-filter working copy that the sliders
 * adjust, and the adjusted image. It pushes whatever previewView holds into the PhotoEditorView
 * canvas.
 */
public class FiltersActivity extends AppCompatActivity implements View.OnClickListener,
        BrightnessFragment.BrightnessListener, EditorMainFragment.EditorListener,
        FiltersFragment.FilterListener, RotateCropFragment.RotateCropListener,
        EditorSheet.EditorSheetListener, OnPhotoEditorListener {

    /**
     * Static native library loading flag.
     */
    private static boolean nativeLoaded = false;

    static {
        // Runs once, when the class loads. UnsatisfiedLinkError is an Error, not an Exception, so
        // it needs its own catch; in both failure cases nativeLoaded stays false and onCreate
        // finishes the activity.
        try {
            System.loadLibrary("NativeImageProcessor");
            nativeLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            // the native library is missing: the flag stays false
        } catch (Exception e) {
            // Exception in ndk library native-library-name.
            ErrorLogger.logException(e);
        }
    }

    /**
     * Each code equals the pager position of its tab, because setupPager adds the pages in this
     * same order; onPageSelected relies on that to map a position back to a type.
     */
    public enum PageType {
        FILTER(0),
        CONTRAST(1),
        EDIT(2),
        CROP(3);

        private int code;

        private PageType(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }

        /**
         * Linear scan over the four constants; a position with no matching code, such as 4 or -1,
         * gives null, and onPageSelected then skips its tab-specific switch.
         */
        public static PageType fromCode(int val) {
            PageType[] values = values();
            for (PageType type : values) {
                if (type.code == val) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * Keeps a tab's type, title and fragment together so the adapter can answer getItem and
     * getPageTitle from one list.
     */
    class PageEntry {
        PageType tab;
        String title;
        Fragment fragment;

        public PageEntry(PageType tab, String title, Fragment fragment) {
            this.tab = tab;
            this.title = title;
            this.fragment = fragment;
        }
    }

    /**
     * Every fragment is created up front and added with addPage, so getItem hands back the stored
     * instance rather than building a new one; positions index entries in the order they were
     * added.
     */
    class TabPagerAdapter extends FragmentPagerAdapter {
        /**
         * all pages
         */
        private final List<PageEntry> entries;
        /**
         * The fragment ViewPager last marked as primary; null until setPrimaryItem has run once.
         */
        private Fragment currentFragment;

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
            entries = new ArrayList<PageEntry>();
        }

        @Override
        public Fragment getItem(int position) {
            return entries.get(position).fragment;
        }

        @Override
        public int getCount() {
            return entries.size();
        }

        public void addPage(PageType tab, String title, Fragment fragment) {
            entries.add(new PageEntry(tab, title, fragment));
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return entries.get(position).title;
        }

        public Fragment getCurrentFragment() {
            return currentFragment;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // The reference is replaced only when ViewPager reports a different fragment, before
            // the superclass handles the call.
            if (getCurrentFragment() != object) {
                currentFragment = (Fragment) object;
            }
            super.setPrimaryItem(container, position, object);
        }
    }


    /**
     * Log tag passed to ErrorLogger by the three slider handlers.
     */
    private static final String TAG = FiltersActivity.class.getSimpleName();

    /**
     * baseBitmap is the decoded source. previewBitmap is a fresh copy of it for each filter, and
     * the image that slider changes are applied to. filteredBitmap holds the adjusted image. Every
     * replacement goes through recycleReplaced so the old bitmap is released.
     */
    private Bitmap baseBitmap;
    private Bitmap previewBitmap;
    private Bitmap filteredBitmap;
    // source image path
    private String imagePath;
    // max image size for editing
    private int imageSize;
    /**
     * Starts as a file Uri for imagePath in loadImage; onCrop replaces it with the gallery Uri of
     * the saved preview before the crop starts.
     */
    private Uri imageUri;
    /**
     * Output target for the external crop. It gets a timestamped name in the save directory in
     * onCreate, is deleted before each crop and again in onDestroy.
     */
    private File tempFile;

    // image preview
    private ImageView previewView;
    private PhotoEditorView photoEditorView;
    private ImageButton undoButton;
    private ImageButton redoButton;
    private TabLayout tabLayout;

    // layout pager
    private ViewPager viewPager;
    /**
     * Anchor view for the success and failure snackbars shown after saving.
     */
    private CoordinatorLayout coordinatorLayout;

    // wait progress dialog
    private ProgressDialog progressDialog;

    // photo editor
    private PhotoEditor photoEditor;

    // filter list fragment
    private FiltersFragment filterFragment;
    // brightness fragment
    private BrightnessFragment brightnessFragment;
    // edit fragment
    private EditorMainFragment editFragment;
    // crop fragment
    private RotateCropFragment cropFragment;
    /**
     * Built once in onCreate with this activity as its listener; onEmojiClicked shows it and
     * addEmoji receives the chosen emoji.
     */
    private EditorSheet editorSheet;

    // pager adapter
    private TabPagerAdapter pagerAdapter;

    /**
     * Preference keys that record whether the pinch-zoom hint has been shown; once a key is set to
     * true the hint for that kind of overlay is not shown again.
     */
    private final String emojiPinchKey = "pinch_zoom_on_emoji_click";
    private final String stickerPinchKey = "pinch_zoom_on_sticker_click";
    private final String textPinchKey = "pinch_zoom_on_text_click";
    /**
     * 0, 1.0 and 1.0 are the values resetAdjustments restores.
     */
    private int brightness = 0;
    private float saturation = 1.0f;
    private float contrast = 1.0f;

    /**
     * Defaults come from the dialogs' own enums. The dialog callbacks update these fields and the
     * values are passed back when a dialog reopens, so the last choice carries over while the
     * activity lives.
     */
    private int textColor = TextEditorDialog.TextProperty.TextColor.getValue();
    private int brushSize = DrawingPropertiesBottomSheet.DrawingProperty.BrushSize.getValue();
    private int opacity = DrawingPropertiesBottomSheet.DrawingProperty.Opacity.getValue();
    private int brushColor = DrawingPropertiesBottomSheet.DrawingProperty.BrushColor.getValue();


    /**
     * @return true if native library loaded
     */
    public static boolean isNativeLoaded() {
        return nativeLoaded;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before the native check, so the activity finishes with its content
        // view already inflated.
        setContentView(R.layout.ph_ed_activity_filters);

        // check if not native library loaded, exit
        if (!nativeLoaded) {
            finish();
            return;
        }

        // Both extras must be present for either to be read; getIntExtra falls back to 0, which
        // the next check treats the same as a missing size.
        if (getIntent() != null
                && getIntent().hasExtra("image_path")
                && getIntent().hasExtra("image_size")) {
            this.imagePath = getIntent().getStringExtra("image_path");
            this.imageSize = getIntent().getIntExtra("image_size", 0);
        }
        // An empty path or a size of 0 finishes the activity; all setup sits in the else branch,
        // so none of it runs on that path.
        if (TextUtils.isEmpty(imagePath) || imageSize == 0) {
            finish();
        } else {
            photoEditorView = findViewById(R.id.image_preview);
            undoButton = findViewById(R.id.imgUndo);
            redoButton = findViewById(R.id.imgRedo);
            tabLayout = findViewById(R.id.tabs);
            viewPager = findViewById(R.id.viewpager);
            coordinatorLayout = findViewById(R.id.coordinator_layout);

            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.ph_ed_editor));

            // Never added to the layout: it only holds the bitmap currently on show, which
            // refreshPreview and getPreviewBitmap read back.
            previewView = new ImageView(this);

            // load image from the path
            loadImage();

            // refresh preview image
            refreshPreview(previewView);

            editorSheet = new EditorSheet();
            editorSheet.setListener(this);

            // The pager is set up after refreshPreview, so photoEditor usually exists by the time
            // the first page selection turns brush drawing on or off.
            setupPager(viewPager);
            tabLayout.setupWithViewPager(viewPager);

            redoButton.setOnClickListener(this);
            undoButton.setOnClickListener(this);

            // The timestamp in the name keeps each activity instance's crop file separate.
            tempFile = new File(getSaveDirectory(), "temp_pic" + System.currentTimeMillis() + ".jpg");
        }
    }

    /**
     * Method to setup pager
     */
    private void setupPager(ViewPager pager) {
        // The adapter receives all four fragments before it is attached to the pager.
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());

        filterFragment = FiltersFragment.newInstance(imagePath);
        brightnessFragment = new BrightnessFragment();
        brightnessFragment.setListener(this);
        editFragment = new EditorMainFragment();
        editFragment.setListener(this);
        cropFragment = new RotateCropFragment();
        cropFragment.setListener(this);

        // The order of these four calls must match the PageType codes, because onPageSelected
        // turns a position into a type with fromCode.
        pagerAdapter.addPage(PageType.FILTER, getString(R.string.ph_ed_filter), filterFragment);
        pagerAdapter.addPage(PageType.CONTRAST, getString(R.string.ph_ed_bright), brightnessFragment);
        pagerAdapter.addPage(PageType.EDIT, getString(R.string.ph_ed_edit), editFragment);
        pagerAdapter.addPage(PageType.CROP, getString(R.string.ph_ed_cropping), cropFragment);

        pager.setAdapter(pagerAdapter);
        final ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
            // -1 means no page has been selected yet, so the first call only selects a page and
            // has nothing to unselect.
            private int lastPage = -1;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                if (lastPage != -1) {
                    // getItem returns the stored fragment, so the page being left is told it lost
                    // focus before the new page is told it gained focus.
                    final BaseTabFragment fragment = (BaseTabFragment) pagerAdapter.getItem(lastPage);
                    if (fragment != null) {
                        fragment.onTabUnselected();
                    }
                }
                PageType type = PageType.fromCode(position);
                if (type != null) {
                    final BaseTabFragment fragment = (BaseTabFragment) pagerAdapter.getItem(position);
                    if (fragment != null) {
                        fragment.onTabSelected();
                    }
                    // Only the EDIT tab shows undo and redo and turns on brush drawing. Every
                    // other tab hides them with INVISIBLE, which keeps their layout space, and
                    // turns drawing off so touches on the canvas do not paint.
                    switch (type) {
                        case EDIT:
                            redoButton.setVisibility(View.VISIBLE);
                            undoButton.setVisibility(View.VISIBLE);
                            if (photoEditor != null) {
                                photoEditor.setBrushDrawingMode(true);
                            }
                            break;
                        default:
                            redoButton.setVisibility(View.INVISIBLE);
                            undoButton.setVisibility(View.INVISIBLE);
                            if (photoEditor != null) {
                                photoEditor.setBrushDrawingMode(false);
                            }
                            break;
                    }
                }
                lastPage = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };
        pager.addOnPageChangeListener(pageListener);
        // ViewPager does not call onPageSelected for the page shown at start, so the listener is
        // called by hand for FILTER, position 0, once the pager has been laid out.
        pager.post(new Runnable() {
            @Override
            public void run() {
                pageListener.onPageSelected(PageType.FILTER.getCode());
            }
        });
    }

    /**
     * Method to load image from file path
     */
    private void loadImage() {
        try {
            // Each field follows the same order: save the old bitmap, assign the new one, then
            // recycle the old one, so the field never points at a recycled bitmap.
            Bitmap tmp = baseBitmap;
            // decode the bitmap file to max size
            baseBitmap = BitmapUtils.decodeFileOriented(this, imagePath, imageSize);
            recycleReplaced(tmp, baseBitmap);
            // reset temp frame bitmap
            tmp = previewBitmap;
            // previewBitmap and filteredBitmap are separate mutable ARGB_8888 copies, so filtering
            // one never changes baseBitmap.
            previewBitmap = baseBitmap.copy(Bitmap.Config.ARGB_8888, true);
            recycleReplaced(tmp, previewBitmap);
            tmp = filteredBitmap;
            filteredBitmap = baseBitmap.copy(Bitmap.Config.ARGB_8888, true);
            recycleReplaced(tmp, filteredBitmap);

            // The view shows baseBitmap itself, not a copy.
            previewView.setImageBitmap(baseBitmap);

            imageUri = Uri.fromFile(new File(imagePath));
        } catch (Exception e) {
            // Any failure is logged and its message, if any, is shown as a toast. Fields assigned
            // before the failure keep their new values, and later fields keep their old ones.
            ErrorLogger.logException(e);
            if (StringUtils.isNotEmpty(e.getMessage())) {
                ToastUtil.showToastWithDuration(this, e.getMessage(), Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Method to do filtering on preview image
     *
     * @param filter - PhotoFilter
     */
    @Override
    public void onFilterSelected(com.zomato.photofilters.imageprocessors.Filter filter) {
        // The slider values are reset first, so earlier brightness, contrast or saturation changes
        // do not carry over to the new filter.
        resetAdjustments();
        Bitmap tmp = previewBitmap;
        // Each filter starts from a fresh copy of baseBitmap, so picking a second filter replaces
        // the first instead of stacking on it; the preview shows what processFilter returns.
        previewBitmap = baseBitmap.copy(Bitmap.Config.ARGB_8888, true);
        recycleReplaced(tmp, previewBitmap);
        previewView.setImageBitmap(filter.processFilter(previewBitmap));

        tmp = filteredBitmap;
        // filteredBitmap is copied from previewBitmap after filtering, and the canvas is then
        // refreshed from the preview.
        filteredBitmap = previewBitmap.copy(Bitmap.Config.ARGB_8888, true);
        recycleReplaced(tmp, filteredBitmap);
        refreshPreview(previewView);
    }

    @Override
    public void onBrightnessChanged(int brightness) {
        // The three values are applied as onTrackingStopped applies them, to a new copy of
        // previewBitmap, so moving a slider back and forth, or again after letting it go, does
        // not compound it.
        try {
            // Only this value changes; the other two keep their stored values, so sliderFilter
            // always applies all three together.
            this.brightness = brightness;
            previewView.setImageBitmap(sliderFilter().processFilter(previewBitmap.copy(Bitmap.Config.ARGB_8888, true)));
            refreshPreview(previewView);
        } catch (NullPointerException e) {
            ErrorLogger.logException(TAG, e);
            if (StringUtils.isNotEmpty(e.getMessage())) {
                ToastUtil.showToastWithDuration(this, e.getMessage(), Toast.LENGTH_SHORT);
            }
        }
    }

    @Override
    public void onSaturationChanged(float saturation) {
        try {
            // Follows the same pattern as onBrightnessChanged, with saturation as the value being
            // stored.
            this.saturation = saturation;
            previewView.setImageBitmap(sliderFilter().processFilter(previewBitmap.copy(Bitmap.Config.ARGB_8888, true)));
            refreshPreview(previewView);
        } catch (NullPointerException e) {
            ErrorLogger.logException(TAG, e);
            if (StringUtils.isNotEmpty(e.getMessage())) {
                ToastUtil.showToastWithDuration(this, e.getMessage(), Toast.LENGTH_SHORT);
            }
        }
    }

    @Override
    public void onContrastChanged(float contrast) {
        try {
            // Follows the same pattern as onBrightnessChanged, with contrast as the value being
            // stored; 1.0 is the neutral value that resetAdjustments restores.
            this.contrast = contrast;
            previewView.setImageBitmap(sliderFilter().processFilter(previewBitmap.copy(Bitmap.Config.ARGB_8888, true)));
            refreshPreview(previewView);
        } catch (NullPointerException e) {
            ErrorLogger.logException(TAG, e);
            if (StringUtils.isNotEmpty(e.getMessage())) {
                ToastUtil.showToastWithDuration(this, e.getMessage(), Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Nothing to prepare at the start of a drag: each change rebuilds the preview, and
     * onTrackingStopped stores the result.
     */
    @Override
    public void onTrackingStarted() {
    }

    /** The three slider values as one filter, in the order brightness, contrast, saturation. */
    private com.zomato.photofilters.imageprocessors.Filter sliderFilter() {
        // A new Filter is built on every call, so sub-filters never pile up across calls; with the
        // reset values 0, 1.0 and 1.0 the filter starts from the neutral settings.
        com.zomato.photofilters.imageprocessors.Filter filter = new com.zomato.photofilters.imageprocessors.Filter();
        filter.addSubFilter(new com.zomato.photofilters.imageprocessors.subfilters.BrightnessSubFilter(brightness));
        filter.addSubFilter(new com.zomato.photofilters.imageprocessors.subfilters.ContrastSubFilter(contrast));
        filter.addSubFilter(new com.zomato.photofilters.imageprocessors.subfilters.SaturationSubfilter(saturation));
        return filter;
    }

    /**
     * Applies all three stored values together, in the order brightness, contrast, saturation, to a copy
     * of previewBitmap. Repeated stops therefore always start from the same filtered image.
     */
    @Override
    public void onTrackingStopped() {
        try {
            Bitmap bitmap = previewBitmap.copy(Bitmap.Config.ARGB_8888, true);
            Bitmap tmp = filteredBitmap;
            filteredBitmap = sliderFilter().processFilter(bitmap);
            // The combined result is kept as filteredBitmap; the next slider change starts again
            // from previewBitmap.
            recycleReplaced(tmp, filteredBitmap);
            // The canvas source is set to the bitmap that was passed to the filter.
            photoEditorView.getSource().setImageBitmap(bitmap);
        } catch (NullPointerException e) {
            ErrorLogger.logException(e);
            if (StringUtils.isNotEmpty(e.getMessage())) {
                ToastUtil.showToastWithDuration(this, e.getMessage(), Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Used by onFilterSelected and the reset menu item. It resets both the slider controls and the
     * stored values; the null check covers calls made before setupPager has created the fragment.
     */
    private void resetAdjustments() {
        if (brightnessFragment != null) {
            brightnessFragment.resetSliders();
        }
        this.brightness = 0;
        this.saturation = 1.0f;
        this.contrast = 1.0f;
    }

    /**
     * Required by OnPhotoEditorListener. These events need no handling here.
     */
    @Override
    public void onAddViewListener(ViewType type, int count) {
    }

    @Override
    public void onRemoveViewListener(int count) {
    }

    @Override
    public void onRemoveViewListener(ViewType type, int count) {
    }

    @Override
    public void onStartViewChangeListener(ViewType type) {
    }

    @Override
    public void onStopViewChangeListener(ViewType type) {
    }

    @Override
    public void onEditTextChangeListener(View viewOnTextClick, String text, int colorCode) {
        // Tapping existing text opens the dialog filled with that text and its color; the
        // confirmed text replaces the text in that same view.
        TextEditorDialog.showTextEditor(this, text, colorCode).setListener(new TextEditorDialog.TextDialogListener() {
            @Override
            public void onTextConfirmed(final String inputText, int colorCode) {
                photoEditor.editText(viewOnTextClick, inputText, colorCode);
            }

            @Override
            public void onTextColorChanged(int textColor) {
                // A color picked here also becomes the default for the next new text.
                FiltersActivity.this.textColor = textColor;
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Compares by identity with the two buttons. photoEditor is built during onCreate, and the
        // buttons are only visible on the EDIT tab.
        if (redoButton == v) {
            photoEditor.redo();
        } else if (undoButton == v) {
            photoEditor.undo();
        }
    }

    @Override
    public void onStickerClicked() {
        // Shows a popup only; no sticker is added to the canvas. Failures are logged and not
        // shown.
        try {
            ToastPopup.showPopup(this, getString(R.string.ph_ed_share_sticker_image),
                    R.drawable.ic_gift_96, true);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }

    @Override
    public void onEmojiClicked() {
        // The sheet's tag is used as the fragment tag; the chosen emoji comes back through
        // addEmoji.
        editorSheet.show(getSupportFragmentManager(), editorSheet.getTag());
    }

    @Override
    public void onEraserClicked() {
        // Passes the eraser call straight to the editor, with no dialog or stored setting.
        photoEditor.brushEraser();
    }

    @Override
    public void onPencilClicked() {
        // Drawing mode is turned on even when the pencil is used outside the EDIT tab.
        photoEditor.setBrushDrawingMode(true);
        // The sheet opens with the last stored size, color and opacity. Each change is applied to
        // the editor and also stored, so reopening the sheet shows the current settings.
        DrawingPropertiesBottomSheet.showDrawingProperties(this, brushSize, brushColor, opacity)
                .setListener(new DrawingPropertiesBottomSheet.DrawingPropertyListener() {
                    @Override
                    public void onBrushColorChanged(int colorCode) {
                        photoEditor.setBrushColor(colorCode);
                        brushColor = colorCode;
                    }

                    @Override
                    public void onOpacityChanged(int opacity) {
                        photoEditor.setOpacity(opacity);
                        FiltersActivity.this.opacity = opacity;
                    }

                    @Override
                    public void onBrushSizeChanged(int brushSize) {
                        photoEditor.setBrushSize(brushSize);
                        FiltersActivity.this.brushSize = brushSize;
                    }
                });
    }

    @Override
    public void onTextClicked() {
        // New text starts empty, using the last chosen color.
        TextEditorDialog.showTextEditor(FiltersActivity.this, "", textColor)
                .setListener(new TextEditorDialog.TextDialogListener() {
                    @Override
                    public void onTextConfirmed(final String inputText, int colorCode) {
                        photoEditor.addText(inputText, colorCode);

                        try {
                            // The pinch-zoom hint appears after the first added text only; the
                            // flag is saved after the popup is shown, and preference failures are
                            // logged without affecting the added text.
                            if (!PreferenceUtil.getPrefBoolean(textPinchKey)) {
                                ToastPopup.showPopup(FiltersActivity.this,
                                        getString(R.string.ph_ed_support_pinch_zoom),
                                        R.drawable.ic_pinch_zoom_96, true);
                                PreferenceUtil.setPrefBoolean(textPinchKey, true);
                            }
                        } catch (Exception e) {
                            ErrorLogger.logException(e);
                        }
                    }

                    @Override
                    public void onTextColorChanged(int textColor) {
                        FiltersActivity.this.textColor = textColor;
                    }
                });
    }

    @Override
    public void addEmoji(final String emoji) {
        // The emoji is added before the hint check, so a failing preference lookup cannot stop it
        // from being added.
        photoEditor.addEmoji(emoji);

        try {
            // Same one-time hint as for text, but with its own key, so each kind of overlay gets
            // the hint once.
            if (!PreferenceUtil.getPrefBoolean(emojiPinchKey)) {
                ToastPopup.showPopup(FiltersActivity.this,
                        getString(R.string.ph_ed_support_pinch_zoom), R.drawable.ic_pinch_zoom_96, true);
                PreferenceUtil.setPrefBoolean(emojiPinchKey, true);
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
    }


    /**
     * postRotate(-90) is a counter-clockwise quarter turn with width and height swapped, e.g. 800x600 becomes
     * 600x800. Passing true smooths the resampled pixels.
     */
    @Override
    public void onRotateLeft() {
        try {
            // Rotates whatever the preview currently shows, including any filter or slider
            // changes; with nothing shown it returns without changes.
            Bitmap currentbitmap = getPreviewBitmap(previewView);
            if (currentbitmap == null) {
                return;
            }
            Matrix matrix = new Matrix();
            matrix.postRotate(-90);
            // createBitmap with the rotation matrix returns a new bitmap, so the preview's old
            // bitmap is left unchanged.
            Bitmap rotatedBitmap = Bitmap.createBitmap(currentbitmap, 0, 0, currentbitmap.getWidth(),
                    currentbitmap.getHeight(), matrix, true);

            // filteredBitmap, the preview and previewBitmap take the rotation, so the sliders keep
            // it. baseBitmap stays unrotated, so picking a filter or resetting drops it.
            Bitmap tmp = filteredBitmap;
            filteredBitmap = rotatedBitmap.copy(Bitmap.Config.ARGB_8888, true);
            recycleReplaced(tmp, filteredBitmap);
            previewView.setImageBitmap(rotatedBitmap);
            refreshPreview(previewView);
            tmp = previewBitmap;
            // previewBitmap is rotated with the same matrix, so the next slider change works on an
            // image of the same orientation.
            previewBitmap = Bitmap.createBitmap(previewBitmap, 0, 0, previewBitmap.getWidth(),
                    previewBitmap.getHeight(), matrix, true);
            recycleReplaced(tmp, previewBitmap);
        } catch (NullPointerException e) {
            ErrorLogger.logException(e);
            if (StringUtils.isNotEmpty(e.getMessage())) {
                ToastUtil.showToastWithDuration(this, e.getMessage(), Toast.LENGTH_SHORT);
            }
        }
    }

    @Override
    public void onCrop() {
        // The current preview is written to the gallery to get a Uri the crop app can read; the
        // result comes back to onActivityResult with request code 1.
        Bitmap bitmap = getPreviewBitmap(previewView);
        if (bitmap != null) {
            Uri uri = BitmapUtils.saveToGallery(this, bitmap);
            if (uri != null) {
                imageUri = uri;
                // run cropping
                startCrop(imageUri);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.ph_ed_filters, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean ret = true;
        // Home finishes the activity, save writes the image, and reset reloads the image; any
        // other item goes to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.save:
                saveImage();
                break;
            case R.id.reset:
                // Reset clears the slider values and all overlays, then decodes imagePath again,
                // which also drops any filter, rotation or crop, and scrolls the filter list back
                // to the top.
                resetAdjustments();
                photoEditor.clearAllViews();
                loadImage();
                previewView.setImageBitmap(baseBitmap);
                refreshPreview(previewView);
                if (filterFragment != null) {
                    filterFragment.scrollToTop();
                }
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;

        }
        return ret;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the crop output file; hideProgress then dismisses the wait dialog if the
        // activity is destroyed during a save.
        if (tempFile != null) {
            tempFile.delete();
        }
        hideProgress();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the crop started by startCrop. Only data being non-null is checked;
        // resultCode is not.
        if (requestCode == 1 && data != null) {
            try {
                String filePath = ImageUtils.getFilePathFromUri(this, data.getData());
                if (StringUtils.isNotEmpty(filePath)) {
                    // The cropped file is decoded with the same imageSize limit as the original
                    // load.
                    Bitmap bitmap = BitmapUtils.decodeFileOriented(this, filePath, imageSize);
                    Bitmap tmp = baseBitmap;
                    // All three fields get separate copies of the decoded bitmap, while the
                    // preview shows the decoded bitmap itself.
                    baseBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                    recycleReplaced(tmp, baseBitmap);
                    tmp = previewBitmap;
                    previewBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                    recycleReplaced(tmp, previewBitmap);
                    tmp = filteredBitmap;
                    filteredBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                    recycleReplaced(tmp, filteredBitmap);
                    previewView.setImageBitmap(bitmap);
                    refreshPreview(previewView);

                    // update the image list
                    filterFragment.generateThumbnails(baseBitmap);
                }
            } catch (Exception e) {
                ErrorLogger.logException(e);
                if (StringUtils.isNotEmpty(e.getMessage())) {
                    ToastUtil.showToastWithDuration(this, e.getMessage(), Toast.LENGTH_SHORT);
                }
            }
        }
    }

    /**
     * Method to refresh image preview
     *
     * @param imagePreview - image preview view
     */
    private void refreshPreview(ImageView imagePreview) {
        try {
            // The drawable is cast to BitmapDrawable; any other drawable type throws and falls
            // into the catch.
            if (imagePreview.getDrawable() != null) {
                Bitmap tmp = ((BitmapDrawable) imagePreview.getDrawable()).getBitmap();
                photoEditorView.getSource().setImageBitmap(tmp);
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
            if (StringUtils.isNotEmpty(e.getMessage())) {
                ToastUtil.showToastWithDuration(this, e.getMessage(), Toast.LENGTH_SHORT);
            }
        } finally {
            // Runs in finally, so photoEditor gets built even when the preview is empty or copying
            // fails.
            initPhotoEditor(photoEditorView);
        }
    }

    private void initPhotoEditor(PhotoEditorView photoEditorView) {
        // Built only on the first call; this activity becomes its listener, which routes text taps
        // to onEditTextChangeListener.
        if (photoEditor == null) {
            photoEditor = new PhotoEditor.Builder(this, photoEditorView)
                    .setPinchTextScalable(true)
                    .build();
            photoEditor.setOnPhotoEditorListener(this);
        }
    }

    /**
     * Method to save the edited image to storage
     */
    private void saveImage() {
        // Runs only when write permission is already granted; otherwise nothing happens.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            showProgress(getString(R.string.msg_wait_a_moment));
            String dpath = getSaveDirectory();
            // A millisecond timestamp in the name keeps each save in a separate file.
            final File file = new File(dpath, "image_" + System.currentTimeMillis() + ".jpg");

            SaveSettings saveSettings = new SaveSettings.Builder()
                    .setClearViewsEnabled(true)
                    .setTransparencyEnabled(false)
                    .build();

            // Both callbacks dismiss the wait dialog first. On success the file is added to the
            // gallery, and a yes/no dialog then either shares it or shows a snackbar with an Open
            // action.
            photoEditor.saveAsFile(file.getAbsolutePath(), saveSettings, new PhotoEditor.OnSaveListener() {
                @Override
                public void onSuccess(String imagePath) {
                    hideProgress();
                    if (StringUtils.isNotEmpty(imagePath)) {
                        // The returned string is kept for the snackbar's Open action, which passes
                        // it to openImageViewer.
                        String mediaUrl = BitmapUtils.insertImageToGallery(FiltersActivity.this.getContentResolver(), file, file.getName(), null);
                        String title = FiltersActivity.this.getString(R.string.convert_completed);
                        String msg = String.format(FiltersActivity.this.getString(R.string.msg_imagefile_converted), file);
                        DialogHelper.showYesNoDialog(FiltersActivity.this, title, msg.toString(), false, new TaskWithExtras<Boolean>() {
                            @Override
                            public void run(Boolean arg) {
                                onConfirmed(arg);
                            }

                            public void onConfirmed(Boolean results) {
                                if (results) {
                                    // share file
                                    ArrayList<File> files = new ArrayList<>();
                                    files.add(file);
                                    FileIntentHelper.sendFiles(FiltersActivity.this, files, "");
                                } else {
                                    Snackbar.make(coordinatorLayout, FiltersActivity.this.getString(R.string.success), Snackbar.LENGTH_LONG)
                                            .setAction(FiltersActivity.this.getString(R.string.open_btn), new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    openImageViewer(mediaUrl);
                                                }
                                            }).show();
                                }
                            }
                        });
                    }
                }

                @Override
                public void onFailure(Exception exception) {
                    hideProgress();
                    Snackbar.make(coordinatorLayout, FiltersActivity.this.getString(R.string.fail), Snackbar.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Method to launch image viewer to open the modified image
     */
    private void openImageViewer(String imgUri) {
        Intent intent = new Intent();
        intent.setAction(android.content.Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(imgUri), "image/*");
        startActivity(intent);
    }

    /**
     * Method to start crop
     */
    private void startCrop(@NonNull Uri source) {
        try {
            // The old output is removed first, so the result read back can only be the new crop.
            if (tempFile.exists()) {
                tempFile.delete();
            }
            Intent intent = CropIntentUtils.createCropIntent(source, tempFile);
            startActivityForResult(intent, 1);
        } catch (ActivityNotFoundException e) {
            // The crop intent is sent with startActivityForResult; when no app handles it, a toast
            // is shown instead.
            ToastUtil.showToastWithDuration(this,
                    "Whoops - your device doesn't support the crop action!", Toast.LENGTH_SHORT);
        }
    }

    /**
     * @return bitmap from the ImageView
     */
    @Nullable
    private Bitmap getPreviewBitmap(ImageView imageView) {
        try {
            if (imageView.getDrawable() != null) {
                // Returns the bitmap the view holds, not a copy.
                Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                return bitmap;
            }
        } catch (NullPointerException e) {
            ErrorLogger.logException(e);
        }
        return null;
    }

    /***
     * Method to get the directory name to save modified image
     */
    private String getSaveDirectory() {
        // Appends a subfolder to the public Pictures directory, creates it when absent, and
        // returns the path either way.
        String dirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                + "/Zipper";
        File dir = new File(dirPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dirPath;
    }

    /**
     * Method to show the wait progress dialog
     */
    private void showProgress(final String msg) {
        // Only one dialog exists at a time; a call made while it is showing is ignored, and its
        // message is not updated.
        if (progressDialog == null) {
            try {
                progressDialog = ProgressDialogs.createProgressDialog(this);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(msg);
                progressDialog.setCancelable(false);
                progressDialog.show();
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }
    }

    /**
     * Method to hide the wait progress dialog
     */
    private void hideProgress() {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
            // Cleared even if dismissing failed, so the next showProgress creates a new dialog.
            progressDialog = null;
        }
    }

    /**
     * Recycles the old bitmap once another bitmap has replaced it.
     */
    private void recycleReplaced(Bitmap oldBitmap, Bitmap newBitmap) {
        // Skips null arguments and the case where the replacement is the same bitmap, so a field
        // is never left pointing at a bitmap recycled here; the isRecycled check avoids recycling
        // the same bitmap twice.
        if (oldBitmap != null && newBitmap != null && oldBitmap != newBitmap
                && !oldBitmap.equals(newBitmap)) {
            if (!oldBitmap.isRecycled()) {
                oldBitmap.recycle();
            }
        }
    }
}
