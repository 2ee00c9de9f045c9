/*
 * Empty abstract base extended by the idle, loading and partial-failure state types.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments;

public abstract class UiState {
}
