/*
 * Shows a list of system-info lines in a dialog and keeps the current-frequency row live. The text
 * before each line's first newline is bolded as a header. If no line contains the localized
 * current-frequency label, a row holding only that label is inserted at index 1, or at the end
 * when there are fewer than two lines. After the dialog opens, a Timer reads per-CPU frequencies
 * on its own thread and posts an adapter rebuild to the UI handler. Tapping a row or cancelling
 * sets the shared cancelled flag and stops the timer, and an all-empty reading also stops it.
 */
package org.test.flashtest.systeminfo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.sellatec.app.CpuInfoReader;
import org.dalvero.zippertools.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.StringUtils;

public class CpuFrequencyDialog {
    /**
     * Atomic because the timer thread and the UI thread both read it once a listener has set it.
     */
    private AtomicBoolean cancelled = new AtomicBoolean(false);
    /**
     * May be replaced by a copy that has the inserted current-frequency row.
     */
    private String[] lines;

    private Timer refreshTimer;
    private TimerTask refreshTask;
    /**
     * First refresh one second after showing, then one every two seconds.
     */
    private final static long delayTime = 1000;
    private final static long refreshInterval = 2000;
    private ArrayAdapter<CharSequence> adapter;
    /**
     * Row index rebuilt with live frequencies on each refresh.
     */
    private int currentIndex;

    public CpuFrequencyDialog() {
    }

    public void show(Context context, final String[] showingLines) {
        // Null or empty input shows nothing and schedules no timer.
        if(showingLines == null || showingLines.length == 0) {
            return;
        }
        this.lines = showingLines;

        AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(context);
        builder.setTitle(null);

        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1);

        String cur_freq = context.getString(R.string.cur_freq);
        // -1 means no row with the label has been found yet.
        currentIndex = -1;

        for (int i = 0; i < lines.length; i++) {
            if (currentIndex == -1) {
                if (lines[i].contains(cur_freq)) {
                    currentIndex = i;
                    break;
                }
            }
        }

        // Example: with 5 lines the label row goes in at index 1; with 1 line the index is 1, the
        // list size, so it is appended.
        if(currentIndex == -1){
            List<String> list = new ArrayList<>(Arrays.asList(lines));
            if(list.size() >= 2) {
                currentIndex = 1;
            } else {
                currentIndex = list.size();
            }
            // The trailing newline makes the label the row's header, so it is bolded and kept when
            // the row is rebuilt.
            list.add(currentIndex, cur_freq+"\n");
            lines = list.toArray(new String[list.size()]);
        }

        for (int i = 0; i < lines.length; ++i) {
            int lineIndex = lines[i].indexOf('\n');
            SpannableStringBuilder sb = new SpannableStringBuilder(lines[i]);
            // A line with no newline, or one that starts with a newline, gets no bold header.
            if (lineIndex > 0) {
                sb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, lineIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            adapter.add(sb);
        }

        // Tapping any row stops the refreshes and closes the dialog.
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    cancelled.set(true);
                    refreshTimer.cancel();
                    dialog.dismiss();
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                try {
                    cancelled.set(true);
                    refreshTimer.cancel();
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();

        refreshTask = new TimerTask() {
            @Override
            public void run() {
                if(cancelled.get()) {
                    return;
                }

                // Read on the timer thread, one entry per CPU.
                final ArrayList<String> names = CpuInfoReader.readCurrentFrequencies(ImageViewerApp.instance);
                boolean hasNotEmpty = false;
                for(String name:names) {
                    if (StringUtils.isNotEmpty(name)) {
                        hasNotEmpty = true;
                        break;
                    }
                }
                // If every reading is empty, refreshing stops and the rows keep their last
                // content.
                if(!hasNotEmpty){
                    refreshTimer.cancel();
                    return;
                }
                // Adapter changes must run on the UI thread.
                ImageViewerApp.instance.uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again because the dialog may close between posting and running.
                        if(cancelled.get()) {
                            return;
                        }
                        try {
                            adapter.clear();

                            for (int i = 0; i < lines.length; ++i) {
                                // Only the current-frequency row is rebuilt. Its header, the text before
                                // the first newline, is kept, and one line per CPU is added below
                                // it.
                                if(i == currentIndex) {
                                    // Header text before the first newline; stays empty when the
                                    // line has none or starts with one.
                                    String cur_freq = "";
                                    int lineIndex = lines[i].indexOf("\n");
                                    if (lineIndex > 0) {
                                        cur_freq = lines[i].substring(0, lineIndex);
                                    }
                                    StringBuilder sb = new StringBuilder();
                                    if(StringUtils.isNotEmpty(cur_freq)) {
                                        sb.append(cur_freq);
                                    }
                                    for (int j = 0; j < names.size(); j++) {
                                        String name = names.get(j);
                                        if(sb.length()>0){
                                            sb.append("\n");
                                        }
                                        // Blank readings show as "Stopped". For example, header H
                                        // with readings a and " " gives "H\nCPU0: a\nCPU1:
                                        // Stopped".
                                        if(TextUtils.isEmpty(name.trim())) {
                                            name = "Stopped";
                                        }
                                        sb.append("CPU" + j + ": " + name);
                                    }
                                    cur_freq = sb.toString();

                                    // The new text starts with the same header, so the original
                                    // line's newline index marks the same bold length.
                                    int lineIndex2 = lines[i].indexOf('\n');
                                    SpannableStringBuilder spb = new SpannableStringBuilder(cur_freq);
                                    if (lineIndex2 > 0) {
                                        spb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, lineIndex2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    }
                                    adapter.add(spb);
                                } else {
                                    int lineIndex = lines[i].indexOf('\n');
                                    SpannableStringBuilder sb = new SpannableStringBuilder(lines[i]);
                                    if (lineIndex > 0) {
                                        sb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, lineIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    }
                                    adapter.add(sb);
                                }
                            }

                            // Tells the list to redraw with the rebuilt rows.
                            adapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            ErrorLogger.log(e);
                        }
                    }
                });
            }
        };

        // Created after the dialog is shown. The task runs on the Timer's background thread, first
        // after delayTime and then every refreshInterval.
        refreshTimer = new Timer();
        refreshTimer.schedule(refreshTask, delayTime, refreshInterval);
    }
}
