package com.velriria.funaudio.cosyvoice.ui.widgets

import callbacks.ActionCallback

/**
 * Data class representing a popup menu item
 */
data class PopupMenuItem(
    /** Icon resource ID */
    val iconRes: Int,
    /** Title text */
    val title: String,
    /** Optional value to display */
    val valueText: String? = null,
    /** Whether to show chevron icon */
    val showsChevron: Boolean = false,
    /** Whether this is a destructive action */
    val isDestructive: Boolean = false,
    /** Whether the item is enabled */
    val enabled: Boolean = true,
    /** Whether the icon should be tinted with primary color */
    val tintIcon: Boolean = true,
    /** Click action */
    val onClick: ActionCallback,
)
