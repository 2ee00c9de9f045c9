/*
 * Exposes a single shared instance of this AppSupportUtils subclass through INSTANCE.
 */
package com.velriria.funaudio.cosyvoice;

public final class SharedInstance extends AppSupportUtils {

    public static final SharedInstance INSTANCE = new SharedInstance();
}
