package com.ibm.servlet.personalization.sessiontracking;

/**
 * The settings of a session context, filled by the caller.
 */
public class SessionContextParameters {
    private boolean usingMultirow = false;
    private boolean enableAsyncUpd = false;
    private boolean usingGlobalScope = false;
    private String sessionDBID = null;
    private String sessionDBPWD = null;
    private String sessionDBURL = null;
    private int connectionSize = 0;
    private int invalidationCheckPollInterval = 60;

    /**
     * Are the attributes kept in rows of their own?
     */
    public boolean usingMultirow() {
        return usingMultirow;
    }

    /**
     * Keep the attributes in rows of their own.
     */
    public void setUsingMultirow(boolean b) {
        usingMultirow = b;
    }

    /**
     * Are sessions written to the database by the invalidator rather than at once?
     */
    public boolean getEnableAsyncUpd() {
        return enableAsyncUpd;
    }

    /**
     * Write sessions by the invalidator.
     */
    public void setEnableAsyncUpd(boolean b) {
        enableAsyncUpd = b;
    }

    /**
     * Are session ids shared by all applications?
     */
    public boolean usingGlobalScope() {
        return usingGlobalScope;
    }

    /**
     * Share session ids among all applications.
     */
    public void setUsingGlobalScope(boolean b) {
        usingGlobalScope = b;
    }

    /**
     * The database user.
     */
    public String getSessionDBID() {
        return sessionDBID;
    }

    /**
     * Set the database user.
     */
    public void setSessionDBID(String s) {
        sessionDBID = s;
    }

    /**
     * The database password.
     */
    public String getSessionDBPWD() {
        return sessionDBPWD;
    }

    /**
     * Set the database password.
     */
    public void setSessionDBPWD(String s) {
        sessionDBPWD = s;
    }

    /**
     * The JDBC URL of the database.
     */
    public String getSessionDBURL() {
        return sessionDBURL;
    }

    /**
     * Set the JDBC URL of the database.
     */
    public void setSessionDBURL(String s) {
        sessionDBURL = s;
    }

    /**
     * The connection pool size, only shown.
     */
    public int getConnectionSize() {
        return connectionSize;
    }

    /**
     * Set the connection pool size.
     */
    public void setConnectionSize(int i) {
        connectionSize = i;
    }

    /**
     * Seconds between two runs of the invalidator.
     */
    public int getInvalidationCheckPollInterval() {
        return invalidationCheckPollInterval;
    }

    /**
     * Set the seconds between two runs of the invalidator.
     */
    public void setInvalidationCheckPollInterval(int i) {
        invalidationCheckPollInterval = i;
    }
}
