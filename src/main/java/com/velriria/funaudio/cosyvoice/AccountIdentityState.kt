/*
 * Holds constants only; nothing here changes state. Reason says why the identity changed, and
 * Level gives the severity of a pipeline log entry.
 */
package com.velriria.funaudio.cosyvoice

/** The account identity as the identity pipeline sees it: its states, why it changed, log levels. */
object AccountIdentityState {
    /** The account states (AccountManager.AccountState by name) plus the pipeline's own. */
    enum class State { ANONYMOUS, AUTHENTICATED, REFRESHING, CLAIMING, LOADING, SIGNED_IN, TIMEOUT }

    enum class Reason { LOGIN, RESTORE, USER_LOGOUT, SESSION_LOST }

    enum class Level { INFO, WARNING, ERROR }
}
