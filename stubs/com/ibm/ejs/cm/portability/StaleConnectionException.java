// Stand-in for the connection manager's exception, outside code that is not served: the
// database reported that the connection is lost.
package com.ibm.ejs.cm.portability;

import java.sql.SQLException;

public class StaleConnectionException extends SQLException {
    /**
     * Create one from the database's message and SQL state.
     */
    public StaleConnectionException(String reason, String sqlState) {
        super(reason, sqlState);
    }
}
