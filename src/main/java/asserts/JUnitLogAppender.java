/*
 * A log4j appender that turns events at or above a throw level into test failures. append drops
 * events that are below that level or that arrive while AssertSettings reports suppression. It
 * hands the rest to a custom action if one is set. Otherwise, if the appender is enabled and the
 * message contains no filter substring, it builds an AssertionError whose cause is the logged
 * throwable. The AssertSettings mode then decides whether that error is thrown on any thread,
 * collected into ErrorCollector, or thrown only on the thread that created the appender.
 */
package asserts;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.ThrowableInformation;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JUnitLogAppender extends AppenderSkeleton {
    /**
     * Shared by all instances: basic console configuration is applied only by an instance created
     * while no configuration has been declared loaded.
     */
    private static boolean logSystemConfigured = false;

    public static final @NotNull String JUNIT_LOG_APPENDER = "JUnitLogAppender";

    /**
     * Passing false means a first call also installs the basic root configuration; the fixed name
     * lets cleanupLog find this appender again.
     */
    public static @NotNull JUnitLogAppender setupLog(@NotNull Logger log, @NotNull Level level, @NotNull Level throwLevel) {
        log.setLevel(level);
        final JUnitLogAppender junitAppender = new JUnitLogAppender(false);
        junitAppender.setThrowLevel(throwLevel);
        junitAppender.setName(JUNIT_LOG_APPENDER);
        log.addAppender(junitAppender);

        return junitAppender;
    }

    public static void cleanupLog(@NotNull Logger log) {
        // The lookup is by the fixed name, and the cast assumes that name is only ever given to
        // this appender type.
        final JUnitLogAppender junitAppender = (JUnitLogAppender)log.getAppender(JUNIT_LOG_APPENDER);
        if (junitAppender != null) {
            log.removeAppender(junitAppender);
        }
    }

    /**
     * Maps each filter substring to how often it was added, so nested add and remove pairs of one
     * string balance out.
     */
    private final @NotNull Map<String, Integer> filters = new HashMap<>();
    private volatile @NotNull Level throwLevel = Level.ERROR;
    private volatile @Nullable EventAction action;
    private boolean isEnabled = true;
    /**
     * The thread that built the appender; in None and Collect modes an error is thrown only when
     * it is logged on this thread.
     */
    private final @NotNull Thread owner;

    public JUnitLogAppender(boolean configLoaded) {
        owner = Thread.currentThread();
        if (configLoaded) {
            logSystemConfigured = true;
        }
        if (!logSystemConfigured) {
            BasicConfigurator.configure();
            Logger.getRootLogger().setLevel(Level.INFO);
            logSystemConfigured = true;
        }
    }

    public JUnitLogAppender() {
        this(true);
    }

    @Override
    public boolean requiresLayout() {
        return false;
    }

    @Override
    public void close() {
    }

    /**
     * Example: adding "timeout" twice stores 2; one removeFilter leaves 1, and messages containing
     * it are still filtered.
     */
    public void addFilter(final @NotNull String... filterStrings) {
        synchronized (filters) {
            for (String filterString : filterStrings) {
                final Integer curCount = filters.get(filterString);
                filters.put(filterString, curCount == null ? 1 : curCount + 1);
            }
        }
    }

    @Deprecated
    public @NotNull Map<Thread,List<String>> getErrorsByThread() {
        return new LinkedHashMap<>();
    }

    public void removeFilter(@NotNull String... filterStrings) {
        synchronized (filters) {
            for (String filterString : filterStrings) {
                // A string that was never added has no count, so unboxing it throws
                // NullPointerException.
                final int curCount = filters.get(filterString) - 1;
                if(curCount > 0)
                    filters.put(filterString, curCount);
                else
                    filters.remove(filterString);
            }
        }
    }

    public void reset() {
        setEnabled(true);
        setFilter(null); //clear
    }

    public void setAssertAction(final @Nullable EventAction action) {
        this.action = action;
    }

    public void setEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    /**
     * Replaces every filter and count with at most one string; null just clears them.
     */
    public void setFilter(@Nullable String filterString) {
        synchronized (filters) {
            filters.clear();
            if (filterString != null) {
                // addFilter takes the same monitor again; Java locks are reentrant, so this nested
                // call does not block.
                addFilter(filterString);
            }
        }
    }

    public void setThrowLevel(final @NotNull Level throwLevel) {
        this.throwLevel = throwLevel;
    }

    @Override
    protected void append(final @NotNull LoggingEvent event) {
        // Events below the throw level are ignored entirely, even by a custom action; for example
        // WARN is ignored when the throw level is ERROR.
        if (!event.getLevel().isGreaterOrEqual(throwLevel)) {
            return;
        }

        // Global suppression takes precedence over both the action and the filters.
        if(AssertSettings.isSuppressed())
            return;

        // The volatile field is read once into a local so the null check and the call see the same
        // action.
        final EventAction curAction = action;
        // A custom action replaces the built-in handling, so filters and the enabled flag are not
        // consulted.
        if (curAction != null) {
            curAction.handle(event);
        } else if (isEnabled && !isFiltered(String.valueOf(event.getMessage()))) {
            AssertionError error = new AssertionError(String.valueOf(event.getMessage()));
            ThrowableInformation throwableInformation = event.getThrowableInformation();
            if (null != throwableInformation) {
                error.initCause(throwableInformation.getThrowable());
            }
            switch (AssertSettings.getMode()) {
                case StopMainThread:
                // Both interrupting modes throw on whichever thread logged the event.
                case InterruptMainThread:
                    throw error;
                case Collect:
                    // Throws on the owner thread before adding, so only errors from other threads
                    // reach the collector.
                    throwIfMainThread(error);
                    ErrorCollector.add(Thread.currentThread(), error);
                    break;
                case None:
                    // In this mode errors logged on other threads produce nothing.
                    throwIfMainThread(error);
                    break;
            }
        }
    }

    private void throwIfMainThread(@NotNull AssertionError error) {
        if (Thread.currentThread().equals(owner))
            throw error;
    }

    private boolean isFiltered(@NotNull String message) {
        synchronized (filters) {
            // Matching is by substring: the filter "conn" hides "connection refused".
            for (String curFilter : filters.keySet()) {
                if (message.contains(curFilter)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Receives every event that passes the level and suppression checks, in place of the built-in
     * handling.
     */
    public interface EventAction {
        void handle(@NotNull LoggingEvent event);
    }
}
