package app.life;

import android.graphics.drawable.Drawable;

/**
 * Popup button with an id, an optional title and icon. shouldKeepOpen keeps the popup open.
 */
public class ActionItem {
    public int actionId;
    public String title;
    public Drawable icon;
    public boolean shouldKeepOpen;

    public ActionItem(int actionId, String title, Drawable icon) {
        this.actionId = actionId;
        this.title = title;
        this.icon = icon;
    }
}
