/*
 * Lets the user pick one of four sort keys and a descending flag, then reports both to
 * OnSortSelectedListener. Setters store the title, the listener and the flags hiding the size and
 * type buttons. bindViews applies them when onCreate runs, so they must be set before the dialog
 * is first shown. Any sort button dismisses the dialog and then passes the checkbox state with a
 * code from 1 to 4.
 */
package org.test.flashtest.sdcardcleaner.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import org.dalvero.zippertools.R;

public class SortTypeSelectDialog extends Dialog implements View.OnClickListener {

    public interface OnSortSelectedListener {
        /**
         * sortType is 1 for size, 2 for date, 3 for name and 4 for type, according to the button
         * tapped.
         */
        void onSortSelected(boolean sortDescend, int sortType);
    }

    /**
     * Stays null unless setTitleText is called, and is read only when the views are bound.
     */
    private String title;
    private Context context;
    private ViewGroup bySizeButton;
    private ViewGroup byDateButton;
    private ViewGroup byNameButton;
    private ViewGroup byTypeButton;
    private OnSortSelectedListener listener;
    private TextView titleView;
    private Button closeButton;
    private CheckBox descendCheck;
    private boolean hideSizeSort = false;
    private boolean hideTypeSort = false;

    public SortTypeSelectDialog(Context context) {
        super(context, R.style.Theme_DialogCommonSkin);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sdopt_find_large_file_sort_select_dlg);
        bindViews();
    }

    private void bindViews() {
        titleView = (TextView) findViewById(R.id.titleTv);
        closeButton = (Button) findViewById(R.id.closeBtn);
        descendCheck = (CheckBox) findViewById(R.id.descendChk);
        bySizeButton = (ViewGroup) findViewById(R.id.bySizeSortBtn);
        byDateButton = (ViewGroup) findViewById(R.id.byDateSortBtn);
        byNameButton = (ViewGroup) findViewById(R.id.byNameSortBtn);
        byTypeButton = (ViewGroup) findViewById(R.id.byTypeSortBtn);
        // add 10dp of extra left padding to the checkbox
        float dpi = context.getResources().getDisplayMetrics().density;
        // Converts 10dp to pixels with rounding: at density 2.0, 10 * 2.0 + 0.5 = 20.5, truncated
        // to 20 px, which is added to the existing left padding.
        descendCheck.setPadding(((int) ((10 * dpi) + 0.5f)) + descendCheck.getPaddingLeft(), descendCheck
                .getPaddingTop(), descendCheck.getPaddingRight(), descendCheck.getPaddingBottom());
        // Descending is preselected each time the views are bound.
        descendCheck.setChecked(true);
        closeButton.setOnClickListener(this);
        bySizeButton.setOnClickListener(this);
        byDateButton.setOnClickListener(this);
        byNameButton.setOnClickListener(this);
        byTypeButton.setOnClickListener(this);

        titleView.setText(title);
        // Hidden buttons use GONE, so they leave no gap and cannot be clicked.
        if (hideSizeSort) {
            bySizeButton.setVisibility(View.GONE);
        }
        if (hideTypeSort) {
            byTypeButton.setVisibility(View.GONE);
        }

        // Outside taps do not close the dialog.
        setCanceledOnTouchOutside(false);
    }

    public void setListener(OnSortSelectedListener listener) {
        this.listener = listener;
    }

    public void setTitleText(String title) {
        this.title = title;
    }

    public void setHideSizeSort(boolean hideSizeSort) {
        this.hideSizeSort = hideSizeSort;
    }

    public void setHideTypeSort(boolean hideTypeSort) {
        this.hideTypeSort = hideTypeSort;
    }

    @Override
    public void onClick(View v) {
        if (closeButton == v) {
            dismiss();
        } else if (bySizeButton == v) {
            // Each sort branch dismisses before notifying, and with no listener the choice is
            // dropped.
            dismiss();
            if (listener != null) {
                listener.onSortSelected(descendCheck.isChecked(), 1);
            }
        } else if (byDateButton == v) {
            dismiss();
            if (listener != null) {
                listener.onSortSelected(descendCheck.isChecked(), 2);
            }
        } else if (byNameButton == v) {
            dismiss();
            if (listener != null) {
                listener.onSortSelected(descendCheck.isChecked(), 3);
            }
        } else if (byTypeButton == v) {
            dismiss();
            if (listener != null) {
                listener.onSortSelected(descendCheck.isChecked(), 4);
            }
        }
    }
}
