package com.velriria.funaudio.cosyvoice.selretra.ui.fragments;

import items.ItemFactory;
import lists.ListItem;

public final class ListItemOne extends ListItem {
    public ListItemOne(ItemFactory factory, int index) {
        super(factory, index);
    }
}
