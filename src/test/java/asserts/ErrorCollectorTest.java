/*
 * Checks that ErrorCollector keeps every added error in order, keeps only the latest error per
 * thread, and rethrows them. The first test covers ordering, copying and suppression on one
 * thread. The second adds errors from four workers while the test thread keeps copying, and
 * expects none to be lost.
 */
package asserts;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

public class ErrorCollectorTest {
    /**
     * ErrorCollector is static, so it must be emptied after each test or errors leak into the next
     * one.
     */
    @After
    public void clear() {
        ErrorCollector.clear();
    }

    @Test
    public void rethrowsFirstWithLaterOnesSuppressedAndKeepsLatestPerThread() {
        final Thread one = new Thread(), two = new Thread();
        final Error a = new Error("a"), b = new Error("b"), c = new Error("c");
        ErrorCollector.add(one, a);
        ErrorCollector.add(two, b);
        // Thread one now maps to c in byThread, but all() still holds a.
        ErrorCollector.add(one, c);

        assertSame(a, ErrorCollector.first());
        assertSame(a, assertThrows(Error.class, ErrorCollector::throwFirst));
        // throwFirst attaches nothing, so the suppressed list below comes only from throwAll.
        assertEquals(0, a.getSuppressed().length);
        assertSame(a, assertThrows(Error.class, ErrorCollector::throwAll));
        // throwAll attaches the later errors to the first one, in the order they were added.
        assertArrayEquals(new Throwable[]{b, c}, a.getSuppressed());

        assertEquals(Arrays.asList(a, b, c), ErrorCollector.all());
        // all() hands back a copy, so clearing it leaves the three stored errors intact.
        ErrorCollector.all().clear();
        assertEquals(3, ErrorCollector.all().size());
        assertSame(c, ErrorCollector.byThread().get(one));
        assertSame(b, ErrorCollector.byThread().get(two));

        ErrorCollector.clear();
        assertNull(ErrorCollector.first());
        assertTrue(ErrorCollector.byThread().isEmpty());
    }

    @Test
    public void keepsEveryErrorAddedByWorkersWhileTheTestThreadCopies() throws InterruptedException {
        final Thread[] workers = new Thread[4];
        for (int w = 0; w < workers.length; ++w) {
            workers[w] = new Thread(() -> {
                for (int i = 0; i < 2000; ++i) {
                    // Each error has a fresh Thread key, so byThread should end with 4 × 2000 =
                    // 8000 entries.
                    ErrorCollector.add(new Thread(), new Error());
                }
            });
            workers[w].start();
        }
        // These copies race with the workers' adds to show that copying while adding loses
        // nothing.
        for (int i = 0; i < 1000; ++i) {
            ErrorCollector.all();
            ErrorCollector.byThread();
        }
        for (final Thread worker : workers) {
            worker.join();
        }
        assertEquals(8000, ErrorCollector.all().size());
        assertEquals(8000, ErrorCollector.byThread().size());
    }
}
