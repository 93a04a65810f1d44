package com.norralio.tools.clover;

/**
 * Thrown when an internal assertion or precondition check fails.
 */
public class AssertionFailedException extends RuntimeException {
    /**
     * Unchecked, so checks can fail inside any method without a throws clause.
     */
    public AssertionFailedException(final String message) {
        super(message);
    }
}
