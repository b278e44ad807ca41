/*
 * Builds the main editor tab of five tool buttons and forwards each click to the EditorListener
 * given through setListener, with one listener method each for pencil, eraser, sticker, emoji and
 * text. The click handlers read the listener field when tapped and do not check it for null, so
 * setListener has to run before the user can tap.
 */
package com.tortarel.bottomtab;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.dalvero.astrotheme.filelist2.BaseFragment;
import org.dalvero.zippertools.R;
import com.tortarel.bottomtab.base.BaseTabFragment;

public class EditorMainFragment extends BaseFragment implements BaseTabFragment {
    private ViewGroup    imgPencil;

    private ViewGroup    btnEraser;

    private ViewGroup    imgSticker;

    private ViewGroup    imgEmoji;

    private ViewGroup    imgText;

    private EditorListener listener;

    public void setListener(EditorListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so layout parameters on the layout's root element are not
        // applied.
        View view = inflater.inflate(R.layout.ph_ed_fragment_editor_main, null);
        imgPencil = view.findViewById(R.id.imgPencil);
        btnEraser = view.findViewById(R.id.btnEraser);
        imgSticker = view.findViewById(R.id.imgSticker);
        imgEmoji = view.findViewById(R.id.imgEmoji);
        imgText = view.findViewById(R.id.imgText);

        // Each handler calls whatever listener is current at tap time, so a later setListener call
        // takes effect for buttons that already exist.
        imgEmoji.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onEmojiClicked();
            }
        });

        imgSticker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onStickerClicked();
            }
        });

        imgPencil.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onPencilClicked();
            }
        });

        btnEraser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onEraserClicked();
            }
        });

        imgText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onTextClicked();
            }
        });
        return view;
    }

    /**
     * Tab switches need no work in this fragment; the BaseTabFragment hooks are left empty.
     */
    @Override
    public void onTabSelected() {
    }

    @Override
    public void onTabUnselected() {
    }

    public interface EditorListener {
        void onEraserClicked();

        void onPencilClicked();

        void onEmojiClicked();

        void onStickerClicked();

        void onTextClicked();
    }

}
