/*
 * Enumerates how logged assertion failures are handled; the two main-thread modes report that they
 * interrupt the test.
 */
package asserts;

public enum AssertMode {
    None(false),
    Collect(false),
    InterruptMainThread(true),
    StopMainThread(true);

    private final boolean interrupts;

    AssertMode(boolean interrupts) {
        this.interrupts = interrupts;
    }

    public boolean shouldInterruptTest(){
        return interrupts;
    }
}
