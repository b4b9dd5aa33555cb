package com.ibm.servlet.personalization.sessiontracking;

import com.ibm.ejs.cm.portability.StaleConnectionException;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The in-memory table of an application's sessions, backed by the rows of one
 * database table. A session's row (propid = id) holds its attributes serialized.
 * This is an internal class.
 */
public class BackedHashtable extends Hashtable {
    static TraceComponent tc = new TraceComponent("BackedHashtable");
    static String tableName = "sessions";
    static boolean usingSybase = false;
    static boolean usingAS400DB2 = false;
    static boolean usingDB2Connect = false;
    /**
     * With a time in ms after commonPreListener and commonPost after it: the row holds binding
     * listeners and has been idle longer than its maxinactivetime. commonPost also closes the
     * parenthesis that the delete in processInvalidList opens.
     */
    static String commonPreListener = "listenercnt = 1 and maxinactivetime <> -1 and (";
    static String commonPost = " - lastaccess) / 1000 > maxinactivetime)";
    /** Deletes the rows of a session, by id and application name */
    static String delOne = "delete from " + tableName + " where id = ? and appname = ?";
    /** Deletes the rows of a session, by id alone */
    static String delOneOld = "delete from " + tableName + " where id = ?";

    boolean entryEnabled = tc.isEntryEnabled();
    boolean oneTimeSetupComplete = false;
    DatabaseSessionContext mContext;
    SessionContextParameters mParams;
    /** Sessions waiting to be written, by id */
    Hashtable mAsyncQueue = new Hashtable();

    /**
     * Construct the table of a context.
     */
    public BackedHashtable(DatabaseSessionContext ctx, SessionContextParameters p) {
        mContext = ctx;
        mParams = p;
    }

    /**
     * Get a connection with autocommit off, after the one-time set-up.
     * 
     * @return the connection, or null if none could be had.
     */
    Connection getConnection() {
        Connection c = null;
        try {
            c = DriverManager.getConnection(mParams.getSessionDBURL(), mParams.getSessionDBID(), mParams.getSessionDBPWD());
            c.setAutoCommit(false);
            if (!oneTimeSetupComplete)
                oneTimeSetup(c);
            return c;
        } catch (SQLException e) {
            Tr.error(tc, "BackedHashtable:getConnection", e);
            closeConnection(c);
            return null;
        }
    }

    /**
     * Set the database flags from the product name, and create the table and
     * its index if they are missing.
     */
    void oneTimeSetup(Connection c) throws SQLException {
        if (entryEnabled)
            Tr.event(tc, "BackedHashtable:oneTimeSetup");
        DatabaseMetaData md = c.getMetaData();
        String product = md.getDatabaseProductName().toUpperCase();
        DatabaseSessionContext.usingOracle = product.indexOf("ORACLE") >= 0;
        usingSybase = product.indexOf("SYBASE") >= 0 || product.indexOf("ADAPTIVE SERVER") >= 0;
        usingAS400DB2 = product.indexOf("AS/400") >= 0;
        usingDB2Connect = product.indexOf("Z/OS") >= 0 || product.indexOf("OS/390") >= 0;
        ResultSet rs = md.getTables(null, null, md.storesLowerCaseIdentifiers() ? tableName : tableName.toUpperCase(), null);
        boolean exists = rs.next();
        rs.close();
        if (!exists) {
            Statement s = c.createStatement();
            s.executeUpdate("create table " + tableName + " (id varchar(128) not null, propid varchar(128) not null, appname varchar(128), listenercnt smallint,"
                    + " lastaccess bigint, creationtime bigint, maxinactivetime integer, attrs blob)");
            s.executeUpdate("create index " + tableName + "_idx on " + tableName + " (id, propid, appname)");
            s.close();
            c.commit();
        }
        oneTimeSetupComplete = true;
    }

    /**
     * Commit and close a connection.
     */
    static void closeConnection(Connection c) {
        try {
            if (c != null) {
                c.commit();
                c.close();
            }
        } catch (SQLException e) {
            Tr.error(tc, "BackedHashtable:closeConnection", e);
        }
    }

    /**
     * Close a statement.
     */
    static void closeStatement(Statement s) {
        try {
            if (s != null)
                s.close();
        } catch (SQLException e) {
            Tr.error(tc, "BackedHashtable:closeStatement", e);
        }
    }

    /**
     * Close a result set.
     */
    static void closeResultSet(ResultSet rs) {
        try {
            if (rs != null)
                rs.close();
        } catch (SQLException e) {
            Tr.error(tc, "BackedHashtable:closeResultSet", e);
        }
    }

    /**
     * Get a session from memory alone.
     */
    Object superGet(Object id) {
        return super.get(id);
    }

    /**
     * The ids in memory.
     */
    Enumeration superKeys() {
        return super.keys();
    }

    /**
     * Remove a session from memory alone.
     */
    Object superRemove(Object id) {
        return super.remove(id);
    }

    /**
     * Put a newly created session in memory.
     */
    void updateCacheId(DatabaseSessionData d) {
        super.put(d.getId(), d);
    }

    /**
     * Get a session from memory, else from the database.
     * 
     * @return the session, or null.
     */
    public synchronized Object get(Object id) {
        Object session = super.get(id);
        if (session == null) {
            Vector v = select("id = ? and appname = ?", id, mContext.appName());
            if (!v.isEmpty()) {
                session = v.firstElement();
                super.put(id, session);
            }
        }
        return session;
    }

    /**
     * Put a session in memory, and write it to the database now or, with
     * async update, queue it for handleAsyncUpdates.
     */
    public synchronized Object put(Object id, Object session) {
        if (entryEnabled)
            Tr.event(tc, "BackedHashtable:put");
        Object old = super.put(id, session);
        if (DatabaseSessionContext.asyncUpd) {
            mAsyncQueue.put(id, session);
        } else {
            Connection c = getConnection();
            if (c != null) {
                try {
                    writeSession(c, (DatabaseSessionData) session);
                } catch (Exception e) {
                    Tr.error(tc, "BackedHashtable:put - problem writing session " + id, e);
                    try {
                        c.rollback();
                    } catch (SQLException e2) {
                    }
                }
                closeConnection(c);
            }
        }
        return old;
    }

    /**
     * Write the queued sessions on the connection.
     */
    void handleAsyncUpdates(Connection c) {
        if (entryEnabled)
            Tr.event(tc, "BackedHashtable:handleAsyncUpdates");
        Hashtable queue;
        synchronized (this) {
            queue = mAsyncQueue;
            mAsyncQueue = new Hashtable();
        }
        Enumeration e = queue.elements();
        while (e.hasMoreElements()) {
            DatabaseSessionData d = (DatabaseSessionData) e.nextElement();
            try {
                writeSession(c, d);
            } catch (Exception ex) {
                Tr.error(tc, "BackedHashtable:handleAsyncUpdates - problem writing session " + d.getId(), ex);
            }
        }
    }

    /**
     * Replace the session's rows by its row with the attributes serialized.
     */
    void writeSession(Connection c, DatabaseSessionData d) throws SQLException, IOException {
        deleteRows(c, d);
        insertRow(c, d, d.getId(), serialize(d.mAttributes));
    }

    /**
     * Insert a row of the session.
     */
    void insertRow(Connection c, DatabaseSessionData d, String propid, byte[] attrs) throws SQLException {
        PreparedStatement s = c.prepareStatement("insert into " + tableName + " (id, propid, appname, listenercnt, lastaccess, creationtime, maxinactivetime, attrs)"
                + " values (?, ?, ?, ?, ?, ?, ?, ?)");
        s.setString(1, d.getId());
        s.setString(2, propid);
        s.setString(3, d.appName);
        s.setInt(4, d.getSwappableListeners().isEmpty() ? 0 : 1);
        s.setLong(5, d.getLastAccTime());
        s.setLong(6, d.getCreationTime());
        s.setInt(7, d.getMaxInactiveInterval());
        s.setBytes(8, attrs);
        s.executeUpdate();
        s.close();
    }

    /**
     * Delete the rows of the session.
     */
    void deleteRows(Connection c, DatabaseSessionData d) throws SQLException {
        PreparedStatement s = c.prepareStatement(delOne);
        s.setString(1, d.getId());
        s.setString(2, d.appName);
        s.executeUpdate();
        s.close();
    }

    /**
     * Delete the session's rows; it is no longer queued.
     */
    void removeSessions(DatabaseSessionData d) {
        if (entryEnabled)
            Tr.event(tc, "BackedHashtable:removeSessions");
        mAsyncQueue.remove(d.getId());
        Connection c = getConnection();
        if (c != null) {
            try {
                deleteRows(c, d);
            } catch (SQLException e) {
                Tr.error(tc, "BackedHashtable:removeSessions - problem deleting session " + d.getId(), e);
            }
            closeConnection(c);
        }
    }

    /**
     * Read the sessions whose rows meet the condition, on a new connection.
     */
    Vector select(String where, Object... params) {
        Vector v = new Vector();
        Connection c = getConnection();
        if (c != null) {
            try {
                v = readSessions(c, where, params);
            } catch (Exception e) {
                Tr.error(tc, "BackedHashtable:select - problem reading sessions", e);
            }
            closeConnection(c);
        }
        return v;
    }

    /**
     * Read the whole sessions whose rows meet the condition.
     */
    Vector readSessions(Connection c, String where, Object... params) throws SQLException, IOException, ClassNotFoundException {
        Vector v = new Vector();
        PreparedStatement s = c.prepareStatement("select id, appname, lastaccess, creationtime, maxinactivetime, attrs from " + tableName + " where propid = id and " + where);
        ResultSet rs = null;
        try {
            for (int i = 0; i < params.length; i++)
                s.setObject(i + 1, params[i]);
            rs = s.executeQuery();
            while (rs.next()) {
                DatabaseSessionData d = new DatabaseSessionData(mContext, rs.getString(1));
                d.appName = rs.getString(2);
                d.mLastAccessedTime = rs.getLong(3);
                d.mCreationTime = rs.getLong(4);
                d.setMaxInactiveInterval(rs.getInt(5));
                d.setNew(false);
                readAttributes(c, d, rs.getBytes(6));
                v.addElement(d);
            }
        } finally {
            closeResultSet(rs);
            closeStatement(s);
        }
        return v;
    }

    /**
     * Read the attributes of a session from its row.
     */
    void readAttributes(Connection c, DatabaseSessionData d, byte[] attrs) throws SQLException, IOException, ClassNotFoundException {
        if (attrs != null)
            d.mAttributes = (Hashtable) deserialize(attrs);
    }

    /**
     * Is there a session row with this id, in any application? Changes nothing.
     */
    boolean selectNoUpdate(String id) {
        boolean found = false;
        Connection c = getConnection();
        if (c != null) {
            PreparedStatement s = null;
            ResultSet rs = null;
            try {
                s = c.prepareStatement("select id from " + tableName + " where id = ? and propid = id and appname is not null");
                s.setString(1, id);
                rs = s.executeQuery();
                found = rs.next();
            } catch (SQLException e) {
                Tr.error(tc, "BackedHashtable:selectNoUpdate", e);
            } finally {
                closeResultSet(rs);
                closeStatement(s);
            }
            closeConnection(c);
        }
        return found;
    }

    /**
     * Read the application's expired sessions that hold binding listeners.
     * 
     * @throws StaleConnectionException
     *             if the database reports that the connection is lost.
     */
    Enumeration pollForInvalids(String appName, Connection c) throws StaleConnectionException {
        if (entryEnabled)
            Tr.event(tc, "BackedHashtable:pollForInvalids");
        try {
            return readSessions(c, "appname = ? and (" + commonPreListener + "?" + commonPost, appName, System.currentTimeMillis()).elements();
        } catch (SQLException e) {
            if (e.getSQLState() != null && e.getSQLState().startsWith("08"))
                throw new StaleConnectionException(e.getMessage(), e.getSQLState());
            Tr.error(tc, "BackedHashtable:pollForInvalids", e);
        } catch (Exception e) {
            Tr.error(tc, "BackedHashtable:pollForInvalids", e);
        }
        return new Vector().elements();
    }

    /**
     * Delete every expired session without binding listeners, with all its rows.
     */
    void doInvalidations(Connection c) throws SQLException {
        if (entryEnabled)
            Tr.event(tc, "BackedHashtable:doInvalidations");
        PreparedStatement s = c.prepareStatement("delete from " + tableName + " where exists (select id from " + tableName + " h where h.id = " + tableName + ".id and h.appname = "
                + tableName + ".appname and h.propid = h.id and h.listenercnt = 0 and h.maxinactivetime <> -1 and (? - h.lastaccess) / 1000 > h.maxinactivetime)");
        s.setLong(1, System.currentTimeMillis());
        s.executeUpdate();
        s.close();
    }

    /**
     * Read the application's sessions from the database into memory.
     */
    void reload(String appName) {
        if (entryEnabled)
            Tr.event(tc, "BackedHashtable:reload");
        Enumeration e = select("appname = ?", appName).elements();
        while (e.hasMoreElements())
            updateCacheId((DatabaseSessionData) e.nextElement());
    }

    /**
     * Serialize an object.
     */
    static byte[] serialize(Object o) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(o);
        out.close();
        return bytes.toByteArray();
    }

    /**
     * Read back a serialized object.
     */
    static Object deserialize(byte[] bytes) throws IOException, ClassNotFoundException {
        return new ObjectInputStream(new ByteArrayInputStream(bytes)).readObject();
    }
}
