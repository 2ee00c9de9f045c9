package config;

import app.brabetix.StringFormatter;

import java.io.File;

/**
 * Declared abstract so it is never instantiated directly.
 */
public abstract class ConfigPaths {

    /**
     * NONE is a compile-time constant, so reading it does not run the static block.
     */
    public static final int NONE = 0;

    static {
        // Builds the global config path; the result is not kept.
        StringFormatter.concat(new StringBuilder(".UTSystemConfig"), File.separator, "Global");
    }

}
