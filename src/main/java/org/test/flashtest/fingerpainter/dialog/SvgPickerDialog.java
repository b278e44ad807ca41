/*
 * Shows a single-choice grid of SVG files as thumbnails loaded by Universal Image Loader. It
 * reports the choice through a Callback3 as a preview Bitmap, an Integer array {foreColor,
 * backColor, selectedPosition} and the file path. The adapter paints the checked cell's background
 * and stores that cell's loaded bitmap in previewBitmap; a tap also takes the bitmap straight from
 * the cell's thumbnail. OK calls back only if a cell is checked and that weakly held bitmap still
 * exists. Optional colour swatches open a ColorPickerDialog, and OK, Cancel and back-cancel each
 * end in release().
 */
package org.test.flashtest.fingerpainter.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.aware.TaggedImageViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import org.dalvero.zippertools.R;
import org.test.flashtest.browser.callback.Callback3;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertDialogBuilder;
import org.test.flashtest.fingerpainter.dialog.color.ColorPickerDialog;
import org.test.flashtest.fingerpainter.dialog.color.ColorPickerDialog.ColorDialogListener;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.ViewUtil;

public class SvgPickerDialog {
    /**
     * This is the shared instance from getInstance(), so release()'s stop() acts on the loader as
     * a whole, not on this grid alone.
     */
    final ImageLoader imageLoader = ImageLoader.getInstance();
    final GridView gridView;
    final ImageView foreColorIv;
    final ImageView backColorIv;
    final ViewGroup foreColorLayout;
    final ViewGroup backColorLayout;
    final TextView foreColorOffTv;
    final TextView backColorOffTv;

    final SvgGridAdapter adapter;
    final Button licenseButton;
    final AlertDialog dialog;
    final Callback3<Bitmap, Integer[], String> callback;
    final DisplayImageOptions displayOptions;
    /**
     * 0 equals Color.TRANSPARENT, which the swatch setters show as "off".
     */
    int foreColor = 0;
    int backColor = 0;
    /**
     * The grid index returned as values[2]; -1 means no cell is checked at start.
     */
    int selectedPosition = -1;
    /**
     * Held weakly; if the bitmap has been reclaimed by the time OK is pressed, nothing is
     * reported.
     */
    WeakReference<Bitmap> previewBitmap = null;
    

    /**
     * Stored as each cell's tag; onItemClick requires it before it reads the thumbnail.
     */
    class GridViewHolder {
        ImageView thumbnail;
        View backView;
    }
    
    class SvgFileItem {
        File file;
        
        public SvgFileItem(File file) {
            this.file = file;
        }
    }
    
    class SvgGridAdapter extends BaseAdapter {
        ArrayList<SvgFileItem> items = new ArrayList<SvgFileItem>();
        final Context context;
        /**
         * Opaque backgrounds for the checked cell and for the other cells.
         */
        final int selectedColor = 0xffeaeaea;
        final int normalColor = 0xffffffff;

        public SvgGridAdapter(Context context, File[] files) {
            this.context = context;

            for (File f: files) {
                SvgFileItem item = new SvgFileItem(f);
                items.add(item);
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // Out-of-range positions return null rather than throwing; the callers check for null.
            if (position < 0 || position >= items.size()) {
                return null;
            }
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewGroup itemView = null;
            GridViewHolder holder = null;
            if (convertView == null) { //createing new view
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                itemView = (ViewGroup) inflater.inflate(R.layout.svg_dialog_grid_item, parent, false);
                holder = new GridViewHolder();
                holder.thumbnail = (ImageView) itemView.findViewById(R.id.cellIv);
                holder.backView = itemView.findViewById(R.id.backView);
                itemView.setTag(holder);
            } else {
                itemView = (ViewGroup) convertView;
                holder = (GridViewHolder) itemView.getTag();
            }
            
            boolean selected = false;
            
            if (gridView.getCheckedItemPosition() == position) {
                selected = true;
                holder.backView.setBackgroundColor(selectedColor);
            } else {
                holder.backView.setBackgroundColor(normalColor);
            }
            
            SvgFileItem item = (SvgFileItem)getItem(position);
            if (item != null && item.file != null && item.file.exists()) {
                if (selected) {
                    // keep the loaded bitmap of the checked item as the preview
                    SimpleImageLoadingListener lis = new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            if (previewBitmap != null) previewBitmap.clear();
                            previewBitmap = new WeakReference<Bitmap>(loadedImage);
                        }
                    };
                    // Both branches load the file URI with the shared caching options; only the
                    // checked cell attaches the listener.
                    imageLoader.displayImage(Uri.fromFile(item.file).toString(),
                            new TaggedImageViewAware(holder.thumbnail, position), displayOptions, null, lis, null);
                } else {
                    imageLoader.displayImage(Uri.fromFile(item.file).toString(),
                            new TaggedImageViewAware(holder.thumbnail, position), displayOptions, null, null, null);
                }
            }
            return itemView;
        }
        
        /**
         * Called by release() after the adapter has been detached from the grid.
         */
        public void clearItems() {
            items.clear();
        }
    }
    
    /**
     * Colours start at 0 (transparent) and both swatch rows are hidden, so values comes back as
     * {0, 0, position}.
     */
    public SvgPickerDialog(Context context, File[] files, int selectedPosition, Callback3<Bitmap, Integer[], String> callback) {
        this(context, files, 0, 0, selectedPosition, callback);
        foreColorLayout.setVisibility(View.GONE);
        backColorLayout.setVisibility(View.GONE);
    }
    
    public SvgPickerDialog(final Context context, File[] files, int foreColor, int backColor, int selectedPosition, Callback3<Bitmap, Integer[], String> callback) {
        this.selectedPosition = selectedPosition;
        this.callback = callback;
        // Caching in memory and on disk lets cells repainted by notifyDataSetChanged reuse
        // thumbnails that are already decoded.
        displayOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
        View root = LayoutInflater.from(context).inflate(R.layout.svg_dialog, null);
        gridView = (GridView) root.findViewById(R.id.svgGridView);
        backColorLayout = (ViewGroup) root.findViewById(R.id.backColorPickLayout);
        foreColorLayout = (ViewGroup) root.findViewById(R.id.foreColorPickLayout);
        backColorIv = (ImageView) root.findViewById(R.id.backColorPickIv);
        foreColorIv = (ImageView) root.findViewById(R.id.foreColorPickIv);
        foreColorOffTv = (TextView) root.findViewById(R.id.foreColorOffTv);
        backColorOffTv = (TextView) root.findViewById(R.id.backColorOffTv);
        licenseButton = (Button) root.findViewById(R.id.licenseBtn);
        // Applies the starting colours to the swatch icons and "off" labels before the dialog is
        // shown.
        setForeColor(foreColor);
        setBackColor(backColor);
        

        gridView.setDrawSelectorOnTop(true);
        ViewUtil.setListSelector(gridView, context);
        // With single choice, setItemChecked on one cell unchecks the previous one, and
        // getCheckedItemPosition gives the one selection that OK reads.
        gridView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        adapter = new SvgGridAdapter(context, files);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Checks the tapped cell, repaints, and takes the cell's current drawable as the
                // preview. If the thumbnail is not yet a BitmapDrawable, the failure is logged and
                // the preview stays empty until the getView listener delivers the loaded image;
                // that listener can also replace the bitmap taken here.
                SvgFileItem item = (SvgFileItem) parent.getAdapter().getItem(position);
                if (item == null || SvgPickerDialog.this.callback == null || view == null) return;
                Object obj = view.getTag();
                if (obj == null || !(obj instanceof GridViewHolder)) return;
                gridView.setItemChecked(position, true);
                adapter.notifyDataSetChanged();
                GridViewHolder holder = (GridViewHolder) obj;
                SvgPickerDialog.this.selectedPosition = position;
                if (previewBitmap != null) previewBitmap.clear();
                try {
                    Bitmap bm = ((BitmapDrawable)holder.thumbnail.getDrawable()).getBitmap();
                    if (bm != null) {
                        previewBitmap = new WeakReference<Bitmap>(bm);
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        });
        
        
        // A restored position is checked at once, so the first getView of that cell attaches the
        // preview listener; scrolling to it happens 500 ms later, and any exception there is
        // logged.
        if (this.selectedPosition >= 0) {
            gridView.setItemChecked(this.selectedPosition, true);
            gridView.postDelayed(new Runnable() {
                
                @Override
                public void run() {
                    try {
                        gridView.setSelection(selectedPosition);
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                }
            }, 500);
        }
        
        // Each swatch opens a colour picker set to its current colour; the picked colour goes
        // through setForeColor or setBackColor.
        foreColorLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showColorPicker(context, true, SvgPickerDialog.this.foreColor);
            }
        });
        
        backColorLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showColorPicker(context, false, SvgPickerDialog.this.backColor);
            }
        });
        
        licenseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Linkify turns URLs in the licence text into link spans. The message TextView
                // exists only after show(), so LinkMovementMethod is set afterwards to make the
                // links respond to taps.
                SpannableString s = new SpannableString(context.getString(R.string.cc_license_message));
                Linkify.addLinks(s, Linkify.ALL);

                AlertDialog d = new RoundCornerAlertDialogBuilder(context)
                .setTitle(R.string.cc_license)
                .setMessage(s).create();
                d.show();
                ((TextView) d.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
            }
        });

        AlertDialog.Builder builder = new RoundCornerAlertDialogBuilder(context)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Reports only when a cell is checked and the preview bitmap is still reachable;
                // otherwise the dialog just closes and the callback is not called.
                int i = gridView.getCheckedItemPosition();
                
                if (i != GridView.INVALID_POSITION && previewBitmap != null && previewBitmap.get() != null) {
                    SvgFileItem item = (SvgFileItem)adapter.getItem(i);
                    String file_path = "";
                    if (item != null) {
                        file_path = item.file.getPath();
                    }
                    
                    // BrushSelectDialog reads index 2 of this array as its remembered grid
                    // position.
                    SvgPickerDialog.this.callback.accept(previewBitmap.get(), new Integer[] {SvgPickerDialog.this.foreColor, SvgPickerDialog.this.backColor, SvgPickerDialog.this.selectedPosition},
                    		file_path);
                }
                dialog.dismiss();
                // After dismiss, release() stops the loader and empties the grid.
                release();
            }
        })
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                release();
            }
        })
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                SvgPickerDialog.this.dialog.dismiss();
            }
        })
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // A cancel by back or outside touch also ends in release().
                release();
            }
        });
        dialog = builder.create();
        // The grid layout is set as the content of the created dialog, before show().
        dialog.setView(root);
    }
    
    public void show() {
        dialog.show();
    }
    
    /**
     * Stops the shared loader, then detaches the adapter before clearing its list, so the grid is
     * not left pointing at an emptied adapter.
     */
    private void release() {
        try {
            imageLoader.stop();
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        gridView.setAdapter(null);
        if (adapter != null) adapter.clearItems();
        
    }
    
    /**
     * The boolean selects which swatch receives the picked colour; cancelling the picker leaves
     * both colours unchanged.
     */
    private void showColorPicker(Context context, final boolean foreColor, int initColor) {
        ColorPickerDialog dialog = new ColorPickerDialog(context, initColor, true, new ColorDialogListener() {
            @Override
            public void onColorPicked(ColorPickerDialog dialog, int color) {
                if (foreColor) {
                    setForeColor(color);
                } else {
                    setBackColor(color);
                }
            }

            @Override
            public void onCancelled(ColorPickerDialog dialog) {
            }
        });
        dialog.show();
    }

    /**
     * Stores the colour and redraws the swatch. A colour that is not transparent tints the icon
     * with SRC_IN; if its brightness is over 200, that filter is replaced by a black SRC_OUT
     * filter, which draws black only where the icon is transparent. Only 0 shows the off label, so
     * 0x00FF0000 counts as a colour.
     */
    private void setForeColor(int color) {
        foreColor = color;
        // Clearing first matters when the new colour is transparent; without it the old tint would
        // stay on the icon.
        foreColorIv.setColorFilter(null);
        if (foreColor != Color.TRANSPARENT) {
            foreColorIv.setColorFilter(foreColor, PorterDuff.Mode.SRC_IN);
            if (brightness(color) > 200) {
                foreColorIv.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_OUT);
            }
            foreColorOffTv.setVisibility(View.INVISIBLE);
        } else {
            foreColorOffTv.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Same rules as setForeColor, applied to the background swatch and its off label.
     */
    private void setBackColor(int color) {
        backColor = color;
        backColorIv.setColorFilter(null);
        if (backColor != Color.TRANSPARENT) {
            backColorIv.setColorFilter(backColor, PorterDuff.Mode.SRC_IN);
            if (brightness(color) > 200) {
                backColorIv.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_OUT);
            }
            backColorOffTv.setVisibility(View.INVISIBLE);
        } else {
            backColorOffTv.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Weighted luma on a 0..255 scale: the weights 77+150+29 add up to 256, so >> 8 divides by
     * 256, and alpha is ignored. White gives 255 and yellow 0xFFFFFF00 gives 226, both over 200;
     * pure red 0xFFFF0000 gives 255*77 >> 8 = 76.
     */
    private static int brightness(int color) {
        return (((color >> 16) & 0xFF)  * 77 + ((color >> 8) & 0xFF) * 150 + ((color >> 0) & 0xFF) * 29 ) >> 8;
    }
}
