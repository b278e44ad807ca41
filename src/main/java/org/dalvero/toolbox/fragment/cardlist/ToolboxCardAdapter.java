/*
 * Adapter for a draggable list of tool cards. Each ToolEntry row is bound by CardViewHolder: it
 * sets the banner, highlights the title against the current filter, shows a gray marker for
 * entries whose tool is in markedItems, and routes card and popup-menu clicks to the listeners.
 * The filter, marked list and listeners are adapter state that every holder reads when it binds.
 * The setters only store values, so a change shows on rows bound after it is made.
 */
package org.dalvero.toolbox.fragment.cardlist;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.CardView;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.wonshinhyo.dragrecyclerview.DragAdapter;
import com.wonshinhyo.dragrecyclerview.DragHolder;

import java.util.ArrayList;
import java.util.List;

import org.dalvero.toolbox.control.GrayCircleView;
import org.dalvero.toolbox.b.ToolEntry;
import org.dalvero.toolbox.b.ToolItem;
import org.dalvero.zippertools.R;
import org.test.flashtest.util.StringUtils;

public class ToolboxCardAdapter extends DragAdapter {

  public interface CardClickListener {
    void onCardClick(View view, ToolEntry data);
  }

  public interface MenuEditListener {
    void onItemSelected(int id);
  }

  private Context context;
  private CardClickListener cardClickListener;
  private MenuEditListener menuEditListener;

  private int cardStyle;
  /**
   * Private copy of the marked tools; setMarkedItems replaces its contents, so later changes to
   * the caller's list do not reach it.
   */
  private List<ToolItem> markedItems = new ArrayList<>();
  /**
   * Matched as given against the lowercased title, so it must already be lowercase to match
   * anything.
   */
  private String filter;

  public ToolboxCardAdapter(Context context, List<ToolEntry> items, int cardStyle) {
    super(context, items);
    this.context = context;
    this.cardStyle = cardStyle;
  }

  public CardViewHolder createCardHolder(ViewGroup parent, int viewType) {
    View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.toolbox_main_item_cardview, null);
    return new CardViewHolder(v);
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return createCardHolder(parent, viewType);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
    super.onBindViewHolder(holder, position);
    // A null item leaves the recycled holder showing whatever it was last bound to.
    Object item = getItem(position);
    if (item != null) {
      final ToolEntry toolItem = (ToolEntry) item;
      ((CardViewHolder) holder).bind(toolItem, markedItems);
    }
  }

  public class CardViewHolder extends DragHolder {
    CardView cardView;
    ImageView bannerView;
    ImageView menuView;
    TextView titleView;
    GrayCircleView grayCircleView;

    public CardViewHolder(View itemView) {
      super(itemView);

      bannerView = (ImageView) itemView.findViewById(R.id.bannerIv);
      menuView = (ImageView) itemView.findViewById(R.id.menuIv);
      titleView = (TextView) itemView.findViewById(R.id.titleTv);
      grayCircleView = (GrayCircleView) itemView.findViewById(R.id.grayCircleView);
      cardView = (CardView) itemView.findViewById(R.id.cardview);
    }

    @Override
    public View getDragView() {
      // The whole card is returned as the view the drag library moves.
      return cardView;
    }

    public void bind(final ToolEntry entry, List<ToolItem> markedItems) {
      // The entry's id is used directly as a drawable resource id.
      bannerView.setImageResource(entry.getId());

      CharSequence title = entry.getName();
      // Highlight the first occurrence of the filter text in the title
      if (StringUtils.isNotEmpty(filter)) {
        String titleLowercase = entry.getName().toLowerCase();
        if (titleLowercase.contains(filter)) {
          int start = titleLowercase.indexOf(filter);
          int end = start + filter.length();
          SpannableStringBuilder builder = new SpannableStringBuilder(entry.getName());
          builder.setSpan(new BackgroundColorSpan(Color.YELLOW), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
          title = builder;
        }
      }
      titleView.setText(title);

      // A new listener is set on every bind, so a recycled holder always reports the entry it
      // currently shows.
      cardView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (cardClickListener != null) {
            cardClickListener.onCardClick(v, entry);
          }
        }
      });

      // Membership is decided by the ToolItem's equals; the marker is hidden again on rows that
      // are not marked.
      if (markedItems.contains(entry.getTool())) {
        grayCircleView.setVisibility(View.VISIBLE);
      } else {
        grayCircleView.setVisibility(View.GONE);
      }

      menuView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Wrapping the context applies the popup style to the menu without changing the activity
          // theme.
          ContextThemeWrapper ctw = new ContextThemeWrapper(context, R.style.ToolboxPopupMenu);
          PopupMenu menu = new PopupMenu(ctw, menuView);
          menu.inflate(R.menu.toolbox_menu_cardview);
          menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
              switch (item.getItemId()) {
                case R.id.menu_edit:
                  if (menuEditListener != null) {
                    // Only the menu item id is passed on, not the entry whose card was clicked.
                    menuEditListener.onItemSelected(item.getItemId());
                  }
                break;
              }
              // Returns false, reporting the click as not consumed.
              return false;
            }
          });
          menu.show();
        }
      });
    }
  }

  public void setCardClickListener(CardClickListener listener) {
    cardClickListener = listener;
  }

  public void setMenuEditListener(MenuEditListener listener) {
    menuEditListener = listener;
  }

  public void setFilter(String keyword) {
    filter = keyword;
  }

  public void setMarkedItems(List<ToolItem> list) {
    // Clearing first replaces the old marks rather than merging with them; a null list throws from
    // addAll.
    markedItems.clear();
    markedItems.addAll(list);
  }
}
