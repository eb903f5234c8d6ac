/*
 * Checks the static Verify helpers built on the JUnit appender. It covers how fail and failf build
 * the assertion message and cause, and that calls below the assert level only log. It also covers
 * the assertOnVerify switch, replacing the appender, WrongTypeReport messages, and the Example
 * program's printed output. Each test installs a fresh appender. restore resets the shared switch,
 * mode and collector.
 */
package asserts;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class VerifyTest {
    private JUnitLogAppender appender;

    @Before
    public void createAppender() {
        // Kept so the test that nulls Verify's appender field can put it back.
        appender = Verify.createJUnitAppender();
    }

    @After
    public void restore() {
        Verify.setAssertOnVerify(true);
        AssertSettings.resetMode();
        ErrorCollector.clear();
    }

    @Test
    public void failCallsAssertWithMessageAndCause() {
        AssertionError e = assertThrows(AssertionError.class, () -> Verify.fail("plain"));
        assertEquals("plain", e.getMessage());
        // Even a message-only fail carries a non-null cause.
        assertNotNull(e.getCause());

        final IllegalStateException cause = new IllegalStateException("why");
        assertSame(cause, assertThrows(AssertionError.class, () -> Verify.fail("msg", cause)).getCause());
        // fail(cause) uses the cause's message, or its class name when the message is null.
        assertEquals("why", assertThrows(AssertionError.class, () -> Verify.fail(cause)).getMessage());
        assertEquals(IllegalStateException.class.getName(),
                assertThrows(AssertionError.class, () -> Verify.fail(new IllegalStateException())).getMessage());
        // failf substitutes {0} with the first argument, so "a {0} b" with 1 gives "a 1 b".
        assertEquals("a 1 b", assertThrows(AssertionError.class, () -> Verify.failf("a {0} b", 1)).getMessage());
        assertEquals("child", assertThrows(AssertionError.class, () -> Verify.getChildLogger("sub").error("child")).getMessage());
    }

    @Test
    public void malformedFailfPatternAssertsWithParseMessage() {
        // An unparsable pattern still asserts, naming the pattern and args, with the parse
        // exception as cause.
        AssertionError e = assertThrows(AssertionError.class, () -> Verify.failf("bad {x", 1));
        assertEquals("Cant parse message format: 'bad {x' with args [1]", e.getMessage());
        assertTrue(e.getCause() instanceof IllegalArgumentException);
    }

    @Test
    public void belowAssertLevelOnlyLogs() {
        // Passing means nothing threw, since these levels are below the assert level.
        Verify.warning("w");
        Verify.warning("w", new Exception());
        Verify.info("i");
        Verify.debug("d");
    }

    @Test
    public void secondCreateSwapsAppenderAndInheritsAssertOnVerify() {
        // setAssertOnVerify returns the previous value: true here, and false later when switching
        // back on.
        assertTrue(Verify.setAssertOnVerify(false));
        // The new appender replaces the old one on Verify's logger and keeps the off setting, so
        // the fail below does not throw.
        final JUnitLogAppender second = Verify.createJUnitAppender();
        assertNotSame(appender, second);
        assertEquals(Collections.singletonList(second), Collections.list(Verify.getLogger().getAllAppenders()));
        assertSame(second, Verify.getAppender());
        assertSame(second, Verify.sureAppender());
        Verify.fail("not asserted while off");

        assertFalse(Verify.setAssertOnVerify(true));
        assertThrows(AssertionError.class, () -> Verify.fail("asserted again"));
    }

    @Test
    public void sureAppenderFailsWithNone() throws Exception {
        final Field field = Verify.class.getDeclaredField("appender");
        field.setAccessible(true);
        // Nulling the static field makes sureAppender assert. The finally block restores it for
        // restore() and later tests.
        field.set(null, null);
        try {
            assertThrows(AssertionError.class, Verify::sureAppender);
        } finally {
            field.set(null, appender);
        }
    }

    @Test
    public void wrongTypeReportAssertsOrLogsError() {
        // The message names the actual class, or null, and the expected class, then the object. A
        // location string is prefixed with ":\n".
        assertEquals("wrong type of obj (java.lang.String), java.lang.Integer expected, obj = abc",
                assertThrows(AssertionError.class, () -> WrongTypeReport.report("abc", Integer.class)).getMessage());
        assertEquals("where:\nwrong type of obj (null), java.lang.Integer expected, obj = null",
                assertThrows(AssertionError.class, () -> WrongTypeReport.report(null, Integer.class, "where")).getMessage());
        // A report through a Verify child logger with a null location still asserts.
        assertThrows(AssertionError.class, () -> WrongTypeReport.report(1L, Integer.class, Verify.getChildLogger("types"), null));
    }

    @Test
    public void exampleRunsAndCollectsTheWorkerError() throws Exception {
        // System.out is swapped to capture Example's output and restored in finally so later
        // output is not lost.
        final PrintStream out = System.out;
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            Example.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // Both lines together show the owner thread asserted and the worker's collected error was
        // rethrown by throwAll.
        assertTrue(printed.toString().contains("owner thread asserted: checked on the owner thread"));
        assertTrue(printed.toString().contains("throwAll rethrew: logged on a worker thread"));
    }
}
