/*
 * Holds one list row's texts, id and favorite flag; toString gives its title.
 */
package app.life;

public class RowItem {
    public String title;
    public String subtitle;
    public String detail;
    public int itemId;
    public int favorite;

    public String toString() {
        return title;
    }
}
