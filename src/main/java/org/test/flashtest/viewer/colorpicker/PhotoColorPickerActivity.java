/*
 * Lets the user load a photo from the camera, a gallery picker or a file chooser, then pick a
 * pixel colour from it by touching or by nudging a joystick. A chosen image's URI is kept in
 * photoUri, and loadImage decodes it asynchronously into the zoomable image view at the size of
 * its frame, along with a rotation it looks up. Each pick goes through pickColorAt, which samples
 * the pixel, updates the shared ColorMatcher, refreshes the name, RAL, RGB and hex labels, and
 * moves the target marker. The touch handler and the joystick share the pickedX and pickedY
 * coordinates, so either one carries on from where the other left off. The photo path and the
 * picked colour are saved across recreation and restored in onCreate.
 */
package org.test.flashtest.viewer.colorpicker;

import android.content.ActivityNotFoundException;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import dranoto.utils.ImageUtils;

import org.dalvero.colormixer.ColorMixerActivity;
import org.dalvero.rgbmixer.RgbMixerMainActivity;
import org.dalvero.zipperplus.photocalendar.fastloader.TouchImageView;
import org.dalvero.zippertools.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.dialog.entries.NameIndexPair;
import org.test.flashtest.customview.GalaxyMenuAppCompatActivity;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.FileUriUtil;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.TouchSimulator;
import org.test.flashtest.viewer.colorpicker.palette.ColorMatcher;
import org.test.flashtest.viewer.colorpicker.view.JoystickView;

public class PhotoColorPickerActivity extends GalaxyMenuAppCompatActivity {
    private static String TAG = PhotoColorPickerActivity.class.getSimpleName();

    private Toolbar toolbar;

    private TouchImageView imageView;
    private ImageView pickerTargetImage;

    private JoystickView joystickView;

    private TextView colorNameText;
    private ImageView colorImage;
    private TextView ralText;
    private TextView rgbText;
    private TextView hexText;

    /**
     * URI of the current photo. openCamera sets it before the capture starts, picker results
     * replace it, and onCreate rebuilds it from the saved file path.
     */
    private Uri photoUri;

    private String[] colorNames;
    private DisplayImageOptions imageOptions;

    /**
     * Stays null until the first pick or a restored colour. updateColorInfo dereferences it
     * without checking, so it must be set before that method is called.
     */
    private ColorMatcher pickedColor = null;
    private int rotation = 0;
    /**
     * Last picked point in the image view's own pixel coordinates. pickColorAt writes it, and the
     * joystick handler moves it relative to that value.
     */
    private int pickedX = 0;
    private int pickedY = 0;
    /**
     * Once-only flag, so the initial fit and centre touch in onWindowFocusChanged happen only the
     * first time focus arrives.
     */
    private boolean centered = false;

    /**
     * Direction and start time of the current joystick hold. The listener uses them to speed up
     * movement the longer one direction is held.
     */
    private int lastJoystickDirection = 0;
    private long lastJoystickTime = 0;

    private boolean openMenuOnAttach = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // use the dark theme when it is selected in the settings
        if (AppSettings.getInstance().clickCount == 1) {
            setTheme(R.style.AppCompat_NoActionBar_Black900);
        }
        super.onCreate(savedInstanceState);
        // A saved path is turned back into a URI. The colour is rebuilt from its packed RGB int,
        // so labels can be filled as soon as layout runs.
        if (savedInstanceState != null) {
            String fileString = savedInstanceState.getString("photoUri");
            if (fileString != null)
                photoUri = FileUriUtil.getUriForFile(new File(fileString), null);
            if (savedInstanceState.containsKey("rgb")) {
                int rgb = savedInstanceState.getInt("rgb");
                pickedColor = new ColorMatcher(rgb);
            }
        }

        setContentView(R.layout.color_picker_activity);

        toolbar = (Toolbar) findViewById(R.id.toolBar);
        toolbar.inflateMenu(R.menu.color_picker_menu);
        setSupportActionBar(toolbar);
        initGalaxyMenu();

        // init view variables
        imageView = (TouchImageView) findViewById(R.id.imageView);
        pickerTargetImage = (ImageView) findViewById(R.id.pickerTargetIv);
        joystickView = (JoystickView) findViewById(R.id.joystickView);
        colorNameText = (TextView) findViewById(R.id.textViewColorName);
        colorImage = (ImageView) findViewById(R.id.imageViewColor);
        ralText = (TextView) findViewById(R.id.textViewRal);
        rgbText = (TextView) findViewById(R.id.textViewRgb);
        hexText = (TextView) findViewById(R.id.textViewHex);

        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        imageView.setOnTouchListener(touchListener);

        // Loading waits for the first layout pass because loadImage sizes the decode to the frame
        // layout, which has zero width and height before layout. The listener removes itself, so
        // it runs once.
        imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (photoUri != null) {
                    try {
                        loadImage();
                        // Any exception from loading or from updating the labels is logged and
                        // swallowed, so removing the listener below is always reached.
                        updateColorInfo();
                    } catch (FileNotFoundException e) {
                        ErrorLogger.logException(e);
                    } catch (Exception e) {
                        ErrorLogger.logException(e);
                    }
                }
                imageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        joystickView.setOnJoystickMoveListener(new JoystickView.OnJoystickMoveListener() {
            @Override
            public void onJoystickMove(int xPercent, int yPercent, int direction) {
                ErrorLogger.logDebug(TAG, direction + ", , " + xPercent + ", " + yPercent);
                // Speed factor: a new direction resets the timer and uses 1. Holding the same
                // direction uses whole half-seconds elapsed, with a minimum of 1. For example,
                // holding for 1600 ms gives factor 3, and yPercent 60 gives 60/20 = 3, so the step
                // is 9 pixels.
                long factor = 1;
                if (lastJoystickDirection != direction) {
                    lastJoystickTime = System.currentTimeMillis();
                } else {
                    factor = (System.currentTimeMillis() - lastJoystickTime) / 500;
                    if (factor < 1)
                        factor = 1;
                }
                // Direction codes 1–2 raise X, 3–4 lower Y, 5–6 lower X and 7–8 raise Y. Each case
                // clamps only the edge it moves toward. Integer division means a yPercent below 20
                // moves nothing.
                switch (direction) {
                    case 1:
                    case 2:
                        pickedX += factor * (yPercent / 20);
                        if (pickedX >= imageView.getWidth())
                            pickedX = imageView.getWidth() - 1;
                        pickColorAt(imageView, pickedX, pickedY);
                        break;
                    case 3:
                    case 4:
                        pickedY -= factor * (yPercent / 20);
                        if (pickedY < 0)
                            pickedY = 0;
                        pickColorAt(imageView, pickedX, pickedY);
                        break;
                    case 5:
                    case 6:
                        pickedX -= factor * (yPercent / 20);
                        if (pickedX < 0)
                            pickedX = 0;
                        pickColorAt(imageView, pickedX, pickedY);
                        break;
                    case 7:
                    case 8:
                        pickedY += factor * (yPercent / 20);
                        if (pickedY >= imageView.getHeight())
                            pickedY = imageView.getHeight() - 1;
                        pickColorAt(imageView, pickedX, pickedY);
                        break;
                }
                lastJoystickDirection = direction;
            }
        }, 100);

        colorNames = getResources().getStringArray(R.array.color_names);

        imageOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.gif_image_error)
                .showImageOnFail(R.drawable.gif_image_error)
                .build();
    }

    /**
     * Only ACTION_DOWN samples a colour, at view-relative coordinates. Every event, including the
     * down, is then handed to the TouchImageView, so panning and zooming still work.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    int x = (int) event.getX();
                    int y = (int) event.getY();

                    pickColorAt(v, x, y);
                    break;
                default:
                    break;
            }

            // make the image scrollable/zoomable by delegating the touch event to the TouchImageView
            return imageView.onTouch(v, event);
        }
    };

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The menu opens only when the flag is set. Any failure while opening it is logged rather
        // than thrown.
        if (openMenuOnAttach) {
            try {
                openOptionsMenu();
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }
    }

    /**
     * Reads the matched colour and palette index from pickedColor and fills every label. A
     * negative or out-of-range index leaves the name empty. For example, a colour of 255,128,0
     * shows "RGB: 255, 128, 0", and each channel's hex digits go through ColorUtils.padHex before
     * being joined after "#".
     */
    protected void updateColorInfo() {
        int red = Color.red(pickedColor.getColor());
        int green = Color.green(pickedColor.getColor());
        int blue = Color.blue(pickedColor.getColor());
        int index = pickedColor.getIndex();
        String name = "";
        if (index >= 0) {
            try {
                if (index < colorNames.length)
                    name = colorNames[index];
            } catch (ArrayIndexOutOfBoundsException e) {
                // ignore
            }
        }

        colorNameText.setText(name);
        colorImage.setBackgroundColor(pickedColor.getColor());
        // Shows the palette colour in base 10 under the RAL label.
        ralText.setText("RAL: " + Integer.toString(pickedColor.getPaletteColor(), 10));
        rgbText.setText("RGB: " + Integer.toString(red, 10) + ", " + Integer.toString(green, 10) + ", " + Integer.toString(blue, 10));
        hexText.setText("HEX: #" + ColorUtils.padHex(Integer.toHexString(red)) + ColorUtils.padHex(Integer.toHexString(green)) + ColorUtils.padHex(Integer.toHexString(blue)));
    }

    @Override
    public void onStop() {
        super.onStop();
        ErrorLogger.logDebug(TAG, "onStop method entered");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ErrorLogger.logDebug(TAG, "onDestroy method entered");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ErrorLogger.logDebug(TAG, "onSaveInstanceState");

        // Saves a real file path rather than the URI string. If path resolution fails, null is
        // stored, and onCreate skips a null path.
        if (photoUri != null)  {
            String fileString = null;
            try {
                fileString = ImageUtils.getFilePath(this, photoUri);
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
            outState.putString("photoUri", fileString);
        }

        // Saved only once a colour exists, so onCreate's containsKey check can tell "no pick yet"
        // apart from a real colour.
        if (pickedColor != null)
            outState.putInt("rgb", pickedColor.getColor());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.color_picker_menu, menu);

        MenuItem item = menu.findItem(R.id.rgb_mixer);
        if (item!=null) {
            // The RGB mixer entry is hidden below API 16 and the colour mixer entry below API 14.
            // A missing item is ignored.
            if (Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN) {
                item.setVisible(false);
            }
        }

        item = menu.findItem(R.id.color_mixer);
        if (item!=null) {
            if (Build.VERSION.SDK_INT<Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                item.setVisible(false);
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.color_mixer:
                startActivity(new Intent(this, ColorMixerActivity.class));
                return true;
            case R.id.picture_from_camera:
                openCamera();
                return true;
            case R.id.picture_from_gallery:
                // Below Lollipop the content chooser opens directly. From Lollipop on, a two-row
                // dialog lets the user choose between an album pick (row 0) and a file chooser
                // (row 1).
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    openGalleryPicker();
                } else {
                    // Each pair's index field holds a drawable resource ID, which getView draws at
                    // the start of the row.
                    final NameIndexPair[] pairs = {
                            new NameIndexPair(getString(R.string.ph_album_album), R.drawable.cp_ic_content_picture),
                            new NameIndexPair(getString(R.string.file_info_file), R.drawable.cp_ic_content_file)
                    };
                    ArrayAdapter<NameIndexPair> adapter = new ArrayAdapter<NameIndexPair>(this, android.R.layout.select_dialog_item, android.R.id.text1, pairs) {
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            // Use super class to create the View
                            View v = super.getView(position, convertView, parent);
                            TextView tv = (TextView) v.findViewById(android.R.id.text1);

                            //Put the image on the TextView
                            tv.setCompoundDrawablesWithIntrinsicBounds(pairs[position].index, 0, 0, 0);

                            //Add margin between image and text (support various screen densities)
                            int dp5 = (int) (5 * getResources().getDisplayMetrics().density + 0.5f);
                            tv.setCompoundDrawablePadding(dp5);

                            return v;
                        }
                    };

                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The dialog can still deliver a click after the activity has begun
                            // finishing. The click is ignored then, so no picker starts on a dying
                            // activity.
                            if (isFinishing())
                                return;
                            if (which == 0) {
                                openPickPicker();
                            } else if (which == 1) {
                                openGalleryPicker();
                            }
                        }
                    };
                    new RoundCornerAlertDialogBuilder(this).setAdapter(adapter, listener).show();
                }
                return true;
            case R.id.rgb_mixer:
                startActivity(new Intent(this, RgbMixerMainActivity.class));
                return true;
            case R.id.rgb_to_hex:
                startActivity(new Intent(this, RgbToHexActivity.class));
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts a chooser for any image content with request code 200. onActivityResult reads the
     * chosen URI from the result data.
     */
    private void openGalleryPicker() {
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

    private void openPickPicker() {
        try {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("vnd.android.cursor.dir/image");
            startActivityForResult(intent, 201);
        } catch (ActivityNotFoundException e) {
            ErrorLogger.logException(e);
            try {
                startActivityForResult(new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 201);
            } catch (ActivityNotFoundException e1) {
                ErrorLogger.logException(e1);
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
    }

    private void openCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // photoUri is assigned before the camera starts because the capture result comes back
        // without a URI, and onActivityResult loads whatever photoUri holds. A null here means no
        // output file could be made.
        photoUri = createOutputUri(intent);
        if (photoUri == null) {
            ToastUtil.showToastResWithDuration(this, R.string.cant_write_external_storage, Toast.LENGTH_LONG);
        } else {
            intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, photoUri);
            try {
                startActivityForResult(intent, 100);
            } catch (ActivityNotFoundException e) {
                ToastUtil.showToastRes(this, R.string.msg_no_found_launcher);
                ErrorLogger.logException(e);
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            if (! centered) {
                fitImageToView(rotation);
                // Centres the fitted image, then sends a synthetic touch at the view centre.
                // centered becomes true even when fitImageToView returned early for lack of a
                // drawable.
                TouchSimulator.dispatchTouch(imageView, true, imageView.getWidth() / 2, imageView.getHeight() / 2);
                centered = true;
            }
        }
    }

    private boolean pickColorAt(View v, int x, int y) {
        boolean result = false;
        int color;
        try {
            // A NullPointerException from sampling returns false and leaves the colour, marker and
            // coordinates unchanged.
            color = ColorUtils.pickPixelColor(v, x, y);
        } catch (NullPointerException e) {
            return result;
        }
        // The first pick creates the matcher. Later picks reuse it by resetting its colour.
        if (pickedColor == null) {
            pickedColor = new ColorMatcher(color);
        } else {
            pickedColor.setColor(color);
        }
        updateColorInfo();

        // Offsets the marker so its centre lands on the touched point. For example, with a 40×40
        // marker and a touch at (100, 200), the top-left margins become (80, 180).
        int w = pickerTargetImage.getWidth();
        int h = pickerTargetImage.getHeight();
        int dx = x - w / 2;
        int dy = y - h / 2;

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) pickerTargetImage.getLayoutParams();
        params.setMargins(dx, dy, 0, 0);
        params.gravity = Gravity.TOP;
        pickerTargetImage.requestLayout();
        pickedX = x;
        pickedY = y;
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 100 is the camera, which wrote to photoUri. Codes 200 and 201 are the
        // content chooser and the album pick, whose URI comes from the result data.
        if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                ErrorLogger.logInfo(TAG, "Capture result OK");
                try {
                    loadImage();
                } catch (FileNotFoundException e) {
                } catch (NullPointerException e) {
                    imageView = (TouchImageView) findViewById(R.id.imageView);
                    // retry after re-assign imageView
                    try {
                        loadImage();
                    } catch (Exception e2) {
                    }
                }
            }
        } else if (requestCode == 200 || requestCode == 201) {
            if (resultCode == RESULT_OK) {
                ErrorLogger.logInfo(TAG, "Select result OK");
                try {
                    // data may be null. The resulting NullPointerException falls into the same
                    // re-lookup and retry path.
                    photoUri = data.getData();
                    loadImage();
                } catch (FileNotFoundException e) {
                } catch (NullPointerException e) {
                    imageView = (TouchImageView) findViewById(R.id.imageView);
                    // retry after re-assign imageView
                    try {
                        loadImage();
                    } catch (Exception e2) {
                    }
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the app's locale override after each configuration change, so strings keep the
        // chosen language.
        FileIntentHelper.applyLocaleOverride((ContextWrapper) this);
    }

    /**
     * Requires a non-null imageView and photoUri. Rotation starts at -1, meaning unknown, and any
     * failure while reading it resets it to -1 instead of aborting the load.
     */
    private void loadImage() throws FileNotFoundException {
        if (imageView == null)
            throw new NullPointerException();

        int imageRotation = -1;
        FileDescriptor fd = null;
        try {
            // With a readable file path, rotation comes from the file's EXIF data, and fd stays
            // null.
            String fileString = ImageUtils.getFilePath(this, photoUri);
            if (StringUtils.isNotEmpty(fileString)) {
                // the file path is known, so read the orientation from the file
                imageRotation = org.test.flashtest.util.ImageUtils.getExifRotation(ImageViewerApp.instance, fileString);
            } else {
                // no file path, so open the uri through the content resolver
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // Without a path, on API 19+ the content is opened read-only. On API 24+ EXIF
                    // is read from the descriptor; on older versions the media store orientation
                    // is queried instead.
                    ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(photoUri, "r");
                    fd = pfd.getFileDescriptor();
                    try {
                        if (fd != null) {
                            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {
                                imageRotation = org.test.flashtest.util.ImageUtils.getExifRotation(fd);
                            } else {
                                imageRotation = org.test.flashtest.util.ImageUtils.getMediaOrientation(ImageViewerApp.instance, photoUri);
                            }
                        }
                    } finally {
                        // The descriptor is closed here. After this point fd is only tested for
                        // null and never read.
                        pfd.close();
                    }
                }
                // Without a file path and without a descriptor, for example below API 19, the
                // method returns without loading anything.
                if (fd == null) {
                    return;
                }
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
            imageRotation = -1;
        }

        // The decode target is the frame layout's current size, which is why this must run after
        // layout. Zero sizes would reach the loader before the first layout pass.
        FrameLayout layout = (FrameLayout) findViewById(R.id.frameLayoutImage);
        int w = layout.getWidth();
        int h = layout.getHeight();
        ImageSize targetSize = new ImageSize(w, h);
        final int rotation = imageRotation;

        if (fd != null) {
            // Loading is asynchronous, and the callback runs later. It sets the bitmap only if one
            // arrived and is not recycled, passing the absolute rotation to the view.
            ImageLoader.getInstance().loadImage(photoUri.toString(), targetSize, imageOptions, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    super.onLoadingComplete(imageUri, view, loadedImage);
                    if (loadedImage!=null && ! loadedImage.isRecycled()) {
                        imageView.setImageBitmap(loadedImage, Math.abs(rotation));
                    }
                }
            });
        } else {
            ImageLoader.getInstance().loadImage(photoUri.toString(), targetSize, imageOptions, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    super.onLoadingComplete(imageUri, view, loadedImage);
                    if (loadedImage!=null && ! loadedImage.isRecycled()) {
                        imageView.setImageBitmap(loadedImage, Math.abs(rotation));
                    }
                }
            });
        }
    }

    /**
     * A null file from createImageFile, or a NullPointerException from building the URI, leaves
     * the result null. openCamera treats null as "cannot write storage".
     */
    private Uri createOutputUri(Intent intent) {
        Uri result = null;
        try {
            File file = createImageFile();
            result = FileUriUtil.getUriForFile(file, intent);
        } catch (NullPointerException e) {

        }
        return result;
    }

    // create folder, if not available, for saving captured images
    private static File createImageFile() {
        File result = null;
        String externalRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
        String pictureDir = externalRoot + "/Pictures";
        String newDir = FileUtils2.getPublicDirectoryPath(
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) ? Environment.DIRECTORY_PICTURES : "Pictures",
                pictureDir
        );
        File f = new File(newDir, "Zipper");
        if (!f.exists()) {
            if (!f.mkdirs()) {
                ErrorLogger.logError(TAG, "failed to create directory");
                return null;
            }
        }

        // Locale.US keeps the timestamp digits ASCII. Two captures within the same second would
        // produce the same name.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        result = new File(f.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
        return result;
    }

    /**
     * Builds a matrix from identity, so scale starts at 1 and translation at 0. It scales the
     * drawable to fit inside the view while keeping its aspect ratio, centres any leftover space,
     * then rotates about the view centre. It returns without changing anything when the view has
     * no drawable.
     */
    private void fitImageToView(int rotation) {
        Matrix baseMatrix = new Matrix();

        float[] v = new float[9];
        baseMatrix.getValues(v);

        // get viewWidth, viewHeight from imageView
        int viewWidth = imageView.getWidth();
        int viewHeight = imageView.getHeight();

        Drawable drawable = imageView.getDrawable();
        if (drawable == null) {
            return;
        }

        int drawableWidth = drawable.getIntrinsicWidth();
        int drawableHeight = drawable.getIntrinsicHeight();
        int bitmapWidth = (int) (drawableWidth * v[android.graphics.Matrix.MSCALE_X]);
        int bitmapHeight = (int) (drawableHeight * v[android.graphics.Matrix.MSCALE_Y]);
        // default for origin
        v[android.graphics.Matrix.MTRANS_X] = 0;
        v[android.graphics.Matrix.MTRANS_Y] = 0;

        // fit image to screen to get best initial fitting
        // switch to true if image width smaller than image height
        boolean fitToHeight = drawableWidth < drawableHeight;
        if  (! fitToHeight) {
            v[android.graphics.Matrix.MSCALE_X] = (float) viewWidth / (float) drawableWidth;
            v[android.graphics.Matrix.MSCALE_Y] = v[android.graphics.Matrix.MSCALE_X];
        }

        if  (fitToHeight) {
            v[android.graphics.Matrix.MSCALE_Y] = (float) viewHeight / (float) drawableHeight;
            v[android.graphics.Matrix.MSCALE_X] = v[android.graphics.Matrix.MSCALE_Y];
        }

        // just to validate fitting
        bitmapWidth = (int) (drawableWidth * v[android.graphics.Matrix.MSCALE_X]);
        bitmapHeight = (int) (drawableHeight * v[android.graphics.Matrix.MSCALE_Y]);
        // Second pass for when the first fit still overflows the other axis. For example, a
        // 1000×1000 drawable in a 1080×500 view first gets scale 1.08 (1080×1080). That exceeds
        // the height of 500, so the scale becomes 0.5.
        if (bitmapWidth > viewWidth) {
            v[android.graphics.Matrix.MSCALE_X] = (float) viewWidth / (float) drawableWidth;
            v[android.graphics.Matrix.MSCALE_Y] = v[android.graphics.Matrix.MSCALE_X];
        }
        if (bitmapHeight > viewHeight) {
            v[android.graphics.Matrix.MSCALE_Y] = (float) viewHeight / (float) drawableHeight;
            v[android.graphics.Matrix.MSCALE_X] = v[android.graphics.Matrix.MSCALE_Y];
        }

        // if there is space left, center the image on screen
        bitmapWidth = (int) (drawableWidth * v[android.graphics.Matrix.MSCALE_X]);
        bitmapHeight = (int) (drawableHeight * v[android.graphics.Matrix.MSCALE_Y]);
        // Centres along any axis with spare room. For example, 1080×540 in a 1080×1500 view gives
        // a Y offset of 750 − 270 = 480. In the overflow example, 500×500 gives an X offset of 540
        // − 250 = 290.
        if (bitmapWidth < viewWidth)
            v[android.graphics.Matrix.MTRANS_X] = (float) viewWidth / 2 - (float) bitmapWidth / 2;
        if (bitmapHeight < viewHeight)
            v[android.graphics.Matrix.MTRANS_Y] = (float) viewHeight / 2 - (float) bitmapHeight / 2;

        baseMatrix.setValues(v);
        // The rotation pivot uses integer halves of the view size. The rotation is applied after
        // scaling and translation, so it turns the already-centred image.
        baseMatrix.postRotate(rotation, viewWidth/2, viewHeight/2);
        imageView.setImageMatrix(baseMatrix);
    }
}
