package tools;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One tool of the start page's tools menu: its id, icon, label and the activity it opens, and
 * whether it is shown (ticked). The saved order keeps, for each tool, its id and that flag.
 */
public class AccessoryItem {
    public int id;
    public boolean selected;
    public int iconResId;
    public String label;
    public String className;

    public AccessoryItem(int id, boolean selected, int iconResId, String label, String className) {
        this.id = id;
        this.selected = selected;
        this.iconResId = iconResId;
        this.label = label;
        this.className = className;
    }

    /**
     * Reads the flag of a saved order entry, {"visible":true,"id":11}.
     */
    public void applyJson(JSONObject json) {
        selected = json.optBoolean("visible", selected);
    }

    /**
     * The entry of this tool in a saved order, read back by applyJson.
     */
    public JSONObject getOrderKey() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("visible", selected);
        json.put("id", id);
        return json;
    }
}
