package com.velriria.funaudio.cosyvoice;

import android.view.inputmethod.EditorInfo;

import editor.SelectionCoordinator;

import java.util.Objects;

/**
 * Captures the current editor field identity and checks later whether it still matches.
 */
public final class EditorFieldSnapshot {

    public final ServiceRef service;
    public final SelectionCoordinator selection;

    /** Text held with this snapshot; {@link #matchesEditor} requires it to be non-empty. */
    public String text = null;
    public int selectionStart = -1;
    public int selectionEnd = -1;

    /** Editor field identity, captured by {@link #captureEditorState}. */
    public int fieldId = 0;
    public String packageName = null;

    public String lastCommitText = null;
    public String lastComposingText = null;

    /** The selection a voice round replaced, and the committed text an undo took back (for redo). */
    public String originalText = null;
    public String undoRestoreText = null;

    public EditorFieldSnapshot(SelectionCoordinator selection, ServiceRef service) {
        this.selection = selection;
        this.service = service;
    }

    public void captureEditorState() {
        EditorInfo info = service.service.getCurrentInputEditorInfo();
        if (info != null) {
            fieldId = info.fieldId;
            packageName = info.packageName;
        } else {
            // With no current editor, the identity falls back to 0 and null; matchesEditor then
            // fails because it requires a non-null EditorInfo.
            fieldId = 0;
            packageName = null;
        }
        // The stored start is the coordinator's selection end and the stored end is the text
        // length, so the pair spans from the cursor to the end of the text.
        selectionStart = selection.getSelectionEnd();
        selectionEnd = selection.getTextLength();
    }

    public void reset() {
        text = null;
        selectionStart = -1;
        selectionEnd = -1;
        fieldId = 0;
        packageName = null;
        lastCommitText = null;
        lastComposingText = null;
    }

    /** Checks whether a text is stored and the current editor field still matches the snapshot. */
    public boolean matchesEditor() {
        // A null or empty text never matches, whatever the editor identity is.
        if (text == null || text.isEmpty()) {
            return false;
        }
        EditorInfo info = service.service.getCurrentInputEditorInfo();
        // Package names are compared with Objects.equals, so two null names count as equal.
        return info != null
                && info.fieldId == fieldId
                && Objects.equals(info.packageName, packageName);
    }
}
