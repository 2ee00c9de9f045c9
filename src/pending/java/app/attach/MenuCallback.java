package app.attach;

public interface MenuCallback {

    /**
     * Notifies that the given menu switched display mode.
     */
    void onMenuModeChange(UpdateResultTask menuBuilder);
}
