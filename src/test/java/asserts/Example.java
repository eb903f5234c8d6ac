package asserts;

/**
 * The README's example: Verify asserting on the owner thread, and an error logged on a worker
 * thread that Collect mode gathers and ErrorCollector.throwAll rethrows.
 */
public final class Example {
    public static void main(String[] args) throws InterruptedException {
        Verify.createJUnitAppender();
        try {
            Verify.fail("checked on the owner thread");
        } catch (AssertionError e) {
            System.out.println("owner thread asserted: " + e.getMessage());
        }

        AssertSettings.setMode(AssertMode.Collect);
        final Thread worker = new Thread(() -> Verify.fail("logged on a worker thread"), "worker");
        worker.start();
        worker.join();
        System.out.println("collected " + ErrorCollector.all().size() + " error(s) from " + ErrorCollector.byThread().keySet().iterator().next().getName());
        try {
            ErrorCollector.throwAll();
        } catch (Throwable th) {
            System.out.println("throwAll rethrew: " + th.getMessage());
        }
    }
}
