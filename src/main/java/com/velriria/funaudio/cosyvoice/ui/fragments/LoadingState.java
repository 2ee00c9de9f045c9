/*
 * Stateless singleton UiState shared through INSTANCE; it holds no fields.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments;

public final class LoadingState extends UiState {
    public static final LoadingState INSTANCE = new LoadingState();
}
