/*
 * Gathers throwables reported from any thread into a process-wide list kept in insertion order,
 * plus a map from thread to its latest error. They are handed back later as the first error, as
 * the first error with the rest attached as suppressed, or as copies. Every method that touches
 * the collections locks on the class. Nothing empties them except clear, so it must be called to
 * start over.
 */
package asserts;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ErrorCollector {
    private static final @NotNull List<Throwable> errors = new ArrayList<>();
    private static final @NotNull Map<Thread, Throwable> errorsByThread = new LinkedHashMap<>();

    public static synchronized void add(final @NotNull Thread thread, final @NotNull Throwable th) {
        errors.add(th);
        // A later error from the same thread replaces the earlier one in the map, while the list
        // keeps both.
        errorsByThread.put(thread, th);
    }

    public static synchronized @Nullable Throwable first() {
        return errors.isEmpty() ? null : errors.get(0);
    }

    public static void throwFirst() throws Throwable {
        Throwable first = first();
        if (first != null) {
            throw first;
        }
    }

    public static void throwAll() throws Throwable {
        final @Nullable Throwable first = firstWithSuppressed();
        if(first != null) {
            throw first;
        }
    }

    public static synchronized @Nullable Throwable firstWithSuppressed() {
        final @Nullable Throwable first = first();
        if(first != null) {
            // Starting at index 1 leaves out the first error, so it is not attached to itself as
            // suppressed.
            for(int i = 1; i < errors.size(); ++i) {
                first.addSuppressed(errors.get(i));
            }
            return first;
        }
        else {
            return null;
        }
    }

    public static synchronized @NotNull List<Throwable> all() {
        // Returns a copy so callers can iterate it without holding the class lock.
        return new ArrayList<>(errors);
    }

    public static synchronized @NotNull Map<Thread, Throwable> byThread() {
        return new LinkedHashMap<>(errorsByThread);
    }

    public static synchronized void clear() {
        errors.clear();
        errorsByThread.clear();
    }

    private ErrorCollector() {
    }
}
