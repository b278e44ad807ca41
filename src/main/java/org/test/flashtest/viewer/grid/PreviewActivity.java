/*
 * Shows one image full screen, lets the user step through a list of sibling files by horizontal
 * fling or a timed slideshow, and animates GIF files. onCreate reads the image path and the
 * optional folder list from the intent, then waits for the first layout so the view has a size
 * before showImage runs. showImage starts a BitmapLoadTask that decodes in the background. On the
 * UI thread that task wraps the result in a RotatableBitmap, sets it on the ImageView and builds
 * the display matrix from a fit matrix and a clamping matrix. For .gif paths a GifAnimationTask
 * then replaces that bitmap frame by frame. The fields bitmapReady, currentIndex, imageFiles and
 * slideshowPlaying are shared by the gesture handlers, the slideshow timer and the play button,
 * and each of these reads and writes them on the UI thread.
 */
package org.test.flashtest.viewer.grid;

import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.provider.DocumentFile;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus.photocalendar.fastloader.RotatableBitmap;
import org.dalvero.zippertools.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.ImageUtils;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.otg.OtgFileUtils;
import org.test.flashtest.util.otg.SafFile;
import org.test.flashtest.viewer.anigif.GifDecoder;

/**
 * dispatchTouchEvent routes touches through a gesture detector first, so taps reach the play
 * button's click and long-click listeners registered here through performClick and
 * performLongClick rather than through direct touches.
 */
public class PreviewActivity extends AppCompatActivity implements View.OnClickListener, View.OnLongClickListener {

    private ImageView imageView;
    private ImageButton autoPlayButton;

    private ArrayList<File> imageFiles;
    private File currentFile;

    /**
     * Becomes true once the first bitmap is on screen and then stays true; until then the play
     * button, the tap handlers and onConfigurationChanged ignore input.
     */
    private boolean bitmapReady = false;

    /**
     * Position of the shown file in imageFiles; it wraps at both ends in showNextImage and
     * showPreviousImage.
     */
    private int currentIndex = 0;
    /**
     * Initialised from the intent, but replaced by each loaded file's EXIF rotation in
     * BitmapLoadTask.showBitmap.
     */
    private int rotationAngle = 0;
    private boolean slideshowPlaying = false;

    private Animation hideAnimation=null;
    private Runnable hideRunnable=null;

    /**
     * True only when the intent supplied two or more files; it gates the play button and tap
     * handling.
     */
    private boolean multipleImages = false;

    /**
     * Delay in milliseconds before the first slideshow step and between later steps.
     */
    private long slideshowInterval = 1000;

    private GestureDetectorCompat gestureDetector;

    private BitmapLoadTask bitmapTask;
    private GifAnimationTask gifTask;

    // 미디어 정보
    private RotatableBitmap imageInfo;

    private Timer slideshowTimer;
    private TimerTask slideshowTask;

    // 이미지 트랜지션 관련
    private boolean enterTransition = false;
    /**
     * Set while the shared-element enter transition is postponed. The first displayed bitmap
     * clears it, so the 3-second fallback does not start the transition a second time.
     */
    private AtomicBoolean transitionPending = new AtomicBoolean(false);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.grid_image_preview);

        imageView = (ImageView)findViewById(R.id.image_preview);
        autoPlayButton = (ImageButton)findViewById(R.id.autoPlayBtn);

        imageView.setScaleType(ImageView.ScaleType.MATRIX);

        autoPlayButton.setOnClickListener(this);
        autoPlayButton.setOnLongClickListener(this);

        String filename = "";
        Intent intent = getIntent();
        // The requested image path; it also selects the starting position in the list below.
        if (intent.hasExtra("extra_imgpath")) {
            filename = intent.getStringExtra("extra_imgpath");
        }
        // The list is filled only when both a non-empty path and a non-empty name list are given;
        // otherwise imageFiles stays empty or null, which leaves multipleImages false.
        if (getIntent().hasExtra("image_filename_list") && getIntent().hasExtra("image_folder")) {
            imageFiles = new ArrayList<File>();
            try {
                ArrayList<String> list = getIntent().getStringArrayListExtra("image_filename_list");
                String parent = getIntent().getStringExtra("image_folder");
                if (StringUtils.isNotEmpty(filename) && list!=null && list.size()>0) {
                    boolean foundIndex = false;
                    File f = null;
                    for (int i=0; i<list.size(); i++) {
                        f = new File(parent, list.get(i));
                        imageFiles.add(f);
                        // Matching stops at the first entry whose absolute path equals the
                        // requested one. For example, names a.jpg, b.jpg, c.jpg in folder /x with
                        // path /x/b.jpg give currentIndex 1. If nothing matches, currentIndex
                        // stays 0.
                        if (!foundIndex) {
                            if (filename.equals(f.getAbsolutePath())) {
                                currentIndex = i;
                                foundIndex = true;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

        if (intent.hasExtra("extra_fullscreen")) {
            setFullscreen(intent.getBooleanExtra("extra_fullscreen", true));
        }
        if (intent.hasExtra("extra_rotaion_angle")) {
            rotationAngle = intent.getIntExtra("extra_rotaion_angle", rotationAngle);
        }
        enterTransition = intent.getBooleanExtra("aniTransitionOnEnter", false);

        // A path saved by onSaveInstanceState takes precedence over the intent's path, so a
        // recreated activity reopens the image it showed last.
        if (savedInstanceState!=null && savedInstanceState.containsKey("current_imgpath")) {
            filename = savedInstanceState.getString("current_imgpath");
        }

        if (TextUtils.isEmpty(filename)) {
            finish();
            return;
        }

        // Empty or failed loads resolve to a transparent drawable, and memory caching lets the
        // loader reuse a decoded bitmap when a list entry is shown again.
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.circle_menu_transparent)
                .showImageOnFail(R.drawable.circle_menu_transparent)
                .cacheInMemory(true)
                .build();

        final String imgPath = filename;
        // showImage is deferred to the first layout pass because computeFitMatrix and the clamp
        // offsets use the ImageView's width and height, which are zero before layout.
        imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                try {
                    // removeOnGlobalLayoutListener exists only from API 16, so older releases use
                    // the deprecated name. The listener removes itself before doing any work, so
                    // it runs once.
                    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) {
                        imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        imageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                    showImage(imgPath);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        });

        setupEnterTransition();
        initGestureDetector();
        // Browsing and the slideshow need at least two files. With fewer, the play button is
        // hidden, and because the tap handler also checks multipleImages it never reappears.
        if (imageFiles!=null && imageFiles.size()>=2) {
            multipleImages = true;
        } else {
            multipleImages = false;
        }
        if (!multipleImages) {
            autoPlayButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Going through performClick reuses onClick, which flips slideshowPlaying, swaps the icon
        // back to play and stops the timer.
        if (slideshowPlaying) {
            autoPlayButton.performClick(); // pause slideshow
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the loader, GIF playback, the slideshow timer and any pending fade before the
        // displayed image is released.
        if (bitmapTask != null) {
            bitmapTask.cancelLoad();
        }
        stopGifTask();

        stopSlideshow();
        cancelHideControls();

        // Detaching the drawable callback and clearing the image and background drop the view's
        // references to the bitmap, and imageInfo's bitmap reference is cleared as well.
        Drawable d = imageView.getDrawable();
        if (d!=null) {
            d.setCallback(null);
        }
        imageView.setImageDrawable(null);
        imageView.setBackgroundDrawable(null);
        if (imageInfo!=null) {
            imageInfo.setBitmap(null);
        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (outState!=null) {
            // Stores the absolute path of the file on screen, or an empty string when no file has
            // been set yet.
            outState.putString("current_imgpath", (currentFile!=null) ? currentFile.getAbsolutePath() : "");
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Before the first bitmap there is no matrix to rebuild. After it, the matrix is
        // recomputed on the next layout, when the view has its new size, and the one-shot listener
        // then removes itself.
        if (bitmapReady) {
            imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (imageInfo != null && imageInfo.getBitmap()!=null) {
                        updateImageMatrix();
                    }
                    imageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            });
        }

        FileIntentHelper.applyLocaleOverride((ContextWrapper) this);
    }

    @Override
    public void onClick(View v) {
        // Ignored until the first bitmap is shown. Each toggle restarts the 2-second hide
        // countdown and forces the button visible, so the new icon is seen before it fades.
        if (v == autoPlayButton && bitmapReady) {
            slideshowPlaying = !slideshowPlaying;
            if (slideshowPlaying) {
                autoPlayButton.setImageResource(R.drawable.circled_pause_50);
                startSlideshow();
            } else {
                autoPlayButton.setImageResource(R.drawable.circled_play_50);
                stopSlideshow();
            }
            cancelHideControls();
            scheduleHideControls();
            autoPlayButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning false leaves long presses unhandled.
        return false;
    }

    /** GIF 실행 task중지*/
    private void stopGifTask() {
        if (gifTask!=null) {
            gifTask.stopPlayback();
            gifTask = null;
        }
    }
    /**
     * 이미지표시
     * @param imgPath 이미지 경로
     */
    private void showImage(String imgPath) {
        // currentFile is set at once, before the load completes, and showBitmap later overwrites
        // it with the resolved file.
        currentFile = new File(imgPath);
        // JPEG, PNG 이미지 표시
        loadImage(imgPath);
        // gif이미지 표시
        stopGifTask();
        // The extension test is case-insensitive, so .GIF also animates. A static bitmap is still
        // loaded for a GIF, and the GIF task replaces it once it starts publishing frames.
        if (currentFile.getAbsolutePath().toLowerCase(Locale.ROOT).endsWith(".gif")) {
            gifTask = new GifAnimationTask();
            gifTask.startTask(imgPath);
        }
    }

    /**
     * 이미지로딩
     * @param imgPath 이미지경로
     */
    private void loadImage(String imgPath) {
        // Any load still in flight is cancelled, so a quick run of flings displays only the last
        // requested image; the cancelled task's isStopped check blocks its display.
        if (bitmapTask != null) {
            bitmapTask.cancelLoad();
        }
        bitmapTask = new BitmapLoadTask();
        bitmapTask.startTask(imgPath);
    }

    /**
     * 전체화면 설정
     * @param enabled true:전체화면, false:전체화면 해제
     */
    private void setFullscreen(boolean enabled) {
        // Sets one flag and clears its opposite so the two never coexist, then requestLayout makes
        // the decor view lay out again under the new flags.
        if (enabled) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        getWindow().getDecorView().requestLayout();
    }

    /** 이미지 대한 행렬 설정 */
    protected void updateImageMatrix() {
        // The user matrix is reset and then shifted only by the clamp offset, so each call
        // discards any earlier offset and repositions the image from scratch.
        mCurrentMatrix.reset();
        // Without imageInfo the previous fit matrix is kept.
        if (imageInfo!=null) {
            mScaleFitMatrix.reset();
            computeFitMatrix(imageInfo, mScaleFitMatrix);
        }
        constrainMatrix(mCurrentMatrix, true, true);
        imageView.setImageMatrix(getDisplayMatrix());
    }

    /** 디스플레이 행렬 계산 */
    protected Matrix getDisplayMatrix() {
        // postConcat applies the fit transform first and the current matrix after it, so the
        // current matrix's offsets are in view pixels.
        mDisplayMatrix.set(mScaleFitMatrix);
        mDisplayMatrix.postConcat(mCurrentMatrix);
        return mDisplayMatrix;
    }

    /** 뷰 크기에 맞춘 변경 매트릭스 계산 */
    protected void computeFitMatrix(RotatableBitmap rbm, Matrix matrix) {
        // The rotation matrix is applied before scaling, and each ratio pairs a view side with the
        // opposite media side, as the rotation comment below notes.
        final float viewWidth = imageView.getWidth();
        final float viewHeight = imageView.getHeight();

        final float mediaHeight = rbm.getHeight();
        final float mediaWidth = rbm.getWidth();

        matrix.reset();
        // Adjust initial scale (may need to enlarge for rotation)
        float widthScale = (viewWidth) / mediaHeight;
        float heightScale = (viewHeight) / mediaWidth;
        // In both branches mMaxScale ends up at least as large as both ratios, so scaleFactor
        // always equals the smaller ratio. Example: a 1080×1920 view with media width 1000 and
        // height 500 gives widthScale 2.16 and heightScale 1.92; one exceeds mMinScale 2, so
        // mMaxScale is 2.16 and scaleFactor is 1.92.
        if ((widthScale > mMinScale) || (heightScale > mMinScale)) {
            mMaxScale = Math.max(widthScale, heightScale);
        } else {
            mMaxScale = mMinScale;
        }

        final float scaleFactor = Math.min(Math.min(widthScale, mMaxScale), Math.min(heightScale, mMaxScale));

        matrix.postConcat(rbm.getRotationMatrix());
        matrix.postScale(scaleFactor, scaleFactor);
        // Center in view
        final float xOffset = (viewWidth - mediaHeight * scaleFactor) / mMaxScale;
        final float yOffset = (viewHeight - mediaWidth * scaleFactor) / mMaxScale;
        matrix.postTranslate(xOffset, yOffset);
    }

    /**
     * 행렬을 제한한다.
     * @param matrix 제한할 행렬
     * @param horizontal true:가로 이동 제한
     * @param vertical true:세로 이동 제한
     */
    protected void constrainMatrix(Matrix matrix, boolean horizontal, boolean vertical) {
        // Only the left and top fields of the returned RectF carry offsets, and a zero offset
        // leaves the matrix untouched.
        if (imageInfo != null && imageInfo.getBitmap() != null) {
            RectF diff = getClampOffset(horizontal, vertical);
            if (diff.left!=0 || diff.top!=0) {
                matrix.postTranslate(diff.left, diff.top);
            }
        }
    }

    /** 이동 제한 크기를 구한다.*/
    protected RectF getClampOffset(boolean horizontal, boolean vertical) {
        if (imageInfo != null && imageInfo.getBitmap() != null) {
            RectF rect = getDisplayRect();
            final float height = rect.height();
            final float width = rect.width();
            float deltaX = 0, deltaY = 0;

            // Each axis is handled the same way: a smaller image is centred, and a larger one has
            // any gap at its leading or trailing edge closed. Example: view height 1000 and image
            // height 600 at top 100 give deltaY = 200 − 100 = 100; height 1200 at top 50 gives
            // −50.
            if (vertical) {
                int viewHeight = imageView.getHeight();
                if (height < viewHeight) {
                    deltaY = (viewHeight - height) / 2 - rect.top;
                } else if (rect.top > 0) {
                    deltaY = -rect.top;
                } else if (rect.bottom < viewHeight) {
                    deltaY = imageView.getHeight() - rect.bottom;
                }
            }

            if (horizontal) {
                int viewWidth = imageView.getWidth();
                if (width < viewWidth) {
                    deltaX = (viewWidth - width) / 2 - rect.left;
                } else if (rect.left > 0) {
                    deltaX = -rect.left;
                } else if (rect.right < viewWidth) {
                    deltaX = viewWidth - rect.right;
                }
            }

            // Offsets travel in left and top; right and bottom stay zero.
            return new RectF(deltaX, deltaY, 0, 0);
        }
        return new RectF(0,0,0,0);
    }

    /** 디스플레이 크기 구하기 */
    protected RectF getDisplayRect() {
        if (imageInfo != null && imageInfo.getBitmap() != null) {
            // Maps the full bitmap bounds through the current display matrix, giving the image's
            // rectangle in view coordinates.
            Matrix m = getDisplayMatrix();
            RectF rect = new RectF(0, 0, imageInfo.getBitmap().getWidth(), imageInfo.getBitmap().getHeight());
            m.mapRect(rect);
            return rect;
        }
        return null;
    }

    /**
     * 이전 화면과 일치하는 효과설정<BR>
     * enterTransition값이 있고, 지원되는 android 버전일 경우만 처리됨
     */
    private void setupEnterTransition() {
        // Postponement needs the Marshmallow check and an existing currentFile. The first
        // displayed bitmap starts the transition, and this 3-second fallback starts it when
        // loading takes longer.
        if (enterTransition && AppSettings.isMarshmallowOrLater() && currentFile!=null && currentFile.exists()) {
            imageView.setTransitionName(getString(R.string.shared_element_to_preview_act));
            supportPostponeEnterTransition();
            transitionPending.set(true);
            imageView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing() && transitionPending.get()) {
                        supportStartPostponedEnterTransition();
                        transitionPending.set(false);
                    }
                }
            }, 3000);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector sees every event first. Because onDown returns true, presses are consumed
        // here and never reach the view hierarchy, so the handlers below forward taps on the play
        // button by hit-testing.
        boolean handle = false;
        if (gestureDetector!=null && gestureDetector.onTouchEvent(ev)){
            handle = true;
        } else {
            handle = super.dispatchTouchEvent(ev);
        }
        return handle;
    }

    /** 제스추어 초기화*/
    private void initGestureDetector() {
        gestureDetector = new GestureDetectorCompat(this, new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }
            @Override
            public void onShowPress(MotionEvent e) {
            }
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Taps do nothing until the first bitmap is shown and at least two files exist. A
                // tap inside the button's screen bounds acts as a click; elsewhere it reveals a
                // hidden button and starts its hide countdown.
                if (bitmapReady & multipleImages) {
                    if (isPointInView(autoPlayButton, (int)e.getRawX(), (int)e.getRawY())) {
                        // autoPlay 클릭
                        autoPlayButton.performClick();
                    } else {
                        if (autoPlayButton.getVisibility()!=View.VISIBLE) {
                            autoPlayButton.setVisibility(View.VISIBLE);
                            scheduleHideControls();
                        }
                    }
                }
                return true;
            }
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return true;
            }
            @Override
            public void onLongPress(MotionEvent e) {
                if (bitmapReady & multipleImages && isPointInView(autoPlayButton, (int)e.getRawX(), (int)e.getRawY())) {
                    // autoPlay 클릭
                    autoPlayButton.performLongClick();
                }
            }
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                try {
                    // A fling counts when the finger travels more than 120 pixels horizontally at
                    // a speed above 200 pixels per second; moving left shows the next image and
                    // moving right the previous one. Example: from x 500 to x 300 at velocity −800
                    // gives 200 > 120, so the next image is shown.
                    if ((e1.getX() - e2.getX()) > 120
                            && Math.abs(velocityX) > 200) {
                        // 다음이미지표시
                        showNextImage();
                    } else if ((e2.getX() - e1.getX()) > 120
                            && Math.abs(velocityX) > 200) {
                        // 이전이미지 표시
                        showPreviousImage();
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
                return true;
            }
        });
    }

    /** 다음 이미지 표시*/
    private void showNextImage() {
        // Wraps past the end: with three files, index 2 advances to 0. A null or empty list does
        // nothing.
        if (imageFiles != null && imageFiles.size() > 0) {
            currentIndex += 1;
            if (currentIndex >= imageFiles.size()) {
                currentIndex = 0;
            }
            showImage(imageFiles.get(currentIndex).getAbsolutePath());
        }
    }

    /** 이전 이미지 표시 */
    private void showPreviousImage() {
        if (imageFiles != null && imageFiles.size() > 0) {
            // Wraps before the start: index 0 goes back to size − 1.
            currentIndex -= 1;
            if (currentIndex < 0) {
                currentIndex = imageFiles.size() -1;
            }
            showImage(imageFiles.get(currentIndex).getAbsolutePath());
        }
    }

    /**
     * 이벤트좌표가 위젯위에 있는지 여부 확인
     * @param view 대상위젯
     * @param x 좌표 x
     * @param y 좌표 y
     * @return 대상위젯위에 좌표가 있다면 true, 아니면 false
     */
    private boolean isPointInView(View view, int x, int y) {
        // The coordinates are raw screen values, so the drawing rectangle is first shifted by the
        // view's on-screen position. Example: a 100×100 button at screen position (900, 1700)
        // contains the raw point (950, 1750).
        Rect r = new Rect();
        int[] viewLoc = new int[2];
        view.getDrawingRect(r);
        view.getLocationOnScreen(viewLoc);
        r.offset(viewLoc[0], viewLoc[1]);
        return r.contains(x, y);
    }

    /** 컨트롤 버튼 감추기 예약*/
    private void scheduleHideControls() {
        // Cancelling first keeps at most one countdown pending. After 2 seconds the button fades
        // out over another 2 seconds and is then made invisible. The Runnable is created once and
        // reused by later calls.
        cancelHideControls();

        if (hideRunnable==null) {
            hideRunnable=new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!isFinishing()) {
                            cancelHideControls();
                            hideAnimation = AnimationUtils.loadAnimation(PreviewActivity.this, android.R.anim.fade_out);
                            hideAnimation.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                }
                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }
                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    try {
                                        if (!isFinishing()) {
                                            autoPlayButton.removeCallbacks(hideRunnable);
                                            autoPlayButton.setVisibility(View.INVISIBLE);
                                        }
                                    } catch (Exception e) {
                                        ErrorLogger.log(e);
                                    }
                                }
                            });
                            hideAnimation.setDuration(2000);
                            autoPlayButton.startAnimation(hideAnimation);
                        }
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                }
            };
        }
        autoPlayButton.postDelayed(hideRunnable, 2000);
    }
    /** 컨트롤 버튼 감추기 예약 취소*/
    private void cancelHideControls() {
        try {
            if (hideRunnable!=null) {
                // Each step runs whether or not a countdown or fade is active, so onClick,
                // onDestroy and the hide Runnable can call this at any time.
                autoPlayButton.removeCallbacks(hideRunnable);
            }
            autoPlayButton.clearAnimation();
            autoPlayButton.setAnimation(null);
            if (hideAnimation!=null) {
                hideAnimation.cancel();
                hideAnimation.setAnimationListener(null);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /** 자동표시 시작 */
    private void startSlideshow() {
        // java.util.Timer runs its task on a background thread, which is why each step is posted
        // to the UI thread. A fresh Timer is created on each start because a cancelled Timer
        // cannot schedule again.
        stopSlideshow(); // 기존 슬라이드쇼를 종료한다.
        slideshowTimer = new Timer();
        slideshowTask = new TimerTask() {
            @Override
            public void run() {
                // The step runs on the UI thread, and one that arrives after a pause is dropped.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (slideshowPlaying) {
                            showNextImage();
                        }
                    }
                });
            }
        };
        // The first step comes one interval after starting, then one step per interval.
        slideshowTimer.schedule(slideshowTask, slideshowInterval, slideshowInterval);
    }
    /** 자동표시 종료*/
    private void stopSlideshow() {
        // Cancelling the Timer drops its scheduled runs.
        if (slideshowTimer != null) {
            slideshowTimer.cancel();
        }
        if (slideshowTask != null) {
            slideshowTask.cancel();
        }
    }

    // 단일 비트맵 로딩 AsyncTask
    private class BitmapLoadTask extends CommonTask<String, Void, Void> {
        /**
         * Results pass from doInBackground to showBitmap through these fields rather than through
         * the Void result.
         */
        private int orientation = 0;
        /**
         * The bitmap is held weakly between the background decode and showBitmap, then cleared
         * once shown. If it is collected in between, nothing is displayed.
         */
        private WeakReference<Bitmap> cachedBitmap;
        private File pendingFile = null;
        /**
         * Set when showBitmap finishes or when cancelLoad runs; once set, isStopped is true and no
         * further display happens.
         */
        private boolean finished = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (isStopped()) {
                return;
            }
        }

        @Override
        protected Void doInBackground(String... params) {
            if (isStopped()) {
                return null;
            }
            try {
                String imgPath = params[0];
                File file = new File(imgPath);
                try {
                    // Paths on an OTG device are resolved to a SafFile wrapping a document URI. If
                    // the lookup throws or finds nothing, the plain File is used.
                    if (OtgFileUtils.isOtgPath(imgPath)) {
                        DocumentFile documentFile = OtgFileUtils.findDocumentFile(PreviewActivity.this, file, false, false, OtgFileUtils.DocOperation.GET);
                        if (documentFile!=null) {
                            file = new SafFile(PreviewActivity.this, documentFile.getUri(), false, file.getName());
                        }
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
                // 표시할 파일을 기억한다.
                pendingFile = file;

                // 이미지 로딩한다.
                Bitmap bitmap = null;
                // SAF files are loaded by their document URI and others by a file URI. The loader
                // decodes synchronously on this background thread with the 1024×1024 target size.
                if (file instanceof SafFile) {
                    bitmap = imageLoader.loadImageSync(((SafFile)file).getUri().toString(), imageSize, options);
                } else {
                    Uri uri = Uri.fromFile(file);
                    bitmap = imageLoader.loadImageSync(uri.toString(), imageSize, options);
                }

                // 로딩한 이미지가 사용불가하거나 작업이 중지되었는지 확인한다.
                if (bitmap == null || bitmap.isRecycled() || isStopped()) {
                    return null;
                }

                // 이미지 회전각도를 구한다.
                int exifNeedRotation = ImageUtils.getExifRotation(ImageViewerApp.instance, file.getAbsolutePath());

                // These fields are written only after a usable bitmap was decoded while the task
                // was still live; otherwise they keep their defaults of no bitmap and rotation 0.
                cachedBitmap = new WeakReference<>(bitmap);
                orientation = exifNeedRotation;
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            showBitmap(result);
        }

        protected void showBitmap(Void result) {
            super.onPostExecute(result);

            try {
                // A cancelled or superseded task returns here without touching the view, and the
                // finally block still marks it finished.
                if (isStopped()) {
                    return;
                }

                // 회전각도와 현재 파일 변경
                rotationAngle = orientation;
                // currentFile becomes the resolved file, which for an OTG path is the SafFile.
                currentFile = pendingFile;

                if (cachedBitmap != null && cachedBitmap.get() != null) {
                    // 이미지뷰에 이미지 표시하기
                    if (!isFinishing()) {
                        try {
                            // The first displayed bitmap starts a postponed enter transition and
                            // clears transitionPending, so the 3-second fallback does nothing.
                            if (enterTransition) {
                                transitionPending.set(false);
                                supportStartPostponedEnterTransition();
                            }

                            // imageInfo must be replaced before updateImageMatrix, which reads its
                            // size and rotation.
                            imageInfo = new RotatableBitmap(cachedBitmap.get(), orientation);
                            imageView.setImageBitmap(cachedBitmap.get());
                            updateImageMatrix();

                            if (!bitmapReady) {
                                bitmapReady = true;
                                // 첫 이미지가 표시되면 컨트롤 감추기를 시작한다.
                                scheduleHideControls();
                            }

                            // Debug logging only; nothing on screen changes here.
                            if (imageInfo!=null && imageInfo.getBitmap()!=null) {
                                int viewHeight = imageView.getHeight();
                                int viewWidth = imageView.getWidth();
                                float bmpHeight = imageInfo.getWidth();
                                float bmpWidth = imageInfo.getHeight();
                                ErrorLogger.debug("PreviewActivity", "1) viewHeight=" + viewHeight + ",viewWidth=" + viewWidth);
                                ErrorLogger.debug("PreviewActivity", "1) bmpHeight=" + bmpHeight + ",bmpWidth=" + bmpWidth);
                            }
                        } catch (Exception e) {
                            ErrorLogger.log(e);
                        }
                    }
                    // Only the weak reference is cleared; the ImageView and imageInfo still hold
                    // the bitmap.
                    cachedBitmap.clear();
                }
            } finally {
                finished = true;
            }
        }

        public void cancelLoad() {
            // Repeated calls, and calls after showBitmap has run, do nothing. cancel(false) lets a
            // running decode finish, and isStopped then blocks its display.
            if (!finished) {
                finished = true;
                cancel(false);
            }
        }

        private boolean isStopped() {
            // Also true while the activity is finishing, so late results are dropped.
            return (finished || isCancelled() || isFinishing());
        }
    }

    // GIF표시 AsyncTask
    private class GifAnimationTask extends CommonTask<String, Void, Void> {
        /** 표시되는 비트맵*/
        private Bitmap displayedFrame;

        /** gif분석용*/
        private GifDecoder gifDecoder;
        /** GIF경로*/
        private String gifPath;
        /** GIF동작횟수*/
        private int playCount = 0;
        /** 프레임위치*/
        private int frameIndex = 0;

        /** 다음에 표시할 프레임*/
        private Bitmap nextFrame;
        /** 최소 프레임 지연시간*/
        private final int minDelay = 50;
        /** 표시시작여부*/
        private boolean started = false;
        /** 동작여부*/
        private boolean playing = true;

        /**
         * Each task has its own decoder, and showImage creates a new task for every GIF.
         */
        public GifAnimationTask() {
            gifDecoder = new GifDecoder();
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... params) {
            // The whole playback loop runs inside this background call, which returns only when
            // playback stops.
            return decodeGif(params);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            // Runs on the UI thread once for each publishProgress.
            displayFrame(values);
        }

        @Override
        protected void onPostExecute(Void result) {
            finishPlayback(result);
        }

        /** 프레임 표시*/
        protected void displayFrame(Void... values) {
            // A frame is set only while playing and only when it is a different Bitmap object from
            // the last one set. The old drawable's callback is cleared before the new frame
            // replaces it.
            if (playing && displayedFrame != nextFrame) {
                displayedFrame = nextFrame;
                if (displayedFrame != null) {
                    imageView.getDrawable().setCallback(null);
                    imageView.setImageBitmap(displayedFrame);
                }
            }
        }

        /** 표시 디코딩*/
        protected Void decodeGif(String... params) {
            // A task stopped before it started cancels itself at once.
            if (!playing) {
                cancel(true);
            } else {
                try {
                    playCount = 0;
                    gifPath = params[0];
                    frameIndex = 0;
                    InputStream is = openGifStream();
                    // The whole GIF is read before any frame is shown, and a decoder reporting
                    // zero width or height disables animation.
                    gifDecoder.read(is);
                    // 애니메이션이 가능한지 체크한다.
                    boolean canAnimate = playing && gifDecoder.width > 0 && gifDecoder.height > 0;
                    if (canAnimate) {
                        try {
                            long delayTime = 0;
                            while (playing) {
                                // Each frame is held for at least minDelay, so a stored delay of
                                // 10 ms becomes 50 ms. The loop sleeps before advancing, so the
                                // first frame it publishes is frame 1, and frame 0 is left to the
                                // static bitmap shown by BitmapLoadTask.
                                delayTime = gifDecoder.getDelay(frameIndex);
                                delayTime = Math.max(delayTime, minDelay);

                                Thread.sleep(delayTime);

                                // 다음 프레임으로 이동한다.
                                advanceFrame();
                                // 다음 이미지 프레임을 가져온다.
                                nextFrame = gifDecoder.getFrame(frameIndex);
                                // Null frames are skipped, which keeps the previous frame on
                                // screen.
                                if (nextFrame != null) {
                                    publishProgress();
                                }
                            }
                        } catch (Exception e1) {
                            // 동작 실패하면 동작을 중지한다.
                            playing = false;
                        }
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    playing = false;
                } catch (OutOfMemoryError e) {
                    ErrorLogger.log(e);
                    playing = false;
                    DeviceUtil.requestGc();
                }
                // Every path that stops playback ends in cancel, which reaches onCancelled and
                // stopPlayback.
                if (!playing) {
                    // gif동작을 종료한다.
                    cancel(true);
                }
            }
            return null;
        }

        /** 재생완료*/
        protected void finishPlayback(Void result) {
            if (playing) {
                // gif표시 완료
            }
            // Marks playback stopped so later progress updates are ignored.
            playing = false;
        }

        @Override
        protected void onCancelled() {
            // gif 동작을 중지한다.
            stopPlayback();
            super.onCancelled();
        }

        /** 플레이 정지 */
        public void stopPlayback() {
            // The loop in decodeGif sees playing false after its current sleep and exits; the
            // decoder's running flag is cleared too.
            playing = false;
            if (gifDecoder != null) {
                gifDecoder.running = false;
            }
        }

        private InputStream openGifStream() {
            // Returns null when the path is unset or the file cannot be opened.
            if (gifPath != null) {
                try {
                    return new FileInputStream(gifPath);
                } catch (FileNotFoundException e) {
                }
            }
            return null;
        }

        private void advanceFrame() {
            // Wraps to 0 after the last frame: with 4 frames, index 3 goes to 0.
            frameIndex++;
            if (frameIndex >= gifDecoder.getFrameCount()) {
                frameIndex = 0;
            }
        }
    }

    // 이미지 로딩 관련 변수
    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Built in onCreate before any load starts.
     */
    private DisplayImageOptions options;
    /**
     * Target size passed to the loader for every decode.
     */
    private ImageSize imageSize = new ImageSize(1024, 1024);

    // 변환작업 설정 =========================================================================

    /** 현재 변환 행렬 */
    private Matrix mCurrentMatrix;
    /** 크기를 조정하는에 대한 변환 */
    protected Matrix mScaleFitMatrix;
    /** Display matrix */
    protected final Matrix mDisplayMatrix = new Matrix();

    /** 최대 확대비율 */
    private float mMaxScale = 2f;
    /** 최소 확대비율 */
    private float mMinScale = 2f;
    /** 임시배열 */
    protected final float[] mTempValues = new float[9];
    // =====================================================================================

    {
        // The instance initializer runs before onCreate, so the matrix methods always find both
        // matrices created.
        mCurrentMatrix = new Matrix();
        mScaleFitMatrix = new Matrix();
    }
}
