package com.norralio.tools.clover;

/**
 * Assertion and precondition checks; a failed check is logged and an
 * AssertionFailedException is thrown.
 */
public class Checks {
    private static final Logger log = Logger.getLogger(Checks.class.getName());
    private Checks() { }
    /**
     * Logs before throwing, so the failure is recorded even if a caller catches the exception.
     */
    private static void fail(final String msg) {
        final AssertionFailedException e = new AssertionFailedException(msg);
        log.errorCause(e.getMessage(), e);
        throw e;
    }
    /**
     * assertTrue fails if <code>expression</code> evaluates "false".
     */
    public static void assertTrue(final boolean expression) {
        if (!expression) {
            fail("Assertion failed");
        }
    }
    /**
     * Same as assertTrue, except the message names a precondition.
     */
    public static void requireTrue(final boolean expression) {
        if (!expression) {
            fail("Precondition failed");
        }
    }
}
