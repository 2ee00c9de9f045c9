/*
 * Collects revisions only while the view is at least started, restarting collection each time it
 * starts again.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle

private suspend fun InputMethodHistoryFragment.observeRevisions() {
	viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) { collectRevisions() }
}
