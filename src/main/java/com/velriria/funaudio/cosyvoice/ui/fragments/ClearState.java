/*
 * Shared singleton FragmentUtils value with no state of its own.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments;

public final class ClearState extends FragmentUtils {
    public static final ClearState INSTANCE = new ClearState();
}
