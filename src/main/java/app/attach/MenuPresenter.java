/*
 * Contract for presenting a menu: initialise it against a builder and context, refresh the view,
 * handle submenu selection, expand or collapse items, and react to closing.
 */
package app.attach;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.view.menu.SubMenuBuilder;

import android.content.Context;

public interface MenuPresenter {
    void initForMenu(MenuBuilder context0, boolean arg1);

    void updateMenuView();

    boolean onSubMenuSelected(SubMenuBuilder arg1);

    boolean expandItem(MenuItemImpl arg1);

    void onCloseMenu(MenuBuilder arg1);

    void initMenuView(Context arg1, MenuBuilder arg2);

    boolean flagActionItemsChanged();

    boolean collapseItem(MenuItemImpl arg1);
}
