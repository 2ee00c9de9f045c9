/*
 * Mutable holder of one session's fields, with no behaviour of its own.
 */
package com.velriria.funaudio.cosyvoice;

public final class SessionState {
    public boolean active;
    public String text;
    public long startedAt;
    public int length;
    public int level;
    public int[] offsets;
    public int index;
}
