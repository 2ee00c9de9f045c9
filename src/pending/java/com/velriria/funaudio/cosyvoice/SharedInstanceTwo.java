/*
 * A second, separate AppSupportUtils subclass with its own single INSTANCE.
 */
package com.velriria.funaudio.cosyvoice;

public final class SharedInstanceTwo extends AppSupportUtils {

    public static final SharedInstanceTwo INSTANCE = new SharedInstanceTwo();
}
