/*
 * Holds one lazily created value, made by ValueProvider kind 3 on first access.
 */
package com.velriria.funaudio.cosyvoice;

public abstract class ServiceLazy {

	public static final kotlin.Lazy<Object> lazyValue = kotlin.LazyKt.lazy(new ValueProvider(3));
}
