package com.velriria.funaudio.cosyvoice.ui


/**
 * Dispatches on kind, and owner must be the type that kind expects or the cast throws.
 */
class SettingsActionFunction(private val kind: Int, private val owner: Any) : () -> Any? {
    override fun invoke(): Any? {
        when (kind) {
            0 -> {
                (owner as AccountSettingsActivity).startActivity(
                    android.content.Intent(owner, AccountDeletionActivity::class.java)
                )
            }
            1 -> {
                // Forward to the wrapped callback
                @Suppress("UNCHECKED_CAST")
                (owner as () -> Any?)()
            }
            else -> {
                (owner as MainActivity).proceedWithStartup()
            }
        }
        return Unit
    }
}
