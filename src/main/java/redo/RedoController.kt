package redo

/** Commits the voice result an undo took back again (the voice panel's bridge, ActionDispatcher). */
interface RedoController {
    fun redo()
}
