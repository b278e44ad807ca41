/*
 * Shows labeled, optionally iconed items in a popup anchored above a view and reports the tapped
 * position. setItems fills the backing list and stores the click callback. The first showAt
 * inflates the layout, wraps it in an inset outline background and attaches ItemAdapter, then
 * sizes and places the window. The adapter reads the shared items list directly, and the popup
 * width is capped by maxWidth, which defaults to 240dp.
 */
package org.test.flashtest.sdcardcleaner.dialog;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.dalvero.zippertools.R;
import org.test.flashtest.sdcardcleaner.callback.ResultCallback;
import org.test.flashtest.util.DisplayUtil;
import org.test.flashtest.util.ErrorLogger;
import org.test.flashtest.util.ViewUtil;

public class ListPopup extends BasePopup {
    private ListView listView;
    private ResultCallback<Integer> itemListener;
    private ItemAdapter adapter;
    private ArrayList<ItemData> items = new ArrayList<ItemData>();
    private int layoutRes;
    private int itemLayoutRes;
    private int maxWidth;
    private int maxHeight;

    public ListPopup(Context context, int popupLayoutRes, int itemLayoutRes) {
        this(context, popupLayoutRes, itemLayoutRes, 0, 0);
    }

    /**
     * A width or height of 0 means no fixed size; width then falls back to 240dp, while height
     * keeps the measured content height.
     */
    public ListPopup(Context context, int popupLayoutRes, int itemLayoutRes, int width, int height) {
        super(context);
        this.context = context;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.layoutRes = popupLayoutRes;
        this.itemLayoutRes = itemLayoutRes;
        this.maxWidth = width;
        this.maxHeight = height;

        if (maxWidth == 0) {
            maxWidth = (int) DisplayUtil.dpToPx(this.context, 240);
        }
    }

    /**
     * Called only from showAt, while contentView is still null; the layout must contain a ListView
     * with id popup_scrollList.
     */
    private void createContentView(int layoutResId) {
        contentView = inflater.inflate(layoutResId, null);
        setContentView(contentView);

        listView = (ListView) contentView.findViewById(R.id.popup_scrollList);
        ViewUtil.setListSelector(listView, context);

        try {
            Drawable bg = ViewUtil.createOutlineDrawable(context, null);
            int horizontalMargin = (int) DisplayUtil.dpToPx(10);
            int verticalMargin = (int) DisplayUtil.dpToPx(10);
            // The outline is inset 10dp on the left, right and bottom but not at the top.
            InsetDrawable drawable = new InsetDrawable(bg, horizontalMargin, 0, horizontalMargin, verticalMargin);
            // setBackground exists only from API 16, so older devices use setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                contentView.setBackgroundDrawable(drawable);
            } else {
                contentView.setBackground(drawable);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        adapter = new ItemAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // With a listener the popup stays open after a tap, so closing it is up to the
                // callback.
                if (pos != -1) {
                    if (itemListener != null) {
                        itemListener.accept(pos);
                    } else {
                        // without a listener, selecting an item just closes the popup
                        ListPopup.this.dismiss();
                    }
                }
            }
        });
    }

    public void showAt(View v, int offsetX, int offsetY) {
        if (contentView == null) {
            createContentView(layoutRes);
        }
        // show resets width and height to WRAP_CONTENT, so the fixed sizes below must be applied
        // after it.
        show(false);

        int[] xy = new int[2];
        v.getLocationOnScreen(xy);
        Rect r = new Rect(xy[0], xy[1], xy[0] + v.getWidth(), xy[1] + v.getHeight());

        // calculate w, h
        contentView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int h = contentView.getMeasuredHeight();
        int w = contentView.getMeasuredWidth();
        if (maxWidth > 0) {
            w = maxWidth;
            popupWindow.setWidth(maxWidth);
        }
        if (maxHeight > 0) {
            h = maxHeight;
            popupWindow.setHeight(maxHeight);
        }
        // Places the popup's left edge at the anchor's horizontal center and its bottom at the
        // anchor's top, both shifted by the offsets. For an anchor at x 100 and y 500 that is 80
        // wide, with height 300 and zero offsets: x = 180 - 40 = 140 and y = 500 - 300 = 200.
        int x = r.right - r.width() / 2 - offsetX;
        int y = r.top - h - offsetY;

        popupWindow.showAtLocation(v, Gravity.NO_GRAVITY, x, y);
    }

    /**
     * Appends to the items already added and replaces the stored listener. Icons pair with labels
     * by index; a label past the end of iconRes, or any label when iconRes is null, gets icon 0,
     * which hides the icon. With 3 labels and 2 icons, the third item shows text only. A null
     * labels array adds nothing.
     */
    public ListPopup setItems(String[] labels, int[] iconRes,
            ResultCallback<Integer> itemListener) {
        if (labels != null) {
            for (int i = 0; i < labels.length; i++) {
                String label = labels[i];
                int icon = 0;
                if (iconRes != null) {
                    if (i < iconRes.length) {
                        icon = iconRes[i];
                    }
                }
                ItemData data = new ItemData(label, icon);
                items.add(data);
            }
        }
        this.itemListener = itemListener;
        return this;
    }

    class ViewHolder {
        TextView label;
        ImageView icon;
    }

    class ItemData {
        String text;
        int iconRes;

        public ItemData(String text, int iconRes) {
            super();
            this.text = text;
            this.iconRes = iconRes;
        }
    }

    class ItemAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int pos) {
            // An out-of-range position returns null, and getView then leaves the row's views
            // unchanged.
            if (pos >= 0 && pos < items.size()) {
                return items.get(pos);
            } else {
                return null;
            }
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout itemView;
            ViewHolder holder = null;

            // Rows are recycled with the holder stored as the view tag; item layouts need a
            // LinearLayout root with textview and iconIv children.
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                itemView = (LinearLayout) vi.inflate(itemLayoutRes, parent, false);

                holder = new ViewHolder();
                holder.label = (TextView) itemView.findViewById(R.id.textview);
                holder.icon = (ImageView) itemView.findViewById(R.id.iconIv);
                itemView.setTag(holder);
            } else {
                itemView = (LinearLayout) convertView;
                holder = (ViewHolder) itemView.getTag();
            }

            ItemData data = (ItemData) getItem(position);
            if (data != null) {
                holder.label.setText(data.text);
                if (data.iconRes > 0) {
                    holder.icon.setVisibility(View.VISIBLE);
                    holder.icon.setImageResource(data.iconRes);
                } else {
                    // Clearing the image keeps a recycled row from showing a previous item's icon.
                    holder.icon.setVisibility(View.GONE);
                    holder.icon.setImageBitmap(null);
                }
            }
            return itemView;
        }
    }
}
