/*
 * Shows a storage header with the total size, the used size and a circular usage gauge, built from
 * an inflated layout that every constructor sets up through initViews. updateStorage fills in the
 * texts and the percentage and restores the header's height. collapse shrinks the header to zero
 * height while keeping it in the hierarchy.
 */
package org.test.flashtest.browser.control;

import android.content.Context;
import android.text.format.Formatter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.dalvero.zippertools.R;
import org.test.flashtest.customview.CircularProgressBar;

public class StorageCapacityHeaderView extends LinearLayout {

    private View headerLayout;
    private TextView totalSizeText;
    private TextView usedSizeText;
    private CircularProgressBar usageProgress;

    public StorageCapacityHeaderView(Context context) {
        super(context);
        initViews(context);
    }

    public StorageCapacityHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public StorageCapacityHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context){
        // Inflated without a parent, then added at full width and content height; updateStorage
        // and collapse change only this child's height.
        headerLayout = View.inflate(context, R.layout.file_browser_include_storage_capacity, null);
        this.addView(headerLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        totalSizeText = (TextView) headerLayout.findViewById(R.id.totalSizeTv);
        usedSizeText = (TextView) headerLayout.findViewById(R.id.usedSizeTv);
        usageProgress = (CircularProgressBar) headerLayout.findViewById(R.id.usagePB);
        usageProgress.setRoundedEdges(true);
        usageProgress.setShowTrack(true);
        usageProgress.setProgressColor(0xffa6a6a6);
    }

    public void updateStorage(long totalSize, long usedSize){
        // Re-expands a header that collapse set to height 0.
        if (headerLayout.getLayoutParams().height != LayoutParams.WRAP_CONTENT) {
            headerLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        String total = "";
        // A size of zero or less is shown as empty text rather than as a formatted size.
        if (totalSize > 0) {
            total = Formatter.formatFileSize(getContext(), totalSize);
        }
        String used = "";
        if (usedSize > 0) {
            used = Formatter.formatFileSize(getContext(), usedSize);
        }
        int percent = 0;
        if (totalSize > 0 && usedSize > 0) {
            // The percentage is truncated, not rounded: 16 GB used of 64 GB gives 25, and 1 byte
            // used of 1,000 gives 0.
            double div = ((double)usedSize / (double)totalSize) * 100d;
            percent = (int) div;
        }
        // A used size larger than the total, for example 70 of 64, gives 109; that value is shown
        // as 0, not capped at 100.
        if (percent < 0 || percent > 100) {
            percent = 0;
        }
        totalSizeText.setText(total);
        usedSizeText.setText(used);
        usageProgress.setProgress(percent);
    }

    public void collapse() {
        if (headerLayout.getLayoutParams().height != 0) {
            headerLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 0));
        }
    }

    public void setRootViewBackgroundColor(int color) {
        headerLayout.setBackgroundColor(color);
    }
}
