/*
 * Boolean flag paired with the time it was last updated.
 */
package data;

public final class FlagState {
    public boolean active;
    public long lastUpdated;
}
