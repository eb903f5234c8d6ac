/*
 * Builds a message about an object that is not of an expected class. It either reports the message
 * through Verify.fail, which may turn it into an assertion failure, or logs it at ERROR on a
 * logger the caller supplies. The message begins with optional context, then names the object's
 * actual class, the expected class and the object's string form. A trace of the current thread is
 * appended only when the static printStackTrace flag is set.
 */
package asserts;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class WrongTypeReport {
    private static boolean printStackTrace = false;

    public static void report(final @Nullable Object object, final @NotNull Class<?> aClass) {
        report(object, aClass, null);
    }

    public static void report(final @Nullable Object object, final @NotNull Class<?> aClass, final @Nullable String info) {
        Verify.fail(buildMessage(object, aClass, info));
    }

    public static void report(final @Nullable Object object, final @NotNull Class<?> aClass, final @NotNull Logger log, final @Nullable String info) {
        log.error(buildMessage(object, aClass, info));
    }

    private static @NotNull String buildMessage(final @Nullable Object object, final @NotNull Class<?> aClass, final @Nullable String info) {
        StringBuilder sb = new StringBuilder();
        if (info != null) {
            sb.append(info).append(":\n");
        }
        // Example: Integer 5 where String was expected gives "wrong type of obj
        // (java.lang.Integer), java.lang.String expected, obj = 5"; a null object shows "null" in
        // both places.
        sb.append(String.format("wrong type of obj (%s), %s expected, obj = %s", object == null ? "null" : object.getClass().getName(), aClass.getName(), object));
        if (printStackTrace) {
            // Takes the current thread's frames from a snapshot of every live thread's stack.
            StackTraceElement[] stackTraceElements = Thread.getAllStackTraces().get(Thread.currentThread());
            if (stackTraceElements != null) {
                sb.append("\nTrace: \n");
                for (StackTraceElement element : stackTraceElements) {
                    sb.append("\tat ").append(element).append('\n');
                }
            }
        }
        return sb.toString();
    }

    private WrongTypeReport() {
    }
}
