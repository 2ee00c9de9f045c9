/*
 * Plain mutable holder with no logic; each string and the items array start null, and count starts
 * at 0.
 */
package com.velriria.funaudio.cosyvoice;

public final class CardDraft {
    public String label;
    public String note;
    public String reading;
    public String name;
    public String content;
    public String source;
    public int count;
    public String[] items;
}
