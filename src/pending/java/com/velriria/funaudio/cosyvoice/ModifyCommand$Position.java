package com.velriria.funaudio.cosyvoice;

/** 修改位置。 */
public enum ModifyCommand$Position {
    /**
     * Where an insertion goes relative to its anchor.
     */
    BEFORE,
    AFTER;

}
