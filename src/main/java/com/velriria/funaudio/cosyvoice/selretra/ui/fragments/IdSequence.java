/*
 * Holds one static AtomicLong starting at zero, shared by all callers.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.fragments;

import java.util.concurrent.atomic.AtomicLong;

public abstract class IdSequence {
    public static final AtomicLong counter = new AtomicLong(0);
}
