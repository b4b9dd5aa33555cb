// Stand-in for the container's trace facility, outside code that is not served: prints trace
// text to standard output and errors to standard error.
package com.ibm.ejs.ras;

public class Tr {
    /**
     * Trace the entry to a method.
     */
    public static void entry(TraceComponent tc, String text) {
        System.out.println(tc.getName() + " " + text);
    }

    /**
     * Trace an event.
     */
    public static void event(TraceComponent tc, String text) {
        System.out.println(tc.getName() + " " + text);
    }

    /**
     * Log an error with its cause.
     */
    public static void error(TraceComponent tc, String text, Throwable th) {
        System.err.println(tc.getName() + " " + text + ": " + th);
    }
}
