/*
 * Draws the next jpd_id_seq value on the given connection; PostgreSQL does not roll back sequence
 * values with the transaction.
 */
package org.jalrenor.mc.jdbc.repositories;

import java.sql.*;

public class IdGenerator {
    public long next(Connection connection) throws SQLException {
        ResultSet row = connection.createStatement().executeQuery("SELECT nextval('jpd_id_seq')");
        row.next();
        return row.getLong(1);
    }
}
