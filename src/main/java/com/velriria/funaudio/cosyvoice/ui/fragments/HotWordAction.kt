package com.velriria.funaudio.cosyvoice.ui.fragments

/** What the hot word input dialog does on submit: add new words, or edit one word. */
sealed class HotWordAction {
    /** Add: the input starts empty and may hold several words. */
    object ResetState : HotWordAction()

    /** Edit [word]: the input starts with the word and submits its replacement. */
    data class WordEditAction(val word: String) : HotWordAction()
}
