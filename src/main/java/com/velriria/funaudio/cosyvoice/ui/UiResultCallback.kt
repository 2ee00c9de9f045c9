package com.velriria.funaudio.cosyvoice.ui

import com.velriria.funaudio.cosyvoice.tools.Logger

/**
 * Kind 0 tracks swipe rows, kind 1 handles a feedback submit result, any other kind handles an
 * onboarding source choice.
 * (Build copy: kinds 0 and 1, attention list and feedback, are not in the build; the full file is in src/pending.)
 */
class UiResultCallback(private val owner: BaseActivity2, private val kind: Int) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        when (kind) {
            else -> {
                val sourceIndex = value as Int
                Logger.i("OnboardingSourceActivity", "source selected, index=$sourceIndex")
                val activity = owner as OnboardingSourceActivity
                // Any selection, whatever its index, enables the next step.
                activity.setNextEnabled(true)
            }
        }
        return Unit
    }
}
