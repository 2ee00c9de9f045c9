/*
 * Holds one CandidateExpandPanel reference, set at construction and never reassigned.
 */
package com.velriria.funaudio.cosyvoice;

public final class ControllerHolder {
    public final CandidateExpandPanel controller;

    public ControllerHolder(CandidateExpandPanel controller) {
        this.controller = controller;
    }
}
