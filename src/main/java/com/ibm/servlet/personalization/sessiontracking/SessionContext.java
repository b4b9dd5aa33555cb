package com.ibm.servlet.personalization.sessiontracking;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;

import javax.servlet.http.HttpSession;

/**
 * The base of the session contexts. One context serves one web application:
 * it keeps the application's sessions and runs their invalidation.
 */
public abstract class SessionContext {
    static TraceComponent tc = new TraceComponent("SessionContext");
    /** The table of session tables, by application name, of every context */
    static Hashtable webAppToSessions = new Hashtable();

    boolean entryEnabled = tc.isEntryEnabled();
    long nowTime;
    Dictionary mSessions;
    SessionContextParameters mParams;
    SessionApplicationParameters scAppParms;
    SessionTrackingEPMApplicationData scEpmData;
    boolean scEnableEpm;
    boolean sessionUsingGlobalScope = false;
    /** Seconds between two runs of the invalidator */
    int mInvalidationCheckPollInterval;

    /**
     * Construct a session context and start its invalidator.
     */
    public SessionContext(SessionContextParameters p, SessionApplicationParameters ap, SessionTrackingEPMApplicationData pd) {
        mParams = p;
        scAppParms = ap;
        scEpmData = pd;
        scEnableEpm = (pd != null);
        initializeParameters();
        resetmSessions();
        long period = mInvalidationCheckPollInterval * 1000L;
        new Timer(true).schedule(new TimerTask() {
            public void run() {
                performInvalidation();
            }
        }, period, period);
    }

    abstract IHttpSession createSessionData(String id);

    abstract Dictionary createSessionTable();

    abstract void insertSessionOnCreation(String id, SessionData data);

    abstract void performInvalidation();

    /**
     * Create a session with the given id.
     * 
     * @return the new session.
     */
    public IHttpSession createSession(String id) {
        if (entryEnabled)
            Tr.event(tc, "SessionContext:createSession");
        IHttpSession session = createSessionData(id);
        insertSessionOnCreation(id, (SessionData) session);
        return session;
    }

    /**
     * Find a session and mark it accessed now.
     * 
     * @return the session, or null if there is none with this id.
     */
    public IHttpSession getSession(String id) {
        if (entryEnabled)
            Tr.event(tc, "SessionContext:getSession");
        SessionData session = (SessionData) mSessions.get(id);
        if (session != null)
            session.mLastAccessedTime = System.currentTimeMillis();
        return session;
    }

    /**
     * The text for a key from the message bundle, else the default.
     */
    String getString(String key, String defaultString) {
        try {
            return ResourceBundle.getBundle("com.ibm.servlet.personalization.sessiontracking.messages").getString(key);
        } catch (MissingResourceException e) {
            return defaultString;
        }
    }

    /**
     * Read the global scope and the poll interval from the parameters.
     */
    void initializeParameters() {
        sessionUsingGlobalScope = mParams.usingGlobalScope();
        mInvalidationCheckPollInterval = mParams.getInvalidationCheckPollInterval();
    }

    /**
     * Reload the sessions of the application.
     */
    public void reload() {
        resetmSessions();
    }

    /**
     * Remove the session from the in-memory table.
     */
    void removeSessionFromTable(SessionData data) {
        mSessions.remove(data.getId());
    }

    /**
     * Create a new session table and register it under the application name.
     */
    void resetmSessions() {
        mSessions = createSessionTable();
        try {
            webAppToSessions.put(scAppParms.getAppName(), mSessions);
        } catch (SessionApplicationParameterException sape) {
        }
    }

    /**
     * Keep the application parameters given at a reload.
     */
    void setAppParmsAfterReload(SessionApplicationParameters newAppParms) {
        scAppParms = newAppParms;
    }

    /**
     * The session is no longer new once it is written.
     */
    public void sync(HttpSession session) {
        ((SessionData) session).setNew(false);
    }

    /**
     * Show the settings of this context in HTML.
     */
    public String toHTML() {
        StringBuffer be = new StringBuffer();
        be.append("<b>  application</b> : ").append(appName()).append("<BR>").append("<b>  using global scope</b> : ").append(sessionUsingGlobalScope).append("<BR>").append(
                "<b>  invalidation poll interval</b> : ").append(mInvalidationCheckPollInterval).append("<BR>");
        return be.toString();
    }

    /**
     * Show the settings of this context.
     */
    public String toString() {
        StringBuffer be = new StringBuffer();
        be.append("application : ").append(appName()).append("\n").append("using global scope : ").append(sessionUsingGlobalScope).append("\n").append(
                "invalidation poll interval : ").append(mInvalidationCheckPollInterval).append("\n");
        return be.toString();
    }

    /**
     * The application name, or null if none was given.
     */
    String appName() {
        try {
            return scAppParms.getAppName();
        } catch (SessionApplicationParameterException sape) {
            return null;
        }
    }
}
