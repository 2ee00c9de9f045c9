/*
 * Supplies default punctuation and symbol lists for the sidebar and filters suggested candidates
 * down to single visible characters. buildSymbolSuggestions trims each candidate through
 * parseSymbol and uses grapheme counting as the validity check. It then removes duplicates and
 * caps the result, falling back to the defaults for the type.
 */
package com.velriria.funaudio.cosyvoice

import android.icu.text.BreakIterator

/** 标点/符号侧边栏相关的共享工具函数 */
object TextSymbols {

    /** 常用中文标点符号 */
    val PUNCTUATION_MARKS = listOf("，", "。", "？", "！", "、", ".", "/", "…", "：", "；", "～")

    /** 常用符号 */
    val SYMBOL_MARKS = listOf("@", "%", "-", "+", "/", "×", "=", ":")

    /**
     * 根据符号类型获取对应的符号列表
     */
    fun getSymbolsForType(type: SidebarSymbolType): List<String> {
        return when (type) {
            SidebarSymbolType.PINYIN -> PUNCTUATION_MARKS
            SidebarSymbolType.NUMBER -> SYMBOL_MARKS
        }
    }

    /**
     * 按用户可见字符（字素）计数，emoji 等组合字符算作一个。
     */
    fun countGraphemes(text: String): Int {
        val iterator = BreakIterator.getCharacterInstance()
        iterator.setText(text)
        // An empty string yields 0 because the first next() already returns DONE.
        var count = 0
        while (iterator.next() != BreakIterator.DONE) {
            count++
        }
        return count
    }

    /**
     * 对单个候选去除首尾空白后分流：空串为 [SymbolParseResult.BadCharacter]，
     * 校验函数返回 1 时为 [SymbolParseResult.Ok]，否则为 [SymbolParseResult.LoadError]。
     */
    fun parseSymbol(raw: String, completion: (String) -> Int): SymbolParseResult {
        val normalized = raw.trim()
        if (normalized.isEmpty()) return SymbolParseResult.BadCharacter
        if (completion(normalized) == 1) return SymbolParseResult.Ok(normalized)
        return SymbolParseResult.LoadError
    }

    fun buildSymbolSuggestions(candidates: List<String>, type: SidebarSymbolType): SanitizeResult {
        val defaults = getSymbolsForType(type)
        val formatted = ArrayList<String>()
        val seen = HashSet<String>()

        // 只接受单个字素的候选
        val checker: (String) -> Int = { countGraphemes(it) }

        for (raw in candidates) {
            if (formatted.size >= 30) break
            // parseSymbol admits a candidate only when the checker, which returns the grapheme
            // count, gives 1, meaning exactly one visible character.
            val s = parseSymbol(raw, checker) as? SymbolParseResult.Ok ?: continue
            val value = s.symbol ?: continue
            if (seen.add(value)) formatted.add(value)
        }

        // Counts every candidate not kept, including rejected ones, duplicates and those after the
        // cap of 30. When nothing survives, the defaults are shown while droppedCount still equals
        // candidates.size.
        val droppedCount = candidates.size - formatted.size
        val displayed = formatted.ifEmpty { defaults }
        return SanitizeResult(displayed, droppedCount)
    }
}
