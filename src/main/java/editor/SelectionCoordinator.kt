package editor

/** Where the editor's cursor is and how long its text is, as a commit snapshot records them. */
interface SelectionCoordinator {
    fun getSelectionEnd(): Int
    fun getTextLength(): Int
}
