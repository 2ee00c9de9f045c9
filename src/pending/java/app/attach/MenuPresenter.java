package app.attach;

import android.content.Context;

public interface MenuPresenter {
    /**
     * Called before the menu is shown, with the menu it will present.
     */
    void initForMenu(UpdateResultTask context0, boolean arg1);

    void updateMenuView();

    boolean onSubMenuSelected(BubbleListener arg1);

    boolean expandItem(FragmentCallback arg1);

    void onCloseMenu(SelreTraFragmentBase arg1);

    /**
     * Sets up the menu view for the given context and menu.
     */
    void initMenuView(Context arg1, UpdateResultTask arg2);

    boolean flagActionItemsChanged();

    boolean collapseItem(FragmentCallback arg1);
}
