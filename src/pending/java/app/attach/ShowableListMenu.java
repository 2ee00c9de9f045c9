package app.attach;

import androidx.appcompat.widget.A0_2;

public interface ShowableListMenu {
    void show();
    boolean isShowing();
    void dismiss();

    /**
     * List view backing the shown menu, used for item access.
     */
    A0_2 getListView();
}
