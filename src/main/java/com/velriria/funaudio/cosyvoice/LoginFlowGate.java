package com.velriria.funaudio.cosyvoice;

public final class LoginFlowGate {
    /** 登录流程阶段枚举，描述登录生命周期的各个阶段。 */
    public enum Phase {
        /**
         * isInProgress depends on this order via ordinal(); insert new values only at the end or
         * update it.
         */
        IDLE,
        WAITING_SDK,
        STARTING,
        SHOWING,
        RECREATING,
        INTERRUPTED,
        COMPLETED,
        CANCELLED,
        FAILED;
    }
}
