package com.velriria.funaudio.cosyvoice

/**
 * Stored as one object of the JSON array under user_keyboards in keyboard_settings; an entry
 * without a schema field is read back with an empty schema.
 */
data class UserKeyboard(
    val language: String,
    val layout: String,
    val schema: String
) {
    /** One keyboard per language, so the language names the entry (in the order log). */
    val id: String get() = language
}
