/*
 * Turns a list of ActionItem entries into PopupItem rows for ListPopupTextIconAdapter, attaching a
 * drawable resource picked by each item's action id. addIconItems walks src once in order and
 * appends one PopupItem per entry to dest, so dest grows by src.size() and keeps the source order.
 * The boolean flag selects between two parallel switch tables that map the same ids to either
 * black or white drawables. Ids outside the tables get icon 0. Nothing is kept between calls, so
 * one builder can serve any number of lists.
 */
package org.test.flashtest.startpage;

import android.content.Context;

import java.util.List;

import org.dalvero.zippertools.R;
import org.test.flashtest.customview.adapter.ListPopupTextIconAdapter;
import org.test.flashtest.tutorial.ActionItem;

/**
 * Has no fields, so the same input always yields the same appended items no matter how often or in
 * what order addIconItems is called.
 */
public class StartPageItemBuilder {


    /**
     * Appends to dest without clearing it, so calling twice with the same src doubles the entries;
     * a caller wanting a fresh list must clear dest first. Duplicate action ids in src each
     * produce their own PopupItem. A null src or a null element throws NullPointerException from
     * the for-each loop or from getActionId, and dest keeps whatever was appended before the
     * failure.
     */
    public void addIconItems(Context context, boolean useBlackIcons, List<ActionItem> src, List<ListPopupTextIconAdapter.PopupItem> dest) {
        // black icons when useBlackIcons is set, white icons otherwise
        if (useBlackIcons) {
            // The flag is tested once before the loop, so every item in one call takes its icon
            // from the same table. Each iteration adds one item, so the new entries line up index
            // for index with src; for example src ids [11, 13] add PopupItem(title,
            // ic_photo_album_black_24dp, 11) and then PopupItem(title, 0).
            for(ActionItem item : src) {
                // The ids handled are 11, 12, 14 through 42, and 100; every id from 43 to 99, and
                // any other value, has no case and drops to default.
                switch (item.getActionId()) {
                    // Known ids pass the action id as the third argument, so the created PopupItem
                    // holds the same id as its source; the title is passed on from the ActionItem
                    // as is.
                    case 11:
                        dest.add(new ListPopupTextIconAdapter.PopupItem(item.getTitle(), R.drawable.ic_photo_album_black_24dp, item.getActionId()));
                        break;
                    case 12:
                        dest.add(new ListPopupTextIconAdapter.PopupItem(item.getTitle(), R.drawable.ic_local_movies_black_24dp, item.getActionId()));
                        break;
                    // There is no case 13, so an item with id 13 falls to default and gets icon 0
                    // even though its neighbours 12 and 14 get icons.
                    case 14:
                        dest.add(new ListPopupTextIconAdapter.PopupItem(item.getTitle(), R.drawable.ic_place_black_24dp, item.getActionId()));
                        break;
                    case 15:
                        dest.add(new ListPopupTextIconAdapter.PopupItem(item.getTitle(), R.drawable.ic_photo_size_select_large_black_24dp, item.getActionId()));
                        break;
                    case 16:
                        dest.add(new ListPopupTextIconAdapter.PopupItem(item.getTitle(), R.drawable.ic_edit_black_24dp, item.getActionId()));
                        break;
                    case 17:
                        dest.add(new ListPopupTextIconAdapter.PopupItem(item.getTitle(), R.drawable.ic_panorama_black_24dp, item.getActionId()));
                        break;
                    case 18:
                        dest.add(new ListPopupTextIconAdapter.PopupItem(item.getTitle(), R.drawable.ic_find_in_page_black_24dp, item.getActionId()));
                        break;
                    case 19:
                        // Ids 19, 21, 22, 23, 25, 26, 28, 29, 30, 32, 34, 35, 37, 40 and 41 use
                        // drawables without the _black_24dp suffix, so this table mixes two naming
                        // sets; changing an icon means checking the matching white case as well.
                        dest.add(new ListPopupTextIconAdapter.PopupItem(item.getTitle(), R.drawable.ic_broom, item.getActionId()));
                        break;
                    case 20:
                        dest.add(new ListPopupTextIconAdapter.PopupItem(item.getTitle(), R.drawable.ic_text_fields_black_24dp, item.getActionId()));
                        break;
                    case 21:
                        dest.add(new ListPopupTextIconAdapter.PopupItem(item.getTitle(), R.drawable.ic_folder_network, item.getActionId()));
                        break;
                    case 22:
                        dest.add(new ListPopupTextIconAdapter.PopupItem(item.getTitle(), R.drawable.ic_scale_balance, item.getActionId()));
                        break;
                    case 23:
                        dest.add(new ListPopupTextIconAdapter.PopupItem(item.getTitle(), R.drawable.ic_eyedropper, item.getActionId()));
                        break;
                    case 24:
                        dest.add(new ListPopupTextIconAdapter.PopupItem(item.getTitle(), R.drawable.ic_palette_black_24dp, item.getActionId()));
                        break;
                    case 25:
                        dest.add(new ListPopupTextIconAdapter.PopupItem(item.getTitle(), R.drawable.ic_note, item.getActionId()));
                        break;
                    case 26:
                        dest.add(new ListPopupTextIconAdapter.PopupItem(item.getTitle(), R.drawable.ic_lan_connect, item.getActionId()));
                        break;
                    case 27:
                        dest.add(new ListPopupTextIconAdapter.PopupItem(item.getTitle(), R.drawable.ic_monetization_on_black_24dp, item.getActionId()));
                        break;
                    case 28:
                        dest.add(new ListPopupTextIconAdapter.PopupItem(item.getTitle(), R.drawable.ic_shield_24dp, item.getActionId()));
                        break;
                    case 29:
                        dest.add(new ListPopupTextIconAdapter.PopupItem(item.getTitle(), R.drawable.ic_comment_check, item.getActionId()));
                        break;
                    case 30:
                        dest.add(new ListPopupTextIconAdapter.PopupItem(item.getTitle(), R.drawable.ic_calculator, item.getActionId()));
                        break;
                    case 31:
                        dest.add(new ListPopupTextIconAdapter.PopupItem(item.getTitle(), R.drawable.ic_timer_black_24dp, item.getActionId()));
                        break;
                    case 32:
                        dest.add(new ListPopupTextIconAdapter.PopupItem(item.getTitle(), R.drawable.ic_calendar_range, item.getActionId()));
                        break;
                    case 33:
                        dest.add(new ListPopupTextIconAdapter.PopupItem(item.getTitle(), R.drawable.ic_link_black_24dp, item.getActionId()));
                        break;
                    case 34:
                        dest.add(new ListPopupTextIconAdapter.PopupItem(item.getTitle(), R.drawable.ic_compass_outline, item.getActionId()));
                        break;
                    case 35:
                        dest.add(new ListPopupTextIconAdapter.PopupItem(item.getTitle(), R.drawable.ic_elevator, item.getActionId()));
                        break;
                    case 36:
                        dest.add(new ListPopupTextIconAdapter.PopupItem(item.getTitle(), R.drawable.ic_iso_black_24dp, item.getActionId()));
                        break;
                    case 37:
                        dest.add(new ListPopupTextIconAdapter.PopupItem(item.getTitle(), R.drawable.ic_search_web, item.getActionId()));
                        break;
                    case 38:
                        dest.add(new ListPopupTextIconAdapter.PopupItem(item.getTitle(), R.drawable.ic_sd_card_black_24dp, item.getActionId()));
                        break;
                    case 39:
                        dest.add(new ListPopupTextIconAdapter.PopupItem(item.getTitle(), R.drawable.ic_toys_black_24dp, item.getActionId()));
                        break;
                    case 40:
                        dest.add(new ListPopupTextIconAdapter.PopupItem(item.getTitle(), R.drawable.ic_protractor, item.getActionId()));
                        break;
                    case 41:
                        dest.add(new ListPopupTextIconAdapter.PopupItem(item.getTitle(), R.drawable.ic_triangular_ruler, item.getActionId()));
                        break;
                    case 42:
                        dest.add(new ListPopupTextIconAdapter.PopupItem(item.getTitle(), R.drawable.ic_cached_black_24dp, item.getActionId()));
                        break;
                    // Id 100 sits apart from the 11 to 42 run but is mapped in both tables like
                    // the others.
                    case 100:
                        dest.add(new ListPopupTextIconAdapter.PopupItem(item.getTitle(), R.drawable.ic_perm_data_setting_black_24dp, item.getActionId()));
                        break;
                    // Unmatched ids use the two-argument constructor with icon 0, so the item's
                    // own action id is not passed along for them.
                    default:
                        dest.add(new ListPopupTextIconAdapter.PopupItem(item.getTitle(), 0));
                        break;
                }
            }
        } else {
            // White table: its case list must match the black one above, or an id would show an
            // icon in one mode and icon 0 in the other.
            for(ActionItem item : src) {
                switch (item.getActionId()) {
                    // Same switch keys as the black table; only the drawable differs, mostly
                    // resources ending in _white_24dp_36px or _white_36px.
                    case 11:
                        dest.add(new ListPopupTextIconAdapter.PopupItem(item.getTitle(), R.drawable.ic_photo_album_white_24dp_36px, item.getActionId()));
                        break;
                    case 12:
                        dest.add(new ListPopupTextIconAdapter.PopupItem(item.getTitle(), R.drawable.ic_local_movies_white_24dp_36px, item.getActionId()));
                        break;
                    case 14:
                        dest.add(new ListPopupTextIconAdapter.PopupItem(item.getTitle(), R.drawable.ic_place_white_24dp_36px, item.getActionId()));
                        break;
                    case 15:
                        dest.add(new ListPopupTextIconAdapter.PopupItem(item.getTitle(), R.drawable.ic_photo_size_select_large_white_24dp_36px, item.getActionId()));
                        break;
                    case 16:
                        dest.add(new ListPopupTextIconAdapter.PopupItem(item.getTitle(), R.drawable.ic_edit_white_24dp_36px, item.getActionId()));
                        break;
                    case 17:
                        dest.add(new ListPopupTextIconAdapter.PopupItem(item.getTitle(), R.drawable.ic_panorama_white_24dp_36px, item.getActionId()));
                        break;
                    case 18:
                        dest.add(new ListPopupTextIconAdapter.PopupItem(item.getTitle(), R.drawable.ic_find_in_page_white_24dp_36px, item.getActionId()));
                        break;
                    case 19:
                        // Case 19 uses a drawable ending in _white_32 and case 36 one ending in
                        // _32px, unlike the 36-suffixed drawables around them.
                        dest.add(new ListPopupTextIconAdapter.PopupItem(item.getTitle(), R.drawable.ic_broom_white_32, item.getActionId()));
                        break;
                    case 20:
                        dest.add(new ListPopupTextIconAdapter.PopupItem(item.getTitle(), R.drawable.ic_text_fields_white_24dp_36px, item.getActionId()));
                        break;
                    case 21:
                        dest.add(new ListPopupTextIconAdapter.PopupItem(item.getTitle(), R.drawable.ic_folder_network_white_36, item.getActionId()));
                        break;
                    case 22:
                        dest.add(new ListPopupTextIconAdapter.PopupItem(item.getTitle(), R.drawable.ic_scale_balance_white_36, item.getActionId()));
                        break;
                    case 23:
                        dest.add(new ListPopupTextIconAdapter.PopupItem(item.getTitle(), R.drawable.ic_eyedropper_white_36px, item.getActionId()));
                        break;
                    case 24:
                        dest.add(new ListPopupTextIconAdapter.PopupItem(item.getTitle(), R.drawable.ic_palette_white_24dp_36px, item.getActionId()));
                        break;
                    case 25:
                        dest.add(new ListPopupTextIconAdapter.PopupItem(item.getTitle(), R.drawable.ic_note_white_24dp_36px, item.getActionId()));
                        break;
                    case 26:
                        dest.add(new ListPopupTextIconAdapter.PopupItem(item.getTitle(), R.drawable.ic_lan_connect_white_36px, item.getActionId()));
                        break;
                    case 27:
                        dest.add(new ListPopupTextIconAdapter.PopupItem(item.getTitle(), R.drawable.ic_monetization_on_white_24dp_36px, item.getActionId()));
                        break;
                    case 28:
                        dest.add(new ListPopupTextIconAdapter.PopupItem(item.getTitle(), R.drawable.ic_shield_white_36px, item.getActionId()));
                        break;
                    case 29:
                        dest.add(new ListPopupTextIconAdapter.PopupItem(item.getTitle(), R.drawable.ic_comment_check_white_36px, item.getActionId()));
                        break;
                    case 30:
                        dest.add(new ListPopupTextIconAdapter.PopupItem(item.getTitle(), R.drawable.ic_calculator_white_36px, item.getActionId()));
                        break;
                    case 31:
                        dest.add(new ListPopupTextIconAdapter.PopupItem(item.getTitle(), R.drawable.ic_timer_white_24dp_36px, item.getActionId()));
                        break;
                    case 32:
                        dest.add(new ListPopupTextIconAdapter.PopupItem(item.getTitle(), R.drawable.ic_calendar_range_white_36px, item.getActionId()));
                        break;
                    case 33:
                        dest.add(new ListPopupTextIconAdapter.PopupItem(item.getTitle(), R.drawable.ic_link_white_24dp_36px, item.getActionId()));
                        break;
                    case 34:
                        dest.add(new ListPopupTextIconAdapter.PopupItem(item.getTitle(), R.drawable.ic_compass_outline_white_36px, item.getActionId()));
                        break;
                    case 35:
                        dest.add(new ListPopupTextIconAdapter.PopupItem(item.getTitle(), R.drawable.ic_elevator_white_36px, item.getActionId()));
                        break;
                    case 36:
                        dest.add(new ListPopupTextIconAdapter.PopupItem(item.getTitle(), R.drawable.ic_iso_white_24dp_32px, item.getActionId()));
                        break;
                    case 37:
                        dest.add(new ListPopupTextIconAdapter.PopupItem(item.getTitle(), R.drawable.ic_search_web_white_36px, item.getActionId()));
                        break;
                    case 38:
                        dest.add(new ListPopupTextIconAdapter.PopupItem(item.getTitle(), R.drawable.ic_sd_card_white_24dp_36px, item.getActionId()));
                        break;
                    case 39:
                        dest.add(new ListPopupTextIconAdapter.PopupItem(item.getTitle(), R.drawable.ic_toys_white_24dp_36px, item.getActionId()));
                        break;
                    case 40:
                        dest.add(new ListPopupTextIconAdapter.PopupItem(item.getTitle(), R.drawable.ic_protractor_white_36px, item.getActionId()));
                        break;
                    case 41:
                        dest.add(new ListPopupTextIconAdapter.PopupItem(item.getTitle(), R.drawable.ic_triangular_ruler_white_36px, item.getActionId()));
                        break;
                    case 42:
                        dest.add(new ListPopupTextIconAdapter.PopupItem(item.getTitle(), R.drawable.ic_cached_white_36px, item.getActionId()));
                        break;
                    case 100:
                        // As in the black table, id 100 keeps its action id in the created item.
                        dest.add(new ListPopupTextIconAdapter.PopupItem(item.getTitle(), R.drawable.ic_perm_data_setting_white_24dp_36px, item.getActionId()));
                        break;
                    // Falls back the same way as the black table, so an unknown id produces the
                    // same item whichever flag is passed.
                    default:
                        dest.add(new ListPopupTextIconAdapter.PopupItem(item.getTitle(), 0));
                        break;
                }
            }
        }
    }
}
