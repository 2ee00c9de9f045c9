/*
 * A mutable public holder with no methods. Fields start null or 0, and callers such as
 * ResultPipeline write them directly.
 */
package com.velriria.funaudio.cosyvoice;

/**
 * The voice round the result page shows: its task id (note), the text shown (content) and each
 * type's result as far as it is known.
 */
public final class TranslateSourceState {
    public String note;
    public String content;
    public String asrText;
    public String polishText;
    public String translationText;
    public String rewriteText;
    public String rewriteSource;
    /** The language-model results the task delivered so far, the first one's type, and the types it will deliver. */
    public int receivedCount;
    public String completedResultType;
    public String[] expectedTypes;
}
