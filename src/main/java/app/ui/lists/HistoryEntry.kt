package app.ui.lists

/** One row of the input-method history list: a date header or a dictation record. */
sealed class HistoryEntry
