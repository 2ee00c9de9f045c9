/*
 * Plain data holder for one dictation style's id, name and description.
 */
package com.velriria.funaudio.cosyvoice

data class DictationStyleItem(
    val styleId: String,
    val name: String,
    val description: String
)
