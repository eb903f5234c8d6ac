/*
 * Checks that JUnitLogAppender turns log4j events at or above its throw level into AssertionErrors
 * carrying the event text. The tests cover filters, the enabled flag, a replacement assert action,
 * global suppression, and how AssertMode treats threads other than the owner. Each test gets a
 * fresh appender on a test logger. cleanup removes it and restores the global mode, suppression
 * and collector, because these are shared across tests.
 */
package asserts;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class JUnitLogAppenderTest {
    private final Logger log = Logger.getLogger("asserts.test");
    private JUnitLogAppender appender;

    @Before
    public void setup() {
        // The first test shows what these levels do: INFO only logs, while WARN and above assert.
        appender = JUnitLogAppender.setupLog(log, Level.DEBUG, Level.WARN);
    }

    @After
    public void cleanup() {
        JUnitLogAppender.cleanupLog(log);
        AssertSettings.resetMode();
        AssertSettings.setSuppressed(false);
        ErrorCollector.clear();
    }

    @Test
    public void assertsAtOrAboveThrowLevelOnly() {
        log.info("only logged");
        assertEquals("warned", assertThrows(AssertionError.class, () -> log.warn("warned")).getMessage());
        // Raising the throw level to ERROR makes WARN log without asserting.
        appender.setThrowLevel(Level.ERROR);
        log.warn("only logged now");
        assertThrows(AssertionError.class, () -> log.error("error"));

        // Once the appender is removed, an ERROR event only logs.
        JUnitLogAppender.cleanupLog(log);
        log.error("no appender left");
    }

    @Test
    public void basicConsoleSetupInstalledOnceUnlessConfigLoaded() throws Exception {
        // The private static flag records that the one-time root console setup has run. Resetting
        // it reflectively lets the constructor attempt that setup again.
        final Field configured = JUnitLogAppender.class.getDeclaredField("logSystemConfigured");
        configured.setAccessible(true);
        final Logger root = Logger.getRootLogger();
        configured.set(null, false);
        root.removeAllAppenders();
        // After the config-loaded call, the constructor must not add a root appender.
        Verify.createJUnitAppenderConfLoaded();
        new JUnitLogAppender(false);
        assertFalse(root.getAllAppenders().hasMoreElements());

        // With the flag cleared, two constructions still add just one root appender.
        configured.set(null, false);
        new JUnitLogAppender(false);
        new JUnitLogAppender(false);
        assertEquals(1, Collections.list(root.getAllAppenders()).size());
    }

    @Test
    public void filtersLetKnownMessagesThrough() {
        // Filters match by substring and are counted: the same filter added twice needs two
        // removals before a matching message asserts again.
        appender.addFilter("known");
        appender.addFilter("known");
        log.error("a known message");
        appender.removeFilter("known");
        log.error("still known");
        appender.removeFilter("known");
        assertThrows(AssertionError.class, () -> log.error("known no more"));

        appender.setFilter("other");
        log.error("other message");
        // A disabled appender does not assert even when a message matches no filter.
        appender.setEnabled(false);
        log.error("disabled");
        // reset clears the filter and re-enables asserting, so the formerly filtered message
        // asserts.
        appender.reset();
        assertThrows(AssertionError.class, () -> log.error("other message"));
    }

    @Test
    public void eventActionReplacesAssertionsButNotSuppression() {
        final List<Object> handled = new ArrayList<>();
        // The action gets ERROR events even while the appender is disabled and the message matches
        // the filter. INFO is below the throw level, so it never reaches the action.
        appender.setAssertAction(event -> handled.add(event.getMessage()));
        appender.setEnabled(false);
        appender.setFilter("filtered");
        log.error("filtered");
        log.info("below");
        assertEquals(Collections.singletonList("filtered"), handled);

        // Suppression stops the action too, so the count stays at one.
        AssertSettings.setSuppressed(true);
        log.error("suppressed");
        assertEquals(1, handled.size());
        appender.setAssertAction(null);
        appender.reset();
        AssertSettings.setSuppressed(false);
        assertThrows(AssertionError.class, () -> log.error("asserts again"));
    }

    @Test
    public void ownerAlwaysAssertsWhileOtherThreadsFollowMode() throws Exception {
        // In every mode the owner thread asserts. A worker asserts only when the mode interrupts
        // the test, and only Collect records exactly one error.
        for (AssertMode mode : AssertMode.values()) {
            AssertSettings.setMode(mode);
            assertThrows(AssertionError.class, () -> log.error("owner"));
            final Throwable onWorker = errorOnWorker();
            assertEquals(mode.toString(), mode.shouldInterruptTest(), onWorker instanceof AssertionError);
            assertEquals(mode.toString(), mode == AssertMode.Collect ? 1 : 0, ErrorCollector.all().size());
            ErrorCollector.clear();
        }
        AssertSettings.resetMode();
        assertEquals(AssertMode.None, AssertSettings.getMode());
    }

    /**
     * Runs one ERROR log on a new thread and returns whatever that thread threw, or null.
     */
    private Throwable errorOnWorker() throws InterruptedException {
        final AtomicReference<Throwable> thrown = new AtomicReference<>();
        final Thread worker = new Thread(() -> {
            try {
                log.error("worker");
            } catch (Throwable th) {
                thrown.set(th);
            }
        });
        worker.start();
        worker.join();
        // Only modes that collect fill byThread, and the key must be the worker that logged.
        if (!ErrorCollector.byThread().isEmpty()) {
            assertSame(worker, ErrorCollector.byThread().keySet().iterator().next());
        }
        return thrown.get();
    }

    @Test
    public void debugLogLogsAtDebugLevel() {
        assertEquals(Level.DEBUG, DebugLog.getLog().getLevel());
        // Setting the throw level to DEBUG makes DebugLog.info assert with its own text.
        JUnitLogAppender.setupLog(DebugLog.getLog(), Level.DEBUG, Level.DEBUG);
        try {
            assertEquals("note", assertThrows(AssertionError.class, () -> DebugLog.info("note")).getMessage());
        } finally {
            JUnitLogAppender.cleanupLog(DebugLog.getLog());
        }
    }
}
