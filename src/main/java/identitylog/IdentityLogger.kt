package identitylog

import com.velriria.funaudio.cosyvoice.AccountIdentityState

/** Where the identity pipeline writes its log lines. */
fun interface IdentityLogger {
    fun log(level: AccountIdentityState.Level, message: String)
}
