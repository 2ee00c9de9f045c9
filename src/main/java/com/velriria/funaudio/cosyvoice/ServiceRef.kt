package com.velriria.funaudio.cosyvoice

import android.inputmethodservice.InputMethodService

/** The input-method service whose current editor a commit snapshot compares against. */
class ServiceRef(@JvmField val service: InputMethodService)
