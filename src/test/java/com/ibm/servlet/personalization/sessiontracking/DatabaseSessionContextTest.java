/*
 * Tests a database-backed session context against in-memory Derby databases. Each test makes a
 * fresh database with newDatabase, then builds contexts on that same URL with params, so contexts
 * for different app names share one sessions table. store creates, fills, back-dates and syncs a
 * session, while rows and update reach the table through plain JDBC to check or change what the
 * context wrote. Several tests loop over single-row and multirow storage, whose row counts differ.
 * The counters are static and shared across tests, so unbound is zeroed just before each action it
 * measures.
 */
package com.ibm.servlet.personalization.sessiontracking;

import static org.junit.Assert.*;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.junit.Test;

public class DatabaseSessionContextTest {
    /**
     * Gives each newDatabase call its own database name, so no test sees another's rows; it is
     * static because JUnit builds a new instance for each test.
     */
    static int databases = 0;
    /**
     * Counts valueUnbound calls from any Listener.
     */
    static int unbound = 0;
    /**
     * URL of the database the current test created; params reuses it, so every later context in
     * the test shares that database.
     */
    String url;

    static class Listener implements HttpSessionBindingListener, Serializable {
        public void valueBound(HttpSessionBindingEvent e) {
        }

        public void valueUnbound(HttpSessionBindingEvent e) {
            unbound++;
        }
    }

    /**
     * Builds parameters for the current url without making a new database; tests run invalidation
     * by calling performInvalidation themselves.
     */
    SessionContextParameters params(boolean multirow) {
        SessionContextParameters p = new SessionContextParameters();
        p.setSessionDBURL(url);
        p.setUsingMultirow(multirow);
        p.setInvalidationCheckPollInterval(3600);
        return p;
    }

    SessionContextParameters newDatabase(boolean multirow) {
        // ";create=true" has Derby create the memory database on first connect; the first call
        // names it db0, the next db1.
        url = "jdbc:derby:memory:db" + (databases++) + ";create=true";
        return params(multirow);
    }

    DatabaseSessionContext context(SessionContextParameters p, String app) {
        return new DatabaseSessionContext(p, new SessionApplicationParameters(app), null);
    }

    DatabaseSessionContext globalScope(SessionContextParameters p) {
        p.setUsingGlobalScope(true);
        return context(p, "app");
    }

    /**
     * Moves the last access back by idle milliseconds and, when idle is positive, sets a
     * one-second timeout, so the session is already expired: idle 10000 ms is 10 s, past the 1 s
     * limit. With idle 0 the default timeout stays.
     */
    IHttpSession store(DatabaseSessionContext ctx, String id, Object value, long idle) {
        IHttpSession s = ctx.createSession(id);
        s.setAttribute("a", value);
        ((SessionData) s).mLastAccessedTime -= idle;
        if (idle > 0)
            s.setMaxInactiveInterval(1);
        ctx.sync(s);
        return s;
    }

    /**
     * Counts sessions rows that match a raw SQL condition, opening and closing a connection on
     * each call.
     */
    int rows(String where) throws Exception {
        Connection c = DriverManager.getConnection(url);
        ResultSet rs = c.createStatement().executeQuery("select count(*) from sessions where " + where);
        rs.next();
        int n = rs.getInt(1);
        c.close();
        return n;
    }

    void update(String sql) throws Exception {
        Connection c = DriverManager.getConnection(url);
        c.createStatement().executeUpdate(sql);
        c.close();
    }

    /**
     * Multirow parameters yield a BackedHashtableMR. toString masks the password, and after the
     * context's connection is closed the count still runs, so the table exists and is empty.
     */
    @Test
    public void setUpReadsParametersAndCreatesTheTable() throws Exception {
        assertTrue(context(newDatabase(true), "app").mSessions instanceof BackedHashtableMR);
        SessionContextParameters p = params(false);
        p.setSessionDBID("app");
        p.setSessionDBPWD("secret");
        DatabaseSessionContext ctx = context(p, "app");
        assertFalse(ctx.mSessions instanceof BackedHashtableMR);
        assertSame(ctx.mSessions, SessionContext.webAppToSessions.get("app"));
        String s = ctx.toString();
        assertTrue(s, s.contains("db id : app\ndb pwd : ********\ndb url : " + url) && !s.contains("secret") && s.contains("using multirow : false\nusing cache : true"));
        assertTrue(ctx.toHTML().contains("using async update </b> : false"));
        BackedHashtable.closeConnection(((BackedHashtable) ctx.mSessions).getConnection());
        assertEquals(0, rows("1 = 1"));
    }

    /**
     * The "other" context writes s2 to the same table, yet reloading "app" does not load it. A new
     * context reads s1 from the database as not new, with its last access set to about now. The
     * unsynced change is gone after reload.
     */
    @Test
    public void sessionStoredByOneContextIsReadByAnotherAndAfterReload() throws Exception {
        for (boolean multirow : new boolean[] { false, true }) {
            DatabaseSessionContext ctx = context(newDatabase(multirow), "app");
            IHttpSession s = store(ctx, "s1", "alice", 10000);
            store(context(params(multirow), "other"), "s2", "bob", 0);
            IHttpSession read = context(params(multirow), "app").getSession("s1");
            assertEquals("alice", read.getAttribute("a"));
            assertFalse(read.isNew());
            assertTrue(System.currentTimeMillis() - read.getLastAccessedTime() < 5000);
            s.setAttribute("a", "unsynced");
            ctx.setAppParmsAfterReload(new SessionApplicationParameters("app"));
            ctx.reload();
            BackedHashtable table = (BackedHashtable) ctx.mSessions;
            assertEquals("alice", ((SessionData) table.superGet("s1")).getAttribute("a"));
            assertNull(table.superGet("s2"));
            assertNull(ctx.getSession("unknown"));
        }
    }

    /**
     * After the second sync only "a" remains: one row in single-row mode, two in multirow, and the
     * removed "b" is not read back.
     */
    @Test
    public void secondSyncReplacesTheRowsAndDropsRemovedAttributes() throws Exception {
        for (boolean multirow : new boolean[] { false, true }) {
            DatabaseSessionContext ctx = context(newDatabase(multirow), "app");
            IHttpSession s = store(ctx, "s1", "1", 0);
            s.setAttribute("b", "2");
            ctx.sync(s);
            s.removeAttribute("b");
            s.setAttribute("a", "3");
            ctx.sync(s);
            assertEquals(multirow ? 2 : 1, rows("id = 's1'"));
            IHttpSession read = context(params(multirow), "app").getSession("s1");
            assertEquals("3", read.getAttribute("a"));
            assertNull(read.getAttribute("b"));
        }
    }

    /**
     * With async update, sync leaves the database untouched until performInvalidation writes the
     * pending sessions. A session invalidated before then never reaches the table.
     */
    @Test
    public void asyncSessionsAreWrittenByTheInvalidator() throws Exception {
        SessionContextParameters p = newDatabase(false);
        p.setEnableAsyncUpd(true);
        DatabaseSessionContext ctx = context(p, "app");
        ctx.performInvalidation();
        store(ctx, "s1", "1", 0);
        store(ctx, "gone", "1", 0).invalidate();
        assertEquals(0, rows("id = 's1'"));
        ctx.performInvalidation();
        assertEquals(1, rows("id = 's1'"));
        assertEquals(0, rows("id = 'gone'"));
    }

    /**
     * superRemove drops only the in-memory copy, so "inDatabase" can be found in the database
     * alone. A global-scope context does not see an id held only in another app's memory.
     */
    @Test
    public void isSessionIdInUseLooksInEveryTableThenTheDatabase() throws Exception {
        DatabaseSessionContext ctx = context(newDatabase(false), "app");
        context(params(false), "other").createSession("inOtherMemory");
        store(context(params(false), "third"), "inDatabase", "1", 0);
        ((BackedHashtable) SessionContext.webAppToSessions.get("third")).superRemove("inDatabase");
        assertTrue(ctx.isSessionIdInUse("inOtherMemory"));
        assertTrue(ctx.isSessionIdInUse("inDatabase"));
        assertFalse(ctx.isSessionIdInUse("unknown"));
        assertFalse(globalScope(params(false)).isSessionIdInUse("inOtherMemory"));
    }

    /**
     * Invalidation fires valueUnbound once and deletes the rows. When nukedByInvalidator is set,
     * only the memory copy goes and the rows stay: one, or two in multirow.
     */
    @Test
    public void invalidateFiresListenersAndDeletesTheRows() throws Exception {
        for (boolean multirow : new boolean[] { false, true }) {
            DatabaseSessionContext ctx = context(newDatabase(multirow), "app");
            IHttpSession s = store(ctx, "s1", new Listener(), 0);
            unbound = 0;
            s.invalidate();
            assertEquals(1, unbound);
            assertNull(((BackedHashtable) ctx.mSessions).superGet("s1"));
            assertEquals(0, rows("id = 's1'"));
            DatabaseSessionData nuked = (DatabaseSessionData) store(ctx, "s2", "1", 0);
            nuked.nukedByInvalidator = true;
            nuked.invalidate();
            assertNull(((BackedHashtable) ctx.mSessions).superGet("s2"));
            assertEquals(multirow ? 2 : 1, rows("id = 's2'"));
        }
    }

    /**
     * The first pass adds a marker row for the app with maxinactivetime -1 and removes expired
     * sessions from memory only, leaving their rows. Setting the marker's lastaccess to 0 makes
     * the next pass delete the expired rows, fire the one listener, keep "live" and refresh the
     * marker.
     */
    @Test
    public void performInvalidationDeletesExpiredSessions() throws Exception {
        for (boolean multirow : new boolean[] { false, true }) {
            DatabaseSessionContext ctx = context(newDatabase(multirow), "app");
            store(ctx, "listening", new Listener(), 10000);
            store(ctx, "plain", "1", 10000);
            store(ctx, "live", "1", 0).setMaxInactiveInterval(30 * 24 * 3600);
            unbound = 0;
            ctx.performInvalidation();
            assertEquals(1, rows("id = 'app' and propid = 'app' and maxinactivetime = -1"));
            assertEquals(multirow ? 6 : 3, rows("appname = 'app'"));
            BackedHashtable table = (BackedHashtable) ctx.mSessions;
            assertTrue(table.superGet("listening") == null && table.superGet("plain") == null && table.superGet("live") != null);
            update("update sessions set lastaccess = 0 where id = 'app'");
            ctx.performInvalidation();
            assertEquals(1, unbound);
            assertEquals(0, rows("id in ('listening', 'plain')"));
            assertEquals(multirow ? 2 : 1, rows("id = 'live'"));
            assertEquals(1, rows("id = 'app' and lastaccess > 0"));
        }
    }

    /**
     * In global scope the marker row is "nuker" instead of the app name, and zeroing its
     * lastaccess lets the next pass delete the expired row.
     */
    @Test
    public void globalScopeNukerRowGovernsDoInvalidations() throws Exception {
        DatabaseSessionContext ctx = globalScope(newDatabase(false));
        store(ctx, "plain", "1", 10000);
        ctx.performInvalidation();
        assertEquals(1, rows("id = 'nuker' and propid = 'nuker' and maxinactivetime = -1"));
        update("update sessions set lastaccess = 0 where id = 'nuker'");
        ctx.performInvalidation();
        assertEquals(0, rows("id = 'plain'"));
    }

    /**
     * Both marker rows, zeroed beforehand, have their lastaccess set again under the Oracle
     * branch, and every "app" session row is deleted.
     */
    @Test
    public void oracleBranchUpdatesTheMarkerRowsByKey() throws Exception {
        DatabaseSessionContext ctx = globalScope(newDatabase(false));
        store(ctx, "listening", new Listener(), 10000);
        store(ctx, "plain", "1", 10000);
        ctx.performInvalidation();
        update("update sessions set lastaccess = 0 where maxinactivetime = -1");
        // Static flag shared by all contexts; the finally block resets it so later tests take the
        // default branch.
        DatabaseSessionContext.usingOracle = true;
        try {
            ctx.performInvalidation();
        } finally {
            DatabaseSessionContext.usingOracle = false;
        }
        assertEquals(0, rows("appname = 'app'"));
        assertEquals(2, rows("maxinactivetime = -1 and lastaccess > 0"));
    }

    /**
     * Once the connection is closed, computeInvalidList returns STALE_CONNECTION, and passing that
     * count to processInvalidList fires no listener and leaves the row in place.
     */
    @Test
    public void staleConnectionProcessesNothing() throws Exception {
        DatabaseSessionContext ctx = context(newDatabase(false), "app");
        store(ctx, "listening", new Listener(), 10000);
        Connection c = ((BackedHashtable) ctx.mSessions).getConnection();
        BackedHashtable.closeConnection(c);
        unbound = 0;
        int n = ctx.computeInvalidList(c);
        assertEquals(DatabaseSessionContext.STALE_CONNECTION, n);
        ctx.processInvalidList(n, c);
        assertEquals(0, unbound);
        assertEquals(1, rows("id = 'listening'"));
    }
}
