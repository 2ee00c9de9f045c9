package com.velriria.funaudio.cosyvoice;

/**
 * Static JNI entry points into the native history store; loading the library here fails class
 * initialisation if it is missing.
 */
public class HistoryManager {

    static {
        System.loadLibrary("voiceinput-core");
    }

    /**
     * 分页查询历史记录
     * @param limit 每页条数
     * @param offset 偏移量
     * @return 记录列表
     */
    public static native Record[] query(int limit, int offset);

    /**
     * 搜索历史
     * @param keyword 关键词
     * @return 匹配的记录列表
     */
    public static native Record[] search(String keyword);

    /**
     * 更新记录
     * @param id 记录ID
     * @param status 状态
     * @param ratings 评级
     * @return 是否成功
     */
    public static native boolean updateRecord(long id, int status, int ratings);

    /**
     * 删除记录
     * @param id 记录ID
     * @return 是否成功
     */
    public static native boolean deleteById(long id);

    /**
     * 按日期范围删除
     * @param startTs 开始时间戳
     * @param endTs 结束时间戳
     * @return 删除的记录数
     */
    public static native int deleteByDateRange(long startTs, long endTs);

    /**
     * 更新会话关联
     * @param oldId 旧 session ID
     * @param newId 新 session ID
     * @return 是否成功
     */
    public static native boolean updateBySessionId(String oldId, String newId);

    /**
     * 设置轮次合并开关。
     * @param enabled 是否启用
     */
    public static native void setHistoryRoundMergeUserEnabled(boolean enabled);

    /**
     * 轮次合并开关是否启用。
     * @return 是否启用
     */
    public static native boolean isHistoryRoundMergeUserEnabled();

    /**
     * 统计数据：总时长（毫秒）
     * @return 总时长
     */
    public static native long getTotalDurationMs();

    /**
     * 统计数据：总字数
     * @return 总字数
     */
    public static native long getTotalCharCount();

    /**
     * 统计数据：按日期分组
     * @param startTs 开始时间戳
     * @param endTs 结束时间戳
     * @return 按日期分组的统计数据
     */
    public static native DailyStat[] getDailyStats(long startTs, long endTs);

    /**
     * 保存识别结果
     * @param sid 会话ID
     * @param result 识别结果文本
     * @return 是否成功
     */
    public static native boolean recordResult(String sid, String result);

    /**
     * 保存识别结果（扩展版）
     * @param sid 会话ID
     * @param scene 场景
     * @param fromLang 源语言
     * @param originalText 原文
     * @param outputLang 输出语言
     * @param asrCostMs ASR耗时
     * @param llmCostMs LLM耗时
     * @param result 识别结果文本
     * @return 是否成功
     */
    public static native boolean recordResultExt(String sid, String scene,
            int fromLang, String originalText,
            String outputLang, int asrCostMs,
            int llmCostMs, String result);

    /**
     * 点赞/不准
     * @param sid 会话ID
     * @param type 类型
     * @return 结果码
     */
    public static native int like(String sid, int type);

    /**
     * 反馈
     * @param sid 会话ID
     * @param problemType 问题类型
     * @param feedbackText 反馈文字
     * @return 结果码
     */
    public static native int feedback(String sid, String problemType, String feedbackText);

    /**
     * 更新结果文本
     * @param sourceId 源文本ID
     * @param newText 新文本
     * @param taskType 任务类型
     * @return 是否成功
     */
    public static native boolean updateTextAndStatus(long sourceId, String newText, int taskType);

    /**
     * 轮次合并：将多条历史记录合并为一条文本。
     * @param sessionIds 待合并 session ID 清单
     * @param mergedText 合并后文本
     * @return 结果码
     */
    public static native int mergeRound(String[] sessionIds, String mergedText);

    /**
     * Row of history data; the four-argument constructor leaves the remaining fields at their
     * defaults.
     */
    public static class Record {
        public long id;
        public String sessionId;
        public String text;
        public long createdAt;
        public int result;
        public String lastText;
        public String audioPath;
        public int ratings;
        public int itemStatus;
        public String extraInfo;

        public Record() {}

        public Record(long id, String sessionId, String text, long createdAt) {
            this.id = id;
            this.sessionId = sessionId;
            this.text = text;
            this.createdAt = createdAt;
        }

        public Record(long id, String sessionId, String text, long createdAt,
                      int result, String lastText, String audioPath, int ratings,
                      int itemStatus, String extraInfo) {
            this.id = id;
            this.sessionId = sessionId;
            this.text = text;
            this.createdAt = createdAt;
            this.result = result;
            this.lastText = lastText;
            this.audioPath = audioPath;
            this.ratings = ratings;
            this.itemStatus = itemStatus;
            this.extraInfo = extraInfo;
        }
    }

    /**
     * Per-date aggregate returned by getDailyStats.
     */
    public static class DailyStat {
        public String date;
        public int count;
        public int totalChars;

        public DailyStat() {}

        public DailyStat(String date, int count, int totalChars) {
            this.date = date;
            this.count = count;
            this.totalChars = totalChars;
        }
    }
}
