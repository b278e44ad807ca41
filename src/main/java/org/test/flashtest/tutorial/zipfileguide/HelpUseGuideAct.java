/*
 * Displays one of the bundled help texts, chosen by the "intent_help_type" extra, in a ruled,
 * read-only text view. onCreate picks the asset for the type, sets one app setting and creates a
 * hidden marker file in StoragePaths.rootDir, then starts a GuideLoader. The loader reads the
 * asset line by line in its doInBackground step and turns each <b>…</b> pair into a bold span.
 * onPostExecute then puts the result in bodyView. onDestroy cancels the loader and stores a
 * preference saying this guide type was shown.
 */
package org.test.flashtest.tutorial.zipfileguide;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.dalvero.zippertools.R;
import org.test.flashtest.pref.PreferenceStore;
import org.test.flashtest.pref.StoragePaths;
import org.test.flashtest.settings.AppSettings;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.FileIntentHelper;

public class HelpUseGuideAct extends Activity {
    /**
     * The zip guide uses its one asset in every language, while the move guide picks the Korean or
     * English asset through AppSettings.korean2.
     */
    private final String zipGuideFile = "zip_use_guide_kr.txt";
    private final String moveGuideKrFile = "file_move_use_guide_kr.txt";
    private final String moveGuideEnFile = "file_move_use_guide_en.txt";
    private LineEditText bodyView;
    private TextView titleView;
    private ProgressBar loadingBar;
    /** 1:zip, 2:move */
    private int helpType;
    private GuideLoader guideLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Only the presence of the extra matters here; when it is absent, the activity finishes
        // before any layout is set and helpType stays 0.
        boolean canSetup = false;
        if (intent != null) {
            if (intent.hasExtra("intent_help_type")) {
                helpType = intent.getIntExtra("intent_help_type", 1);
                canSetup = true;
            }
        }

        if (!canSetup) {
            finish();
            return;
        }

        setContentView(R.layout.zipfile_guide_layout);

        // Views must be bound before the loader starts, because onPreExecute shows loadingBar
        // right away.
        bindViews();

        String assetFile = "";
        // Any helpType other than 1 or 2 skips both branches, so no setting or marker file is
        // touched.
        if (helpType == 1) {
            assetFile = zipGuideFile;
            AppSettings.getInstance().showHidden = true;
            try {
                // 가이드를 보았음을 마커 파일로 남김
                File f = new File(StoragePaths.rootDir, ".unzipExplain");
                // createNewFile returns false and leaves the file alone when it already exists; a
                // failure, such as a missing root directory, is only logged so the guide still
                // opens.
                f.createNewFile();
            } catch (Exception e) {
                ErrorLogger.logError(e);
            }
        } else if (helpType == 2) {
            assetFile = (AppSettings.getInstance().korean2) ? moveGuideKrFile : moveGuideEnFile;
            AppSettings.getInstance().keepScreenOn = true;
            try {
                // 가이드를 보았음을 마커 파일로 남김
                File f = new File(StoragePaths.rootDir, ".moveExplain");
                f.createNewFile();
            } catch (Exception e) {
                ErrorLogger.logError(e);
            }
        }
        guideLoader = new GuideLoader(assetFile);
        guideLoader.startTask(new Void[] { null });
    }

    private void bindViews() {
        bodyView = (LineEditText) this.findViewById(R.id.body);
        titleView = (TextView) this.findViewById(R.id.titleTv);
        loadingBar = (ProgressBar) this.findViewById(R.id.loadingBar);
        titleView.setFocusable(false);
        titleView.setClickable(false);
        titleView.setText("Tip");
        bodyView.setFocusable(false);
        bodyView.setClickable(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // guideLoader is null when onCreate finished early for a missing extra.
        if (guideLoader != null) {
            guideLoader.cancelTask();
        }

        // The preference is recorded even if loading never completed; after an early finish
        // helpType is 0 and nothing is stored.
        if (helpType == 1) {
            // zip사용법 가이드를 보았음을 선언
            PreferenceStore.setBoolean(this, "pref_shown_zip_user_guide_key", true);
        } else if (helpType == 2) {
            // file이동법 가이드를 보았음을 선언
            PreferenceStore.setBoolean(this, "pref_shown_file_move_user_guide_key", true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.help_use_guide, menu);
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            // Only the close item acts, but every item reports the event as handled.
            case R.id.menu_close:
                finish();
                break;
        }

        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        FileIntentHelper.applyLocaleOverride((ContextWrapper) this);
    }

    class GuideLoader extends CommonTask {
        /**
         * This is a task-local cancel flag checked between lines, kept alongside the base task's
         * isCancelled().
         */
        boolean cancelled = false;
        String assetName;
        CharSequence loadedText;

        public GuideLoader(String assetName) {
            this.assetName = assetName;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingBar.setVisibility(View.VISIBLE);
        }

        protected Void loadText(Void... params) {
            if (!cancelled) {
                StringBuilder body = new StringBuilder();
                // The platform separator is appended after every line, the last one included.
                String newline = System.getProperty("line.separator");
                try {
                    InputStream is = getAssets().open(assetName);
                    BufferedReader br = new BufferedReader(new InputStreamReader(is), 8 * 1024);
                    try {
                        String line = null;
                        while ((line = br.readLine()) != null) {
                            // A cancel stops the read at the next line, and the partial text is
                            // then discarded by the check below.
                            if (cancelled) {
                                break;
                            }
                            body.append(line);
                            body.append(newline);
                        }
                    } finally {
                        br.close();
                    }
                } catch (Exception e) {
                    ErrorLogger.logError(e);
                }

                if (!cancelled) {
                    loadedText = body.toString();
                    try {
                        // If bold parsing throws, loadedText keeps the plain text with its tags
                        // left in.
                        loadedText = applyBoldTags(loadedText, "<b>", "</b>");
                    } catch (Exception ex) {
                        ErrorLogger.logError(ex);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            displayText((Void) result);
        }

        protected void displayText(Void result) {
            super.onPostExecute(result);
            // A finishing activity gets no view updates at all.
            if (!isFinishing()) {
                loadingBar.setVisibility(View.GONE);
                if (!cancelled && !isCancelled()) {
                    bodyView.setText(loadedText);
                    // The text is dropped once the view holds it, so the task keeps no copy.
                    loadedText = null;
                }
            }
        }

        /**
         * Repeated calls are harmless, because only the first one sets the flag and calls
         * cancel(false).
         */
        public void cancelTask() {
            if (!cancelled) {
                cancelled = true;
                cancel(false);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadText((Void[])params);
        }

        /**
         * bold부분을 CharSequence로 만들어주는 method
         */
        public CharSequence applyBoldTags(CharSequence contents, String startTag, String endTag) {
            // The method strips each tag pair from a copy of the text and records the inner range
            // as a Point, with x as the start and y as the exclusive end. For example,
            // "a<b>bc</b>d" finds the start at 1+3=4 and the end at 6, becomes "abcd", and records
            // (1,3), so "bc" is bold.
            ArrayList<Point> boldRanges = new ArrayList<Point>();
            StringBuilder sb = new StringBuilder(contents);
            int startTagLen = startTag.length();
            int endTagLen = endTag.length();
            int boldStartIndex = sb.indexOf(startTag) + startTagLen;
            int boldEndIndex = sb.indexOf(endTag, boldStartIndex);

            while (boldStartIndex > -1 && boldEndIndex > -1) {
                // The end tag is removed first so that boldStartIndex, which lies before it, stays
                // valid for the second delete.
                sb.delete(boldEndIndex, boldEndIndex + endTagLen);
                sb.delete(boldStartIndex - startTagLen, boldStartIndex);
                // Removing the start tag shifts both indexes left by its length.
                boldEndIndex -= startTagLen;
                boldStartIndex -= startTagLen;
                boldRanges.add(new Point(boldStartIndex, boldEndIndex));
                // The search resumes after the last bold range, and the loop ends once no end tag
                // follows.
                boldStartIndex = sb.indexOf(startTag, boldEndIndex) + startTagLen;
                boldEndIndex = sb.indexOf(endTag, boldStartIndex);
            }

            SpannableStringBuilder ssb = new SpannableStringBuilder(sb);
            for (int i = 0; i < boldRanges.size(); i++) {
                // With exclusive-exclusive flags, text inserted at either edge of a range does not
                // turn bold.
                ssb.setSpan(new StyleSpan(Typeface.BOLD), boldRanges.get(i).x, boldRanges.get(i).y, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            return ssb;
        }
    }
}
