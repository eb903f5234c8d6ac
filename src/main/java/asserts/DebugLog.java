/*
 * Exposes one log4j logger named "debug" through static accessors, with its level forced to DEBUG
 * once when the enum class is initialized.
 */
package asserts;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public enum DebugLog {
    Instance;

    private static final @NotNull Logger logger = Logger.getLogger("debug");

    static {
        logger.setLevel(Level.DEBUG);
    }

    public static @NotNull Logger getLog() {
        return logger;
    }

    public static void info(@NotNull final String msg) {
        logger.info(msg);
    }
}
