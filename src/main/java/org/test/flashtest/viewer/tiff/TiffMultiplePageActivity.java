/*
 * Shows each page of a multi-page TIFF file in a swipeable pager and can export all the pages to a
 * PDF. onCreate reads the path from the "imagepath" extra. PageCountTask then decodes only the
 * TIFF bounds in the background to learn the page count and builds PagePagerAdapter, which creates
 * one TiffPageFragment per page. Zoom changes reported by the fragments pass through PageHandler,
 * which shows a zoom label and hides it three seconds later. The PDF button leads through dialogs
 * in savePdf to PdfConvertTask, which decodes each page scaled down, draws it onto a PdfDocument
 * page, writes the file and offers to send it. Both tasks share one progress dialog, and onDestroy
 * cancels both tasks and drops pending handler messages.
 */
package org.test.flashtest.viewer.tiff;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.graphics.pdf.PdfDocument.PageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import dranoto.utils.MediaScanCommander;

import org.beyka.tiffbitmapfactory.TiffBitmapFactory;
import org.dalvero.zipperplus.photocalendar.fastloader.FastLoaderHost;
import org.dalvero.zipperplus.photocalendar.fastloader.GalleryViewPager;
import org.dalvero.zipperplus.photocalendar.fastloader.ImageLoaderThread;
import org.dalvero.zippertools.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.callback.TaskWithExtras;
import org.test.flashtest.browser.dialog.DialogHelper;
import org.test.flashtest.editor.hex.ui.HexFileSaveDialog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIntentHelper;
import org.test.flashtest.util.FileUtils2;
import org.test.flashtest.util.ProgressDialogs;

public class TiffMultiplePageActivity extends AppCompatActivity implements View.OnClickListener, FastLoaderHost {

    private final String tag = "TiffMultiplePageActivity";

    private File file;
    private File outputDir;
    /**
     * Largest image size handed to each page fragment; onCreate raises it to 1600 when more memory
     * is available.
     */
    private int maxSize = 1024;

    private GalleryViewPager galleryPager;
    private PageCountTask pageCountTask;
    private ProgressDialog progressDialog;
    private int currentPage = 0;
    private PagePagerAdapter pageAdapter;
    private PdfConvertTask pdfTask;
    private FloatingActionButton pdfButton;
    private TextView infoView;
    /**
     * Message 1 shows a zoom label and controls on a page, and message 2 hides them again; the
     * page index travels in arg1.
     */
    private PageHandler handler;
    private TextView pageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tiff_multiple_page_activity);

        String filePath = "";
        try {
            if (getIntent() != null && getIntent().hasExtra("imagepath")) {
                filePath = getIntent().getStringExtra("imagepath");
            }
            // Without a usable path the activity closes at once, before any view or task is set
            // up.
            if (TextUtils.isEmpty(filePath)) {
                finish();
                return;
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }

        file = new File(filePath);
        if (!file.exists()) {
            finish();
            return;
        }

        galleryPager = (GalleryViewPager) findViewById(R.id.gallery);
        infoView = (TextView) findViewById(R.id.infoTv);
        pageView = (TextView) findViewById(R.id.pageTv);
        pdfButton = (FloatingActionButton) findViewById(R.id.pdfFab);
        pdfButton.setOnClickListener(this);
        // PdfDocument exists only from API 19 (KitKat), so the export button is hidden on older
        // devices.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            pdfButton.setVisibility(View.GONE);
        }
        galleryPager.setContainer(this);
        galleryPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Shows the one-based page out of the total, e.g. position 2 of 10 pages reads "(
                // 3/10 )".
                pageView.setText("( " + (position + 1) + "/" + pageAdapter.getCount() + " )");
            }
        });

        ImageViewerApp app = ImageViewerApp.getInstance();
        if (app != null) {
            long availMem = DeviceUtil.getAvailableMemoryMb(app);
            // DeviceUtil reports available memory in megabytes; above 50 the pages are decoded at
            // up to 1600 instead of 1024.
            if (availMem > 50L) {
                maxSize = 1600;
            }
        }

        pageCountTask = new PageCountTask();
        pageCountTask.startTask(new File[] { file });

        handler = new PageHandler(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling both tasks lets their isAborted checks stop work and skip UI updates once the
        // activity is gone.
        if (pageCountTask != null) {
            pageCountTask.cancelTask();
        }
        if (pdfTask != null) {
            pdfTask.cancelTask();
        }
        hideProgress();

        if (handler != null) {
            // Clears any pending zoom label and any pending hide message so that neither runs
            // against a destroyed activity.
            handler.removeMessages(1);
            handler.removeMessages(2);
            handler = null;
        }
    }

    @Override
    public void onClick(View v) {
        if (pdfButton == v) {
            DialogHelper.showYesNoDialogSimple(this, getString(R.string.confirm), getString(R.string.tiff_confirm_save_to_pdf),
                    new TaskWithExtras() {

                        @Override
                        public void run(Object object) {
                            Boolean yes = (Boolean) object;
                            // The dialog answer arrives as a Boolean; a null or false answer, or a
                            // closing activity, means no export.
                            if (yes != null && yes && !isFinishing()) {
                                savePdf();
                            }
                        }
                    });
        }
    }

    @Override
    public ImageLoaderThread nextLoader() {
        return null;
    }

    private TiffPageFragment getPageFragment(int i) {
        try {
            if (pageAdapter != null) {
                // Returns null for a page whose fragment is not currently instantiated, because
                // the adapter forgets fragments in destroyItem.
                return (TiffPageFragment) pageAdapter.getFragment(i);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        return null;
    }

    /**
     * Records which image page a pager slot now shows, so that getItem can pass it on if the
     * fragment is recreated.
     */
    @Override
    public void onRotationChanged(int pagePosition, int viewPagerIndex) {
        currentPage = pagePosition;
        if (pageAdapter != null) {
            pageAdapter.setPageMapping(pagePosition, viewPagerIndex);
        }
    }

    private void setPageLoading(boolean isLoading, int viewPagerIndex) {
        // Drops any pending hide message, so that a newer zoom label is not cut short by an older
        // timer.
        handler.removeMessages(2);
        TiffPageFragment page = getPageFragment(viewPagerIndex);
        if (page != null) {
            page.setControlsVisible(isLoading);
        }
    }

    private void setPageText(String text, int viewPagerIndex) {
        TiffPageFragment page = getPageFragment(viewPagerIndex);
        if (page != null) {
            page.setZoomText(text);
        }
    }

    @Override
    public void onZoomChanged(float progress, int viewPagerIndex) {
        if (handler != null) {
            handler.removeMessages(1);
            handler.removeMessages(2);

            // rounds the zoom factor to one decimal place
            int num = (int) (10.0d * (0.05d + progress));
            float val = ((float) num) / 10.0f;
            // E.g. a progress of 1.26 gives (int) (10 × 1.31) = 13, and the label reads "x1.3".
            Message msg = handler.obtainMessage(1, "x" + val);
            msg.arg1 = viewPagerIndex;
            handler.sendMessage(msg);
        }
    }

    /**
     * Runs a bounds-only decode of the TIFF off the UI thread to count its pages, then builds the
     * pager on the UI thread.
     */
    class PageCountTask extends CommonTask {

        /**
         * Set once the result is handled or the task is cancelled, so that later calls to
         * cancelTask do nothing.
         */
        protected boolean finished = false;
        private TiffBitmapFactory.Options options = new TiffBitmapFactory.Options();

        @Override
        protected Object doInBackground(Object[] params) {
            return loadPageCount((File[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onCountLoaded((Void) result);
        }

        public PageCountTask() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(getString(R.string.msg_wait_a_moment), false);
        }

        protected Void loadPageCount(File... params) {
            try {
                if (!isAborted()) {
                    // Only header data is read, so no page pixels are loaded; options gains
                    // outDirectoryCount, the number of TIFF pages.
                    options.inJustDecodeBounds = true;
                    TiffBitmapFactory.decodeFile(file, options);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
            return null;
        }

        protected void onCountLoaded(Void r) {
            super.onPostExecute(r);
            try {
                // After a cancel, the progress dialog is left to onDestroy's hideProgress, and no
                // adapter is built.
                if (isAborted()) {
                    return;
                }
                hideProgress();

                int count = options.outDirectoryCount;
                // A file with no readable pages gets no adapter, so the pager stays empty.
                if (count > 0) {
                    pageAdapter = new PagePagerAdapter(getSupportFragmentManager(), options, count);
                    galleryPager.setAdapter(pageAdapter);
                }
            } finally {
                finished = true;
                // The adapter keeps its own reference to these options, so clearing the task's
                // field does not affect the pages.
                options = null;
            }
        }

        private boolean isAborted() {
            return (finished || isCancelled());
        }

        public void cancelTask() {
            if (!finished) {
                finished = true;
                cancel(false);
            }
        }

    }

    /**
     * At most one dialog exists at a time. If one is already showing, the call is ignored and the
     * old message stays.
     */
    private void showProgress(String msg, boolean cancelable) {
        if (progressDialog == null) {
            progressDialog = ProgressDialogs.createProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(msg);
            progressDialog.setCancelable(cancelable);
            progressDialog.show();
        }
    }

    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void savePdf() {
        try {
            if (file.exists()) {
                if (outputDir == null || !outputDir.exists()) {
                    // The export goes by default to a Temp folder on external storage, which is
                    // created if missing.
                    outputDir = new File(Environment.getExternalStorageDirectory() + "/Temp");
                    if (!outputDir.exists()) {
                        outputDir.mkdirs();
                    }
                }

                String[] nameNext = FileUtils2.splitNameAndExtension(file);
                // Asks for a base name that does not yet exist in outputDir with a .pdf suffix,
                // then adds the extension.
                String nameStr = FileUtils2.generateUniqueNameWithSuffix(nameNext[0], ".pdf", outputDir);
                String name = nameStr + ".pdf";
                final File pdfFile = new File(outputDir, name);

                // The save dialog shows the suggested path for the user to edit and reports the
                // chosen path as a one-element array.
                HexFileSaveDialog.create(this, getString(R.string.save_to_pdf), pdfFile.getAbsolutePath(), 14, getString(R.string.save), true,
                        new TaskWithExtras<String[]>() {
                            @Override
                            public void run(String[] object) {
                                String[] tmpFiles = object;
                                if (tmpFiles != null && tmpFiles.length == 1) {
                                    try {
                                        final File pdfOutFile = new File(tmpFiles[0]);
                                        // Remembers the chosen folder, so that the next export
                                        // suggests it.
                                        if (pdfOutFile.getParentFile() != null && pdfOutFile.getParentFile().isDirectory()) {
                                            outputDir = pdfOutFile.getParentFile();
                                        }
                                        // An existing file is overwritten only after a second
                                        // yes/no confirmation.
                                        boolean exists = pdfOutFile.exists();
                                        if (exists) {
                                            DialogHelper.showYesNoDialogSimple(TiffMultiplePageActivity.this,
                                                    getString(R.string.confirm), getString(R.string.recyclebin_move_type_when_exist),
                                                    new TaskWithExtras() {

                                                        @Override
                                                        public void run(Object object) {
                                                            Boolean yes = (Boolean) object;
                                                            if (yes != null && yes && !isFinishing()) {
                                                                convertToPdf(file, pdfOutFile);
                                                            }
                                                        }

                                                    });
                                        } else {
                                            convertToPdf(file, pdfOutFile);
                                        }
                                    } catch (Exception e) {
                                        ErrorLogger.log(e);
                                    }
                                }
                            }
                        });
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    private void convertToPdf(final File file, File pdfFile) {
        // Only one conversion runs at a time; a new request cancels the running task before
        // starting another.
        if (pdfTask != null) {
            pdfTask.cancelTask();
        }
        pdfTask = new PdfConvertTask();
        pdfTask.startTask(new File[] { file, pdfFile });
    }

    class PdfConvertTask extends CommonTask {

        private File outputFile;
        /**
         * Each page is downsampled until it roughly fits these bounds before it is drawn into the
         * PDF.
         */
        private final int maxWidth = 1024;
        private final int maxHeight = maxWidth;
        /**
         * Set by cancelTask and at the end of onConversionDone; together with isCancelled and
         * isFinishing it stops the page loop.
         */
        private boolean cancelled = false;

        @Override
        protected Object doInBackground(Object[] params) {
            return convert((File[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onConversionDone((Void) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(getString(R.string.msg_wait_a_moment), true);
        }

        protected Void convert(File... params) {
            if (isAborted()) {
                return null;
            }

            if (params != null && params.length == 2) {
                File input = params[0];
                File output = params[1];
                renderPdf(input, output);
            }

            return null;
        }

        @TargetApi(19)
        private void renderPdf(File file, File output) {

            TiffBitmapFactory.Options options = new TiffBitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // This first decode reads only the bounds, to get the number of pages.
            TiffBitmapFactory.decodeFile(file, options);

            int pageCount = options.outDirectoryCount;
            if (pageCount > 0) {
                PdfDocument pdf = new PdfDocument();
                try {
                Paint paint = new Paint();
                paint.setColor(0xffffffff);
                paint.setDither(true);
                paint.setFilterBitmap(true);
                paint.setAntiAlias(true);
                // The abort check runs before each page, so a cancel takes effect between page
                // decodes.
                for (int i = 0; i < pageCount; i++) {
                    if (isAborted()) {
                        return;
                    }

                    // Selects which TIFF page the next decode reads.
                    options.inDirectoryNumber = i;
                    Bitmap bitmap = null;
                    TiffBitmapFactory.decodeFile(file, options);
                    int currentPlane = options.outCurDirectoryNumber;
                    int width = options.outWidth;
                    int height = options.outHeight;

                    int scale = 1;
                    // The scale doubles while both halved sides still exceed the limits. For
                    // 4000×3000 the halves are 2000 and 1500: at scale 1 both exceed 1024, so the
                    // scale becomes 2; at scale 2, 1000 and 750 do not, so the page is decoded at
                    // about 2000×1500.
                    if (height > maxHeight || width > maxWidth) {
                        int halfHeight = height / 2;
                        int halfWidth = width / 2;
                        while ((halfHeight / scale) > maxHeight && (halfWidth / scale) > maxWidth) {
                            scale *= 2;
                        }
                    }

                    options.inJustDecodeBounds = false;
                    options.inSampleSize = scale;
                    // Memory budget for a single page decode passed to the TIFF decoder.
                    options.inAvailableMemory = 20 * 1000 * 1000;
                    bitmap = TiffBitmapFactory.decodeFile(file, options);
                    // A page that fails to decode is skipped, so the PDF can have fewer pages than
                    // the TIFF.
                    if (bitmap != null && !bitmap.isRecycled()) {
                        // Each PDF page takes the size of its decoded bitmap, so the image fills
                        // the page from the top-left corner.
                        PageInfo pageInfo = new PageInfo.Builder(bitmap.getWidth(), bitmap.getHeight(), i).create();
                        PdfDocument.Page page = pdf.startPage(pageInfo);
                        Canvas canvas = page.getCanvas();
                        canvas.drawBitmap(bitmap, 0, 0, paint);
                        pdf.finishPage(page);
                    }
                }

                // A cancel after the last page leaves the output file unwritten.
                if (isAborted()) {
                    return;
                }

                try {
                    FileOutputStream fos = new FileOutputStream(output);
                    try {
                        pdf.writeTo(fos);
                    } finally {
                        fos.close();
                    }

                    // The result is recorded, and passed to the media scanner, only when the
                    // written file exists and is not empty.
                    if (output.exists() && output.length() > 0) {
                        MediaScanCommander.scanFile(output.getAbsolutePath());
                        outputFile = output;
                    }
                } catch (FileNotFoundException e) {
                    ErrorLogger.log(e);
                } catch (IOException e) {
                    ErrorLogger.log(e);
                }
                } finally {
                    // Runs on every exit from the page loop, including the early returns on abort.
                    pdf.close();
                }
            }
        }

        protected void onConversionDone(Void r) {
            super.onPostExecute(r);
            try {
                // After a cancel, no completion dialog appears.
                if (isAborted()) {
                    return;
                }
                hideProgress();

                if (outputFile != null && outputFile.exists() && outputFile.length() > 0) {
                    final String message = String.format(getString(R.string.msg_do_want_to_send_file), outputFile.getAbsolutePath());
                    DialogHelper.showYesNoDialog(TiffMultiplePageActivity.this, getString(R.string.convert_completed), message, false,
                            new TaskWithExtras() {
                                @Override
                                public void run(Object object) {
                                    Boolean yes = (Boolean) object;
                                    // The send dialog is not cancelable, so object is expected to
                                    // hold a Boolean here.
                                    if (yes && !isFinishing()) {
                                        ArrayList<File> fileList = new ArrayList<File>();
                                        fileList.add(outputFile);
                                        FileIntentHelper.sendFiles(TiffMultiplePageActivity.this, fileList, "");
                                    }
                                }
                            });
                }
            } finally {
                cancelled = true;
            }
        }

        private boolean isAborted() {
            // Also stops when the activity is finishing, even if the task itself was not
            // cancelled.
            return (cancelled || isCancelled() || isFinishing());
        }

        public void cancelTask() {
            if (!cancelled) {
                cancelled = true;
                cancel(false);
            }
        }

    }

    private class PagePagerAdapter extends FragmentStatePagerAdapter {

        /**
         * The fields ready and selected are public but not read in this file.
         */
        public boolean ready = false;
        public int selected = 0;

        private int count = 0;
        /**
         * Holds only the fragments the pager currently has instantiated; instantiateItem adds them
         * and destroyItem removes them.
         */
        private SparseArray<Fragment> fragments = new SparseArray<Fragment>();
        /**
         * Maps a pager slot to the image page last reported for it through onRotationChanged.
         */
        private HashMap<Integer, Integer> pageMap = new HashMap<Integer, Integer>();
        private TiffBitmapFactory.Options options;

        public PagePagerAdapter(FragmentManager fm, TiffBitmapFactory.Options options, int count) {
            super(fm);
            this.options = options;
            this.count = count;
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public Fragment getItem(int position) {
            Integer idx = pageMap.get(position);
            // With no recorded mapping, the fragment gets -1 as its page index.
            int pageIndex = (idx != null) ? idx : -1;

            // Each fragment gets its own clone, so that its decodes do not change the options
            // shared by the other pages.
            TiffBitmapFactory.Options options = this.options.clone();
            return TiffPageFragment.newInstance(TiffMultiplePageActivity.this, options, position, pageIndex, file.getAbsolutePath(),
                    maxSize);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment f = (Fragment) super.instantiateItem(container, position);
            fragments.put(position, f);
            return f;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            fragments.remove(position);
            super.destroyItem(container, position, object);
        }

        public Fragment getFragment(int position) {
            return fragments.get(position);
        }

        public void setPageMapping(int pagePosition, int viewPagerIndex) {
            // Mappings for slots outside 0 to count-1 are ignored.
            if (viewPagerIndex >= 0 && viewPagerIndex < count) {
                pageMap.put(viewPagerIndex, pagePosition);
            }
        }

    }

    static class PageHandler extends Handler {

        /**
         * A weak reference, so that pending delayed messages do not keep a destroyed activity
         * alive.
         */
        WeakReference<TiffMultiplePageActivity> activityRef;

        PageHandler(TiffMultiplePageActivity activity) {
            activityRef = new WeakReference<TiffMultiplePageActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            TiffMultiplePageActivity activity = activityRef.get();
            // Messages that arrive after the activity is gone or finishing are dropped.
            if (activity != null && !activity.isFinishing()) {
                try {
                    switch (msg.what) {
                        case 1: {
                            Object obj = msg.obj;
                            if (obj instanceof String) {
                                String text = (String) obj;
                                if (!TextUtils.isEmpty(text)) {
                                    activity.setPageText(text, msg.arg1);
                                    activity.setPageLoading(true, msg.arg1);
                                    // Schedules the hide message for the same page three seconds
                                    // later; a newer zoom change removes it first.
                                    sendMessageDelayed(obtainMessage(2, msg.arg1, 0), 3000L);
                                }
                            }
                            break;
                        }
                        case 2: {
                            activity.setPageLoading(false, msg.arg1);
                            break;
                        }
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        }

    }

}
