package com.velriria.funaudio.cosyvoice.ui.widgets;

import com.velriria.funaudio.cosyvoice.tools.Logger;

/**
 * Lifecycle runnable for the bubble fan menu: handoff guard (kind 0), tap timeout (1),
 * auto timeout (2) and exit animation guard (other kinds).
 */
public final class BubbleFanMenuTask implements Runnable {
    public final int kind;
    public final BubbleFanMenu fanMenu;

    public BubbleFanMenuTask(BubbleFanMenu fanMenu, int kind) {
        this.kind = kind; this.fanMenu = fanMenu;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                // Handoff still pending: detach and hand the session over.
                BubbleFanMenu bw = fanMenu;
                // Acts only if the handoff is still pending after the guard delay; if it has
                // finished, the guard does nothing.
                if (bw.handoffWindowShown) {
                    Logger.INSTANCE.w("BubbleFanMenu",
                            "fanMenu: handoff guard detach cause=stalled_ms=10000");
                    bw.detachHandoffWindow("handoff_guard");
                    Runnable s = bw.tapSession;
                    if (s != null) {
                        // The tap session runs after the handoff is cancelled, so it takes over
                        // from a clean state.
                        s.run();
                    }
                }
                return;
            }
            case 1: fanMenu.dismiss("tap_timeout", false, false); return;
            // The second argument is true for the auto timeout and false for the tap timeout.
            case 2: fanMenu.dismiss("auto_timeout", true, false); return;
            default: {
                // 退出动画兜底：强制取消动画并清理
                BubbleFanMenu dw = fanMenu;
                // The animation is cancelled before detaching, so its end callback cannot fire on
                // a detached view.
                dw.bubbleView.animate().cancel();
                dw.detachView("exit_anim_guard");
                dw.resetVisuals();
                return;
            }
        }
    }
}
