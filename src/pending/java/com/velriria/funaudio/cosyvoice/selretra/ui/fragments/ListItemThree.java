package com.velriria.funaudio.cosyvoice.selretra.ui.fragments;

import items.ItemFactory;
import lists.ListItem;

public final class ListItemThree extends ListItem {
    public ListItemThree(ItemFactory factory, int index) {
        super(factory, index);
    }
}
