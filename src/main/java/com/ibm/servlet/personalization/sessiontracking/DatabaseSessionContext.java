/*
 * Database-backed session context: it installs a BackedHashtable (or BackedHashtableMR when
 * multirow is configured) as the session table, creates DatabaseSessionData entries, and runs the
 * periodic invalidation that spans memory and the shared session table. performInvalidation first
 * drops expired sessions from the in-memory table. It then uses a marker row keyed by the
 * application name, plus a row keyed "nuker" under global scope, whose lastaccess column records
 * the last invalidation pass. Only when that stamp is older than the poll interval does it call
 * computeInvalidList, which fills mInvalidateList from pollForInvalids, and then
 * processInvalidList, which reads that array, deletes each row and fires invalidation. The static
 * fields hold configuration written by initializeParameters and are shared by every instance in
 * the class loader.
 */
package com.ibm.servlet.personalization.sessiontracking;

import com.ibm.ejs.cm.portability.StaleConnectionException;
import com.ibm.ejs.ras.Tr;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.http.HttpSession;

/**
 * This class is the main database session context class. It contains methods for
 * loading/initializing/etc. session database sessions. This is an internal
 * class. Developers should never use this class directly.
 * 
 * <p>
 * <b>Internal Use Only:</b>
 */
public class DatabaseSessionContext extends SessionContext {
    /**
     * Static, so the most recent initializeParameters call on any context sets these values for
     * all of them; in this class they are read only by toString.
     */
    static String db2id = null;
    static String db2pwd = null;
    static String db2url = null;
    static int connectionSize = 0;
    /**
     * Selects BackedHashtableMR in createBackedHashtable and adds the per-session delOne/delOneOld
     * delete in processInvalidList.
     */
    static boolean usingMultirow = false;
    /**
     * Reset to true by every initializeParameters call and only reported by toHTML and toString;
     * isCacheEnabled returns true without reading it.
     */
    static boolean mCacheEnabled = true;
    static int smallColSize;
    static int mediumColSize;
    static int largeColSize;
    /**
     * When this or BackedHashtable.usingSybase is true, performInvalidation reads the marker rows
     * with a plain select and stamps them with a keyed update, instead of select ... for update
     * and a positioned "where current of" update.
     */
    static boolean usingOracle = false;
    /**
     * When true, performInvalidation calls handleAsyncUpdates on the fresh connection before it
     * touches the marker rows.
     */
    static boolean asyncUpd = false;
    /** A list of invalidated session from most recent polling */
    DatabaseSessionData mInvalidateList[] = new DatabaseSessionData[32];

    /**
     * Negative sentinels, so they can never collide with a session count from computeInvalidList;
     * processInvalidList returns at once for either, and this class itself produces only
     * STALE_CONNECTION.
     */
    public static final int CONNECTION_NONE = -260;
    public static final int STALE_CONNECTION = -1224;

    /**
     * Construct a session context.
     */
    public DatabaseSessionContext(SessionContextParameters p, SessionApplicationParameters ap, SessionTrackingEPMApplicationData pd) {
        super(p, ap, pd);
    }

    /**
     * Collects the sessions returned by polling the database into
     * <code>mInvalidateList</code>, growing the list as needed.
     * 
     * @return the number of sessions collected, or
     *         <code>STALE_CONNECTION</code> if the connection was stale.
     */
    int computeInvalidList(Connection c) {
        if (entryEnabled)
            Tr.event(tc, "DatabaseSessionContext:computeInvalidList");

        // Counts the queued sessions and is also the next free slot; the final value is the count
        // handed to processInvalidList.
        int invListInd = 0;
        try {
            // Refreshes the inherited nowTime before polling; processInvalidList sets it again
            // before it builds its delete statement.
            nowTime = System.currentTimeMillis();
            // iterate over sessions from the database
            Enumeration e = loopThruSessions(c);
            while (e.hasMoreElements()) {
                // get the session
                DatabaseSessionData d = ((DatabaseSessionData) e.nextElement());
                // Each polled session is bound to this context and to its application and EPM data
                // before it is queued, so processInvalidList can later call invalidate on it.
                d.initSession(this, scAppParms, scEpmData, scEnableEpm);
                // Capacity doubles when full, for example from 32 to 64 when the 33rd session
                // arrives. The array persists between calls, so slots beyond the returned count
                // may hold sessions from an earlier poll; processInvalidList reads only up to the
                // count.
                if (invListInd >= mInvalidateList.length) {
                    // resize list
                    DatabaseSessionData newInvalidateList[] = new DatabaseSessionData[mInvalidateList.length * 2];
                    System.arraycopy(mInvalidateList, 0, newInvalidateList, 0, mInvalidateList.length);
                    mInvalidateList = newInvalidateList;
                }
                mInvalidateList[invListInd++] = d;
            }
        } catch (StaleConnectionException ex)
        {
            // Sessions already stored stay in the array, but the sentinel makes processInvalidList
            // skip them all.
            return STALE_CONNECTION;
        }
        return invListInd;
    }

    /**
     * Create a new hashtable to hold sessions.
     * 
     * @return a new hashtable.
     */
    BackedHashtable createBackedHashtable() {
        if (entryEnabled)
            Tr.event(tc, "DatabaseSessionContext:createBackedHashtable");

        // The choice follows the static usingMultirow as it stands when the table is created, so
        // initializeParameters must run before the table is built for the setting to take effect.
        if (usingMultirow)
            return new BackedHashtableMR(this, mParams);
        else
            return new BackedHashtable(this, mParams);
    }

    /**
     * Create new session data.
     * 
     * @return the new session data.
     */
    IHttpSession createSessionData(String id) {
        if (entryEnabled)
            Tr.event(tc, "DatabaseSessionContext:createSessionData");

        return new DatabaseSessionData(this, id);
    }

    /**
     * Creates the session table, using the createBackedHashtable method for
     * database support.
     */
    Dictionary createSessionTable() {
        if (entryEnabled)
            Tr.event(tc, "DatabaseSessionContext:createSessionTable");

        return createBackedHashtable();
    }

    /**
     * Database storage does not overflow.
     * 
     * @return always returns false.
     */
    boolean doOverflow() {
        return false;
    }

    /**
     * The superclass initializes first, then the configuration is copied into the static fields.
     * If any getter throws, the error is logged and printed; fields assigned before the failure
     * keep their new values and the rest keep their previous ones.
     */
    void initializeParameters() {
        if (entryEnabled)
            Tr.event(tc, "DatabaseSessionContext:initializeParameters");
        super.initializeParameters();

        try {
            usingMultirow = mParams.usingMultirow();
            mCacheEnabled = true;
            asyncUpd = mParams.getEnableAsyncUpd();
            db2id = mParams.getSessionDBID();
            db2pwd = mParams.getSessionDBPWD();
            db2url = mParams.getSessionDBURL();
            connectionSize = mParams.getConnectionSize();

        } catch (Throwable th) {
            // Error getting one of the parameters from the configuraton
            Tr.error(tc, getString("DatabaseSessionContext.paramError", "DatabaseSessionContext:initalizeParameters - problem access configuration parameters"), th);
            th.printStackTrace();
        }
    }

    /**
     * Updates the cache id of a newly created session.
     * 
     * @param id
     *            the session id.
     * @param data
     *            the session data.
     */
    void insertSessionOnCreation(String id, SessionData data) {
        // Both casts assume that mSessions is a BackedHashtable and that data is a
        // DatabaseSessionData; any other type throws ClassCastException.
        if (entryEnabled)
            Tr.entry(tc, "DatabaseSessionContext:insertSessionOnCreation");
        ((BackedHashtable) mSessions).updateCacheId((DatabaseSessionData) data);
    }

    /**
     * Is the user cache enabled?
     * 
     * @return always <code>true</code>.
     */
    boolean isCacheEnabled() {
        if (entryEnabled)
            Tr.entry(tc, "DatabaseSessionContext:isCacheEnabled");

        // always enabled
        return true;

    }

    /**
     * Checks the in-memory session tables of all web applications and, if
     * the id is not found there, the database.
     * 
     * @param sessionId
     *            the id of the session, the type will be cast to <code>String</code>
     * 
     * @return <code>true</code> if a session using the id was found
     */
    public boolean isSessionIdInUse(Object sessionId) {
        if (entryEnabled)
            Tr.event(tc, "DatabaseSessionContext.IsSessionIdInUse");
        boolean found = false;
        // Under global scope the check returns false at once, without looking in memory or in the
        // database.
        if (sessionUsingGlobalScope)
            return false;
        // Scans the table of each web application with superGet and stops at the first hit, so the
        // in-memory check reads no database rows.
        if (webAppToSessions != null) {
            Enumeration en = webAppToSessions.elements();
            while (en.hasMoreElements() && !found) {
                BackedHashtable sessions = (BackedHashtable) en.nextElement();
                if (sessions != null) {
                    if (sessions.superGet(sessionId) != null)
                        found = true;
                }
            }
        }
        if (entryEnabled)
            Tr.event(tc, "DatabaseSessionContext.IsSessionIdInUse Cache found = " + found);
        // Falls back to a database lookup only after a miss in memory; sessionId is cast to String
        // here, so a non-String id throws ClassCastException.
        if (found == false) {
            // it wasn't in the cache, so now check the database.
            found = ((BackedHashtable) mSessions).selectNoUpdate((String) sessionId);
            if (entryEnabled)
                Tr.event(tc, "DatabaseSessionContext.IsSessionIdInUse DB found = " + found);
        }
        return found;
    }

    /**
     * Polls the database for the invalid sessions of this application.
     */
    Enumeration loopThruSessions(Connection c) throws StaleConnectionException {
        if (entryEnabled)
            Tr.event(tc, "DatabaseSessionContext:loopThruSessions");

        // Stays null if the application parameters cannot supply a name, and pollForInvalids is
        // then called with null.
        String myAppname = null;
        try {
            myAppname = scAppParms.getAppName();
        } catch (SessionApplicationParameterException sape) {
        }
        return ((BackedHashtable) mSessions).pollForInvalids(myAppname, c);
    }

    /**
     * Perform periodic invalidation i.e., remove all inactive sessions.
     */
    void performInvalidation()
    {
        if (entryEnabled)
            Tr.entry(tc, "DatabaseSessionContext:performInvalidations");
        // Captured once, so the expiry test and the timestamps written to both marker rows all use
        // the same instant.
        long now = System.currentTimeMillis();
        PreparedStatement selectStatement = null;
        ResultSet result = null;        
        PreparedStatement insertStatement = null;
        Statement lockStatement = null;
        PreparedStatement selectStatement2 = null;
        PreparedStatement insertStatement2 = null;
        Statement lockStatement2 = null;
        ResultSet result2 = null;
        // these flags record which resources were already closed normally
        boolean closeInsert = false;
        boolean closeInsert2 = false;
        boolean closeSelect = false;
        boolean closeSelect2 = false;
        boolean closeLock = false;
        boolean closeLock2 = false;

        String id = null;
        Connection c = null;
        // Ids are collected first and removed only after the key enumeration finishes, so the
        // table is not changed while its keys are being walked.
        Vector ve = new Vector();
        Enumeration keys = ((BackedHashtable) mSessions).superKeys();
        while (keys.hasMoreElements()) {
            id = (String) keys.nextElement();
            DatabaseSessionData session = (DatabaseSessionData) ((BackedHashtable) mSessions).superGet(id);
            if (session != null) {
                try {
                    // -1 means the session never expires. Example: mi = 1800 s and now =
                    // 10,000,000 ms give a cutoff of 8,200,000; a last access at 8,000,000 is at
                    // or below the cutoff, so the session is queued for removal.
                    int mi = session.getMaxInactiveInterval();
                    if (mi != -1) {
                        if (session.getLastAccTime() <= (now - (1000L * mi))) {
                            ve.addElement(session.getId());
                        }
                    }
                } catch (Throwable th) {
                    // an exception also marks the session for removal
                    ve.addElement(session.getId());
                    continue;
                }
            }
        }
        // remove from the hashtable
        Enumeration e = ve.elements();
        String elmid = null;
        while (e.hasMoreElements()) {
            elmid = (String) e.nextElement();
            ((BackedHashtable) mSessions).superRemove(elmid);
        }

        // The invalidator row is selected for update so that only one server
        // performs invalidation per poll interval.
        String checkId = null;
        try {
            // If the name lookup throws, checkId stays null and the marker-row statements are
            // bound with null.
            checkId = scAppParms.getAppName();
        } catch (Exception ex) {
        }
        boolean needToInvalidate = false;
        boolean needToInvalidate2 = false;

        try {
            // A null connection makes the method return before the invalidation steps and before
            // the closeConnection call at the end.
            c = ((BackedHashtable) mSessions).getConnection();
            if (c != null) {

                if (asyncUpd)
                    ((BackedHashtable) mSessions).handleAsyncUpdates(c);

                if (!usingOracle && !BackedHashtable.usingSybase) {
                    // On these databases the row lock taken here is held until the transaction
                    // ends, so a second server running the same select waits and then reads the
                    // stamp this server writes.
                    selectStatement = c.prepareStatement("select " + "lastaccess " + "from " + BackedHashtable.tableName + " where id = ? and propid = ? for update of lastaccess");
                    selectStatement.setString(1, checkId);
                    selectStatement.setString(2, checkId);
                } else {
                    selectStatement = c.prepareStatement("select " + "lastaccess " + "from " + BackedHashtable.tableName + " where id = ? and propid = ?");
                    selectStatement.setString(1, checkId);
                    selectStatement.setString(2, checkId);
                }

                result = selectStatement.executeQuery();
                if (result.next()) {
                    long lastAccess = result.getLong("lastaccess");
                    // mInvalidationCheckPollInterval is in seconds. Example: a 60 s interval with
                    // now = 1,000,000 ms gives 940,000; a lastAccess of 930,000 is older, so
                    // invalidation runs, while a lastAccess of 950,000 skips it.
                    if ((now - (mInvalidationCheckPollInterval * 1000L)) > (lastAccess))
                        needToInvalidate = true;
                    if (needToInvalidate) {
                        if (!usingOracle && !BackedHashtable.usingSybase) {
                            lockStatement = c.createStatement();
                            // now is concatenated into the SQL text as a literal; the update is
                            // positioned on the row the locked cursor just read.
                            lockStatement.executeUpdate("update " + BackedHashtable.tableName + " set lastaccess = " + now + " where current of " + result.getCursorName());
                        } else {
                            insertStatement = c.prepareStatement("update " + BackedHashtable.tableName + " set lastaccess = ? where id = ? and propid = ?");
                            insertStatement.setLong(1, now);
                            insertStatement.setString(2, checkId);
                            insertStatement.setString(3, checkId);
                            insertStatement.executeUpdate();
                        }
                    }
                } else {
                    // no row yet - insert one into the session table
                    insertStatement = c.prepareStatement("insert into " + BackedHashtable.tableName + " (id, propid, lastaccess, maxinactivetime) values (?, ?, ?, ?) ");
                    insertStatement.setString(1, checkId);
                    insertStatement.setString(2, checkId);

                    // For AS400 DB2 and DB2 Connect the timestamp is bound as a BigDecimal; all
                    // other databases get a long.
                    if (!BackedHashtable.usingAS400DB2
                            && !BackedHashtable.usingDB2Connect)
                        insertStatement.setLong(3, now);
                    else
                        insertStatement.setBigDecimal(3, BigDecimal
                                .valueOf(now));
                    insertStatement.setInt(4, -1);
                    insertStatement.executeUpdate();
                }
                // Resources are closed here and their flags set, so the finally block skips them;
                // closeSelect also covers result.
                result.close();
                selectStatement.close();
                closeSelect = true;
                if (insertStatement != null)
                    insertStatement.close();
                closeInsert = true;
                if (lockStatement != null)
                    lockStatement.close();
                closeLock = true;

                // Under global scope a separate "nuker" row governs doInvalidations; otherwise
                // needToInvalidate2 copies the decision from the application row.
                if (sessionUsingGlobalScope) {
                    if (!usingOracle && !BackedHashtable.usingSybase) {
                        selectStatement2 = c.prepareStatement("select " + "lastaccess " + "from " + BackedHashtable.tableName + " where id = ? and propid = ? for update of lastaccess");
                        selectStatement2.setString(1, "nuker");
                        selectStatement2.setString(2, "nuker");
                    } else {
                        selectStatement2 = c.prepareStatement("select " + "lastaccess " + "from " + BackedHashtable.tableName + " sessions where id = ? and propid = ?");
                        selectStatement2.setString(1, "nuker");
                        selectStatement2.setString(2, "nuker");
                    }

                    result2 = selectStatement2.executeQuery();
                    if (result2.next()) {
                        long lastAccess2 = result2.getLong("lastaccess");
                        // The same age test as for the application row, here applied to the
                        // "nuker" row's stamp.
                        if ((now - (mInvalidationCheckPollInterval * 1000L)) > (lastAccess2))
                            needToInvalidate2 = true;

                        if (needToInvalidate2) {
                            if (!usingOracle && !BackedHashtable.usingSybase) {
                                lockStatement2 = c.createStatement();
                                lockStatement2.executeUpdate("update " + BackedHashtable.tableName + " set lastaccess = " + now + " where current of " + result2.getCursorName());
                            } else {
                                insertStatement2 = c.prepareStatement("update " + BackedHashtable.tableName + " set lastaccess = ? where id = ? and propid = ?");
                                insertStatement2.setLong(1, now);
                                insertStatement2.setString(2, "nuker");
                                insertStatement2.setString(3, "nuker");
                                insertStatement2.executeUpdate();
                            }
                        }
                    } else {
                        // no row yet - insert one into the session table
                        insertStatement2 = c.prepareStatement("insert into " + BackedHashtable.tableName + " (id, propid, lastaccess, maxinactivetime) values (?, ?, ?, ?) ");
                        insertStatement2.setString(1, "nuker");
                        insertStatement2.setString(2, "nuker");

                        if (!BackedHashtable.usingAS400DB2
                                && !BackedHashtable.usingDB2Connect)
                            insertStatement2.setLong(3, now);
                        else
                            insertStatement2.setBigDecimal(3, BigDecimal
                                    .valueOf(now));
                        insertStatement2.setInt(4, -1);
                        insertStatement2.executeUpdate();
                    }
                    result2.close();
                    if (insertStatement2 != null)
                        insertStatement2.close();
                    closeInsert2 = true;
                    if (selectStatement2 != null)
                        selectStatement2.close();
                    closeSelect2 = true;
                    if (lockStatement2 != null)
                        lockStatement2.close();
                    closeLock2 = true;
                } else
                    needToInvalidate2 = needToInvalidate;

                // Application-level invalidation goes through computeInvalidList and
                // processInvalidList on the same connection; doInvalidations runs separately under
                // the second decision.
                if (needToInvalidate)
                    processInvalidList(computeInvalidList(c), c);
                if (needToInvalidate2)
                    ((BackedHashtable) mSessions).doInvalidations(c);
            } else {
                return;
            }
        } catch (Throwable th) {
            th.printStackTrace();
            Tr.error(tc, " ", th);
            // A rollback failure is swallowed; this includes the case where getConnection threw,
            // which leaves c null.
            try {
                c.rollback();
            } catch (Throwable th2) {
            }
        } finally {
            // Closes only what was not already closed in the try block; the result sets share the
            // flags of their select statements.
            if (!closeSelect && result != null)
                BackedHashtable.closeResultSet(result);
            if (!closeSelect2 && result2 != null)
                BackedHashtable.closeResultSet(result2);
            if (!closeSelect && selectStatement != null)
                BackedHashtable.closeStatement(selectStatement);
            if (!closeInsert && insertStatement != null)
                BackedHashtable.closeStatement(insertStatement);
            if (!closeSelect2 && selectStatement2 != null)
                BackedHashtable.closeStatement(selectStatement2);
            if (!closeInsert2 && insertStatement2 != null)
                BackedHashtable.closeStatement(insertStatement2);
            if (!closeLock && lockStatement != null)
                BackedHashtable.closeStatement(lockStatement);
            if (!closeLock2 && lockStatement2 != null)
                BackedHashtable.closeStatement(lockStatement2);
        }
        // Reached after both normal completion and a caught exception, but not after the early
        // return for a null connection.
        BackedHashtable.closeConnection(c);
    }

    /**
     * This method deletes the collected invalid sessions from the database
     * and invalidates those that were actually deleted.
     * 
     * @param index -
     *            number of sessions in <code>mInvalidateList</code>
     * @param c -
     *            connection for the current transaction
     */
    void processInvalidList(int index, Connection c) {
        if (entryEnabled)
            Tr.event(tc, "DatabaseSessionContext:processInvalidList");

        // A stale or missing connection means mInvalidateList was not refreshed for this pass, so
        // nothing in it is processed.
        if ((index == STALE_CONNECTION) || (index == CONNECTION_NONE))
            return;

        // We have a list of invalidated sessions, so go thru them and do Db
        // deletion
        nowTime = System.currentTimeMillis();

        PreparedStatement s = null;
        boolean closeS = false;

        PreparedStatement serverCloneS = null;
        boolean closeServerCloneS = false;

        String id;
        DatabaseSessionData sess;

        // Only the first index entries are valid for this pass; older entries beyond them are
        // never read.
        for (int x = 0; x < index; x++) {
            id = mInvalidateList[x].getId();
            sess = mInvalidateList[x];
            closeS = false;
            closeServerCloneS = false;
            try {
                sess.setNew(false);
                sess.getSwappableListeners();

                // Matches the session's main row (id and propid both equal the session id) for
                // this application, with nowTime embedded as a literal between commonPreListener
                // and commonPost, so the delete happens only when that extra condition holds at
                // this time.
                String delstmt = "delete from " + " " + BackedHashtable.tableName + " " + " where (" + "id =?" + " and " + "propid =?" + " and " + "appname =? "
                        + " and " + BackedHashtable.commonPreListener + nowTime + BackedHashtable.commonPost;

                s = c.prepareStatement(delstmt);
                s.setString(1, id);
                s.setString(2, id);
                s.setString(3, sess.appName);
                int rowCount = s.executeUpdate();
                s.close();
                closeS = true;

                // A count of zero means no row matched, so this server fires no listeners and does
                // no further deletes for that session.
                if (rowCount > 0) {
                    // This is an actual invalidation, so fire listeners
                    sess.nukedByInvalidator = true;
                    sess.invalidate();

                    // only need to do this if doing multirow
                    if (usingMultirow) {
                        // delOne filters by both id and application name; under global scope
                        // delOneOld is bound by id alone.
                        if (!sessionUsingGlobalScope) {
                            serverCloneS = c.prepareStatement(BackedHashtable.delOne);
                            serverCloneS.setString(2, sess.appName);
                        } else {
                            serverCloneS = c.prepareStatement(BackedHashtable.delOneOld);
                        }
                        serverCloneS.setString(1, id);
                        serverCloneS.executeUpdate();
                        serverCloneS.close();
                        closeServerCloneS = true;
                    } // end multirow
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Tr.error(tc, getString("DatabaseSessionContext.invalidateError", "DatabaseSessionContext:processInvalidList - problem invalidating session"), ex);
                try {
                    c.rollback();
                } catch (SQLException sex) {
                    Tr.error(tc, getString("DatabaseSessionContext.invalidateError", "DatabaseSessionContext:processInvalidList - problem invalidating session"), sex);
                }
            } finally {
                if (!closeS && s != null)
                    BackedHashtable.closeStatement(s);
                if (!closeServerCloneS && serverCloneS != null)
                    BackedHashtable.closeStatement(serverCloneS);
            }
        }
    }

    /**
     * The superclass reloads first; the session table reloads only when the application name can
     * be read, otherwise the exception is swallowed.
     */
    public void reload() {
        super.reload();
        try {
            ((BackedHashtable) mSessions).reload(scAppParms.getAppName());
        } catch (SessionApplicationParameterException sape) {
        }
    }

    /**
     * Remove the session from the table of sessions.
     * 
     * @param data
     *            the session data to remove.
     */
    void removeSessionFromTable(SessionData data) {
        if (entryEnabled)
            Tr.entry(tc, "DatabaseSessionContext:removeSessionFromTable");
        super.removeSessionFromTable(data);
        // Sessions removed by processInvalidList already had their database row deleted, so only
        // the in-memory removal by the superclass applies.
        if (((DatabaseSessionData) data).nukedByInvalidator)
            return;
        ((BackedHashtable) mSessions).removeSessions((DatabaseSessionData) data);
    }

    /**
     * Reset the resources of this context.
     */
    void resetmSessions() {
        if (entryEnabled)
            Tr.entry(tc, "DatabaseSessionContext:resetmSessions");
        // The flag is cleared after the superclass reset, so it applies to whatever mSessions
        // refers to once that reset has run.
        super.resetmSessions();

        ((BackedHashtable) mSessions).oneTimeSetupComplete = false;
    }

    /**
     * Passes the reloaded application parameters to the superclass.
     */
    void setAppParmsAfterReload(SessionApplicationParameters newAppParms) {
        super.setAppParmsAfterReload(newAppParms);
    }

    /**
     * Write the session to the table of sessions.
     * 
     * @param session
     *            the session to write.
     */
    public void sync(HttpSession session) {
        if (entryEnabled)
            Tr.event(tc, "DatabaseSessionContext:sync");
        // The session is put into the table before the superclass sync runs.
        mSessions.put(session.getId(), session);
        super.sync(session);
    }

    /**
     * Show contents of this context in an HTML table.
     * 
     * @return the HTML string.
     */
    public String toHTML() {
        StringBuffer be = new StringBuffer();

        // Extends the superclass HTML with this class's static multirow, cache and async-update
        // settings.
        be.append(super.toHTML()).append("<b>  using multirow</b> : ").append(usingMultirow).append("<BR>").append("<b>  using cache</b> : ").append(mCacheEnabled).append("<BR>").append(
                "<b>  using async update </b> : ").append(asyncUpd).append("<BR>").append("<BR>");
        return be.toString();
    }

    /**
     * Show contents of this context.
     * 
     * @return the configuration string.
     */
    public String toString() {
        StringBuffer be = new StringBuffer(super.toString());
        // The password is printed as asterisks when it is set and as "null" when it is not.
        be.append("").append("db id : ").append(db2id).append("\n").append("db pwd : ").append(db2pwd != null ? "********" : null).append("\n").append("db url : ").append(db2url).append("\n").append("connection pool size : ").append(
                connectionSize).append("\n").append("using multirow : ").append(usingMultirow).append("\n").append("using cache : ").append(mCacheEnabled).append("\n").append(
                "last invalidate list : ").append(mInvalidateList).append("\n");
        return be.toString();
    }
}
