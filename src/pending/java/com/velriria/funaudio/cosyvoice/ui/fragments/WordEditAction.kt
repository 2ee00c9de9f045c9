/*
 * Holds a single word; toString prints it as Edit(word=...).
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

data class WordEditAction(
    val word: String
) : FragmentUtils() {
    override fun toString(): String = "Edit(word=$word)"
}
