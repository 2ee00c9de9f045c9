package com.velriria.funaudio.cosyvoice.ui.widgets;

import java.util.ArrayList;

/**
 * Builds the bubble's fan menu items for a trigger; null means no menu.
 */
public interface LayoutCallback {
    ArrayList<FanMenuItem> buildMenuItems(String trigger);
}
