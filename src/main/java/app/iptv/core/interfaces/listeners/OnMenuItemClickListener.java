/*
 * MenuAdapter calls onItemClick with the id of the clicked row's MenuItemModel.
 */
package app.iptv.core.interfaces.listeners;

/**
 * Told the menu id of the entry that was clicked.
 */
public interface OnMenuItemClickListener {
    void onItemClick(int itemId);
}
