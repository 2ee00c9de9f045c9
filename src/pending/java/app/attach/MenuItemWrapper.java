package app.attach;

public interface MenuItemWrapper {

    /**
     * Binds the item this wrapper shows; getItemData returns it.
     */
    void setItemData(FragmentCallback item);
    FragmentCallback getItemData();
}
