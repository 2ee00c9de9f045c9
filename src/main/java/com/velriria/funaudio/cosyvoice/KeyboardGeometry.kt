/*
 * Read-only view over flat per-key arrays tied to a native layout handle; dispatchToEngine passes
 * that handle to KeyboardEngine.releaseLayout.
 */
package com.velriria.funaudio.cosyvoice

/**
 * 每个按键在 geometry 中占 8 个浮点，在 meta 中占 5 个整数。
 */
class KeyboardGeometry(
    val keyCount: Int,
    val geometry: FloatArray,
    val meta: IntArray,
    val labels: Array<String>,
    val badges: Array<String>,
    val params: FloatArray,
    val nativeHandle: Long
) {
    fun getKeyCode(index: Int): Int = meta[index * 5]

    /**
     * Key 2's X is geometry[21] and its Y is geometry[20].
     */
    fun getKeyX(index: Int): Float = geometry[index * 8 + 5]
    fun getKeyY(index: Int): Float = geometry[index * 8 + 4]
    fun getKeyScale(index: Int): Float = geometry[index * 8 + 7]
    fun getKeyHeight(index: Int): Float = geometry[index * 8 + 6]

    fun dispatchToEngine() {
        KeyboardEngine.releaseLayout(nativeHandle)
    }
}
