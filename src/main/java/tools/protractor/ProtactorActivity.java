/*
 * Runs a protractor screen that shows the measured angle as text and can put a photo from the
 * gallery or camera behind the protractor. A button click goes to pickImage or captureImage, which
 * start another activity with request code 1 or 2. The result comes back through onActivityResult,
 * which calls loadSelectedImage to read the photo's rotation and load it into the TouchImageView.
 * tempUri is shared by all of these steps and is kept in the saved state. showAngle rewrites the
 * text only when the formatted value changes, then schedules a short blue color flash.
 */
package tools.protractor;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.FileDescriptor;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;


import org.dalvero.zipperplus.photocalendar.fastloader.TouchImageView;
import org.dalvero.zippertools.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileUriUtil;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.ImageUtils;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;

public class ProtactorActivity extends AppCompatActivity implements View.OnClickListener {
    
    /**
     * Preference key for the two-line mode; initViews reads it, and applyCalcMode writes it only
     * when the mode actually changes.
     */
    private final String prefKey = "pref_is_twoline_calc_mode";
    private Toolbar toolbar;
    private ImageButton modeButton;
    private Button albumBtn;
    private Button cameraBtn;
    private TextView angleText;
    private ProtactorView protactorView;
    private TouchImageView touchImageView;
    /**
     * Holds the camera output location chosen before capture, or the URI returned by the gallery,
     * and is the image that loadSelectedImage reads.
     */
    private Uri tempUri;
    private boolean twoLineMode;
    /**
     * Text color taken before any animation runs; each flash starts and ends on this color so the
     * text goes back to it.
     */
    private int currentTextColor;
    /**
     * Created on first use and then reused, so removeCallbacks can find and drop a flash that is
     * still pending.
     */
    private ColorAnimationTask colorAnimationTask;

    private DisplayImageOptions displayOptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.protactor_activity);

        initViews();
        if (savedInstanceState != null) {
            // The camera result can reach a recreated activity, so the URI saved in
            // onSaveInstanceState is restored here; without it the captured photo could not be
            // found.
            tempUri = savedInstanceState.getParcelable("tempUri");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("tempUri", tempUri);
    }

    private void initViews() {
        toolbar = (Toolbar) findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        
        albumBtn = (Button) findViewById(R.id.albumBtn);
        albumBtn.setTypeface(null, Typeface.NORMAL);
        albumBtn.setOnClickListener(this);
        
        cameraBtn = (Button) findViewById(R.id.cameraBtn);
        cameraBtn.setTypeface(null, Typeface.NORMAL);
        cameraBtn.setOnClickListener(this);
        
        modeButton = (ImageButton) findViewById(R.id.modeBtn);
        modeButton.setOnClickListener(this);
        
        angleText = (TextView) findViewById(R.id.angleTv);
        
        protactorView = (ProtactorView) findViewById(R.id.protactorView);

        touchImageView = (TouchImageView) findViewById(R.id.touchIv);
        touchImageView.setVisibility(View.INVISIBLE);

        // Read here, before any flash has changed the color, so the stored value is the layout's
        // own color.
        currentTextColor = angleText.getCurrentTextColor();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        twoLineMode = pref.getBoolean(prefKey, false);
        // The mode is applied now and again one second later unless the activity is finishing, so
        // the view receives it a second time after the screen has been up for a moment.
        applyCalcMode(twoLineMode);
        protactorView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    applyCalcMode(twoLineMode);
                }
            }
        }, 1000L);

        // The same error drawable is used for an empty URI and for a failed load.
        displayOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.gif_image_error).showImageOnFail(R.drawable.gif_image_error).build();
    }
    
    /**
     * Saves the preference only when the value differs from the field. The mode is always pushed
     * to the view and the button icon always changes, showing the other mode as the next choice.
     * The call from initViews passes the stored value, so it writes nothing.
     */
    private void applyCalcMode(boolean value) {
        if (twoLineMode != value) {
            twoLineMode = value;
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ProtactorActivity.this).edit();
            editor.putBoolean(prefKey, twoLineMode);
            editor.apply();
        }

        protactorView.setTwoLineMode(twoLineMode);
        if (value) {
            protactorView.enterTwoLineMode();
            modeButton.setImageResource(R.drawable.prot_triangle);
        } else {
            protactorView.exitTwoLineMode();
            modeButton.setImageResource(R.drawable.prot_two_line);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    /**
     * Formats with two decimals and grouping; in an English locale 1234.5 becomes "1,234.50". The
     * tag holds the last string shown, so a call that gives the same string changes no text and
     * starts no flash.
     */
    public void showAngle(double degree) {
        DecimalFormat df = new DecimalFormat("###,##0.00");
        String angle = df.format(degree);
        Object obj = angleText.getTag();
        if (obj == null || !(obj instanceof String) || !angle.equals((String) obj)) {
            if (twoLineMode) {
                // Supplementary angle, given as a positive number: 30 gives 150, and 200 gives 20.
                double rev = Math.abs(180d - degree);
                final String v = angle + "˚ (" + df.format(rev) + "˚)";
                SpannableString ss = new SpannableString(v);
                int sp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, ImageViewerApp.instance.getResources().getDisplayMetrics());
                AbsoluteSizeSpan absSpan = new AbsoluteSizeSpan(sp);
                // The span starts at the end of the main number, so for "30.00˚ (150.00˚)" it
                // covers "˚ (150.00˚)" from index 5 to the end, at 20sp.
                ss.setSpan(absSpan, angle.length(), v.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                angleText.setText(ss);
            } else {
                angleText.setText(angle + "˚");
            }

            // The tag is set only from Honeycomb on, so on older versions the check above never
            // matches and the text is rewritten on every call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                angleText.setTag(angle);
                if (colorAnimationTask == null) {
                    colorAnimationTask = new ColorAnimationTask();
                }
                // Removing the pending task before posting it again means the flash starts one
                // second after the last change; fast changes keep pushing it back.
                angleText.removeCallbacks(colorAnimationTask);
                angleText.postDelayed(colorAnimationTask, 1000L);
            }
        }
    }
    
    public void clearAngle() {
        angleText.setText("");
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.albumBtn:
            pickImage();
            break;
        case R.id.cameraBtn:
            captureImage();
            break;
        case R.id.modeBtn:
            // The next mode is taken from the view's own state, not from the twoLineMode field.
            if (protactorView.isTwoLineMode()) {
                applyCalcMode(false);
            } else {
                applyCalcMode(true);
            }
            break;
        }
    }    

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 2 is the camera, which writes to the tempUri set in captureImage, so the
        // result intent is not read. Code 1 is the gallery, whose URI comes from the result
        // intent. The image view is made visible only when loading throws nothing.
        super.onActivityResult(requestCode, resultCode, data);

        // 2: camera capture
        if (requestCode == 2 && resultCode == RESULT_OK) {
            ErrorLogger.logMessage("ProtactorActivity", "Capture result OK");
            try {
                loadSelectedImage();

                touchImageView.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }

        // 1: gallery pick
        if (requestCode == 1 && resultCode == RESULT_OK) {
            ErrorLogger.logMessage("ProtactorActivity", "Select result OK");
            try {
                // Replaces any earlier camera URI, so after this point the gallery image is the
                // one that is saved and restored.
                tempUri = data.getData();
                loadSelectedImage();

                touchImageView.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        }
    }

    private void pickImage() {
        try {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("vnd.android.cursor.dir/image");

            startActivityForResult(intent, 1);
        } catch (android.content.ActivityNotFoundException e) {
            ErrorLogger.logException(e);

            try {
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(photoPickerIntent, 1);
            } catch (android.content.ActivityNotFoundException e1) {
                ErrorLogger.logException(e1);

                try {
                    Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                    photoPickerIntent.setType("image/*");
                    startActivityForResult(photoPickerIntent, 1);
                } catch (android.content.ActivityNotFoundException e2) {
                    ErrorLogger.logException(e2);
                    if (e2.getMessage() != null) {
                        ToastUtil.showToastRes(ProtactorActivity.this, R.string.msg_no_found_launcher);
                    }
                }
            }
        }
    }

    /**
     * If no output URI can be made, a storage toast is shown and no camera is started. Otherwise
     * the URI is passed as EXTRA_OUTPUT so the camera writes the photo there.
     */
    private void captureImage() {
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");

        tempUri = resolveOutputUri(intent);
        if (tempUri == null) {
            ToastUtil.showToastResWithDuration(ProtactorActivity.this, R.string.cant_write_external_storage, Toast.LENGTH_LONG);
            return;
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri);

        try {
            startActivityForResult(intent, 2);
        } catch (android.content.ActivityNotFoundException e1) {
            ToastUtil.showToastRes(ProtactorActivity.this, R.string.msg_no_found_launcher);

            ErrorLogger.logException(e1);
        }
    }

    /**
     * A NullPointerException from building the URI is caught and leaves the result null. That null
     * is the signal captureImage checks for.
     */
    private Uri resolveOutputUri(Intent intent) {
        Uri out = null;
        try {
            File file = createImageFile();

            // 파일 쓰기가 안되는 경우 file이 null일 수 있음.
            out = FileUriUtil.getUriForFile(file, intent);
        } catch (NullPointerException e) {
        }
        return out;
    }


    /**
     * Only builds a path and does not create the file; the camera app writes it. The name follows
     * "IMG_yyyyMMdd_HHmmss.jpg", and Locale.US keeps the digits ASCII. Two captures in the same
     * second get the same name.
     */
    private File createImageFile() {
        // Create an image file name

        String location = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Pictures";
        // Before Froyo the DIRECTORY_PICTURES constant cannot be used, so the literal "Pictures"
        // is passed instead.
        String directory = FileUtils2.getPublicDirectoryPath(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO ? Environment.DIRECTORY_PICTURES : "Pictures", location);
        File savePath = new File(directory, "Zipper");
        if (!savePath.exists()) {
            // A failed mkdirs returns null, which leads to the storage toast through
            // resolveOutputUri.
            if (!savePath.mkdirs()) {
                ErrorLogger.logError("ProtactorActivity", "failed to create directory");
                return null;
            }
        }

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String imageFileName = "IMG_" + timeStamp + ".jpg";
        String fullFileName = savePath.getPath() + File.separator + imageFileName;
        File image = new File(fullFileName);

        return image;
    }

    /**
     * Gets the rotation before loading. A URI that maps to a file path has its EXIF read from that
     * path. Otherwise, from KitKat on, a descriptor is opened: on N and above the EXIF comes from
     * the descriptor, and below N from the media orientation lookup. Any exception resets the
     * angle to -1 and loading still goes on.
     */
    private void loadSelectedImage() {
        // 이미지의 회전 각도를 구한다.
        FileDescriptor fd = null;
        int angle = -1;
        try {
            String path = dranoto.utils.ImageUtils.getFilePath(this, tempUri);
            if (StringUtils.isNotEmpty(path)) {
                angle = org.test.flashtest.util.ImageUtils.getExifRotation(ImageViewerApp.instance, path);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(tempUri, "r");
                    try {
                        fd = pfd.getFileDescriptor();
                        if (fd != null) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                angle = org.test.flashtest.util.ImageUtils.getExifRotation(fd);
                            } else {
                                angle = org.test.flashtest.util.ImageUtils.getMediaOrientation(ImageViewerApp.instance, tempUri);
                            }
                        }
                    } finally {
                        pfd.close();
                    }
                }

                // No file path and no descriptor, for example below KitKat, ends the method
                // without loading anything.
                if (fd == null) {
                    return;
                }
            }
        } catch (Exception e) {
            ErrorLogger.logException(e);
            angle = -1;
        }

        // The view's current size sets the size the image is decoded to, which keeps memory in
        // line with what is shown.
        int reqWidth = touchImageView.getWidth();
        int reqHeight = touchImageView.getHeight();
        ImageSize targetImageSize = new ImageSize(reqWidth, reqHeight);
        // In both branches the listener hands the bitmap to the view with the absolute rotation,
        // and only if the bitmap exists and has not been recycled.
        if (fd != null) {
            final int rotation = angle;
            ImageLoader.getInstance().loadImage(tempUri.toString(), targetImageSize, displayOptions, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    super.onLoadingComplete(imageUri, view, loadedImage);
                    if (loadedImage != null && !loadedImage.isRecycled()) {
                        touchImageView.setImageBitmap(loadedImage, Math.abs(rotation));
                    }
                }
            });
        } else {
            final int rotation = angle;
            ImageLoader.getInstance().loadImage(tempUri.toString(), targetImageSize, displayOptions, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    super.onLoadingComplete(imageUri, view, loadedImage);
                    if (loadedImage != null && !loadedImage.isRecycled()) {
                        touchImageView.setImageBitmap(loadedImage, Math.abs(rotation));
                    }
                }
            });
        }
    }

    /**
     * Animates from the original color to the target and back over 1000 ms, so the text flashes
     * once and settles on its start color. Updates stop once the activity is finishing. The
     * animator is returned as an Object, or null if building or starting it threw.
     */
    private Object animateTextColor(int fromColor, int toColor, final TextView textView) {
        ValueAnimator colorAnim = null;

        try {
            colorAnim = ValueAnimator.ofObject(new ArgbEvaluator(), fromColor, toColor, fromColor);
            colorAnim.setDuration(1000);
            colorAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    if (!isFinishing()) {
                        textView.setTextColor((Integer) animator.getAnimatedValue());
                    }
                }
            });
            colorAnim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                }
            });
            colorAnim.start();
        } catch (Exception e) {
            ErrorLogger.logException(e);
            colorAnim = null;
        }

        return colorAnim;
    }

    /**
     * Cancels the previous animator before starting a new one, so two flashes never fight over the
     * text color. Each flash starts from currentTextColor, so a flash cut short does not leave the
     * text blue.
     */
    class ColorAnimationTask implements Runnable {
        private Object animator;

        @Override
        public void run() {
            if (animator != null && animator instanceof ValueAnimator) {
                ((ValueAnimator)animator).cancel();
            }
            animator = animateTextColor(currentTextColor, Color.BLUE, angleText);
        }
    }

}
