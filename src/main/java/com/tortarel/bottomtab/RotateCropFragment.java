/*
 * Builds a tab with rotate-left and crop buttons and forwards each click to the RotateCropListener
 * set through setListener. The handlers read the listener at tap time and do not check it for
 * null, so setListener has to be called before the buttons can be tapped.
 */
package com.tortarel.bottomtab;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.dalvero.astrotheme.filelist2.BaseFragment;
import org.dalvero.zippertools.R;
import com.tortarel.bottomtab.base.BaseTabFragment;

public class RotateCropFragment extends BaseFragment implements BaseTabFragment {
    private ViewGroup        imgRotateLeft;

    private ViewGroup        imgCrop;

    private RotateCropListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so layout parameters on the layout's root element are not
        // applied.
        View view = inflater.inflate(R.layout.ph_ed_fragment_rotate_crop, null);
        imgRotateLeft = view.findViewById(R.id.imgRotateLeft);
        imgCrop = view.findViewById(R.id.imgCrop);

        imgRotateLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRotateLeft();
            }
        });

        imgCrop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCrop();
            }
        });
        return view;
    }

    public void setListener(RotateCropListener listener) {
        this.listener = listener;
    }

    /**
     * Switching tabs needs no work here; both BaseTabFragment hooks are empty.
     */
    @Override
    public void onTabSelected() {
    }

    @Override
    public void onTabUnselected() {
    }

    public interface RotateCropListener {
        void onRotateLeft();

        void onCrop();
    }

}
