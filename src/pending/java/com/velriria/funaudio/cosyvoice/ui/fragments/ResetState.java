/*
 * Shared singleton FragmentUtils value carrying no state.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments;

public final class ResetState extends FragmentUtils {
    public static final ResetState INSTANCE = new ResetState();
}
