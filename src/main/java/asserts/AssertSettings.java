/*
 * Holds process-wide assertion settings in static fields: the handling mode, which starts as None,
 * and a suppression flag that the log appender checks before reporting anything.
 */
package asserts;

import org.jetbrains.annotations.NotNull;

public final class AssertSettings {
    private static @NotNull AssertMode mode = AssertMode.None;
    private static boolean suppressed = false;

    public static @NotNull AssertMode getMode() {
        return mode;
    }

    public static boolean isSuppressed() {
        return suppressed;
    }

    public static void setMode(@NotNull AssertMode assertMode) {
        mode = assertMode;
    }

    public static void setSuppressed(boolean s) {
        suppressed = s;
    }

    /**
     * Restores only the mode; the suppressed flag keeps whatever value it had.
     */
    public static void resetMode() {
        mode = AssertMode.None;
    }

    private AssertSettings() {
    }
}
