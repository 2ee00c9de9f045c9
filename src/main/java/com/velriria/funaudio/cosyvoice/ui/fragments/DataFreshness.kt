/*
 * Holds the revision the history list was last fully checked against; starting at -1, any other
 * settled revision reports a change.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

/** Which data revision the loaded history list was last validated against. */
class DataFreshness {
    var validatedRevision: Long = -1L

    fun markFullyValidated(revision: Long) {
        validatedRevision = revision
    }

    /** When loading settles: true when the revision moved past the validated one, so the list must be replaced. */
    fun applySettled(revision: Long): Boolean = revision != validatedRevision
}
