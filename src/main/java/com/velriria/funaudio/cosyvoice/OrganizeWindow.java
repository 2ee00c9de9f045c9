/*
 * An immutable value object; the constructor sets all five fields once.
 */
package com.velriria.funaudio.cosyvoice;

/**
 * The editor text around the cursor that a document-scope organize request covers: the text, its
 * start in the document (-1 unknown), the cursor in it, the document's length (-1 unknown) and
 * whether the window is only part of the document.
 */
public final class OrganizeWindow {
    public final String text;
    public final int start;
    public final int cursor;
    public final int length;
    public final boolean partial;

    /**
     * Values are stored as given. Nothing checks that cursor lies within text or that start plus
     * the text's length fits within length.
     */
    public OrganizeWindow(String text, int start, int cursor, int length, boolean partial) {
        this.text = text;
        this.start = start;
        this.cursor = cursor;
        this.length = length;
        this.partial = partial;
    }
}
