/*
 * Stateless singleton UiState; it declares no equals, so it uses identity equality.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments;

public final class IdleState extends UiState {
    public static final IdleState INSTANCE = new IdleState();
}
