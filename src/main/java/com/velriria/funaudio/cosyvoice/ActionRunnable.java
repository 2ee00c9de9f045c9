/*
 * A Runnable that, by action code, either has the service's result switch controller refresh its
 * options or has the service update its result switch entry.
 */
package com.velriria.funaudio.cosyvoice;

// 按 action 在服务上执行预测刷新或结果切换入口更新。
public final class ActionRunnable implements Runnable {
    public final int action;
    public final ServiceHolder bridge;

    public ActionRunnable(ServiceHolder bridge, int action) {
        this.action = action;
        this.bridge = bridge;
    }

    @Override
    public void run() {
        switch (action) {
            case 0:
                ResultSwitchController predictionState = bridge.service.resultSwitchController;
                // A null controller turns action 0 into a no-op.
                if (predictionState != null) {
                    predictionState.refreshOptions();
                }
                break;
            // Every action other than 0 lands here, so an unknown code also updates the entry.
            default:
                bridge.service.updateResultSwitchEntry();
                break;
        }
    }
}
