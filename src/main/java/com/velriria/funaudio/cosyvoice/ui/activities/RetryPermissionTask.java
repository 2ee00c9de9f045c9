/*
 * Deferred retry of a permission launch in GlobalVoiceInputActivity. It captures the session,
 * permission, pending list and attempt count; invoke then calls launchNext with the attempt count
 * raised by one.
 */
package com.velriria.funaudio.cosyvoice.ui.activities;

import com.velriria.funaudio.cosyvoice.globalvoice.Permission;

import kotlin.jvm.functions.Function0;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import kotlin.Unit;

public final class RetryPermissionTask implements Function0<Object> {
    public final int attempt;
    public final Permission permission;
    public final GlobalVoiceInputActivity activity;
    public final VoiceSession session;
    public final List pending;

    public RetryPermissionTask(GlobalVoiceInputActivity globalVoiceInputActivity, VoiceSession voiceSession, Permission permission, List list, int attempt) {
        this.activity = globalVoiceInputActivity;
        this.session = voiceSession;
        this.permission = permission;
        this.pending = list;
        this.attempt = attempt;
    }

    @Override
    public final Object invoke() {
        AtomicLong atomicLong = GlobalVoiceInputActivity.nextFlowId;
        // A task created with attempt 2 passes 3. The captured fields are final, so each further
        // retry needs a new task.
        this.activity.launchNext(this.session, this.permission, this.pending, this.attempt + 1);
        return Unit.INSTANCE;
    }
}
