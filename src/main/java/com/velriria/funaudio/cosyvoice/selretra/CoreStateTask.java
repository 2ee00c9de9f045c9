/*
 * Maps each engine core state onto the service's recording state machine, moving it between IDLE,
 * CONNECTING, RECORDING, PAUSED, RESUMING and STOPPING. It also starts or stops the TickTask that
 * the service keeps in tickTask and posts on its handler. When ticking starts, accumulatedSeconds
 * is reloaded from recordedSeconds and resumedAtMs is set to now; when ticking stops,
 * accumulateElapsed is called. Core states other than 0, 1, 3, 4, 5 and 6 are only logged.
 */
package com.velriria.funaudio.cosyvoice.selretra;

import com.velriria.funaudio.cosyvoice.tools.Logger;

import kotlin.jvm.functions.Function0;
import kotlin.Unit;


/**
 * 服务层核心状态变迁分发任务：按 coreState 切换录音状态并调度计时任务。
 */
public final class CoreStateTask implements Function0<Object> {
    public final long handle;
    public final int coreState;
    public final SelreTraService service;

    public CoreStateTask(long handle, int coreState, SelreTraService service) {
        this.handle = handle;
        this.coreState = coreState;
        this.service = service;
    }

    @Override
    public final Object invoke() {
        long handle = this.handle;
        int coreState = this.coreState;
        SelreTraService service = this.service;
        Logger.INSTANCE.d("SelreTraService", "onCoreStateChange: handle=" + handle + " coreState=" + coreState + ", currentState=" + service.state);
        SelreTraService.RecordingState connecting = SelreTraService.RecordingState.CONNECTING;
        SelreTraService.RecordingState recording = SelreTraService.RecordingState.RECORDING;
        SelreTraService.RecordingState paused = SelreTraService.RecordingState.PAUSED;
        SelreTraService.RecordingState resuming = SelreTraService.RecordingState.RESUMING;
        switch (coreState) {
            // Core state 0 while a session is active is treated as a protocol error and resets the
            // service to idle; in IDLE or STOPPING it is ignored.
            case 0:
                if (service.state == recording || service.state == paused || service.state == resuming || service.state == connecting) {
                    Logger.INSTANCE.w("SelreTraService", "onCoreStateChange: cause=protocol_error coreState=" + coreState + " state=" + service.state);
                    service.resetToIdleAfterError("core_idle");
                }
                break;
            // State 1 opens a session from IDLE, or marks a resume from PAUSED; in any other state
            // it does nothing.
            case 1:
                if (service.state == SelreTraService.RecordingState.IDLE) {
                    service.transitionTo(connecting);
                } else if (service.state == paused) {
                    service.transitionTo(resuming);
                }
                break;
            case 3:
                // Skips the restart when the service is already RECORDING with a tick pending, so
                // a repeated 3 does not post a second TickTask; RECORDING with tickTask null still
                // gets a fresh one.
                if (service.state != recording || service.tickTask == null) {
                    if (service.state == connecting || service.state == paused || service.state == resuming || service.state == recording) {
                        service.transitionTo(recording);
                        // Seeding from recordedSeconds with a new resumedAtMs carries earlier time
                        // across pauses, for example 42 s counted before a pause plus whatever
                        // runs after this resume.
                        service.accumulatedSeconds = service.recordedSeconds;
                        service.resumedAtMs = System.currentTimeMillis();
                        TickTask task = new TickTask(service);
                        service.tickTask = task;
                        // The first tick fires 500 ms after entering RECORDING.
                        service.handler.postDelayed(task, 500L);
                    }
                }
                break;
            case 4:
                if (service.state == recording || service.state == resuming) {
                    service.transitionTo(paused);
                    TickTask t0 = service.tickTask;
                    if (t0 != null) {
                        // Cancelling the tick and nulling tickTask lets a later state 3 pass the
                        // check above and post a new one; accumulateElapsed is called only after
                        // ticking has stopped.
                        service.handler.removeCallbacks(t0);
                    }
                    service.tickTask = null;
                    service.accumulateElapsed();
                }
                break;
            // State 5 stops ticking in any state, even IDLE, and enters STOPPING unless already
            // there, so a repeated 5 does not call transitionTo twice.
            case 5:
                SelreTraService.RecordingState stopping = SelreTraService.RecordingState.STOPPING;
                TickTask t1 = service.tickTask;
                if (t1 != null) {
                    service.handler.removeCallbacks(t1);
                }
                service.tickTask = null;
                service.accumulateElapsed();
                if (service.state != stopping) {
                    service.transitionTo(stopping);
                }
                break;
            case 6:
                // State 6 completes the stop only from STOPPING; arriving in any other state it is
                // dropped.
                if (service.state == SelreTraService.RecordingState.STOPPING) {
                    service.handleStopComplete();
                }
                break;
        }
        return Unit.INSTANCE;
    }
}
