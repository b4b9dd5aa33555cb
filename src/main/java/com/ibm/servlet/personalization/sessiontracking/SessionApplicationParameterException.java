package com.ibm.servlet.personalization.sessiontracking;

/**
 * Thrown when an application parameter is not set.
 */
public class SessionApplicationParameterException extends Exception {
    /**
     * Construct the exception with its message.
     */
    public SessionApplicationParameterException(String msg) {
        super(msg);
    }
}
