/*
 * Contract for a list-based menu that can be shown, queried and dismissed.
 */
package app.attach;

import android.widget.ListView;

public interface ShowableListMenu {
    void show();
    boolean isShowing();
    void dismiss();

    ListView getListView();
}
