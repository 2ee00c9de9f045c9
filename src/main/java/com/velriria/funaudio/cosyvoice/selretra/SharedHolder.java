package com.velriria.funaudio.cosyvoice.selretra;

/**
 * Holds one StagedUpload in a static volatile field, so a value written on one thread is seen by
 * other threads.
 */
public final class SharedHolder {

    public static final SharedHolder INSTANCE = new SharedHolder();
    public static volatile StagedUpload sharedInstance;
}
