/*
 * Holds one static ValueProvider, built once at class initialization around CallbackDispatcher(0).
 */
package com.velriria.funaudio.cosyvoice;

import common.ValueProvider;

public abstract class StoreHolder {
    public static final ValueProvider defaultStore = new ValueProvider(new CallbackDispatcher(0));
}
