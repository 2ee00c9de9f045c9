package com.velriria.funaudio.cosyvoice;

public abstract class ServiceLazy {

	/**
	 * Built lazily on first access through kotlin's lazy wrapper.
	 */
	public static final kotlin.b_2 lazyValue = kotlin.c_2.b(new ValueProvider(3));
}
