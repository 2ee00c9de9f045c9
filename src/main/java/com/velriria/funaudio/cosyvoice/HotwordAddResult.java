/*
 * Immutable pair of an add operation's result and its quota set, so both travel as one success
 * value; the quota set may be null.
 */
package com.velriria.funaudio.cosyvoice;

/**
 * 添加热词结果封装
 */
public final class HotwordAddResult {
    public final HotwordManager.HotwordOperationResult operationResult;
    public final HotwordManager.HotwordQuotaSet quotaSet;

    public HotwordAddResult(HotwordManager.HotwordOperationResult operationResult,
                     HotwordManager.HotwordQuotaSet quotaSet) {
        this.operationResult = operationResult;
        this.quotaSet = quotaSet;
    }
}
