/*
 * A namespace for the two enums that describe a voice modify command. It holds no fields or logic,
 * and the enums carry no data beyond their names.
 */
package com.velriria.funaudio.cosyvoice;

/** 语音修改指令（见 {@link CommandPatterns}）的类型与位置。 */
public final class ModifyCommand {

    /** 修改命令的类型。 */
    public enum Type {
        /**
         * UNKNOWN covers commands that match none of the other types.
         */
        REPLACE,
        DELETE,
        INSERT,
        UNKNOWN;
    }

    /** 修改位置。 */
    public enum Position {
        /**
         * Where an insertion goes relative to its anchor.
         */
        BEFORE,
        AFTER;
    }
}
