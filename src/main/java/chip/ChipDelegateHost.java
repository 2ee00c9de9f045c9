/*
 * Implementers receive the write's outcome through this single callback.
 */
package chip;

/** Told how a global voice write into a field ended: read back as written, or not. */
public interface ChipDelegateHost {
    void onCommitResult(boolean verified);
}
