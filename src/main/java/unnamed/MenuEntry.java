/*
 * Immutable pair of title text and icon resource id for MenuAdapter.
 */
package unnamed;

/**
 * One row of the top-right popup menu.
 */
public class MenuEntry {

    public final String title;
    public final int iconRes;

    public MenuEntry(String title, int iconRes) {
        this.title = title;
        this.iconRes = iconRes;
    }
}
