/*
 * Holds the update rules rebuilt from dialog arguments and picks the release note to show: exact
 * language tag, then the shortest key sharing its language code, then zh-CN.
 */
package com.velriria.funaudio.cosyvoice.update

/**
 * 更新策略
 */
data class UpdatePolicy(
    val schemaVersion: Int,
    val platform: String,
    val channel: String,
    val latestVersion: String,
    val forceUpdateBelowVersion: String,
    val recommendUpdateBelowVersion: String,
    val allowSkipRecommendUpdate: Boolean,
    val releaseNotes: Map<String, ReleaseNote>,
    val downloadUrl: String,
    val feedYmlUrl: String = ""
) {
    /**
     * 获取当前语言的更新日志
     * 优先使用系统语言，提供 fallback
     */
    fun resolveReleaseNote(languageTag: String): ReleaseNote? {
        // 1. 尝试精确匹配
        releaseNotes[languageTag]?.let { return it }

        // 2. 尝试语言代码匹配（如 zh-CN 匹配 zh）
        val langCode = languageTag.split("-", "_").firstOrNull() ?: ""
        // Example: en-GB with keys en-US and en picks en, the shorter one. An empty tag gives an
        // empty code, which every key starts with.
        releaseNotes.entries
            .filter { it.key.startsWith(langCode) }
            .sortedBy { it.key.length }
            .firstOrNull()
            ?.let { return it.value }

        // 3. 回退到默认语言
        return releaseNotes["zh-CN"]
    }

    companion object
}
