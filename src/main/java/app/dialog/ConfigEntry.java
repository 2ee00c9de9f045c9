/*
 * Mutable holder pairing a name with a count, with public fields and no validation.
 */
package app.dialog;

public final class ConfigEntry {

    public String name;
    public int count;
}
