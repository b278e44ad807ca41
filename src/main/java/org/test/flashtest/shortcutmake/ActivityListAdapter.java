/*
 * Backs a two-level expandable list. Each group row shows an AppGroup with its name, icon and
 * package name, and each child row shows one of its ActivityEntry items with its name, icon and
 * class name. Groups sit in a list indexed by group position, and children sit in a map keyed by
 * that same position. A group's children can therefore arrive with the groups through setData, or
 * later one group at a time through setChildren. Group rows whose position is in the caller's
 * selectedPositions vector get the highlight colour; child rows are never highlighted.
 */
package org.test.flashtest.shortcutmake;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.dalvero.zippertools.R;
import org.test.flashtest.customview.CustomBaseExpandableListAdapter;
import org.test.flashtest.settings.FileTypes;
import org.test.flashtest.shortcutmake.model.ActivityEntry;
import org.test.flashtest.shortcutmake.model.AppGroup;

public class ActivityListAdapter extends CustomBaseExpandableListAdapter {
    private Context context;
    private ArrayList<AppGroup> groups;
    /**
     * Keyed by group position, not by anything inside AppGroup, so a group with no entry here
     * reports zero children.
     */
    private HashMap<Integer, List<ActivityEntry>> childrenByGroup;
    private LayoutInflater inflater = null;
    /**
     * Shared with the caller, who changes its contents; the adapter only reads it while drawing
     * group rows.
     */
    private Vector<Integer> selectedPositions;
    private int highlightColor = FileTypes.highlightColor;

    public ActivityListAdapter(Context ctx, Vector<Integer> selPositions) {
        this.context = ctx;
        this.selectedPositions = selPositions;
        this.groups = new ArrayList<>();
        this.childrenByGroup = new HashMap<>();
        this.inflater = LayoutInflater.from(ctx);
    }

    /**
     * The map is copied entry by entry, so the child lists themselves stay the same objects the
     * caller built; clearing childrenData below empties only the caller's map, not those lists.
     */
    public void setData(ArrayList<AppGroup> groupData, HashMap<Integer, ArrayList<ActivityEntry>> childrenData) {
        this.groups.clear();
        this.childrenByGroup.clear();
        this.groups.addAll(groupData);
        this.childrenByGroup.putAll(childrenData);
        notifyDataSetChanged();

        // the caller's collections are emptied once copied
        groupData.clear();
        childrenData.clear();
    }

    public void setChildren(int packageIndex, List<ActivityEntry> entries) {
        // The copy is needed because the caller's list is cleared next; storing it directly would
        // leave this group empty. Any list already stored for the same index is replaced.
        this.childrenByGroup.put(packageIndex, new ArrayList<>(entries));
        notifyDataSetChanged();

        entries.clear();
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, which change whenever setData replaces the groups, so they
        // cannot be reported as stable.
        return false;
    }

    @Override
    public Object getGroup(int groupPosition) {
        // An index past the end gives null, and getGroupView then leaves the recycled row's old
        // text and icon in place.
        if (groupPosition < this.groups.size()) {
            return this.groups.get(groupPosition);
        }
        return null;
    }

    @Override
    public int getGroupCount() {
        return this.groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = this.inflater.inflate(R.layout.quick_shortcut_make_grp, parent, false);

            holder.name = ((TextView) convertView.findViewById(R.id.app_name));
            holder.icon = ((ImageView) convertView.findViewById(R.id.img_app_icon));

            holder.clsPath = ((TextView) convertView.findViewById(R.id.app_clspath));

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        AppGroup group = (AppGroup) getGroup(groupPosition);

        if (group != null) {
            holder.name.setText(group.getName());
            holder.icon.setImageBitmap(group.getIcon());
            holder.clsPath.setText(group.getPackageName());
        }

        // A recycled row may still carry the highlight from an earlier position, so the unselected
        // branch clears any background it finds.
        if (this.selectedPositions.contains(groupPosition)) {
            convertView.setBackgroundColor(this.highlightColor);
        } else {
            if (convertView.getBackground() != null)
                convertView.setBackgroundDrawable(null);
        }
        return convertView;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        if (groupPosition < this.groups.size()) {
            // Needs a known group and a loaded child list long enough; for example, a group with 3
            // entries returns null for childPosition 3.
            List<ActivityEntry> children = this.childrenByGroup.get(groupPosition);
            if ((children != null) && (children.size() > childPosition)) {
                return children.get(childPosition);
            }
        }
        return null;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        int count = 0;
        List<ActivityEntry> children = this.childrenByGroup.get(groupPosition);
        if (children != null) {
            count = children.size();
        }
        return count;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The id is the position inside the group, so every group reuses ids 0, 1, 2 and so on.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = this.inflater.inflate(R.layout.quick_shortcut_make_child, null);

            holder.name = ((TextView) convertView.findViewById(R.id.app_name));
            holder.icon = ((ImageView) convertView.findViewById(R.id.img_app_icon));

            holder.clsPath = ((TextView) convertView.findViewById(R.id.app_clspath));

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ActivityEntry entry = (ActivityEntry) getChild(groupPosition, childPosition);
        if (entry != null) {
            holder.name.setText(entry.getName());
            holder.icon.setImageBitmap(entry.getIcon());
            holder.clsPath.setText(entry.getClassName());
        }

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Keeps the three views found in a freshly inflated row as the row's tag, so recycled rows
     * skip findViewById. The group and child layouts share it, so both are expected to provide
     * app_name, img_app_icon and app_clspath.
     */
    class ViewHolder {
        ImageView icon;
        TextView name;
        TextView clsPath;
    }
}
