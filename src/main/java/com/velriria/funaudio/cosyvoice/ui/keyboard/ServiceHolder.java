/*
 * Wraps one SelfDrawCandidateView reference, fixed at construction, under the field name service.
 */
package com.velriria.funaudio.cosyvoice.ui.keyboard;

public final class ServiceHolder {
    public final SelfDrawCandidateView service;

    public ServiceHolder(SelfDrawCandidateView selfDrawCandidateView) {
        this.service = selfDrawCandidateView;
    }
}
