/*
 * Static entry point for reporting failures and messages through a log4j logger named "verify".
 * The fail variants log at ERROR with a throwable. When an appender created here is attached, they
 * therefore become AssertionErrors under that appender's rules. Warnings, info and debug go
 * through the same logger, but they fall below the appender's default ERROR throw level.
 * createJUnitAppender swaps in a fresh appender under a lock, sets the logger to WARN and applies
 * the current assertOnVerify flag; setAssertOnVerify also pushes that flag onto the live appender.
 */
package asserts;

import java.text.MessageFormat;
import java.util.Arrays;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.TestOnly;
import org.junit.Assert;

public final class Verify {
    private static final @NotNull Object syncObj = new Object();
    private static final @NotNull String name = "verify";
    private static final @NotNull Logger log = Logger.getLogger(name);

    private static volatile @Nullable JUnitLogAppender appender = null;
    /**
     * Kept here so an appender created later starts with the same enabled state.
     */
    private static volatile boolean assertOnVerify = true;

    public static @NotNull Logger getLogger() {
        return log;
    }

    public static void fail(final @NotNull String msg){
        // The new Throwable records the caller's stack, so the resulting AssertionError's cause
        // points at the call site.
        log.error(msg, forceCallstackScan(new Throwable()));
    }

    private static @NotNull Throwable forceCallstackScan(final @NotNull Throwable throwable) {
        // Calling getStackTrace fills in the captured frames now, before the throwable is handed
        // to the logger.
        throwable.getStackTrace();
        return throwable; // force creation of path in chain
    }

    /**
     * Arguments fill MessageFormat placeholders; for example failf("bad {0}", 5) logs "bad 5".
     */
    public static void failf(final @NotNull String format, final @Nullable Object... arguments) {
        try {
            fail(MessageFormat.format(format, arguments));
        }
        catch (Exception e) {
            if (arguments != null) {
                log.error("Cant parse message format: '" + format + "' with args " + Arrays.toString(arguments), e);
            }
            else {
                log.error("Cant parse message format: '" + format + "'", e);
            }
        }

    }

    public static void fail(final @NotNull String msg, final @Nullable Throwable th) {
        if(th != null)
            forceCallstackScan(th);
        log.error(msg, th);
    }

    public static void fail(final @NotNull Throwable th) {
        // The class name stands in for a missing message, so the logged text, and any assertion
        // built from it, is never "null".
        if (th.getMessage() == null) {
            fail(th.getClass().getName(), th);
        }
        else {
            fail(th.getMessage(), th);
        }
    }

    public static @Nullable JUnitLogAppender getAppender() {
        return appender;
    }

    @TestOnly
    public static @NotNull JUnitLogAppender sureAppender() {
        // Fails the test with a JUnit assertion if no appender has been created yet.
        Assert.assertNotNull(appender);
        return appender;
    }

    public static @NotNull JUnitLogAppender createJUnitAppender() {
        return createJUnitAppender(false);
    }

    public static @NotNull JUnitLogAppender createJUnitAppenderConfLoaded() {
        return createJUnitAppender(true);
    }

    public static void warning(final @NotNull String warn) throws AssertionError {
        log.warn(warn);
    }

    public static void debug(final @NotNull String msg) throws AssertionError {
        log.debug(msg);
    }

    public static void debug(final @NotNull String msg, final @NotNull Throwable th) throws AssertionError {
        log.debug(msg, th);
    }

    public static void warning(final @NotNull String warn, final @NotNull Throwable th) {
        log.warn(warn, th);
    }

    public static void info(final @NotNull String info) {
        log.info(info);
    }

    public static void info(final @NotNull String info, final @NotNull Throwable th) {
        log.info(info, th);
    }

    public static @NotNull Logger getChildLogger(final @NotNull String name) {
        // The dotted name makes this a child of "verify", so its events also reach the verify
        // appender unless additivity is turned off.
        return Logger.getLogger(Verify.name + '.' + name);
    }

    private Verify() {
    }

    private static @NotNull JUnitLogAppender createJUnitAppender(final boolean confLoaded) {
        // The lock stops detaching the old appender and installing the new one from interleaving
        // with another creation or with setAssertOnVerify.
        synchronized(syncObj) {
            // Only the newest appender created here stays attached to the logger.
            if(null != appender)
                log.removeAppender(appender);
            final JUnitLogAppender newApp = new JUnitLogAppender(confLoaded);
            log.addAppender(newApp);
            // WARN passes warnings on to appenders but drops info and debug before any appender
            // sees them.
            log.setLevel(Level.WARN);
            setAppender(newApp);
            return newApp;
        }
    }

    private static void setAppender(@Nullable JUnitLogAppender newAppender) {
        Verify.appender = newAppender;
        if(newAppender != null) {
            newAppender.setEnabled(assertOnVerify);
        }
    }

    /**
     * Returns the previous value so a caller can disable checks around a block and then restore
     * the earlier setting.
     */
    public static boolean setAssertOnVerify(final boolean enable) {
        synchronized(syncObj) {
            boolean prev = assertOnVerify;
            assertOnVerify = enable;
            if (appender != null){
                appender.setEnabled(assertOnVerify);
            }
            return prev;
        }
    }
}
