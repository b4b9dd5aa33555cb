package com.ibm.servlet.personalization.sessiontracking;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/**
 * A session: its id, times and attributes, kept by a session context.
 */
public class SessionData implements IHttpSession {
    String mId;
    long mCreationTime;
    long mLastAccessedTime;
    /** Seconds of inactivity before the session expires, -1 for never */
    int mMaxInactiveInterval = 1800;
    boolean mNew = true;
    String appName;
    SessionContext mContext;
    Hashtable mAttributes = new Hashtable();

    /**
     * Construct a session of the context's application.
     */
    SessionData(SessionContext ctx, String id) {
        mContext = ctx;
        mId = id;
        mCreationTime = mLastAccessedTime = System.currentTimeMillis();
        appName = ctx.appName();
    }

    /**
     * The session id.
     */
    public String getId() {
        return mId;
    }

    /**
     * The creation time, in ms.
     */
    public long getCreationTime() {
        return mCreationTime;
    }

    /**
     * The time of the last access, in ms.
     */
    public long getLastAccessedTime() {
        return mLastAccessedTime;
    }

    /**
     * Seconds of inactivity before the session expires, -1 for never.
     */
    public int getMaxInactiveInterval() {
        return mMaxInactiveInterval;
    }

    /**
     * Set the seconds of inactivity before the session expires.
     */
    public void setMaxInactiveInterval(int interval) {
        mMaxInactiveInterval = interval;
    }

    /**
     * Has the session not been written yet?
     */
    public boolean isNew() {
        return mNew;
    }

    /**
     * Mark the session new or not.
     */
    void setNew(boolean b) {
        mNew = b;
    }

    /**
     * No servlet context is known here.
     */
    public ServletContext getServletContext() {
        return null;
    }

    /**
     * No session context of the servlet API is known here.
     */
    public javax.servlet.http.HttpSessionContext getSessionContext() {
        return null;
    }

    /**
     * The value of an attribute.
     */
    public Object getAttribute(String name) {
        return mAttributes.get(name);
    }

    /**
     * The names of the attributes.
     */
    public Enumeration getAttributeNames() {
        return mAttributes.keys();
    }

    /**
     * Set an attribute; a null value removes it.
     */
    public void setAttribute(String name, Object value) {
        if (value == null)
            mAttributes.remove(name);
        else
            mAttributes.put(name, value);
    }

    /**
     * Remove an attribute.
     */
    public void removeAttribute(String name) {
        mAttributes.remove(name);
    }

    /**
     * The value of an attribute.
     */
    public Object getValue(String name) {
        return getAttribute(name);
    }

    /**
     * The names of the attributes.
     */
    public String[] getValueNames() {
        return (String[]) mAttributes.keySet().toArray(new String[0]);
    }

    /**
     * Set an attribute.
     */
    public void putValue(String name, Object value) {
        setAttribute(name, value);
    }

    /**
     * Remove an attribute.
     */
    public void removeValue(String name) {
        removeAttribute(name);
    }

    /**
     * Tell each binding listener among the attributes that it is unbound, then
     * remove the session from its context.
     */
    public void invalidate() {
        Enumeration e = mAttributes.keys();
        while (e.hasMoreElements()) {
            String name = (String) e.nextElement();
            Object value = mAttributes.get(name);
            if (value instanceof HttpSessionBindingListener)
                ((HttpSessionBindingListener) value).valueUnbound(new HttpSessionBindingEvent(this, name));
        }
        mContext.removeSessionFromTable(this);
    }
}
