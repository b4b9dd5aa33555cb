package com.ibm.servlet.personalization.sessiontracking;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.io.IOException;
import java.util.Enumeration;

/**
 * The table of sessions with each attribute in a row of its own (propid =
 * attribute name) beside the session's header row (propid = id).
 */
public class BackedHashtableMR extends BackedHashtable {
    /**
     * Construct the table of a context.
     */
    public BackedHashtableMR(DatabaseSessionContext ctx, SessionContextParameters p) {
        super(ctx, p);
    }

    /**
     * Replace the session's rows by its header row and one row per attribute.
     */
    void writeSession(Connection c, DatabaseSessionData d) throws SQLException, IOException {
        deleteRows(c, d);
        insertRow(c, d, d.getId(), null);
        Enumeration e = d.mAttributes.keys();
        while (e.hasMoreElements()) {
            String name = (String) e.nextElement();
            insertRow(c, d, name, serialize(d.mAttributes.get(name)));
        }
    }

    /**
     * Read the attributes of a session from their rows.
     */
    void readAttributes(Connection c, DatabaseSessionData d, byte[] attrs) throws SQLException, IOException, ClassNotFoundException {
        PreparedStatement s = c.prepareStatement("select propid, attrs from " + tableName + " where id = ? and appname = ? and propid <> id");
        ResultSet rs = null;
        try {
            s.setString(1, d.getId());
            s.setString(2, d.appName);
            rs = s.executeQuery();
            while (rs.next())
                d.mAttributes.put(rs.getString(1), deserialize(rs.getBytes(2)));
        } finally {
            closeResultSet(rs);
            closeStatement(s);
        }
    }
}
