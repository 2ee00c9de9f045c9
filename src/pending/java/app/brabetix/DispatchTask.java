/*
 * Runs one of many unrelated jobs chosen by an integer kind, with payload holding the object that
 * job works on, so a single Runnable type can be posted to handlers, views and executors. Several
 * kinds post this same instance again after a delay or on the next frame: 22, 21, 20, 18, 17, 16
 * and 24. Kind 19 instead posts the tracker's pollRunnable. These loops stop only when their own
 * check fails or the runnable is no longer posted. The other kinds do their work once: network and
 * IP-stack detection, flow statistics, stat flushing, a toast, state resets, an observer refresh
 * and sending a connection update packet. Any kind without a case falls to default and hands the
 * payload to TaskExecutor as a RequestTask.
 */
package app.brabetix;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Network;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import androidx.activity.ComponentActivity;

import anet.channel.flow.DayFlowStat;
import anet.channel.flow.FlowAttribute;
import anet.channel.flow.SingleFlowStat;
import anet.channel.statist.HandoverSignalStatistic;
import anet.channel.statist.NetTypeStat;
import anet.channel.statist.RequestStatistic;
import anet.channel.statist.StatObject;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.taobao.login4android.login.LoginController;
import com.velriria.funaudio.cosyvoice.InputController;
import com.velriria.funaudio.cosyvoice.FunAudioInputMethodService;
import com.velriria.funaudio.cosyvoice.KeyPressTask;
import com.velriria.funaudio.cosyvoice.ModificationTracker;
import com.velriria.funaudio.cosyvoice.CandidateExpandPanel;
import com.velriria.funaudio.cosyvoice.selretra.SelreTraAudioPlayer;
import com.velriria.funaudio.cosyvoice.selretra.SelreTraPlayer;
import com.velriria.funaudio.cosyvoice.tools.Logger;
import com.velriria.funaudio.cosyvoice.ui.widgets.VoiceInputPanelView;
import com.velriria.funaudio.cosyvoice.ui.widgets.VoiceInputPanel;
import com.velriria.funaudio.cosyvoice.ui.widgets.KeyboardContainerView;
import com.velriria.funaudio.cosyvoice.ui.widgets.DeleteGestureTracker;
import com.velriria.funaudio.cosyvoice.ui.keyboard.DeleteKeySwipeHandler;
import com.uc.webview.export.internal.setup.UCSetupException;

import app.action.PendingAction;
import app.alarm.AlarmEvent;
import app.connection.Connection;
import app.dialog.DialogHolder;
import app.drag.DragHelper;
import app.event.EventDispatcher;
import app.event.EventObserver;
import app.event.RefreshObserver;
import app.flow.FlowStatCollector;
import app.flow.FlowStatStore;
import app.flowcontrol.RequestWindow;
import app.flowcontrol.ResetTask;
import app.input.EditorObserver;
import app.input.TextEditor;
import app.listener.PanelListener;
import app.logging.AppLogger;
import app.monitor.StatMonitor;
import app.monitor.StatMonitors;
import app.netutil.Inet64Util;
import app.netutil.IpStackDetectTask;
import app.netutil.NetLogger;
import app.network.HandoverSignalMonitor;
import app.network.NetworkEnv;
import app.network.NetworkStatusMonitor;
import app.packet.Packet;
import app.selretra.view.PlaybackControlView;
import app.request.RequestTask;
import app.runner.TaskRunner;
import app.scroll.AutoScroller;
import app.scroll.ScrollRamp;
import app.setup.SetupMarker;
import app.task.TaskExecutor;
import app.update.UpdateContext;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public final class DispatchTask implements Runnable {
    /**
     * Selects the branch; values outside 0 to 28 reach the default branch.
     */
    public final int taskType;
    /**
     * Its runtime type must match the cast in the chosen branch, or run throws ClassCastException.
     */
    public final Object payload;

    public DispatchTask(int type, Object payload) {
        this.taskType = type;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.taskType) {
            default:
                // The default branch assumes a RequestTask payload and schedules it with 0 as the
                // first argument.
                TaskExecutor.schedule(0, (RequestTask) this.payload);
                break;
            case 22:
                DeleteGestureTracker deleteGestureTracker = (DeleteGestureTracker) this.payload;
                // The gesture tracker reaches the input service through owner.inputService, which
                // must be a FunAudioInputMethodService for this cast.
                FunAudioInputMethodService inputMethodService = (FunAudioInputMethodService) deleteGestureTracker.owner.inputService;
                inputMethodService.performKeyFeedback("delete");
                inputMethodService.trackAction("perform_delete");
                TextEditor textEditor = inputMethodService.textEditor;
                // getClass() here only forces a null check: a null editor throws before any key
                // press is queued.
                textEditor.getClass();
                // Each tick queues one KeyPressTask built with 1, after feedback and tracking, so
                // holding the gesture deletes about every 50 ms.
                textEditor.enqueue(new KeyPressTask(textEditor, 1));
                // This branch itself never stops the repeat; it runs for as long as this instance
                // stays posted on the tracker's handler.
                deleteGestureTracker.handler.postDelayed((Runnable)this, 50L);
                break;
            case 21:
                DeleteKeySwipeHandler deleteKeySwipeHandler = (DeleteKeySwipeHandler)this.payload;
                if ((Boolean)deleteKeySwipeHandler.repeatCondition.get()) {
                    // Unlike kind 22, this loop only reposts and stops as soon as repeatCondition
                    // yields false.
                    Handler handler = deleteKeySwipeHandler.handler;
                    Runnable runnable = this;
                    handler.postDelayed(runnable, 50L);
                    break;
                } else {
                    break;
                }
                case 20:
                    SelreTraAudioPlayer selreTraAudioPlayer = (SelreTraAudioPlayer) this.payload;
                    MediaPlayer mediaPlayer = selreTraAudioPlayer.mediaPlayer;
                    // Progress is reported only while a player exists and the state is PLAYING;
                    // any other state ends the loop because nothing is posted again.
                    if (mediaPlayer != null && selreTraAudioPlayer.state == SelreTraPlayer.State.PLAYING) {
                        PlaybackControlView playbackControlView = selreTraAudioPlayer.progressListener;
                        if (playbackControlView != null) {
                            playbackControlView.onProgress(mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration());
                        }
                        // Posting this same instance again gives roughly four progress updates per
                        // second.
                        selreTraAudioPlayer.handler.postDelayed((Runnable)this, 250L);
                        break;
                    }
                    break;
                case 19:
                    ModificationTracker tracker = (ModificationTracker) this.payload;
                    // A tick that finds polling already cleared ends without posting, which is how
                    // a stop elsewhere takes effect.
                    if (!tracker.polling) break;
                    if (tracker.awaitingEdit && !tracker.editObserved || tracker.committedText == null) {
                        tracker.stopPolling();
                        break;
                    }
                    // The ten-minute cap is measured on the wall clock from pollStartTime, so
                    // changing the device clock can shorten or lengthen it.
                    if (System.currentTimeMillis() - tracker.pollStartTime > 600_000L) {
                        Logger.INSTANCE.d("FunAudioIME", "EditDetectDiag: polling stopped, max duration reached");
                        tracker.stopPolling();
                        break;
                    }
                    String ic = tracker.readFieldText();
                    // null means the field text could not be read; it is retried up to five times
                    // 500 ms apart, and the sixth consecutive null stops polling.
                    if (ic == null) {
                        if (++tracker.icRetryCount >= 6) {
                            Logger.INSTANCE.d("FunAudioIME", "EditDetectDiag: polling stopped, IC unavailable after " + tracker.icRetryCount + " retries");
                            tracker.stopPolling();
                        } else {
                            Logger.INSTANCE.d("FunAudioIME", "EditDetectDiag: polling IC unavailable, retry " + tracker.icRetryCount + "/6");
                            tracker.pollHandler.postDelayed(tracker.pollRunnable, 500L);
                        }
                        break;
                    }
                    // A successful read resets the retry streak, so only back-to-back failures
                    // count toward the limit of six.
                    tracker.icRetryCount = 0;
                    if (ic.isEmpty()) {
                        // The field counts as cleared only on the second empty read in a row and
                        // only if some non-empty text was seen before; otherwise polling
                        // continues.
                        if (++tracker.emptyCount >= 2 && tracker.lastText != null && !tracker.lastText.isEmpty()) {
                            boolean hasUserEdit = tracker.isUserInitiated();
                            Logger.INSTANCE.i("FunAudioIME", "EditDetectDiag: polling detected clear" + (hasUserEdit ? " (user-initiated, P0U)" : " (P0P)"));
                            tracker.stopPolling();
                            // matches is true only when the clear was user-initiated and the last
                            // seen text equals committedText exactly.
                            boolean matches = hasUserEdit && tracker.lastText.equals(tracker.committedText);
                            tracker.reportCleared(tracker.lastText, hasUserEdit ? "P0U" : "P0P", matches);
                        } else {
                            tracker.pollHandler.postDelayed(tracker.pollRunnable, 500L);
                        }
                        break;
                    }
                    // Any non-empty read restarts the empty streak, so a brief empty moment
                    // between two texts is not reported as a clear.
                    tracker.emptyCount = 0;
                    if (!ic.equals(tracker.lastText)) {
                        tracker.lastText = ic;
                    }
                    // Every branch that keeps polling posts pollRunnable, not this instance, 500
                    // ms later.
                    tracker.pollHandler.postDelayed(tracker.pollRunnable, 500L);
                    break;
                case 18:
                    InputController controller = (InputController) this.payload;
                    // Backlogs above four drain two tasks per turn, otherwise one; for example
                    // with 5 queued, two run and three remain, and on the next turn only one runs.
                    int maxExec = controller.pendingTasks.size() > 4 ? 2 : 1;
                    for (int count = 0; count < maxExec; ++count) {
                        Runnable task = (Runnable) controller.pendingTasks.poll();
                        if (task == null) {
                            break;
                        }
                        task.run();
                    }
                    // draining is cleared only after the queue is seen empty; otherwise the drain
                    // posts again with no delay, so other queued main-thread messages run between
                    // batches.
                    if (controller.pendingTasks.isEmpty()) {
                        controller.draining = false;
                        break;
                    }
                    controller.handler.post(this);
                    break;

            case 17: {
                FunAudioInputMethodService service = (FunAudioInputMethodService) this.payload;
                // deferredVerifyAt is an uptimeMillis deadline: with a deadline of 1200 and a
                // current time of 1000, the task is posted again 200 ms later, and at or past the
                // deadline it proceeds.
                long delay = service.deferredVerifyAt - SystemClock.uptimeMillis();
                if (delay > 0) {
                    service.mainHandler.postDelayed((Runnable)this, delay);
                } else {
                    // The pending flag is cleared once the deadline passes, even when the panel is
                    // missing or in another state and nothing resumes.
                    service.deferredVerifyPending = false;
                    VoiceInputPanelView voicePanelView = service.voiceInputPanel;
                    if (voicePanelView != null) {
                        VoiceInputPanel.PanelState state = voicePanelView.getCurrentPanelState();
                        // Verification resumes only from the COMPLETED or UNDO panel states.
                        if (state == VoiceInputPanel.PanelState.COMPLETED || state == VoiceInputPanel.PanelState.UNDO) {
                            Logger.INSTANCE.d("FunAudioIME", "deferred verify resumed after self-operation panelState=" + state);
                            service.resumeDeferredVerify();
                        }
                    }
                }
                break;
            }

            case 16: {
                CandidateExpandPanel candidateExpandPanel = (CandidateExpandPanel) this.payload;
                PanelListener listener = candidateExpandPanel.listener;
                if (listener != null) {
                    // The listener's owner must be a KeyboardContainerView; the repeat is
                    // forwarded only when it has a voice layer listener.
                    KeyboardContainerView keyboardContainerView = ((KeyboardContainerView) listener.owner);
                    PanelListener onVoiceLayerListener = keyboardContainerView.voiceLayerListener;
                    if (onVoiceLayerListener != null) {
                        onVoiceLayerListener.onRepeat();
                    }
                }
                // The 50 ms repost happens even when no listener is set, so the loop continues
                // until this instance is removed from the handler.
                candidateExpandPanel.handler.postDelayed(this, 50L);
                break;
            }

            case 15: {
                androidx.viewpager2.adapter.d_2 fragmentManager = (androidx.viewpager2.adapter.d_2) this.payload;
                fragmentManager.k = false;
                fragmentManager.t();
                break;
            }

            case 14: {
                ComponentActivity activity = (ComponentActivity) this.payload;
                // known harmless failures during back handling are ignored
                try {
                    ComponentActivity.access$001(activity);
                } catch (IllegalStateException ise) {
                    // Only this exact message is ignored; any other IllegalStateException
                    // propagates.
                    if (!TextUtils.equals(ise.getMessage(), "Can not perform this action after onSaveInstanceState")) {
                        throw ise;
                    }
                } catch (NullPointerException npe) {
                    // Likewise only this exact NullPointerException message is ignored; any other
                    // is rethrown.
                    if (!TextUtils.equals(npe.getMessage(), "Attempt to invoke virtual method 'android.os.Handler android.app.FragmentHostCallback.getHandler()' on a null object reference")) {
                        throw npe;
                    }
                }
                break;
            }

            case 13: {
                android.taobao.windvane.jsbridge.g_2 wVJsBridge = (android.taobao.windvane.jsbridge.g_2) this.payload;
                android.taobao.windvane.jsbridge.e_2 ParamsCall = (android.taobao.windvane.jsbridge.e_2) wVJsBridge.b;
                ((android.taobao.windvane.jsbridge.h_2) wVJsBridge.c).getClass();
                android.taobao.windvane.jsbridge.h_2.a(ParamsCall);
                break;
            }

            case 12: {
                android.taobao.windvane.jsbridge.h_2 windVaneJSBridge = android.taobao.windvane.jsbridge.h_2.c();
                android.taobao.windvane.jsbridge.e_2 paramsCallRunnable = (android.taobao.windvane.jsbridge.e_2) this.payload;
                windVaneJSBridge.getClass();
                android.taobao.windvane.jsbridge.h_2.a(paramsCallRunnable);
                break;
            }

            case 11: {
                try {
                    // The outer payload holds the network id recorded when detection was
                    // scheduled, and its target holds the NetTypeStat to update.
                    String currentNetworkId = Inet64Util.getNetworkId(NetworkStatusMonitor.currentStatus);
                    NetLogger.log("awcn.Inet64Util", "startIpStackDetect run", null, "finalNetworkId", (String) ((MultiTaskRunnable) this.payload).payload, "tmpNetworkId", currentNetworkId);
                    // If the network changed since scheduling, the result would belong to another
                    // network, so detection is abandoned.
                    if (!((String) ((MultiTaskRunnable) this.payload).payload).equals(currentNetworkId)) {
                        break;
                    }
                    NetLogger.log("awcn.Inet64Util", "startIpStackDetect double check", null);
                    int actualIpStack = Inet64Util.detectIpStack();
                    // The cache and the stat are written only when the detected value differs from
                    // the one the stat already holds.
                    if (((NetTypeStat) ((MultiTaskRunnable) this.payload).target).a != actualIpStack) {
                        Inet64Util.ipStackTypes.put((String) ((MultiTaskRunnable) this.payload).payload, actualIpStack);
                        ((NetTypeStat) ((MultiTaskRunnable) this.payload).target).a = actualIpStack;
                    }
                    // A local address is looked up and cached under the same network id only for
                    // detected values 2 and 3.
                    if (actualIpStack == 2 || actualIpStack == 3) {
                        DialogHolder holder = Inet64Util.getLocalAddress();
                        if (holder != null) {
                            Inet64Util.localAddresses.put((String) ((MultiTaskRunnable) this.payload).payload, holder);
                            holder.toString();
                        }
                    }
                    // The stat is committed only when reporting is enabled; all exceptions in this
                    // branch are swallowed.
                    if (!BubbleFanMenuView.isReportEnabled()) {
                        break;
                    }
                    long timestamp = System.currentTimeMillis();
                    StatMonitors.monitor.commit((NetTypeStat) ((MultiTaskRunnable) this.payload).target);
                } catch (Exception e) {}
                break;
            }

            case 10: {
                try {
                    // Unlike kind 11, this forced run skips the network id comparison and caches
                    // the result under whatever network is current.
                    String currentNetWorkId = Inet64Util.getNetworkId(NetworkStatusMonitor.currentStatus);
                    NetLogger.log("awcn.Inet64Util", "startIpStackDetect double check, forceStartIpStackDetect", null, "tmpNetworkId", currentNetWorkId, "status", ((IpStackDetectTask) this.payload).status);
                    int v6Type = Inet64Util.detectIpStack();
                    Inet64Util.ipStackTypes.put((String) currentNetWorkId, v6Type);
                } catch (Exception e) {}
                break;
            }

            case 9: {
                Context context = NetworkStatusMonitor.context;
                Intent intent = (Intent) this.payload;
                // The whole refresh runs under the NetworkStatusMonitor class lock, so readers of
                // the shared status synchronized on that class never see a half-rebuilt state.
                synchronized (NetworkStatusMonitor.class) {
                    try {
                        // content keeps the status from before this refresh, for comparison with
                        // the value rebuilt from the current networks.
                        int content = NetworkStatusMonitor.status;
                        boolean wasProxy = NetworkEnv.isProxyActive();
                        long timestamp = System.currentTimeMillis();
                        boolean networkChanged = false;

                        if ("android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction())) {
                            NetworkStatusMonitor.resetTransports();
                            for (Network network : NetworkStatusMonitor.connectivityManager.getAllNetworks()) {
                                NetworkStatusMonitor.updateCapabilities(NetworkStatusMonitor.connectivityManager.getNetworkCapabilities(network), content);
                            }
                            // A change is flagged when the status moved, except from -1 to 0: -1
                            // to 0 is not flagged, -1 to 1 is, and 2 to 2 is not.
                            if ((content != -1 || NetworkStatusMonitor.status != 0) && content != NetworkStatusMonitor.status) {
                                networkChanged = true;
                            }
                        }
                        if ("android.intent.action.PROXY_CHANGE".equals(intent.getAction())) {
                            NetworkStatusMonitor.proxy = NetworkStatusMonitor.readProxy();
                            // For a proxy change, networkChanged reflects only whether the proxy
                            // became active or inactive, not the connectivity status.
                            networkChanged = wasProxy != NetworkEnv.isProxyActive();
                        }

                        // The listener runs even when nothing changed, with the flag and the old
                        // status and proxy state for comparison.
                        NetworkStatusMonitor.onNetworkChanged(networkChanged, timestamp, content, wasProxy);
                    } catch (Throwable t) {
                        // Any Throwable is only logged, so a failure here never reaches the
                        // broadcast's caller.
                        NetLogger.log("awcn.NetworkStatusMonitor", "[VPN] onReceive error=" + t.toString(), null);
                    }
                }
                break;
            }

            case 8: {
                HandoverSignalStatistic handoverSignalStatistic = new HandoverSignalStatistic("handover_signal_state");
                handoverSignalStatistic.d = 1;
                handoverSignalStatistic.a = Build.BRAND;
                // The flag is true only for ServiceState.STATE_IN_SERVICE, whose value is 0.
                boolean serviceState = ((ServiceState) this.payload).getState() == 0;
                handoverSignalStatistic.e = serviceState ? 1 : 0;
                TelephonyManager telephonyManager = HandoverSignalMonitor.telephonyManager;
                NetLogger.log("awcn.HandoverSignalMonitor", "onServiceStateChanged", null, "serviceState", serviceState);
                // A TaskRunner of kind 13 is run on the executor before the statistic is
                // committed.
                TaskExecutor.execute(new TaskRunner(13));
                StatMonitors.monitor.commit(handoverSignalStatistic);
                break;
            }

            case 7: {
                LoginController loginController = (LoginController) this.payload;
                loginController.addLoginPlugin();
                break;
            }

            case 6: {
                com.uc.webview.export.w_2 webview = (com.uc.webview.export.w_2) this.payload;
                File setupCompletedFile = SetupMarker.getMarkerFile(webview);
                try {
                    // createNewFile leaves an existing marker untouched and returns false; an
                    // IOException is only printed.
                    setupCompletedFile.createNewFile();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
                break;
            }

            case 5: {
                RequestStatistic requestStatistic = (RequestStatistic) this.payload;
                try {
                    // compareAndSet lets only the first caller start the load, however many
                    // requests arrive at once.
                    if (FlowStatStore.loaded.compareAndSet(false, true)) {
                        FlowStatStore.load();
                    }
                    // restore the persisted flow statistics on first use
                    if (FlowStatStore.flowAttributes == null) {
                        File file = anet.channel.encode.b_2.c(null, "awcn_flow_dir/", "flow_stat", "[flow]");
                        Object restored;
                        synchronized (anet.channel.encode.b_2.class) {
                            restored = anet.channel.encode.b_2.f(null, null, file, "[flow]");
                        }
                        FlowStatStore.flowAttributes = (HashMap) restored;
                        if (FlowStatStore.flowAttributes == null) {
                            FlowStatStore.flowAttributes = new HashMap();
                        }
                    }
                    // Each collector part below is restored from the entry stored under statKey
                    // and only while that part is still null, so values already collected are
                    // never overwritten.
                    FlowAttribute flowAttr = (FlowAttribute) FlowStatStore.flowAttributes.get(FlowStatStore.statKey);
                    if (FlowStatCollector.singleFlowStats == null && flowAttr != null) {
                        HashMap singleStats = flowAttr.b;
                        if (singleStats != null) {
                            for (Map.Entry entry : (Set<Map.Entry>) singleStats.entrySet()) {
                                FlowStatCollector.restoreSingleFlow((SingleFlowStat) entry.getValue());
                            }
                        }
                    }
                    if (FlowStatCollector.dayFlowStat == null && flowAttr != null) {
                        HashMap dayStats = flowAttr.a;
                        if (dayStats != null) {
                            DayFlowStat dayFlowStat = (DayFlowStat) dayStats.get(FlowStatStore.statKey);
                            if (dayFlowStat != null) {
                                FlowStatCollector.restoreDayFlow(dayFlowStat);
                            }
                        }
                    }
                    if (FlowStatCollector.flowAmount == null && flowAttr != null) {
                        HashMap amounts = flowAttr.c;
                        if (amounts != null) {
                            double d = (Double) amounts.get(FlowStatStore.statKey);
                            // A stored amount of 0.0 and a stored timestamp of -1 count as no
                            // saved value and are not restored.
                            if (d != 0.0) {
                                FlowStatCollector.restoreFlowAmount(d);
                            }
                        }
                    }
                    if (FlowStatCollector.flowTimestamp == null && flowAttr != null) {
                        HashMap timestamps = flowAttr.d;
                        if (timestamps != null) {
                            long l = (Long) timestamps.get(FlowStatStore.statKey);
                            if (l != -1) {
                                FlowStatCollector.restoreTimestamp(l);
                            }
                        }
                    }
                    // After any restore, the request's traffic is added and then checked, in that
                    // order, so the check sees the updated totals.
                    FlowStatCollector.updateFlow(requestStatistic);
                    FlowStatCollector.checkFlow(requestStatistic);
                } catch (Exception e) {
                    // Any failure is logged with the error text appended, and the request is not
                    // counted.
                    NetLogger.log("awcn.FlowStatHelper", TextHelper.appendError(e, new StringBuilder("[flow] dueToTrafficData fail, e=")), null);
                }
                break;
            }

            case 4: {
                PendingAction covertTask = (PendingAction) this.payload;
                covertTask.execute();
                break;
            }

            case 3:
                // The payload exception is rethrown on whatever thread runs this task, so posting
                // this kind raises it there.
                throw ((UCSetupException) this.payload);

            case 2: {
                ResetTask task = (ResetTask) this.payload;
                ((RequestWindow) task.target).requests.clear();
                RequestWindow requestWindow = (RequestWindow) task.target;
                requestWindow.windowStart = 0L;
                requestWindow.count = 0;
                break;
            }

            case 1: {
                // initialized is set before the queued items are flushed.
                StatMonitor.initialized = true;
                // Iterating a CopyOnWriteArrayList walks a snapshot, so stats queued during the
                // flush are not visited in this pass.
                for (StatObject stat : (CopyOnWriteArrayList<StatObject>) StatMonitor.pendingStats) {
                    ((StatMonitor) this.payload).commitStat(stat);
                }
                for (AlarmEvent alarm : (CopyOnWriteArrayList<AlarmEvent>) StatMonitor.pendingAlarms) {
                    ((StatMonitor) this.payload).commitAlarm(alarm);
                }
                for (Object counter : StatMonitor.pendingCounters) {
                    // entries here are never expected; any non-null one is rejected
                    if (counter != null) {
                        throw new ClassCastException();
                    }
                    ((StatMonitor) this.payload).getClass();
                }
                break;
            }

            case 0: {
                String str = KeyboardStateCallback.networkToastText;
                // An empty or null configured text falls back to the built-in message.
                if (TextUtils.isEmpty(str)) {
                    str = "使用移动数据改善浏览体验，可在设置-通用里关闭";
                }
                // Duration 0 is Toast.LENGTH_SHORT.
                Toast.makeText(BubbleFanMenuView.appContext, str, 0).show();
                ((SharedPreferences) this.payload).edit().putLong("network_toast_tire_time", System.currentTimeMillis()).apply();
                // The show time is saved under network_toast_tire_time in the given preferences.
                break;
            }

            case 23: {
                AppLogger.log("TrackerFrameLayout", "=====traceTask=====");
                com.ut.mini.exposure.b_2 exposureTracker = (com.ut.mini.exposure.b_2) this.payload;
                exposureTracker.e(0, true);
                break;
            }

            case 24: {
                AutoScroller autoScroller = (AutoScroller) this.payload;
                // A scroller that is no longer running ends the frame loop without posting again.
                if (!autoScroller.running) {
                    break;
                }
                boolean needsReset = autoScroller.needsReset;
                ScrollRamp ramp = autoScroller.scroller;
                if (needsReset) {
                    autoScroller.needsReset = false;
                    // A reset restarts the ramp at the current animation time with no stop pending
                    // (stopTime -1) and stopValue 0.5.
                    long l2 = ramp.deltaTime = AnimationUtils.currentAnimationTimeMillis();
                    ramp.stopTime = -1L;
                    ramp.startTime = l2;
                    ramp.stopValue = 0.5f;
                }
                // The loop ends once the ramp-down after stopTime has fully elapsed, or when
                // shouldAnimate returns false.
                if (ramp.stopTime > 0L && AnimationUtils.currentAnimationTimeMillis() > ramp.stopTime + ramp.rampDownDuration || !autoScroller.shouldAnimate()) {
                    autoScroller.running = false;
                    break;
                }
                boolean needsCancel = autoScroller.needsCancel;
                View view = autoScroller.target;
                if (needsCancel) {
                    autoScroller.needsCancel = false;
                    long l3 = SystemClock.uptimeMillis();
                    // Action 3 is MotionEvent.ACTION_CANCEL; it is sent once so the target drops
                    // its own touch handling while auto-scrolling.
                    MotionEvent cancelEvent = MotionEvent.obtain(l3, l3, 3, 0.0f, 0.0f, 0);
                    view.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }
                // deltaTime 0 means the ramp was never started, so no elapsed time can be
                // measured.
                if (ramp.deltaTime == 0L) {
                    throw new RuntimeException("Cannot compute scroll delta before calling start()");
                }
                long l = AnimationUtils.currentAnimationTimeMillis();
                float a2 = ramp.getValueAt(l);
                // 4a(1-a) peaks at 1 when a is 0.5; with a = 0.5, 16 ms elapsed and velocity 0.1,
                // delta is 1.6, which the int cast below truncates to 1.
                float delta = (-4.0f * a2 * a2 + a2 * 4.0f) * ((float) (l - ramp.deltaTime)) * ramp.velocity;
                // Storing the current time makes the next frame measure only its own elapsed time.
                ramp.deltaTime = l;
                autoScroller.listView.scrollListBy((int) delta);
                // Posting on the next animation frame keeps scrolling once per frame until one of
                // the stop checks above ends it.
                view.postOnAnimation(this);
                break;
            }
            case 25: {
                com.alibaba.fastjson2.reader.b_2 settlingTracker = (com.alibaba.fastjson2.reader.b_2) this.payload;
                settlingTracker.c = false;
                BottomSheetBehavior behavior = (BottomSheetBehavior) settlingTracker.e;
                DragHelper viewDragHelper = behavior.viewDragHelper;
                // With no drag helper, or once settling has finished, the sheet leaves state 2,
                // BottomSheetBehavior.STATE_SETTLING, through setStateInternal; while settling
                // continues, the tracker is called again instead.
                if (viewDragHelper == null || !viewDragHelper.continueSettling()) {
                    if (behavior.state == 2) {
                        behavior.setStateInternal(settlingTracker.b);
                    }
                } else {
                    settlingTracker.a(settlingTracker.b);
                }
                break;
            }
            case 26: {
                EventDispatcher dispatcher = (EventDispatcher) this.payload;
                // Observers are walked by index under dispatcher.lock, so the list cannot change
                // while refresh calls are made.
                synchronized (dispatcher.lock) {
                    int index = 0;
                    for (; index < dispatcher.observers.size(); ++index) {
                        EventObserver observer = (EventObserver) dispatcher.observers.get(index);
                        // Only RefreshObserver entries are refreshed, each also treated as an
                        // EditorObserver; other observers are skipped.
                        if (observer instanceof RefreshObserver) {
                            ((EditorObserver) ((RefreshObserver) observer)).refresh();
                        }
                    }
                }
                break;
            }
            case 27: {
                DragHelper dragHelper = (DragHelper) this.payload;
                dragHelper.setDragState(0);
                break;
            }

            case 28: {
                UpdateContext updateContextParameter = new UpdateContext();
                updateContextParameter.connectionTag = ((Connection)this.payload).connectionTag;
                // The send and receive sequence numbers are read at this moment, so the packet
                // carries a snapshot of both counters.
                updateContextParameter.sendSeq = ((Connection)this.payload).sendSeq.get();
                updateContextParameter.recvSeq = ((Connection)this.payload).recvSeq.get();
                Packet updatePathParameter = new Packet();
                updatePathParameter.channelId = ((Connection)this.payload).channel.id;
                // The update packet has type -9 and an empty body; the context with tag and
                // sequences travels alongside it.
                updatePathParameter.type = -9;
                updatePathParameter.sessionId = ((Connection)this.payload).sessionId;
                updatePathParameter.body = new byte[0];
                updatePathParameter.context = updateContextParameter;
                Packet updateParameter = updatePathParameter.build();
                ((Connection)this.payload).writer.write(updateParameter);
                break;
            }
        }
    }

    /**
     * Fixes the kind to 12 for a queued call; name is not stored.
     */
    public DispatchTask(android.taobao.windvane.jsbridge.e_2 call, String name) {
        this.taskType = 12;
        this.payload = call;
    }
}
