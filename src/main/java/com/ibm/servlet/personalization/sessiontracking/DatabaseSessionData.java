package com.ibm.servlet.personalization.sessiontracking;

import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.http.HttpSessionBindingListener;

/**
 * A session kept in the database.
 */
public class DatabaseSessionData extends SessionData {
    /** Set when the invalidator has already deleted the session's rows */
    boolean nukedByInvalidator = false;

    /**
     * Construct a session of the context's application.
     */
    public DatabaseSessionData(DatabaseSessionContext ctx, String id) {
        super(ctx, id);
    }

    /**
     * Join a session read from the database to this context.
     */
    void initSession(SessionContext ctx, SessionApplicationParameters ap, SessionTrackingEPMApplicationData pd, boolean enableEpm) {
        mContext = ctx;
    }

    /**
     * The time of the last access, in ms.
     */
    long getLastAccTime() {
        return getLastAccessedTime();
    }

    /**
     * The attribute values that are binding listeners.
     */
    Vector getSwappableListeners() {
        Vector listeners = new Vector();
        Enumeration e = mAttributes.elements();
        while (e.hasMoreElements()) {
            Object value = e.nextElement();
            if (value instanceof HttpSessionBindingListener)
                listeners.addElement(value);
        }
        return listeners;
    }
}
