/*
 * Declares the JNI entry points and plain data holders for hotword management. Native code
 * receives add, update, delete, fetch and auto-report requests and answers through the callback
 * interfaces, building the nested result, entry and quota objects it passes back. The native
 * library is loaded when the class initializes. A load failure is only logged, so the class still
 * initializes, and later native calls then throw UnsatisfiedLinkError when they are made.
 */
package com.velriria.funaudio.cosyvoice;

import android.util.Log;

/**
 * 热词管理 JNI 封装 — 手动热词 + 自动热词。
 *
 * <p>所有请求走异步回调模式，结果通过回调通知。
 * <ul>
 *   <li>ADD / UPDATE：OperationCallback</li>
 *   <li>DELETE：DeleteCallback（返回状态码）</li>
 *   <li>GET：HotwordsCallback（返回热词列表 + 配额）</li>
 * </ul>
 */
public class HotwordManager {
    /**
     * This log tag is used only for the library load failure.
     */
    private static final String TAG = "HotwordManager";

    /**
     * 操作回调接口 — ADD/UPDATE 通用。
     */
    public interface OperationCallback {
        /**
         * Carries a status code, the inputs that were rejected, and both quota slots.
         */
        void onResult(int status, HotwordOperationResult result, HotwordQuotaSet data);
    }

    /**
     * 操作结果包装。
     */
    public static class HotwordOperationResult {
        /**
         * May be null or empty when nothing was rejected; hasInvalidItems treats both cases the
         * same way.
         */
        public InvalidHotwordEntry[] invalidItems;

        public HotwordOperationResult(InvalidHotwordEntry[] invalidItems) {
            this.invalidItems = invalidItems;
        }

        /**
         * True only for a non-null array with at least one entry, so callers need not null-check
         * invalidItems themselves.
         */
        public boolean hasInvalidItems() {
            return invalidItems != null && invalidItems.length > 0;
        }
    }

    /**
     * 单条被拦截热词。
     */
    public static class InvalidHotwordEntry {
        public int index;
        public int status;

        public InvalidHotwordEntry(int index, int status) {
            this.index = index;
            this.status = status;
        }
    }

    /**
     * 删除回调接口 — 仅返回状态码。
     */
    public interface DeleteCallback {
        /**
         * Only a status code comes back, so a caller cannot tell from this callback which of the
         * ids were removed.
         */
        void onResult(int status);
    }

    /**
     * 查询回调接口 — 返回热词列表 + 配额。
     */
    public interface HotwordsCallback {
        void onResult(int status, HotwordEntry[] data, HotwordQuotaSet quota);
    }

    /**
     * 热词配额信息。
     */
    public static class HotwordQuota {
        public int used;          // 已用数量
        public int limit;
        /**
         * maxLimitReached and rejectedByLimit are stored as given. Nothing here derives them from
         * used and limit, so the flag and the counts are not checked against each other.
         */
        public boolean maxLimitReached;
        public int rejectedByLimit;

        public HotwordQuota(int used, int limit, boolean maxLimitReached, int rejectedByLimit) {
            this.used = used;
            this.limit = limit;
            this.maxLimitReached = maxLimitReached;
            this.rejectedByLimit = rejectedByLimit;
        }
    }

    /**
     * 手动 + 自动热词双槽配额集合。
     */
    public static class HotwordQuotaSet {
        public HotwordQuota manual;
        /**
         * hasManual and hasAutomatic record whether each slot was supplied. Check them before
         * reading manual or automatic, which are stored as given and may be null.
         */
        public boolean hasManual;
        public HotwordQuota automatic;
        public boolean hasAutomatic;

        public HotwordQuotaSet(HotwordQuota manual, boolean hasManual, HotwordQuota automatic, boolean hasAutomatic) {
            this.manual = manual;
            this.hasManual = hasManual;
            this.automatic = automatic;
            this.hasAutomatic = hasAutomatic;
        }
    }

    /**
     * 单条热词实体。
     */
    public static class HotwordEntry {
        public String id;
        public String word;
        public String type; // 缺省为 "manual"

        /**
         * 命中次数。
         */
        public int hitCount;

        public HotwordEntry(String id, String word, int hitCount, String type) {
            this.id = id;
            this.word = word;
            this.hitCount = hitCount;
            // A null type becomes manual, so type is non-null right after construction. Any other
            // value, including an empty string, is kept unchanged.
            this.type = type != null ? type : "manual";
        }
    }

    static {
        // Other classes load the same library name, and a repeated loadLibrary of an already
        // loaded library from the same class loader has no further effect.
        try {
            System.loadLibrary("voiceinput-core");
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "Failed to load native library", e);
        }
    }

    // ==================== Native JNI 方法 ====================

    /**
     * 异步添加手动热词列表。
     *
     * @param hotwords 热词原文列表
     * @param cb       操作回调
     */
    public static native int addHotwordsAsync(String[] hotwords, OperationCallback cb);

    /**
     * 更新单个热词。
     *
     * @param id       热词 ID
     * @param newWord  更新后的热词原文
     * @param cb       操作回调
     */
    public static native int updateHotwordAsync(String id, String newWord, OperationCallback cb);

    /**
     * 异步删除热词。
     *
     * @param ids 热词 ID 列表
     * @param cb  删除回调
     */
    public static native int deleteHotwordsAsync(String[] ids, DeleteCallback cb);

    /**
     * 异步获取热词列表和配额。
     *
     * @param lang 语言代码
     * @param cb   查询回调
     */
    public static native int getHotwordsAsync(String lang, HotwordsCallback cb);

    // ==================== 自动热词 JNI ====================

    /**
     * 自动热词开关写入。
     */
    public static native void setAutoHotwordUserEnabled(boolean enabled);

    /**
     * 自动热词开关状态读取。
     */
    public static native boolean isAutoHotwordUserEnabled();

    /**
     * 异步上报自动热词。
     *
     * @param originalText  原文本
     * @param lang          语言
     * @param correctedText 修改后的文本
     * @param cb            结果回调
     */
    public static native int reportAutoHotwordAsync(String originalText, String lang,
                                                     String correctedText, AutoHotwordCallback cb);

    /**
     * 自动热词上报回调 — 返回手动/自动分类热词列表、拦截项与配额。
     */
    public interface AutoHotwordCallback {
        /**
         * manualList and autoList split the reported words by category, and labels carries the
         * blocked words with their codes. quota is a single HotwordQuota rather than the two-slot
         * set used by the other callbacks.
         */
        void onResult(int status, AutoHotwordEntry[] manualList,
                      AutoHotwordEntry[] autoList,
                      AutoHotwordFailedEntry[] labels,
                      HotwordQuota quota);
    }

    /**
     * 单条自动热词（仅含 id 和 word）。
     */
    public static class AutoHotwordEntry {
        public String id;
        public String word;

        public AutoHotwordEntry(String id, String word) {
            this.id = id;
            this.word = word;
        }
    }

    /**
     * 自动热词上报时被拦截的热词。
     *
     * @param word  被拦截的热词原文
     * @param status 拦截原因码
     */
    public static class AutoHotwordFailedEntry {
        /**
         * A blocked word is identified by its text, unlike AutoHotwordEntry, which also carries an
         * id.
         */
        public String word;
        public int status;

        public AutoHotwordFailedEntry(String word, int status) {
            this.word = word;
            this.status = status;
        }
    }

}
