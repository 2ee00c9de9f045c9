package com.velriria.funaudio.cosyvoice;

/** 修改命令的类型。 */
public enum ModifyCommand$Type {
    /**
     * UNKNOWN covers commands that match none of the other types.
     */
    REPLACE,
    DELETE,
    INSERT,
    UNKNOWN;

}
