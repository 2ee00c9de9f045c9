/*
 * Callback that receives a menu builder when its menu mode changes.
 */
package app.attach;

import androidx.appcompat.view.menu.MenuBuilder;

public interface MenuCallback {

    void onMenuModeChange(MenuBuilder menuBuilder);
}
