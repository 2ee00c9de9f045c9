/*
 * Contract for a view that holds and returns one menu item's data.
 */
package app.attach;

import androidx.appcompat.view.menu.MenuItemImpl;

public interface MenuItemWrapper {

    void setItemData(MenuItemImpl item);
    MenuItemImpl getItemData();
}
