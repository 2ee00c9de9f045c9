package com.velriria.funaudio.cosyvoice.selretra.ui.fragments;

import items.ItemFactory;
import lists.ListItem;

public final class ListItemTwo extends ListItem {
    public ListItemTwo(ItemFactory factory, int index) {
        super(factory, index);
    }
}
