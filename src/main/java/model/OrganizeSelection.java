package model;

/**
 * The selection a selection-scope organize request covers: the selected text, its start and end
 * in the document (-1 unknown) and the whole document when it was read (else null).
 */
public final class OrganizeSelection {
    public final CharSequence text;
    public final int start;
    public final int end;
    public final CharSequence document;

    public OrganizeSelection(CharSequence text, int start, int end, CharSequence document) {
        this.text = text;
        this.start = start;
        this.end = end;
        this.document = document;
    }
}
