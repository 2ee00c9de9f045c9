package com.velriria.funaudio.cosyvoice.ui.widgets;

/**
 * Empty abstract base type with no members or behaviour.
 */
public abstract class WidgetBase {
}
