// Stand-in for the container's trace component, outside code that is not served: a named
// component whose entry tracing is off unless the system property "trace" is true.
package com.ibm.ejs.ras;

public class TraceComponent {
    private String name;

    /**
     * Create a component with a name.
     */
    public TraceComponent(String name) {
        this.name = name;
    }

    /**
     * The component's name.
     */
    public String getName() {
        return name;
    }

    /**
     * Is entry tracing on?
     */
    public boolean isEntryEnabled() {
        return Boolean.getBoolean("trace");
    }
}
